/*
 * Stand-in for the app's server, for the tests and the README's start: the JDK's HTTP server on
 * 127.0.0.1, answering the app's calls under /portal from an in-memory state that each start loads
 * afresh from the classpath resource /seed.json.
 *
 * In-process: StubServer s = StubServer.start(0); ... s.baseUrl() ... s.stop();
 * Command line: java -cp <classes>:<org.json jar> stubserver.StubServer [port]   (default 8080)
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class StubServer {

	static final String BASE_PATH = "/portal";
	static final String TOKEN_HEADER = "x-zerodesktop-zaldania-access-token";

	private final HttpServer http;
	private final ExecutorService pool;

	private StubServer(HttpServer http, ExecutorService pool) {
		this.http = http;
		this.pool = pool;
	}

	/** Starts on 127.0.0.1:port (0 picks a free port) with a fresh copy of the seed state. */
	public static StubServer start(int port) throws IOException {
		Family family = Family.load(StubServer.class.getResourceAsStream("/seed.json"), System.currentTimeMillis());
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}
		});
		final StubServer server = new StubServer(http, pool);
		final Api api = new Api(family, server.baseUrl());
		http.createContext(BASE_PATH, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				server.handle(api, ex);
			}
		});
		http.setExecutor(pool);
		http.start();
		return server;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port() + BASE_PATH;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	private void handle(Api api, HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath().substring(BASE_PATH.length());
			Api.Request req = new Api.Request(ex.getRequestMethod().toUpperCase(java.util.Locale.ROOT),
					path.isEmpty() ? "/" : path, query(ex.getRequestURI().getRawQuery()), read(ex.getRequestBody()),
					ex.getRequestHeaders().getFirst(TOKEN_HEADER));
			Api.Reply reply = api.call(req);
			ex.getResponseHeaders().set("Content-Type", reply.type);
			ex.sendResponseHeaders(200, reply.body.length);
			OutputStream out = ex.getResponseBody();
			out.write(reply.body);
			out.close();
		} finally {
			ex.close();
		}
	}

	/** Unencoded non-ASCII (e.g. a Turkish-locale "FRİDAY") arrives as UTF-8 bytes read one per char. */
	private static String query(String raw) throws IOException {
		for (int i = 0; raw != null && i < raw.length(); i++) {
			if (raw.charAt(i) > 0x7f) {
				return new String(raw.getBytes("ISO-8859-1"), "UTF-8");
			}
		}
		return raw;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		return new String(buf.toByteArray(), "UTF-8");
	}

	public static void main(String[] args) throws Exception {
		StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(server.baseUrl());
		Thread.currentThread().join();
	}
}
