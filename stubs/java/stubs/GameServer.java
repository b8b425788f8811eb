// Stand-in for the game's own server (login check) and its file host, on this machine only.
// GET with app, sdk, uin and sess all given and not empty: "0"; with any missing: "1". Any other
// path: the file of that name under the folder, whole or by a "bytes=a-b" Range.
// Start: java -cp target/classes stubs.GameServer PORT FOLDER; the app reaches it for the
// login server's name through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer {
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	private final HttpServer server;
	private final File folder;

	public GameServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.endsWith("/login/demo.php")) {
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			boolean valid = true;
			for (String key : new String[] { "app", "sdk", "uin", "sess" }) {
				valid &= query.get(key) != null && !query.get(key).isEmpty();
			}
			send(exchange, 200, (valid ? "0" : "1").getBytes("UTF-8"));
			return;
		}
		File file = new File(folder, path);
		if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath()) || !file.isFile()) {
			send(exchange, 404, "not found".getBytes("UTF-8"));
			return;
		}
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			long start = 0;
			long end = in.length() - 1;
			int status = 200;
			String range = exchange.getRequestHeaders().getFirst("Range");
			Matcher m = range == null ? null : RANGE.matcher(range);
			if (m != null && m.matches()) {
				start = Long.parseLong(m.group(1));
				if (!m.group(2).isEmpty()) {
					end = Math.min(end, Long.parseLong(m.group(2)));
				}
				status = 206;
				exchange.getResponseHeaders().set("Content-Range",
						"bytes " + start + "-" + end + "/" + in.length());
			}
			byte[] body = new byte[(int) Math.max(0, end - start + 1)];
			in.seek(start);
			in.readFully(body);
			send(exchange, status, body);
		}
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return map;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		GameServer server = new GameServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("game server stand-in on 127.0.0.1:" + server.port());
	}
}
