/*
 * Stand-in for the HR import library's file helpers and the host's file store: a local folder,
 * named by the system property kd.filestore, whose file paths are the addresses.
 */
package kd.hr.hies.common.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class ImportFileUtil {

    public interface Writer {
        void write(OutputStream out) throws IOException;
    }

    public static String upload(String fileName, Writer writer) throws IOException {
        File folder = new File(System.getProperty("kd.filestore", System.getProperty("java.io.tmpdir") + "/kd-filestore"));
        File file = new File(Files.createDirectories(folder.toPath()).toFile(), System.currentTimeMillis() + "_" + fileName);
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            writer.write(out);
        }
        return file.getAbsolutePath();
    }

    public static void deleteLocalTempFile(String path) throws IOException {
        if (path != null) {
            Files.deleteIfExists(new File(path).toPath());
        }
    }
}
