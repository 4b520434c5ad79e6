/*
 * Runs HttpTransportImpl against a local JDK HttpServer on an ephemeral port, started before and
 * stopped after each test. The server answers /fw.hex with 200 and every other path with 202. Both
 * answers send the same 10000-byte body with a declared length, so the transport can report
 * progress and the body can be compared byte for byte.
 */
package sbgc.utils.http;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import sbgc.service.upgrade.IProgressListener;

public class HttpTransportImplTest {
	private final byte[] body = new byte[10000];
	private HttpServer server;
	private int port;

	@Before
	public void start() throws Exception {
		for (int i = 0; i < body.length; i++) {
			body[i] = (byte) i;
		}
		// Port 0 asks the system for a free port, which is read back after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// 202 still has a readable body, so only the status check can reject it
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/fw.hex") ? 200 : 202, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		port = server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void returnsBodyAndReportsProgressToFull() throws Exception {
		final List<Double> progress = new ArrayList<Double>();
		IProgressListener l = new IProgressListener() {
			public void onProgressChange(double percent) {
				progress.add(percent);
			}
		};
		byte[] got = new HttpTransportImpl("127.0.0.1", port, l).send("/fw.hex").toByteArray();
		assertArrayEquals(body, got);
		assertFalse(progress.isEmpty());
		// The declared length equals the body size, so the final report must be exactly 100.
		assertEquals(100.0, progress.get(progress.size() - 1), 1e-9);
	}

	@Test(expected = Exception.class)
	public void nonOkAnswerThrows() throws Exception {
		// /queued is answered with 202, which send must reject with an exception.
		new HttpTransportImpl("127.0.0.1", port, null).send("/queued");
	}
}
