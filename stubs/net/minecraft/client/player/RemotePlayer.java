// Stand-in for Minecraft 1.20.1's RemotePlayer: another player seen by this client.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(ClientLevel level, UUID uuid, String modelName) {
        super(level, uuid, modelName);
    }
}
