// Stand-in for the game's marketing and analytics server (not rebuilt here): a small HTTP server on
// 127.0.0.1 that build.plist's buildflags (devServer, crashReportURL) point the app at. It keeps the
// analytics batches and crash reports it receives, answers each session call with the records the
// client reads (IDs and the config built from stubs/host/server/config.plist, or a test's own), and serves
// the inbox.
package com.welronix.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MarketingServer {
	public static final int PORT = 18089;
	private static final File ROOT = new File("stubs/host/server");
	private static MarketingServer running;

	/** The analytics batches received, each as the client sent it. */
	public final List<byte[]> analyticsBatches = new CopyOnWriteArrayList<byte[]>();
	/** The query parameters sent with each session call. */
	public final List<String> sessionParameters = new CopyOnWriteArrayList<String>();
	/** The crash reports received, as their form bodies. */
	public final List<String> crashReports = new CopyOnWriteArrayList<String>();
	/** The marketing config (a plist's text) the session calls answer with; null answers with config.plist. */
	public volatile String config;
	private long nextUserID = 1;

	/** Starts the server once for this process and returns it. */
	public static synchronized MarketingServer start() throws IOException {
		if (running == null) {
			MarketingServer server = new MarketingServer();
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			http.createContext("/", server::handle);
			http.start();
			running = server;
		}
		return running;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		byte[] answer;
		if (path.endsWith("/sessionControl.php")) {
			answer = session(body);
		} else if (path.equals("/submitreport.php")) {
			crashReports.add(new String(body, "UTF-8"));
			answer = new byte[0];
		} else if (path.equals("/requestInbox.php")) {
			answer = Files.readAllBytes(new File(ROOT, "inbox.plist").toPath());
		} else if (path.startsWith("/icons/") || path.startsWith("/content/")) {
			// icons/<size>/<name> and content/<language>/<name>: one copy of each file serves all
			File file = new File(new File(ROOT, path.substring(1, path.indexOf('/', 1))), new File(path).getName());
			answer = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		} else {
			answer = null;
		}
		exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null || answer.length == 0 ? -1 : answer.length);
		if (answer != null && answer.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		}
		exchange.close();
	}

	/** Reads the parameters and the batch, and answers with the type/length/payload records. */
	private synchronized byte[] session(byte[] body) throws IOException {
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
		byte[] parameters = new byte[in.readInt()];
		in.readFully(parameters);
		sessionParameters.add(new String(parameters, "UTF-8"));
		analyticsBatches.add(in.readAllBytes());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(1);
		out.writeInt(8);
		out.writeLong(nextUserID++);
		out.writeByte(2);
		out.writeInt(8);
		out.writeLong(analyticsBatches.size());
		out.writeByte(3);
		out.writeInt(4);
		out.writeInt(1);
		byte[] config = this.config != null ? this.config.getBytes("UTF-8") : Files.readAllBytes(new File(ROOT, "config.plist").toPath());
		out.writeByte(4);
		out.writeInt(config.length);
		out.write(config);
		return bytes.toByteArray();
	}
}
