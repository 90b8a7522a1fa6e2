package extserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import melvavik.json.JSONObject;

/**
 * STAND-IN for the extension server (an outside server that cannot be had here): it serves a
 * folder of bundles over HTTP. GET /extensions.php gives a JSON object with one entry a bundle,
 * keyed by its Name and holding Version, Description and id (the file's name without .bundle),
 * read from each bundle's __info__.json; GET /&lt;id&gt;.bundle and GET /get?name=&lt;Name&gt; give
 * the bundle's bytes; anything else is 404.
 * Start: java -cp target/classes extserver.ExtensionServer &lt;folder&gt; &lt;port&gt;
 */
public class ExtensionServer {
	private final File _folder;
	private final HttpServer _server;

	public ExtensionServer(File folder, int port) throws IOException {
		_folder = folder;
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		_server.createContext("/", this::handle);
		_server.start();
	}

	public int getPort() {
		return _server.getAddress().getPort();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		_server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		byte[] body = null;
		String type = "application/octet-stream";
		if ("/extensions.php".equals(path)) {
			JSONObject list = new JSONObject();
			for (File f : bundles()) {
				JSONObject info = info(f);
				if (info != null)
					list.put(info.getString("Name"), new JSONObject().put("Version", info.getInt("Version"))
							.put("Description", info.has("Description") ? info.getString("Description") : "").put("id", id(f)));
			}
			body = list.toString().getBytes("UTF-8");
			type = "application/json; charset=UTF-8";
		} else if ("/get".equals(path) && query != null && query.startsWith("name=")) {
			String name = URLDecoder.decode(query.substring(5), "UTF-8");
			for (File f : bundles()) {
				JSONObject info = info(f);
				if (info != null && name.equals(info.getString("Name")))
					body = Files.readAllBytes(f.toPath());
			}
		} else if (path.endsWith(".bundle") && path.lastIndexOf('/') == 0) {
			File f = new File(_folder, path.substring(1));
			if (f.isFile())
				body = Files.readAllBytes(f.toPath());
		}
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		}
		ex.close();
	}

	private File[] bundles() {
		File[] files = _folder.listFiles((dir, name) -> name.endsWith(".bundle"));
		return files == null ? new File[0] : files;
	}

	private static String id(File f) {
		return f.getName().substring(0, f.getName().length() - ".bundle".length());
	}

	private static JSONObject info(File bundle) {
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(bundle))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;)
				if ("__info__.json".equals(e.getName()))
					return new JSONObject(new String(readAll(zip), "UTF-8"));
		} catch (Exception e) {
			// not a bundle
		}
		return null;
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = is.read(b)) > 0;)
			bos.write(b, 0, n);
		return bos.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		ExtensionServer s = new ExtensionServer(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Extension server on " + s.getUrl() + " serving " + args[0]);
	}
}
