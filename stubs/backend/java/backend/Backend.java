/*
 * Stand-in for the app's web backend (Global.TUTTOVEGAN_PATH): a small HTTP server on a loopback
 * port, started in-process. It answers the app's POST calls to <base>/<name>.php (url-encoded or
 * multipart/form-data) through Api, and serves the image folders (GET <base>/<FOLDER>/...) from an
 * upload directory in a temporary folder. Its data lives in a fresh H2 in-memory database loaded
 * from backend/schema.sql and backend/seed.sql; the seed's images are listed in backend/files.txt.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.h2.tools.RunScript;
import org.json.JSONArray;

public final class Backend {

	private static HttpServer server;
	private static String base;
	private static Connection db;
	private static Path files;
	private static Api api;

	private Backend() {}

	/** Starts the server once (later calls return the same URL): the value for Global.TUTTOVEGAN_PATH. */
	public static synchronized String start() {
		if (server != null)
			return base;
		try {
			Class.forName("org.h2.Driver");
			db = DriverManager.getConnection("jdbc:h2:mem:", "sa", "");
			files = Files.createTempDirectory("backend_files");
			Path cartella = files;
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					deleteTree(cartella);
					Files.deleteIfExists(cartella);
				} catch (IOException e) {
					// left to the system's temporary folder
				}
			}));
			api = new Api(db, files);
			load();
			InetAddress host = InetAddress.getByName("localhost");
			server = HttpServer.create(new InetSocketAddress(host, 0), 0);
			server.createContext("/API/", Backend::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "backend");
				t.setDaemon(true);
				return t;
			}));
			// the dispatcher thread takes its daemon flag from the thread that starts it, so a
			// process (a test run) never waits on the server
			Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
			base = "http://localhost:" + server.getAddress().getPort() + "/API";
			return base;
		} catch (Exception e) {
			throw new IllegalStateException("backend not started", e);
		}
	}

	/** Back to the seed: empties the database and the upload folder and loads them again. */
	public static synchronized void reset() {
		if (server == null) {
			start();
			return;
		}
		synchronized (api) {
			try {
				try (Statement st = db.createStatement()) {
					st.execute("DROP ALL OBJECTS");
				}
				load();
			} catch (Exception e) {
				throw new IllegalStateException("backend not reset", e);
			}
		}
	}

	public static synchronized void stop() {
		if (server == null)
			return;
		server.stop(0);
		server = null;
		try {
			db.close();
			deleteTree(files);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Runs the server until the process is stopped; prints its base URL. */
	public static void main(String[] args) throws InterruptedException {
		System.out.println(start());
		Thread.currentThread().join();
	}

	private static void load() throws Exception {
		for (String script : new String[] { "schema.sql", "seed.sql" })
			RunScript.execute(db, new InputStreamReader(resource(script), StandardCharsets.UTF_8));
		deleteTree(files);
		Files.createDirectories(files);
		String index = new String(resource("files.txt").readAllBytes(), StandardCharsets.UTF_8);
		for (String rel : index.split("\n")) {
			rel = rel.trim();
			if (rel.isEmpty() || rel.startsWith("#"))
				continue;
			Path out = files.resolve(rel);
			Files.createDirectories(out.getParent());
			try (InputStream in = resource("files/" + rel)) {
				Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	static InputStream resource(String name) throws IOException {
		InputStream in = Backend.class.getResourceAsStream("/backend/" + name);
		if (in == null)
			throw new IOException("missing resource backend/" + name);
		return in;
	}

	private static void deleteTree(Path dir) throws IOException {
		if (!Files.exists(dir))
			return;
		try (Stream<Path> walk = Files.walk(dir)) {
			for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator)
				if (!p.equals(dir))
					Files.delete(p);
		}
	}

	// ---- HTTP

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.endsWith(".php"))
				call(ex, path.substring(path.lastIndexOf('/') + 1, path.length() - 4));
			else
				serveFile(ex, path.substring("/API/".length()));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=UTF-8", "error".getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void call(HttpExchange ex, String name) throws Exception {
		Method m;
		try {
			m = Api.class.getMethod(name, Req.class);
		} catch (NoSuchMethodException e) {
			send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Req r = parse(ex);
		Object out;
		synchronized (api) {
			try {
				out = m.invoke(api, r);
			} catch (InvocationTargetException e) {
				throw (Exception) e.getCause();
			}
		}
		String body = out instanceof Iterable ? new JSONArray((java.util.Collection<?>) out).toString() : String.valueOf(out);
		String type = out instanceof String ? "text/plain; charset=UTF-8" : "application/json; charset=UTF-8";
		send(ex, 200, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void serveFile(HttpExchange ex, String rel) throws IOException {
		Path p = files.resolve(rel).normalize();
		if (!p.startsWith(files) || !Files.isRegularFile(p)) {
			send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = rel.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
		send(ex, 200, type, Files.readAllBytes(p));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	// ---- request bodies

	private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";]+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
	private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"", Pattern.CASE_INSENSITIVE);

	private static Req parse(HttpExchange ex) throws IOException {
		Req r = new Req();
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			body = in.readAllBytes();
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null)
			type = "";
		Matcher b = BOUNDARY.matcher(type);
		if (type.toLowerCase().startsWith("multipart/") && b.find())
			parseMultipart(r, body, b.group(1));
		else {
			Matcher cs = CHARSET.matcher(type);
			Charset charset = cs.find() ? Charset.forName(cs.group(1)) : StandardCharsets.UTF_8;
			parseForm(r, new String(body, StandardCharsets.ISO_8859_1), charset);
			String query = ex.getRequestURI().getRawQuery();
			if (query != null)
				parseForm(r, query, StandardCharsets.UTF_8);
		}
		return r;
	}

	private static void parseForm(Req r, String s, Charset charset) {
		for (String pair : s.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			r.f.put(URLDecoder.decode(k, charset), URLDecoder.decode(v, charset));
		}
	}

	/** The parts between "--boundary" lines: headers, a blank line, then the content. */
	private static void parseMultipart(Req r, byte[] body, String boundary) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delim, 0);
		while (at >= 0) {
			int start = at + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			int next = indexOf(body, delim, start);
			if (next < 0)
				break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd > 0 && headEnd < next) {
				String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
				int from = headEnd + 4, to = next;
				if (to - 2 >= from && body[to - 2] == '\r' && body[to - 1] == '\n')
					to -= 2;
				byte[] content = java.util.Arrays.copyOfRange(body, from, to);
				Matcher n = NAME.matcher(head);
				if (n.find()) {
					if (FILENAME.matcher(head).find())
						r.file.put(n.group(1), content);
					else
						r.f.put(n.group(1), new String(content, StandardCharsets.UTF_8));
				}
			}
			at = next;
		}
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** One call's form fields and uploaded files. */
	public static final class Req {
		final Map<String, String> f = new HashMap<>();
		final Map<String, byte[]> file = new HashMap<>();

		String s(String k) {
			String v = f.get(k);
			return v == null ? "" : v;
		}

		int i(String k) {
			return (int) d(k);
		}

		double d(String k) {
			try {
				return Double.parseDouble(s(k).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		byte[] bytes(String k) {
			byte[] b = file.get(k);
			return b == null || b.length == 0 ? null : b;
		}
	}
}
