/*
 * Checks Fonts' role-based drawing against the host's recording GuiGraphics. The active pack
 * follows the language option, which decides between the EN and RU font locations for each role;
 * widths come from per-font character widths set on f_91062_. The Page screen issues three text
 * calls per frame, which the first test slices out of the call log by comparing sizes before and
 * after the frame. The second test checks that force restyles a whole component tree in the role
 * font while keeping FANCY and minecraft:uniform. It also checks that width measures the forced
 * tree.
 */
package en.antinimus.slib.api.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import en.antinimus.slib.example.Host;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FontsTest {
    /**
     * A font in another mod's namespace, which force leaves in place.
     */
    static final ResourceLocation FANCY = ResourceLocation.fromNamespaceAndPath("othermod", "fancy");
    /**
     * Kept by force, unlike minecraft:default, which gets replaced.
     */
    static final ResourceLocation UNIFORM = ResourceLocation.fromNamespaceAndPath("minecraft", "uniform");
    static Host host;

    @BeforeAll
    static void load() {
        host = Host.load(Dist.CLIENT).world("clear");
    }

    /** Another mod's screen: a title, a centred button label and a body line. */
    static final class Page extends Screen {
        Page() {
            super(Component.m_237113_("page"));
        }

        @Override
        public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
            Fonts.draw(gfx, "Hi", 10, 10, 0xFFFFFFFF, Fonts.Role.TITLE);
            Fonts.drawCentered(gfx, "abcd", 100, 30, 0xFFFFFFFF, Fonts.Role.BUTTON);
            Fonts.draw(gfx, Component.m_237113_("body"), 10, 50, 0xFFFFFFFF, Fonts.Role.MUTED, true);
        }
    }

    private static MutableComponent text(String s, ResourceLocation font) {
        return Component.m_237113_(s).m_130948_(Style.f_131099_.m_131150_(font));
    }

    @Test
    void packFollowsLanguageAndTextIsMeasuredAndDrawnInTheRoleFont() {
        // Title glyph widths of 8 for EN and 10 for RU make the pack visible in the measured x
        // positions.
        host.mc.f_91062_.setCharWidth(Fonts.EN_TITLE, 8);
        host.mc.f_91062_.setCharWidth(Fonts.RU_TITLE, 10);
        host.mc.m_91152_(new Page());
        // The mixed-case code RU_ru still selects the RU pack.
        for (String lang : List.of("en_us", "RU_ru")) {
            host.mc.f_91066_.f_92075_ = lang;
            boolean ru = lang.startsWith("RU");
            int before = host.gui.calls().size();
            host.frame();
            // Only this frame's calls, so calls from earlier frames don't shift the indices.
            List<GuiGraphics.Call> t = host.gui.calls().subList(before, host.gui.calls().size());
            assertEquals(3, t.size());
            assertEquals(ru ? Fonts.Pack.RU : Fonts.Pack.EN, Fonts.activePack());
            assertEquals(ru ? Fonts.RU_TITLE : Fonts.EN_TITLE, t.get(0).component().m_7383_().m_131192_());
            // BUTTON shares the title font: 4 chars of 8 (EN) or 10 (RU) px centred on 100.
            assertEquals(ru ? 80 : 84, t.get(1).x0());
            assertEquals(ru ? 120 : 116, t.get(1).x1());
            assertEquals(ru ? Fonts.RU_TITLE : Fonts.EN_TITLE, t.get(1).component().m_7383_().m_131192_());
            // The trailing true on the body draw selects the shadowed text call.
            assertEquals("textShadow", t.get(2).kind());
            assertEquals(ru ? Fonts.RU_BODY : Fonts.EN_BODY, t.get(2).component().m_7383_().m_131192_());
        }
        // After the RU pass, the description names the RU faces and their sizes.
        assertEquals("pack=RU title=Manrope-SemiBold@15 body=NotoSans-Regular@13", Fonts.describeActiveTypefaces());
        // Registering modernui adds the " +ModernUI" suffix, and en_gb switches back to the EN
        // pack.
        ModList.get().add("modernui", "3.0");
        host.mc.f_91066_.f_92075_ = "en_gb";
        assertTrue(Fonts.describeActiveTypefaces().startsWith("pack=EN ") && Fonts.describeActiveTypefaces().endsWith(" +ModernUI"));
    }

    @Test
    void forceRestylesTheTreeButKeepsFontsOfOtherNamespaces() {
        host.mc.f_91066_.f_92075_ = "en_us";
        host.mc.f_91062_.setCharWidth(FANCY, 20);
        // RU_BODY is one of Fonts' own fonts, so under an EN role force replaces it even below a
        // FANCY node.
        MutableComponent foreign = text("b", FANCY).m_7220_(text("c", Fonts.RU_BODY));
        MutableComponent root = Component.m_237113_("a").m_7220_(foreign)
                .m_7220_(text("d", ResourceLocation.fromNamespaceAndPath("minecraft", "default"))).m_7220_(text("e", UNIFORM));
        Component forced = Fonts.force(root, Fonts.Role.BOLD);
        // The text is unchanged; only the styles change.
        assertEquals("abcde", forced.getString());
        assertEquals(Fonts.EN_BOLD, forced.m_7383_().m_131192_());
        List<Component> kids = forced.m_7360_();
        assertEquals(FANCY, kids.get(0).m_7383_().m_131192_());
        // A foreign font on a parent does not shield its children.
        assertEquals(Fonts.EN_BOLD, kids.get(0).m_7360_().get(0).m_7383_().m_131192_());
        assertEquals(Fonts.EN_BOLD, kids.get(1).m_7383_().m_131192_());
        assertEquals(UNIFORM, kids.get(2).m_7383_().m_131192_());
        // Width measures the forced tree: the foreign "b" keeps its 20 px glyphs.
        assertEquals(20 + 4 * 6, Fonts.width(root, Fonts.Role.BOLD));
        // True for the tree holding FANCY and UNIFORM, and false for a plain role literal.
        assertTrue(Fonts.containsProtectedFont(root) && !Fonts.containsProtectedFont(Fonts.literal("x", Fonts.Role.BOLD)));
        // A null component still yields a component styled with the role font.
        assertEquals(Fonts.EN_BOLD, Fonts.force(null, Fonts.Role.BOLD).m_7383_().m_131192_());
    }
}
