/*
 * Closes the input stream, then the output stream, then the socket, skipping nulls and swallowing
 * each exception so that the later ones still get closed.
 */
package macromedia.jdbc.broker.utilities;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Socket helpers.
 */
public class SocketUtils {

    /** Closes each of them, quietly; nulls are skipped. */
    public static void closeAll(Socket socket, InputStream in, OutputStream out) {
        for (Closeable c : new Closeable[] {in, out, socket}) {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
