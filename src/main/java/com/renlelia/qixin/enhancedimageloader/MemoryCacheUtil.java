/*
 * Builds string keys for the decoded-bitmap cache.
 */
package com.renlelia.qixin.enhancedimageloader;

/**
 * Keys of the decoded-bitmap memory cache.
 */
public class MemoryCacheUtil {

    /**
     * One key per image and target size, e.g. "/sdcard/a.jpg_60x60".
     */
    public static String generateKey(String imageUri, ImageSize targetSize) {
        // Different target sizes of one file give different keys, so each scaled copy is cached
        // separately.
        return imageUri + "_" + targetSize.getWidth() + "x" + targetSize.getHeight();
    }
}
