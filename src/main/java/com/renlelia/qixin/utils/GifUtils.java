/*
 * Checks whether a file is a GIF and loads its animation metadata, from either a File or a path
 * string, by constructing the GIF library's GifAnimationMetaData. Each method turns an IOException
 * from that constructor into false or null, after logging it under the "userscene_gif" tag with
 * level 6, so none of them throws it.
 */
package com.renlelia.qixin.utils;

import android.support.annotation.NonNull;

import com.renlelia.qixin.model.utils.log.LogWrapper;
import com.joanzapata.utils.Strings;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifAnimationMetaData;

public class GifUtils {
    // region 从File读GIF数据
    public static boolean isGif(@NonNull File file) {
        // The metadata object is built only to see whether parsing succeeds and is then discarded,
        // so a check followed by getGifAnimationMetaData parses the file twice.
        try {
            new GifAnimationMetaData(file);
            return true;
        } catch (IOException e) {
            LogWrapper.printlnWithLevel("userscene_gif",
                    Strings.format("isGif(File) exception: {filePath} is not a Gif.")
                            .with("filePath",file)
                            .build(), e, 6
            );
            // False covers any IOException, so a missing or unreadable file reports the same as
            // one that is not a GIF.
            return false;
        }
    }
    // endregion


    // region 从路径读GIF数据
    public static boolean isGif(@NonNull String filePath) {
        try {
            // Same check as the File overload, with the path string handed straight to the
            // library.
            new GifAnimationMetaData(filePath);
            return true;
        } catch (IOException e) {
            LogWrapper.printlnWithLevel("userscene_gif",
                    Strings.format("isGif(String) exception: {filePath} is not a Gif.")
                            .with("filePath", filePath)
                            .build(), e, 6
            );
            return false;
        }
    }
    // endregion



    // region 使用File读GIF数据 获得GifAnimationMetaData
    public static GifAnimationMetaData getGifAnimationMetaData(@NonNull File file) {
        try {
            GifAnimationMetaData metaData = new GifAnimationMetaData(file);
            return metaData;
        } catch (IOException e) {
            LogWrapper.printlnWithLevel("userscene_gif",
                    Strings.format("getGifAnimationMetaData(File) exception: {filePath}")
                            .with("filePath", file)
                            .build(), e, 6
            );
            // Callers must handle null, which stands for any read or parse failure of the file.
            return null;
        }
    }
    // endregion


    // region 使用路径读GIF数据 获得GifAnimationMetaData
    public static GifAnimationMetaData getGifAnimationMetaData(@NonNull String filePath) {
        try {
            GifAnimationMetaData metaData = new GifAnimationMetaData(filePath);
            return metaData;
        } catch (IOException e) {
            LogWrapper.printlnWithLevel("userscene_gif",
                    Strings.format("getGifAnimationMetaData(String) exception: {filePath}")
                            .with("filePath",filePath)
                            .build(), e, 6
            );
            // As in the File overload, null means the path could not be read as a GIF.
            return null;
        }
    }
    // endregion
}
