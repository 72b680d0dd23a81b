// Stand-in for Minecraft 1.20.1's BufferBuilder: records each finished vertex (position, colour, uv)
// instead of filling a GPU buffer.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class BufferBuilder implements VertexConsumer {
    /** x, y, z, r, g, b, a (colour 0..255), u, v of one finished vertex. */
    public final List<float[]> vertices = new ArrayList<>();
    private final float[] current = new float[9];
    private int[] defaultColor;
    /** False once the buffer source has ended this batch. */
    public boolean building = true;

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        current[0] = (float) x;
        current[1] = (float) y;
        current[2] = (float) z;
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        current[3] = r;
        current[4] = g;
        current[5] = b;
        current[6] = a;
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        current[7] = u;
        current[8] = v;
        return this;
    }

    /**
     * Ignored here, while Minecraft's BufferBuilder writes these into the vertex data.
     */
    @Override
    public VertexConsumer m_7122_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        return this;
    }

    @Override
    public void m_5752_() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        if (defaultColor != null) {
            m_6122_(defaultColor[0], defaultColor[1], defaultColor[2], defaultColor[3]);
        }
        vertices.add(current.clone());
    }

    @Override
    public void m_7404_(int r, int g, int b, int a) {
        defaultColor = new int[]{r, g, b, a};
    }

    @Override
    public void m_141991_() {
        defaultColor = null;
    }
}
