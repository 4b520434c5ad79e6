package sbgc.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File helpers.
 */
public class FileUtil {

    /**
     * Writes data into the file at path, replacing its content.
     */
    public static void save(String path, ByteArrayOutputStream data) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            data.writeTo(out);
        } finally {
            out.close();
        }
    }
}
