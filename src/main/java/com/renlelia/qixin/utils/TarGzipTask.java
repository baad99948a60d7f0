/*
 * Builds a gzip-compressed tar archive of one file or folder tree. The constructor only stores the
 * two paths, and nothing is written until pack runs. pack layers tar over gzip over a buffered
 * file stream and hands the root to add, which recurses through folders depth first. The target is
 * overwritten.
 */
package com.renlelia.qixin.utils;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Packs a file, or a directory with everything under it, into a tar.gz archive. The entries are
 * named relative to the source's parent, so a directory "android-log" unpacks as
 * "android-log/...".
 */
public class TarGzipTask {

    private final File mSource;
    private final File mTarget;

    public TarGzipTask(File source, File target) {
        mSource = source;
        mTarget = target;
    }

    public void pack() throws IOException {
        // Checked before the target is opened, so a missing source leaves no empty archive behind.
        if (!mSource.exists()) {
            throw new IOException("no such file: " + mSource);
        }
        TarArchiveOutputStream out = new TarArchiveOutputStream(new GzipCompressorOutputStream(
                new BufferedOutputStream(new FileOutputStream(mTarget))));
        // POSIX mode writes an extended header for names longer than the classic tar limit instead
        // of failing on them.
        out.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
        try {
            add(out, mSource, mSource.getName());
            // finish writes the tar end records. close then also closes the gzip and file streams
            // underneath.
            out.finish();
        } finally {
            out.close();
        }
    }

    private void add(TarArchiveOutputStream out, File file, String name) throws IOException {
        if (file.isDirectory()) {
            // A folder entry ends in '/' and carries no data, so an empty folder still appears in
            // the archive.
            out.putArchiveEntry(new TarArchiveEntry(file, name + "/"));
            out.closeArchiveEntry();
            File[] children = file.listFiles();
            // listFiles gives null when the folder cannot be read, and the folder is then archived
            // without contents.
            if (children != null) {
                for (File child : children) {
                    // Children come in listFiles order, which is not sorted.
                    add(out, child, name + "/" + child.getName());
                }
            }
        } else {
            out.putArchiveEntry(new TarArchiveEntry(file, name));
            // A file that cannot be opened aborts the whole pack with an IOException, after its
            // entry header has already been added.
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[32 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
            }
            out.closeArchiveEntry();
        }
    }
}
