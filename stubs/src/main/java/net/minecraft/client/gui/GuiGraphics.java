// Stand-in for Minecraft 1.21.1: GUI drawing; every draw is recorded (kind, place, text/item/rect, colour) instead of shown.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

/**
 * Records each drawing call as a Draw, with its screen rectangle, text and alpha, instead of
 * rendering pixels as the game's GuiGraphics does. The pose stack is applied to coordinates when a
 * draw is recorded. Scissor rectangles only drop draws that lie wholly outside them.
 */
public class GuiGraphics {
    /** One recorded draw; x/y (and w/h) are in screen coordinates, after the pose stack. */
    public record Draw(String kind, int x, int y, int w, int h, String text, int colour, float alpha) {
        @Override
        public String toString() {
            String a = alpha < 1.0F ? String.format(" alpha %.2f", alpha) : "";
            return switch (kind) {
                case "text", "tooltip" -> kind + " \"" + text + "\" at " + x + "," + y + String.format(" colour %08X", colour) + a;
                case "fill", "gradient" -> kind + " " + x + "," + y + " " + w + "x" + h + String.format(" colour %08X", colour) + a;
                case "item" -> "item " + text + " at " + x + "," + y + a;
                case "blit" -> "blit " + text + " at " + x + "," + y + " " + w + "x" + h + a;
                default -> kind + (text == null ? "" : " \"" + text + "\"") + " at " + x + "," + y + " " + w + "x" + h + a;
            };
        }
    }

    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    private final List<Draw> draws = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final float[] colour = {1, 1, 1, 1};

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    /** Host-only: a recording GuiGraphics whose buffer source also records into it. */
    public GuiGraphics(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.bufferSource = new MultiBufferSource.BufferSource(this);
    }

    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }
    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }
    public PoseStack pose() { return pose; }
    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
    public void flush() { bufferSource.endBatch(); }

    public void setColor(float r, float g, float b, float a) {
        // Only the alpha reaches recorded draws, while the game tints later draws by all four
        // components.
        colour[0] = r; colour[1] = g; colour[2] = b; colour[3] = a;
    }

    // ---- recording (host side) ----

    /** Host-only: records a draw given in GUI coordinates (the pose stack is applied here). */
    public void record(String kind, int x, int y, int w, int h, String text, int argb) {
        Vector3f a = pose.last().pose().transformPosition(x, y, 0, new Vector3f());
        Vector3f b = pose.last().pose().transformPosition(x + w, y + h, 0, new Vector3f());
        int x0 = Math.round(Math.min(a.x, b.x)), y0 = Math.round(Math.min(a.y, b.y));
        int x1 = Math.round(Math.max(a.x, b.x)), y1 = Math.round(Math.max(a.y, b.y));
        recordAt(kind, x0, y0, x1 - x0, y1 - y0, text, argb);
    }

    /** Host-only: records a draw given in screen coordinates (pose stack already applied). */
    public void recordAt(String kind, int x0, int y0, int w, int h, String text, int argb) {
        int x1 = x0 + w, y1 = y0 + h;
        int[] s = scissors.peek();
        // A draw partly inside the scissor rectangle is kept whole, while the game clips it to the
        // rectangle's pixels. A zero-width or zero-height draw is tested as one pixel.
        if (s != null && (Math.max(x1, x0 + 1) <= s[0] || x0 >= s[2] || Math.max(y1, y0 + 1) <= s[1] || y0 >= s[3])) {
            return;
        }
        draws.add(new Draw(kind, x0, y0, x1 - x0, y1 - y0, text, argb, colour[3]));
    }

    /** Host-only: every draw recorded so far, in order. */
    public List<Draw> draws() { return draws; }

    /** Host-only: the recorded draws as printable lines. */
    public List<String> lines() {
        List<String> out = new ArrayList<>();
        for (Draw d : draws) out.add(d.toString());
        return out;
    }

    /** Host-only: only the texts drawn (text and tooltip draws), in order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (Draw d : draws) if (d.kind.equals("text") || d.kind.equals("tooltip") || d.text != null && !d.kind.equals("blit") && !d.kind.equals("item")) out.add(d.text);
        return out;
    }

    private static String itemText(ItemStack stack) {
        return stack.getCount() + " " + stack.getHoverName().getString() + " (" + BuiltInRegistries.ITEM.getKey(stack.getItem()) + ")";
    }

    // ---- text ----

    public int drawString(Font font, String text, int x, int y, int colour) {
        return drawString(font, text, x, y, colour, true);
    }

    public int drawString(Font font, String text, int x, int y, int colour, boolean shadow) {
        if (text == null) return 0;
        record("text", x, y, font.width(text), font.lineHeight, text, colour);
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, String text, float x, float y, int colour, boolean shadow) {
        return drawString(font, text, Math.round(x), Math.round(y), colour, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int colour) {
        return drawString(font, text, x, y, colour, true);
    }

    public int drawString(Font font, Component text, int x, int y, int colour, boolean shadow) {
        return drawString(font, text == null ? null : text.getString(), x, y, colour, shadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int colour) {
        drawString(font, text, x - font.width(text) / 2, y, colour);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int colour) {
        drawCenteredString(font, text.getString(), x, y, colour);
    }

    public void drawWordWrap(Font font, Component text, int x, int y, int lineWidth, int colour) {
        for (String line : font.wrapLines(text, lineWidth)) {
            drawString(font, line, x, y, colour, false);
            y += font.lineHeight;
        }
    }

    // ---- rectangles ----

    public void fill(int x1, int y1, int x2, int y2, int colour) {
        fill(x1, y1, x2, y2, 0, colour);
    }

    public void fill(int x1, int y1, int x2, int y2, int z, int colour) {
        record("fill", Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1), null, colour);
    }

    public void fill(RenderType type, int x1, int y1, int x2, int y2, int colour) {
        fill(x1, y1, x2, y2, colour);
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colourFrom, int colourTo) {
        // Only the start colour is recorded and colourTo is ignored, while the game blends the two
        // from top to bottom.
        record("gradient", Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1), null, colourFrom);
    }

    public void hLine(int minX, int maxX, int y, int colour) {
        fill(Math.min(minX, maxX), y, Math.max(minX, maxX) + 1, y + 1, colour);
    }

    public void vLine(int x, int minY, int maxY, int colour) {
        fill(x, Math.min(minY, maxY) + 1, x + 1, Math.max(minY, maxY), colour);
    }

    public void renderOutline(int x, int y, int width, int height, int colour) {
        fill(x, y, x + width, y + 1, colour);
        fill(x, y + height - 1, x + width, y + height, colour);
        fill(x, y + 1, x + 1, y + height - 1, colour);
        fill(x + width - 1, y + 1, x + width, y + height - 1, colour);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        Vector3f a = pose.last().pose().transformPosition(x1, y1, 0, new Vector3f());
        Vector3f b = pose.last().pose().transformPosition(x2, y2, 0, new Vector3f());
        int[] rect = {Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y)};
        int[] outer = scissors.peek();
        if (outer != null) {
            rect = new int[]{Math.max(rect[0], outer[0]), Math.max(rect[1], outer[1]), Math.min(rect[2], outer[2]), Math.min(rect[3], outer[3])};
        }
        scissors.push(rect);
    }

    public void disableScissor() {
        // An empty stack is ignored here, whereas the game throws on scissor stack underflow.
        scissors.poll();
    }

    // ---- textures ----

    public void blit(ResourceLocation texture, int x, int y, int uOffset, int vOffset, int uWidth, int vHeight) {
        record("blit", x, y, uWidth, vHeight, String.valueOf(texture), -1);
    }

    public void blit(ResourceLocation texture, int x, int y, int blitOffset, float uOffset, float vOffset, int width,
                     int height, int textureWidth, int textureHeight) {
        record("blit", x, y, width, height, String.valueOf(texture), -1);
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float uOffset, float vOffset,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        record("blit", x, y, width, height, String.valueOf(texture), -1);
    }

    public void blit(ResourceLocation texture, int x, int y, float uOffset, float vOffset, int width, int height,
                     int textureWidth, int textureHeight) {
        record("blit", x, y, width, height, String.valueOf(texture), -1);
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        record("blit", x, y, width, height, String.valueOf(sprite), -1);
    }

    // ---- items ----

    public void renderItem(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        record("item", x, y, 16, 16, itemText(stack), -1);
    }

    public void renderItem(ItemStack stack, int x, int y, int seed) {
        renderItem(stack, x, y);
    }

    public void renderFakeItem(ItemStack stack, int x, int y) {
        renderItem(stack, x, y);
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        renderItemDecorations(font, stack, x, y, null);
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String countText) {
        if (stack == null || stack.isEmpty()) return;
        // Only the count text is recorded; the game also draws the durability bar and the cooldown
        // overlay.
        if (stack.getCount() != 1 || countText != null) {
            String s = countText == null ? String.valueOf(stack.getCount()) : countText;
            drawString(font, s, x + 19 - 2 - font.width(s), y + 6 + 3, 0xFFFFFF, true);
        }
    }

    // ---- tooltips ----

    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        if (stack == null || stack.isEmpty()) return;
        // Only the hover name is shown, while the game lists the item's full tooltip lines.
        renderTooltip(font, stack.getHoverName(), mouseX, mouseY);
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        // Placed at the cursor offset, without the game's clamping to the screen or its background
        // box.
        record("tooltip", mouseX + 12, mouseY - 12, font.width(text), font.lineHeight, text.getString(), 0xFFFFFFFF);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        int y = mouseY - 12;
        for (Component line : lines) {
            record("tooltip", mouseX + 12, y, font.width(line), font.lineHeight, line.getString(), 0xFFFFFFFF);
            y += line == lines.get(0) ? font.lineHeight + 2 : font.lineHeight + 1;
        }
    }

    /** Host-only: records a widget (button, edit box, slider...) with its message. */
    public void recordWidget(String kind, int x, int y, int w, int h, String text) {
        record(kind, x, y, w, h, text, -1);
    }
}
