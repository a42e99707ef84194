// Stand-in for the app's HTTP backend: the plumbing of the stand-in (form and multipart parsing, a tiny JSON
// writer, replies, placeholder PNGs for images that were never uploaded). Pure JDK.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

class Web {

	// JSON text put into an answer as it is
	static class Raw {
		final String s;
		Raw(String s) { this.s = s; }
	}

	static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

	// query string and body: url-encoded form, or multipart (files go to f)
	static void params(HttpExchange h, Map<String, String> p, Map<String, byte[]> f) throws IOException {
		form(h.getRequestURI().getRawQuery(), p);
		byte[] b = h.getRequestBody().readAllBytes();
		String ct = h.getRequestHeaders().getFirst("Content-Type");
		if (ct == null || !ct.startsWith("multipart/")) {
			form(new String(b, UTF_8), p);
			return;
		}
		String bd = ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		for (String part : new String(b, ISO_8859_1).split(Pattern.quote("--" + bd))) {
			int i = part.indexOf("\r\n\r\n");
			Matcher m = NAME.matcher(i < 0 ? "" : part.substring(0, i));
			if (!m.find()) continue;
			byte[] v = part.substring(i + 4, Math.max(i + 4, part.length() - 2)).getBytes(ISO_8859_1);
			if (part.substring(0, i).contains("filename=")) f.put(m.group(1), v);
			else p.put(m.group(1), new String(v, UTF_8));
		}
	}

	static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
	}

	static String enc(String s) {
		return URLEncoder.encode(s == null ? "" : s, UTF_8);
	}

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
		return r;
	}

	static String json(Object o) {
		if (o == null) return "null";
		if (o instanceof Raw) return ((Raw) o).s;
		if (o instanceof Number || o instanceof Boolean) return o.toString();
		StringBuilder b = new StringBuilder();
		if (o instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				b.append(b.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
			return b.length() == 0 ? "{}" : b.append('}').toString();
		}
		if (o instanceof Collection) {
			for (Object e : (Collection<?>) o) b.append(b.length() == 0 ? "[" : ",").append(json(e));
			return b.length() == 0 ? "[]" : b.append(']').toString();
		}
		b.append('"');
		for (char c : o.toString().toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"').toString();
	}

	// how many objects a JSON array text holds at its top level
	static int count(String a) {
		int depth = 0, n = 0;
		boolean inString = false;
		for (int i = 0; i < a.length(); i++) {
			char c = a.charAt(i);
			if (inString) {
				if (c == '\\') i++;
				else if (c == '"') inString = false;
			} else if (c == '"') inString = true;
			else if (c == '[' || c == '{') {
				if (depth++ == 1 && c == '{') n++;
			} else if (c == ']' || c == '}') depth--;
		}
		return n;
	}

	static void send(HttpExchange h, int code, String type, byte[] b) throws IOException {
		h.getResponseHeaders().set("Content-Type", type);
		h.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) h.getResponseBody().write(b);
		h.close();
	}

	// a plain square of a colour taken from the image code
	static byte[] png(String code) throws IOException {
		BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		int rgb = code.hashCode() | 0x404040;
		for (int y = 0; y < 96; y++)
			for (int x = 0; x < 96; x++) img.setRGB(x, y, x < 8 || y < 8 ? 0xffffff : rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
