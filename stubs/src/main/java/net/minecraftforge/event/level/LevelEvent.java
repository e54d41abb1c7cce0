// Stand-in for the host's net.minecraftforge.event.level.LevelEvent, not the real class: only what slib calls.
package net.minecraftforge.event.level;

import net.minecraft.world.level.Level;

public class LevelEvent extends net.minecraftforge.eventbus.api.Event {
    private final Level level;

    public LevelEvent(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public static class Unload extends LevelEvent {
        public Unload(Level level) {
            super(level);
        }
    }
}
