// Stand-in for NeoForge's PlayerTickEvent: fired for each player every tick; only the Post phase the mod handles.
package net.neoforged.neoforge.event.tick;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

public abstract class PlayerTickEvent extends Event {
    private final ServerPlayer player;

    protected PlayerTickEvent(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getEntity() {
        return player;
    }

    public static class Post extends PlayerTickEvent {
        public Post(ServerPlayer player) {
            super(player);
        }
    }
}
