package sbgc.utils.http;

import java.io.ByteArrayOutputStream;

/**
 * HTTP transport interface.
 */
public interface IHttpTransport {
    /**
     * Sends specified data to server and returns server response
     * @param data data to send
     * @return server response
     * @throws Exception if sending fails
     */
    ByteArrayOutputStream send(String data) throws Exception;
}
