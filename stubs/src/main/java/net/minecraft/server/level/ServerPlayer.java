// Stand-in for Minecraft 1.21.1's ServerPlayer: plain, only the members the mod calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

/** A player on the server: a name, a position in a level and the mod-visible persistent data. */
public class ServerPlayer {
    /**
     * Never advanced here; Minecraft adds one per entity tick.
     */
    public int tickCount;
    private final String name;
    private final CompoundTag persistentData;
    private ServerLevel level;
    private double x, y, z;
    private float yRot, xRot;

    public ServerPlayer(ServerLevel level, String name, double x, double y, double z, CompoundTag persistentData) {
        this.level = level;
        this.name = name;
        this.x = x;
        this.y = y;
        this.z = z;
        this.persistentData = persistentData;
    }

    public Level level() { return level; }
    public Component getName() { return Component.literal(name); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public BlockPos blockPosition() { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }

    /** Data kept with the player across sessions (NeoForge's persistent data). */
    public CompoundTag getPersistentData() { return persistentData; }

    /**
     * Only sets fields; Minecraft also sends the move to the client.
     */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    /** Prints to the console, marked "[action bar]" when overlay is true; formatting codes are dropped. */
    public void sendSystemMessage(Component message, boolean overlay) {
        String text = message.getString().replaceAll("§.", "");
        System.out.println("[" + name + "] " + (overlay ? "[action bar] " : "") + text);
    }
}
