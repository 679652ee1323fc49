/* Reads a whole character stream into one string. */
package io;

import java.io.BufferedReader;
import java.io.IOException;

public final class IoUtils {

    /** Reads to the end; the reader is left for the caller to close. */
    public static String readText(BufferedReader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
            text.append(buffer, 0, read);
        }
        return text.toString();
    }
}
