/*
 * Holds the warning screen's fixed text as static components built once when the class loads; only
 * the module line is built per call, from the label it is given. The Discord line takes its
 * address from Failover.
 */
package en.antinimus.slib.sbs;

import net.minecraft.network.chat.Component;

/** The text of {@link WarningScreen}. */
public final class WarningCopy {

    public static final Component TITLE = Component.m_237113_("Something went wrong");
    public static final Component BODY = Component.m_237113_(
            "A part of slib failed and has been paused so the game can keep running. "
            + "Your world is safe. If the same part keeps failing it stays off until the next restart.");
    public static final Component DISCORD = Component.m_237113_(
            "If this keeps happening, tell us on Discord: " + Failover.DISCORD_URL);
    public static final Component DISMISS = Component.m_237113_("Dismiss");

    private WarningCopy() {
    }

    public static Component module(String module) {
        return Component.m_237113_("Module: " + module);
    }
}
