/*
 * Writes the given files into a new zip archive at zippath, one entry per file, copying each
 * file's bytes into its entry.
 */
package utility.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    //压缩文件到zippath
    public static void zip(File[] files, String zippath) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zippath))) {
            for (File file : files) {
                // Entries use only the bare file name, so two files with the same name cause
                // putNextEntry to throw a ZipException for a duplicate entry.
                zos.putNextEntry(new ZipEntry(file.getName()));
                Files.copy(file.toPath(), zos);
                zos.closeEntry();
            }
        }
    }
}
