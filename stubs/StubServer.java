/*
 * Each request runs handle on a pool thread. It is logged in requests first, so refused and
 * missing files show there too. refuse counts down only for files that exist. Then the whole file,
 * or the asked byte span, is copied through one buffer, and with a rate the handler sleeps between
 * chunks so the bytes sent keep pace with the time passed.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in server for the tests and the starts, not part of the app. It stands in for the
 * download host (the link in DownClickListener) and for the score wall's server (scorewall.json
 * beside this file). It binds 127.0.0.1 on a free port and serves the files of one folder by the
 * request's path; proxy() points the JVM's HTTP proxy at it, so the app's own host names reach it.
 * A Range request gets 206 and the asked bytes, a missing file 404. With a rate above 0 it sends
 * at most that many bytes a second on each response.
 */
public final class StubServer {
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final File root;
	private final long rate;
	/**
	 * "METHOD path" and the Range header, if any, of every request in order.
	 */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * How many of the coming requests get a 404 as if their file were missing.
	 */
	public final AtomicInteger refuse = new AtomicInteger();

	public StubServer(File root, long rate) throws IOException {
		this.root = root;
		this.rate = rate;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	public StubServer proxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return this;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String range = exchange.getRequestHeaders().getFirst("Range");
		requests.add(exchange.getRequestMethod() + " " + path + (range == null ? "" : " " + range));
		File file = new File(root, path);
		if (!file.isFile() || refuse.getAndUpdate(n -> Math.max(n - 1, 0)) > 0) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		long length = file.length();
		long from = 0;
		long to = length - 1;
		int status = 200;
		if (range != null && range.startsWith("bytes=")) {
			String[] bounds = range.substring(6).split("-", 2);
			from = Long.parseLong(bounds[0]);
			if (!bounds[1].isEmpty()) {
				to = Math.min(to, Long.parseLong(bounds[1]));
			}
			status = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
		}
		exchange.sendResponseHeaders(status, to - from + 1);
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
			in.seek(from);
			byte[] buffer = new byte[rate > 0 ? (int) Math.max(1, Math.min(8192, rate / 10)) : 8192];
			long started = System.nanoTime();
			long sent = 0;
			while (sent < to - from + 1) {
				int len = in.read(buffer, 0, (int) Math.min(buffer.length, to - from + 1 - sent));
				out.write(buffer, 0, len);
				sent += len;
				if (rate > 0) {
					out.flush();
					long wait = sent * 1000 / rate - (System.nanoTime() - started) / 1000000;
					if (wait > 0) {
						Thread.sleep(wait);
					}
				}
			}
		} catch (IOException | InterruptedException e) {
			// The client went away, or the server stops.
		} finally {
			exchange.close();
		}
	}
}
