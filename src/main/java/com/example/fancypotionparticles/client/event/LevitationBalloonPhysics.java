/*
 * Simulates two tethered balloon positions per player, one per hand, advancing once per client
 * tick. onClientTick visits each player in mc.f_91073_ and, when p.m_21023_(MobEffects.f_19620_)
 * holds, fetches or creates that player's PhysicsState in STATE_MAP and passes it to
 * updatePhysics; otherwise the entry is removed. updatePhysics finds two anchor points, seeds the
 * balloons on a state's first call, and on later calls moves each balloon by buoyancy, a spring
 * that acts only past the string length, damping and a hard clamp to that length.
 */
package com.example.fancypotionparticles.client.event;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fancypotionparticles", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class LevitationBalloonPhysics {
    public static class PhysicsState {
        public double rbx, rby, rbz, lbx, lby, lbz;
        public double prevRbx, prevRby, prevRbz, prevLbx, prevLby, prevLbz;
        public double rvx, rvy, rvz, lvx, lvy, lvz;
        public boolean initialized = false;
    }

    /**
     * Keyed by p.m_20148_(); an entry lives only while its player passes the check in
     * onClientTick.
     */
    public static final Map<UUID, PhysicsState> STATE_MAP = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // ClientTickEvent is posted at both START and END of each tick, so filtering to END steps
        // the simulation once per tick instead of twice.
        if (event.phase != TickEvent.Phase.END) return;
        
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        for (Player p : mc.f_91073_.m_6907_()) {
            if (p.m_21023_(MobEffects.f_19620_)) {
                PhysicsState state = STATE_MAP.computeIfAbsent(p.m_20148_(), k -> new PhysicsState());
                updatePhysics(p, state);
            } else {
                // Removing the state means that when the check next passes, computeIfAbsent
                // creates a fresh PhysicsState that takes the seeding path instead of resuming old
                // positions.
                STATE_MAP.remove(p.m_20148_());
            }
        }
    }

    private static void updatePhysics(Player p, PhysicsState state) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the player equal to mc.f_91074_, while m_92176_ returns FIRST_PERSON, gets
        // camera-relative anchors; every other player, and that player in other camera modes, uses
        // the body-relative branch.
        boolean isFirstPerson = p == mc.f_91074_ && mc.f_91066_.m_92176_() == CameraType.FIRST_PERSON;

        double rhx, rhy, rhz;
        double lhx, lhy, lhz;

        if (isFirstPerson) {
            double camX = p.m_20185_();
            double camY = p.m_20188_();
            double camZ = p.m_20189_();
            float yaw = p.m_146908_();
            float pitch = p.m_146909_();
            
            double yawRad = yaw * (Math.PI / 180.0);
            double pitchRad = pitch * (Math.PI / 180.0);
            
            double cosYaw = Math.cos(yawRad);
            double sinYaw = Math.sin(yawRad);
            double cosPitch = Math.cos(pitchRad);
            double sinPitch = Math.sin(pitchRad);
            
            // These are the forward, right and up vectors for the view yaw and pitch. For example,
            // yaw 0 and pitch 0 give forward (0,0,1), right (-1,0,0) and up (0,1,0).
            double fx = -sinYaw * cosPitch;
            double fy = -sinPitch;
            double fz = cosYaw * cosPitch;
            
            double rx = -cosYaw;
            double ry = 0;
            double rz = -sinYaw;
            
            double ux = -sinYaw * sinPitch;
            double uy = cosPitch;
            double uz = cosYaw * sinPitch;

            // Each anchor is the camera point moved along the three vectors; with yaw 0 and pitch
            // 0 the right one lands at cam + (-0.35, -0.45, 0.35), and the left one, whose side
            // offset is negated, at cam + (0.35, -0.45, 0.35).
            double rFwd = 0.35;
            double rSide = 0.35;
            double rDown = -0.45;
            rhx = camX + fx * rFwd + rx * rSide + ux * rDown;
            rhy = camY + fy * rFwd + ry * rSide + uy * rDown;
            rhz = camZ + fz * rFwd + rz * rSide + uz * rDown;
            
            double lFwd = 0.35;
            double lSide = -0.35;
            double lDown = -0.45;
            lhx = camX + fx * lFwd + rx * lSide + ux * lDown;
            lhy = camY + fy * lFwd + ry * lSide + uy * lDown;
            lhz = camZ + fz * lFwd + rz * lSide + uz * lDown;
        } else {
            // Rotates a fixed local offset by p.f_20883_ degrees about the vertical axis: x is
            // ±0.3125, y is 1.375 - 0.625 = 0.75 above p.m_20186_(), and z stays 0 because swingZ
            // is constant. At 0 degrees the right anchor is (x - 0.3125, y + 0.75, z); at 90
            // degrees it is (x, y + 0.75, z - 0.3125).
            double yawRad = p.f_20883_ * (Math.PI / 180.0);
            double cosYaw = Math.cos(yawRad);
            double sinYaw = Math.sin(yawRad);
            
            float length = 0.625F;
            double swingY = length;
            double swingZ = 0;
            
            double rXLocal = -0.3125;
            double rYLocal = 1.375 - swingY;
            double rZLocal = -swingZ;
            rhx = p.m_20185_() + (rXLocal * cosYaw - rZLocal * sinYaw);
            rhy = p.m_20186_() + rYLocal;
            rhz = p.m_20189_() + (rXLocal * sinYaw + rZLocal * cosYaw);
            
            double lXLocal = 0.3125;
            double lYLocal = 1.375 - swingY;
            double lZLocal = swingZ;
            lhx = p.m_20185_() + (lXLocal * cosYaw - lZLocal * sinYaw);
            lhy = p.m_20186_() + lYLocal;
            lhz = p.m_20189_() + (lXLocal * sinYaw + lZLocal * cosYaw);
        }

        // A new state starts each balloon 1.5 straight above its anchor, exactly the string
        // length, with prev equal to current and zero velocities, and returns without stepping.
        if (!state.initialized) {
            state.rbx = rhx; state.rby = rhy + 1.5; state.rbz = rhz;
            state.lbx = lhx; state.lby = lhy + 1.5; state.lbz = lhz;
            state.prevRbx = state.rbx; state.prevRby = state.rby; state.prevRbz = state.rbz;
            state.prevLbx = state.lbx; state.prevLby = state.lby; state.prevLbz = state.lbz;
            state.initialized = true;
            return;
        }

        state.prevRbx = state.rbx; state.prevRby = state.rby; state.prevRbz = state.rbz;
        state.prevLbx = state.lbx; state.prevLby = state.lby; state.prevLbz = state.lbz;

        // Constants are per tick. Without the spring, velocity settles where v = (v + 0.08) * 0.7,
        // about 0.187 upward per tick, so buoyancy alone keeps driving each balloon out to the
        // clamp.
        double buoyancy = 0.08;
        double damping = 0.7;
        double springK = 0.25; 
        double maxLen = 1.5;   

        double dx = state.rbx - rhx, dy = state.rby - rhy, dz = state.rbz - rhz;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dist < 0.01) dist = 0.01;
        double ax = 0, ay = buoyancy, az = 0;
        // The spring pulls only while the balloon is beyond maxLen, which happens when the anchor
        // has moved away since the last clamp; at a distance of 1.7 the pull is (1.7 - 1.5) * 0.25
        // = 0.05 toward the anchor.
        if (dist > maxLen) {
            double pull = (dist - maxLen) * springK;
            ax -= pull * (dx / dist); ay -= pull * (dy / dist); az -= pull * (dz / dist);
        }
        state.rvx = (state.rvx + ax) * damping;
        state.rvy = (state.rvy + ay) * damping;
        state.rvz = (state.rvz + az) * damping;
        state.rbx += state.rvx; state.rby += state.rvy; state.rbz += state.rvz;
        
        // Clamp the balloon to the string length and drop any outward velocity
        double newDx = state.rbx - rhx, newDy = state.rby - rhy, newDz = state.rbz - rhz;
        double newDist = Math.sqrt(newDx * newDx + newDy * newDy + newDz * newDz);
        // The dot product is the velocity along the anchor-to-balloon direction, and only a
        // positive part is removed, so inward and sideways motion survive; straight above the
        // anchor with velocity (0.1, 0.15, 0), dot is 0.15 and the velocity becomes (0.1, 0, 0),
        // so the balloon slides along the sphere.
        if (newDist > maxLen) {
            state.rbx = rhx + (newDx / newDist) * maxLen;
            state.rby = rhy + (newDy / newDist) * maxLen;
            state.rbz = rhz + (newDz / newDist) * maxLen;
            double dot = state.rvx * (newDx / newDist) + state.rvy * (newDy / newDist) + state.rvz * (newDz / newDist);
            if (dot > 0) {
                state.rvx -= dot * (newDx / newDist);
                state.rvy -= dot * (newDy / newDist);
                state.rvz -= dot * (newDz / newDist);
            }
        }

        // The left balloon repeats the same steps with its own anchor and lv* velocities; the two
        // balloons never affect each other.
        double dx1 = state.lbx - lhx, dy1 = state.lby - lhy, dz1 = state.lbz - lhz;
        double dist1 = Math.sqrt(dx1 * dx1 + dy1 * dy1 + dz1 * dz1);
        if (dist1 < 0.01) dist1 = 0.01;
        double ax1 = 0, ay1 = buoyancy, az1 = 0;
        if (dist1 > maxLen) {
            double pull = (dist1 - maxLen) * springK;
            ax1 -= pull * (dx1 / dist1); ay1 -= pull * (dy1 / dist1); az1 -= pull * (dz1 / dist1);
        }
        state.lvx = (state.lvx + ax1) * damping;
        state.lvy = (state.lvy + ay1) * damping;
        state.lvz = (state.lvz + az1) * damping;
        state.lbx += state.lvx; state.lby += state.lvy; state.lbz += state.lvz;
        
        double newDx1 = state.lbx - lhx, newDy1 = state.lby - lhy, newDz1 = state.lbz - lhz;
        double newDist1 = Math.sqrt(newDx1 * newDx1 + newDy1 * newDy1 + newDz1 * newDz1);
        if (newDist1 > maxLen) {
            state.lbx = lhx + (newDx1 / newDist1) * maxLen;
            state.lby = lhy + (newDy1 / newDist1) * maxLen;
            state.lbz = lhz + (newDz1 / newDist1) * maxLen;
            double dot = state.lvx * (newDx1 / newDist1) + state.lvy * (newDy1 / newDist1) + state.lvz * (newDz1 / newDist1);
            if (dot > 0) {
                state.lvx -= dot * (newDx1 / newDist1);
                state.lvy -= dot * (newDy1 / newDist1);
                state.lvz -= dot * (newDz1 / newDist1);
            }
        }
    }
}
