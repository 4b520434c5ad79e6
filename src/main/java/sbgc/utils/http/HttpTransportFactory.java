package sbgc.utils.http;

import sbgc.service.upgrade.IProgressListener;

/**
 * Factory class for creating {@link IHttpTransport} object
 */
public class HttpTransportFactory {

    /**
     * Creates and returns new {@link IHttpTransport} object for specified host and port
     * @param host where to connect
     * @param port where to connect
     * @param progressListener for progress indication
     * @return HTTP transport object
     */
    public static IHttpTransport getHttpTransport(String host, Integer port, IProgressListener progressListener) {
        // Each call builds a new transport; nothing is cached or shared between callers.
        return new HttpTransportImpl(host, port, progressListener);
    }

    /**
     * Creates and returns new {@link IHttpTransport} object for specified host and port
     * @param host where to connect
     * @param port where to connect
     * @return HTTP transport object
     */
    public static IHttpTransport getHttpTransport(String host, Integer port) {
        // Convenience overload that passes a null progress listener.
        return getHttpTransport(host, port, null);
    }
}
