// Stand-in for Minecraft 1.21.1's CommandSourceStack: who runs a command, where, at which permission level.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Prints what it is sent to the console and keeps the texts for tests. */
public class CommandSourceStack {
    private final ServerLevel level;
    private final Vec3 position;
    private final int permissionLevel;
    private final List<String> messages = new ArrayList<>();

    public CommandSourceStack(ServerLevel level, Vec3 position, int permissionLevel) {
        this.level = level;
        this.position = position;
        this.permissionLevel = permissionLevel;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        // broadcastToAdmins is ignored; in Minecraft, true may also send the text to operators.
        send(message.get());
    }

    public void sendFailure(Component message) {
        send(message);
    }

    private synchronized void send(Component message) {
        String text = message.getString();
        messages.add(text);
        System.out.println(text);
    }

    public synchronized List<String> getMessages() {
        return List.copyOf(messages);
    }
}
