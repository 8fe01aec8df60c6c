// Stand-in for Minecraft's GuiGraphicsExtractor: it draws straight into the stand-in client's frame,
// an image at a whole multiple of the GUI size. Fills blend by their alpha, text is drawn in a small
// monospaced font at the stand-in Font's widths, scissors clip, and blit draws a registered texture.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

public class GuiGraphicsExtractor {
    private final Graphics2D graphics;
    private final int scale;
    private final Deque<Rectangle> scissors = new ArrayDeque<>();

    public GuiGraphicsExtractor(BufferedImage frame, int scale) {
        this.graphics = frame.createGraphics();
        this.scale = scale;
        graphics.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 8 * scale));
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(new Color(color, true));
        graphics.fillRect(Math.min(x1, x2) * scale, Math.min(y1, y2) * scale, Math.abs(x2 - x1) * scale, Math.abs(y2 - y1) * scale);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if ((color >>> 24) == 0) {
            return;
        }
        if (shadow) {
            int dark = (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2);
            drawChars(text, x + 1, y + 1, dark);
        }
        drawChars(text, x, y, color);
    }

    private void drawChars(String text, int x, int y, int color) {
        graphics.setColor(new Color(color, true));
        int drawX = x * scale;
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            graphics.drawString(new String(Character.toChars(text.codePointAt(i))), drawX, (y + 7) * scale);
            drawX += Font.CHAR_WIDTH * scale;
        }
    }

    /** Scissors nest: each one clips to its part of the one around it. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle area = new Rectangle(x1 * scale, y1 * scale, Math.max(0, x2 - x1) * scale, Math.max(0, y2 - y1) * scale);
        if (!scissors.isEmpty()) {
            area = area.intersection(scissors.peek());
        }
        scissors.push(area);
        graphics.setClip(area);
    }

    public void disableScissor() {
        scissors.pop();
        graphics.setClip(scissors.peek());
    }

    public void blit(Identifier texture, int x1, int y1, int x2, int y2, float u0, float u1, float v0, float v1) {
        DynamicTexture registered = Minecraft.getInstance().getTextureManager().getTexture(texture);
        // An unregistered texture draws nothing here. Minecraft instead tries to load it from
        // resources and draws its missing-texture pattern when that fails.
        if (registered == null) {
            return;
        }
        BufferedImage image = registered.getPixels().image();
        int w = image.getWidth();
        int h = image.getHeight();
        graphics.drawImage(image, x1 * scale, y1 * scale, x2 * scale, y2 * scale,
                Math.round(u0 * w), Math.round(v0 * h), Math.round(u1 * w), Math.round(v1 * h), null);
    }
}
