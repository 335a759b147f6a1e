// Stand-in for the web app's server that Minyu wraps (the real one can't be had here): serves the page, answers the
// update check, stores uploaded files and serves them. Run: java stubs/web/webapp/WebAppServer.java [port] [version] [dir]
package webapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebAppServer {

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 18080, args.length > 1 ? args[1] : "1.1",
				args.length > 2 ? new File(args[2]) : Files.createTempDirectory("webapp").toFile());
	}

	/** Serves on localhost:port, holding the app at version, storing files in dir. */
	public static HttpServer start(int port, final String version, final File dir) throws IOException {
		final Map<String, String> types = new HashMap<String, String>();
		dir.mkdirs();
		Files.write(new File(dir, "sample.txt").toPath(), "A file that the web app serves.\n".getBytes());
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", ex -> {
			StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>"
					+ "<button onclick=\"mobile.chooseFiles()\">上传文件</button>"
					+ "<button onclick=\"mobile.invokeQQ('')\">QQ</button><ul id=\"received\"></ul><ul>");
			for (String name : dir.list()) {
				page.append("<li><a href=\"/files/").append(name).append("\">").append(name)
						.append("</a> <button onclick=\"mobile.download(location.origin+'/files/").append(name)
						.append("','").append(name).append("')\">下载</button></li>");
			}
			send(ex, "text/html; charset=utf-8", page.append("</ul><script>function reciveFiles(names, urls, types) {"
					+ "for (var i = 0; i < names.length; i++) { var li = document.createElement('li');"
					+ "li.textContent = names[i] + ' (' + types[i] + ') ' + urls[i];"
					+ "document.getElementById('received').appendChild(li); } }</script></body></html>").toString());
		});
		server.createContext("/checkUpdate", ex -> {
			Matcher asked = Pattern.compile("version=([^&]*)").matcher(String.valueOf(ex.getRequestURI().getQuery()));
			send(ex, "application/json", "{\"CheckFlag\":" + newer(version, asked.find() ? asked.group(1) : "")
					+ ",\"AppUrl\":" + quote(base(ex) + "minyu-" + version + ".apk") + "}");
		});
		server.createContext("/upload", ex -> {
			String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			StringBuilder data = new StringBuilder();
			int boundary = contentType.indexOf("boundary=");
			for (String part : boundary < 0 ? new String[0]
					: body.split(Pattern.quote("--" + contentType.substring(boundary + 9).replace("\"", "")))) {
				int split = part.indexOf("\r\n\r\n");
				Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(part);
				if (split < 0 || !fileName.find() || fileName.start() > split) {
					continue;
				}
				String name = new String(fileName.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				Matcher type = Pattern.compile("(?i)content-type:\\s*([^;\\s]+)").matcher(part.substring(0, split));
				String stored = name.replaceAll("[^\\w.-]", "_");
				types.put(stored, type.find() ? type.group(1) : "application/octet-stream");
				Files.write(new File(dir, stored).toPath(),
						part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
				data.append(data.length() == 0 ? "" : ",").append("{\"Url\":").append(quote(base(ex) + stored))
						.append(",\"Name\":").append(quote(name)).append(",\"Type\":").append(quote(types.get(stored)))
						.append("}");
			}
			send(ex, "application/json; charset=utf-8", "{\"msg\":" + quote("上传成功")
					+ ",\"data\":[" + data + "]}");
		});
		server.createContext("/files/", ex -> {
			File file = new File(dir, ex.getRequestURI().getPath().substring("/files/".length()));
			if (!file.isFile() || !dir.equals(file.getParentFile())) {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			String type = types.containsKey(file.getName()) ? types.get(file.getName())
					: URLConnection.guessContentTypeFromName(file.getName());
			send(ex, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
		});
		server.start();
		return server;
	}

	static String base(HttpExchange ex) {
		return "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/";
	}

	/** Whether version held is newer than version asked, comparing their dotted numbers. */
	static boolean newer(String held, String asked) {
		String[] a = held.split("\\."), b = asked.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = number(a, i), y = number(b, i);
			if (x != y) {
				return x > y;
			}
		}
		return false;
	}

	static int number(String[] parts, int i) {
		try {
			return Integer.parseInt(parts[i]);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
		}
		return b.append('"').toString();
	}

	static void send(HttpExchange ex, String type, Object body) throws IOException {
		byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
