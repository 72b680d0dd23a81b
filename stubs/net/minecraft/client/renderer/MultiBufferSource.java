// Stand-in for Minecraft 1.20.1's MultiBufferSource: one recording buffer per render type. As the
// game's immediate source shares one builder among the entity render types, fetching another type
// ends the batch of the last one: a consumer kept from that batch takes no more vertices.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();
        private final Map<RenderType, Integer> drawn = new LinkedHashMap<>();
        private BufferBuilder last;

        @Override
        public BufferBuilder m_6299_(RenderType type) {
            BufferBuilder builder = builders.computeIfAbsent(type, t -> new BufferBuilder());
            if (last != null && last != builder) {
                last.building = false;
            }
            builder.building = true;
            last = builder;
            return builder;
        }

        /** Draws the pending vertices of the type: counted as drawn, then cleared. */
        public void m_109912_(RenderType type) {
            BufferBuilder builder = builders.remove(type);
            if (builder != null) {
                drawn.merge(type, builder.vertices.size(), Integer::sum);
            }
        }

        public void endBatch() {
            for (RenderType type : builders.keySet().toArray(new RenderType[0])) {
                m_109912_(type);
            }
        }

        /** Vertices per render type, drawn and pending, since the last clear. */
        public Map<RenderType, Integer> vertexCounts() {
            Map<RenderType, Integer> counts = new LinkedHashMap<>(drawn);
            builders.forEach((type, builder) -> counts.merge(type, builder.vertices.size(), Integer::sum));
            return counts;
        }

        /** The vertices per render type that came between two vertexCounts() readings. */
        public static Map<RenderType, Integer> added(Map<RenderType, Integer> before, Map<RenderType, Integer> after) {
            Map<RenderType, Integer> added = new LinkedHashMap<>();
            after.forEach((type, n) -> {
                if (n > before.getOrDefault(type, 0)) {
                    added.put(type, n - before.getOrDefault(type, 0));
                }
            });
            return added;
        }

        public void clear() {
            builders.clear();
            drawn.clear();
        }
    }
}
