/*
 * Unpacks a zip archive, from a stream or a file path, into a target directory. Each entry name
 * goes through resolveEntry before any directory or file is made, so an entry whose canonical path
 * lands outside the target directory ends extraction with an IOException. Directory entries become
 * directories. File entries get their parent directories created, and their bytes then replace any
 * file already at that path.
 */
package com.talvetix.android.im.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    /**
     * Closes the given stream when done, also when an entry fails. If an entry is rejected,
     * extraction stops and earlier entries stay on disk.
     */
    public static void extractZip(InputStream inputStream, String extPath) throws IOException {
        ZipInputStream zis = new ZipInputStream(inputStream);
        ZipEntry zipEntry = null;
        try {
            while ((zipEntry = zis.getNextEntry()) != null) {
                String entryname = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    // ZipEntry reports a directory when its name ends with a slash, so this drops
                    // that slash, and the resolved path names the directory itself ("assets/"
                    // becomes "assets").
                    entryname = entryname.substring(0, entryname.length() - 1);
                    resolveEntry(extPath, entryname).mkdirs();
                } else {
                    File extfile = resolveEntry(extPath, entryname);
                    // The file is created only when missing; an existing file is truncated by the
                    // FileOutputStream opened next.
                    if (!extfile.exists()) {
                        extfile.getParentFile().mkdirs();
                        extfile.createNewFile();
                    }
                    FileOutputStream fos = new FileOutputStream(extfile);
                    try {
                        byte buf[] = new byte[1024];
                        int read = 0;
                        // Read returns -1 at the end of the current entry, not of the archive, so
                        // this loop copies one entry and getNextEntry then moves to the next.
                        while ((read = zis.read(buf)) != -1) {
                            fos.write(buf, 0, read);
                            fos.flush();
                        }
                    } finally {
                        fos.close();
                    }
                }
            }
        } finally {
            zis.close();
        }
    }

    public static void extractZip(String zipFile, String extPath) throws IOException {
        // The FileInputStream is closed by the stream overload, through the ZipInputStream that
        // wraps it.
        extractZip(new FileInputStream(zipFile), extPath);
    }

    private static File resolveEntry(String extPath, String entryname) throws IOException {
        // Canonical paths resolve "." and ".." segments, so an entry such as "../evil" under
        // "/data/out" becomes "/data/evil" and fails the prefix test below.
        String basePath = new File(extPath + File.separator).getCanonicalPath();
        File target = new File(extPath + File.separator + entryname);
        String targetPath = target.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/data/outer" from passing as inside
        // "/data/out".
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        // A path equal to the base is accepted, as for a directory entry that resolves to the
        // target directory itself.
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target dir: " + entryname);
        }
        return target;
    }

}
