// Stand-in for Minecraft 1.21.1: hands out vertex buffers per render type; the stand-in counts vertices and records texts/items.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(Object byteBufferBuilder) {
        return new BufferSource();
    }

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, VertexConsumer.Counting> buffers = new HashMap<>();
        /** Host-only: what was drawn through this source when no GuiGraphics owns it (world renderers). */
        public final List<String> drawn = new ArrayList<>();
        private GuiGraphics owner;

        public BufferSource() {
        }

        /** Host-only: a source whose texts and items go into a GuiGraphics' record. */
        public BufferSource(GuiGraphics owner) {
            this.owner = owner;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return buffers.computeIfAbsent(type, t -> new VertexConsumer.Counting());
        }

        public void endBatch() {
            // Host: a world source records how many vertices each batch held (in a fixed order).
            if (owner == null) {
                buffers.entrySet().stream().filter(e -> e.getValue().vertices > 0).map(e -> e.getKey() + ": " + e.getValue().vertices + " vertices")
                        .sorted().forEach(b -> drawn.add("batch " + b));
            }
            buffers.clear();
        }

        public void endBatch(RenderType type) {
            buffers.remove(type);
        }

        public void endLastBatch() {
        }

        /** Host-only: vertices given so far to buffers of this type (until the next endBatch). */
        public int vertexCount(RenderType type) {
            VertexConsumer.Counting c = buffers.get(type);
            return c == null ? 0 : c.vertices;
        }

        /** Host-only: vertices given to all buffers of this source since the last endBatch. */
        public int hostVertices() {
            return buffers.values().stream().mapToInt(c -> c.vertices).sum();
        }

        /** Host-only: records a text drawn at already-transformed coordinates. */
        public void recordText(String text, float x, float y, int color) {
            recordText(text, x, y, 0.0F, color);
        }

        /** Host-only: as above; a world source also records the depth (camera-relative coordinates). */
        public void recordText(String text, float x, float y, float z, int color) {
            if (owner != null) owner.recordAt("text", Math.round(x), Math.round(y), net.minecraft.client.Minecraft.getInstance().font.width(text), 9, text, color);
            else drawn.add(String.format("text \"%s\" at %.1f,%.1f,%.1f colour %08X", text, x, y, z, color));
        }

        /** Host-only: records an item drawn at already-transformed coordinates. */
        public void recordItem(String item, float x, float y, float z) {
            if (owner != null) owner.recordAt("item", Math.round(x), Math.round(y), 16, 16, item, 0);
            else drawn.add(String.format("item %s at %.2f,%.2f,%.2f", item, x, y, z));
        }
    }
}
