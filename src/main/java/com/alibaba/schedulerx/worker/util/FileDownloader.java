package com.alibaba.schedulerx.worker.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Fetches the jars of java jobs that name an http: URL.
 */
public class FileDownloader {

    /**
     * The directory the jars are kept in.
     */
    private static final String DOWNLOAD_DIR = System.getProperty("user.home") + File.separator + ".schedulerx"
            + File.separator + "jars";

    /**
     * Downloads the file at the URL into the jar directory, under the last part of its path, and
     * returns the local path. An earlier download of the same name is replaced.
     */
    public static String httpDownload(String url) throws IOException {
        String path = new URL(url).getPath();
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        if (fileName.isEmpty()) {
            throw new IOException("no file name in url=" + url);
        }
        File dir = new File(DOWNLOAD_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("can not create directory " + dir);
        }
        Path target = new File(dir, fileName).toPath();
        Path tmp = Files.createTempFile(dir.toPath(), fileName, ".tmp");
        try {
            InputStream in = new URL(url).openStream();
            try {
                Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                in.close();
            }
            // A class loader that still reads the old file keeps it, since the new one takes its
            // name by a move.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(tmp);
        }
        return target.toString();
    }
}
