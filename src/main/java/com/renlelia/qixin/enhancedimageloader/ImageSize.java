/*
 * An immutable pixel width and height that MemoryCacheUtil embeds in cache keys.
 */
package com.renlelia.qixin.enhancedimageloader;

/**
 * Target width and height of a decoded image, in pixels.
 */
public class ImageSize {

    private final int width;
    private final int height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        // A width and height of 60 give "60x60".
        return width + "x" + height;
    }
}
