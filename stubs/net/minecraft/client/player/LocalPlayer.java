// Stand-in for Minecraft 1.20.1's LocalPlayer: the player this client controls.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, UUID uuid, String modelName) {
        super(level, uuid, modelName);
    }
}
