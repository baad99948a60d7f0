/*
 * Lets File.listFiles pick out regular files whose name ends in ".gzip"; a folder with that suffix
 * is left out.
 */
package com.renlelia.qixin.utils;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the rolled-over log archives ("*.gzip" files), not the live log.
 */
public class GzipFileFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        return file.isFile() && file.getName().endsWith(".gzip");
    }
}
