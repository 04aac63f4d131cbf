/*
 * Extracts a zip archive into a target directory, streaming each file entry through a 1 KB buffer
 * and recreating the directory structure. Entries that would resolve outside the target are
 * skipped. An optional callback, polled after each extracted file, can stop extraction early.
 */
package com.elvivo.neomobile.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    /**
     * Returning false stops extraction; files already written stay on disk.
     */
    public interface Continue {
        boolean test();
    }

    public static void unzip(File zipFile, File targetDirectory) throws IOException {
        unzip(zipFile, targetDirectory, null);
    }

    /**
     * A null doContinue extracts every entry.
     */
    public static void unzip(File zipFile, File targetDirectory, Continue doContinue) throws IOException {
        FileInputStream fis = new FileInputStream(zipFile);
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
        ZipEntry ze;
        int count;
        byte[] buffer = new byte[1024];
        // The trailing separator makes the prefix check exact: for a target of /data/out, an entry
        // resolving to /data/outx/a would pass a check against /data/out alone, but it fails
        // against /data/out/.
        String targetPath = targetDirectory.getCanonicalPath() + File.separator;

        while ((ze = zis.getNextEntry()) != null) {
            File zipEntryFile = new File(targetDirectory, ze.getName());
            // skip entries that would be written outside the target directory
            if (!zipEntryFile.getCanonicalPath().startsWith(targetPath)) {
                continue;
            }
            if (ze.isDirectory()) {
                zipEntryFile.mkdirs();
            } else {
                File entryDir = zipEntryFile.getParentFile();
                if (!entryDir.exists()) {
                    entryDir.mkdirs();
                }
                // The false flag truncates and overwrites any existing file with the same name.
                FileOutputStream fout = new FileOutputStream(zipEntryFile, false);
                try {
                    // read returns -1 at the end of the current entry, not of the whole archive.
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                } finally {
                    fout.close();
                }
                zis.closeEntry();
                // The callback is polled only after file entries, never after directory entries.
                if (doContinue != null && !doContinue.test()) {
                    zis.close();
                    return;
                }
            }
        }
        zis.close();
    }

}
