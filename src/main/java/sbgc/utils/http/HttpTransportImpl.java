/*
 * Downloads a path over plain HTTP from a fixed host and port into memory, optionally reporting
 * progress. Each send opens its own connection and rejects any status other than 200. It then
 * copies the body in 4096-byte chunks into a ByteArrayOutputStream, calling the listener after
 * each chunk when the server declared a positive Content-Length. The connection is disconnected in
 * a finally block whether the read succeeds or throws.
 */
package sbgc.utils.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import sbgc.service.upgrade.IProgressListener;

/**
 * HTTP transport: GET of a path on host:port.
 */
public class HttpTransportImpl implements IHttpTransport {

    private String host;
    private Integer port;
    private IProgressListener progressListener;

    public HttpTransportImpl(String host, Integer port, IProgressListener progressListener) {
        this.host = host;
        this.port = port;
        this.progressListener = progressListener;
    }

    /**
     * Gets the path and returns the body. Percent goes to the progress listener while the length
     * is known; an answer other than 200 throws.
     */
    @Override
    public ByteArrayOutputStream send(String data) throws Exception {
        // The data argument becomes the URL path, for example "/fw.hex"; port must be non-null
        // because it is unboxed to int here.
        HttpURLConnection connection = (HttpURLConnection) new URL("http", host, port, data).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP error " + code + " for " + data);
            }
            // This is -1 when the server declares no length; then, as with a zero length, no
            // progress is reported.
            long length = connection.getContentLengthLong();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > -1) {
                result.write(buf, 0, n);
                if (progressListener != null && length > 0) {
                    // Example: for a 10000-byte body the first 4096-byte chunk reports 40.96, and
                    // the last chunk reports 100.
                    progressListener.onProgressChange(100.0 * result.size() / length);
                }
            }
            in.close();
            return result;
        } finally {
            connection.disconnect();
        }
    }
}
