/*
 * File helpers for resource folders: a recursive delete, a copy that creates parent folders and
 * replaces the target, and zip extraction into a folder.
 */
package com.talrinix.sdk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class IOUtil {

    /**
     * Deletes a file or a directory with everything in it; true when nothing is left.
     */
    public static boolean deleteDirWihtFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirWihtFile(child);
            }
        }
        // A failed delete still counts as success when the file is gone, for example when it never
        // existed.
        return file.delete() || !file.exists();
    }

    public static void copy(File src, File dst) throws IOException {
        dst.getParentFile().mkdirs();
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void unzip(File zip, File dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                // Canonical paths resolve names such as "../x", so an entry that would land
                // outside dir is rejected before anything is written. The added separator keeps a
                // sibling folder such as "dir2" from passing as inside "dir".
                if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    throw new IOException("zip entry outside its folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                // The ZipInputStream ends at the end of the current entry, so only that entry's
                // bytes are copied.
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
