// Stand-in for Minecraft's NativeImage: ARGB pixels held in a BufferedImage, PNG and JPG read with ImageIO.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    public enum Format { RGBA }

    private final Format format;
    private final BufferedImage image;

    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        this.format = format;
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    public static NativeImage read(InputStream input) throws IOException {
        BufferedImage decoded = ImageIO.read(input);
        if (decoded == null) {
            throw new IOException("Not a PNG or JPG image");
        }
        NativeImage result = new NativeImage(Format.RGBA, decoded.getWidth(), decoded.getHeight(), false);
        result.image.getGraphics().drawImage(decoded, 0, 0, null);
        return result;
    }

    public Format format() {
        return format;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public int getPixel(int x, int y) {
        return image.getRGB(x, y);
    }

    public void setPixel(int x, int y, int argb) {
        image.setRGB(x, y, argb);
    }

    /** For the stand-in client's drawing. */
    public BufferedImage image() {
        return image;
    }

    /**
     * close does nothing here, unlike Minecraft's NativeImage, which frees its native pixel
     * memory.
     */
    @Override
    public void close() {
    }
}
