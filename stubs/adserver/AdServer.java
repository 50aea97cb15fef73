// Stand-in for the ad network's server, which can't be had here. It listens on 127.0.0.1 and
// makes itself the JVM's HTTP proxy (http.proxyHost, http.proxyPort), so every request that the
// ad library sends to the hosts it names arrives here. It answers the ad request (POST /a/p1, or
// /t/test in test mode) in FetchedAd's reply format, built from the request's own fields, and
// serves the ad images (a PNG, an animated GIF), the click URLs and the connection probe.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public final class AdServer {
	/** Reply header: four fixed bytes, then the length of the fields that follow. */
	private static final byte[] HEADER = {20, 10, 1, 20};
	/** Error code of a seven-byte reply: the publisher id is not known. */
	private static final byte NO_SUCH_PID = (byte) 0xE0;
	/**
	 * Click type of each campaign, served in turn to each publisher: 1 view (by redirect), 8 dial,
	 * 9 map, 10 web search, 12 SMS, 13 e-mail, 3 view (the URL in the body). Even campaigns show a
	 * PNG, odd ones an animated GIF.
	 */
	private static final byte[] TYPES = {1, 8, 9, 10, 12, 13, 3};
	private static final Color[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};

	private static HttpServer server;
	private static final Map<String, Integer> served = new HashMap<String, Integer>();

	/** Starts the server once and points the JVM's HTTP proxy settings at it. */
	public static synchronized void start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", AdServer::handle);
			server.start();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
	}

	private static void handle(HttpExchange ex) throws IOException {
		String[] path = ex.getRequestURI().getPath().split("/");
		String type = "text/plain";
		byte[] body = "OK".getBytes(StandardCharsets.UTF_8); // the probe and the landing pages
		if (path.length == 3 && (path[1] + "/" + path[2]).matches("a/p1|t/test")) {
			body = adReply(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)),
					path[1].equals("t"));
			type = "application/octet-stream";
		} else if (path.length == 3 && path[1].equals("img")) {
			int n = Integer.parseInt(path[2].replaceAll("\\D", ""));
			type = path[2].endsWith(".gif") ? "image/gif" : "image/png";
			body = image(n, path[2].endsWith(".gif"));
		} else if (path.length == 4 && path[1].equals("click")) {
			if (path[2].equals("1")) {
				ex.getResponseHeaders().set("Location", "http://shop.example/landing/" + path[3]);
				ex.sendResponseHeaders(302, -1);
				ex.close();
				return;
			}
			body = clickTarget(Integer.parseInt(path[2]), path[3]).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static Map<String, String> form(String query) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(pair.substring(0, eq),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	/**
	 * The next campaign for the asking publisher (test mode has one rotation of its own), with
	 * the text naming the handset and placement the request gave.
	 */
	private static synchronized byte[] adReply(Map<String, String> f, boolean test) throws IOException {
		String pid = test ? "test" : f.get("pid");
		if (!test && (pid == null || !pid.matches("[a-z0-9]{32}"))) {
			ByteArrayOutputStream error = new ByteArrayOutputStream();
			error.write(HEADER);
			error.write(new byte[] {0, 1, NO_SUCH_PID});
			return error.toByteArray();
		}
		int n = served.merge(pid, 1, Integer::sum) - 1;
		byte type = TYPES[n % TYPES.length];
		String model = f.containsKey("mt") ? f.get("mt") : "model " + f.get("mi");
		String text = (test ? "Test ad " : "Ad ") + (n + 1) + " for " + (test ? "placement " + f.get("pit") : model);
		ByteArrayOutputStream fields = new ByteArrayOutputStream();
		field(fields, (byte) -6, text);
		field(fields, (byte) -5, "http://img.ads.example/img/" + n + (n % 2 == 0 ? ".png" : ".gif"));
		field(fields, type, "http://click.ads.example/click/" + type + "/" + n);
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(HEADER);
		reply.write(fields.size() >> 8);
		reply.write(fields.size());
		fields.writeTo(reply);
		return reply.toByteArray();
	}

	private static void field(ByteArrayOutputStream out, byte tag, String value) throws IOException {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		out.write(tag);
		out.write(bytes.length >> 8);
		out.write(bytes.length);
		out.write(bytes);
	}

	/** What a click URL of the given type leads to, in the form FetchedAd reads for that type. */
	private static String clickTarget(int type, String n) {
		switch (type) {
		case 8:
			return "555010" + n;
		case 9:
			return "39.9042,116.4074|Shop " + n;
		case 10:
			return "shoes " + n;
		case 12:
			return "555010" + n + "|Reply to ad " + n;
		case 13:
			return "sales@shop.example|Ad " + n + "|Hello from ad " + n;
		default:
			return "http://shop.example/page/" + n;
		}
	}

	/** A 38x38 solid square: one colour for a PNG, three colours in turn for a GIF. */
	private static byte[] image(int n, boolean gif) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!gif) {
			ImageIO.write(square(COLORS[n % COLORS.length]), "png", out);
			return out.toByteArray();
		}
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(stream);
			writer.prepareWriteSequence(null);
			for (int i = 0; i < COLORS.length; i++) {
				writer.writeToSequence(new IIOImage(square(COLORS[(n + i) % COLORS.length]), null, null), null);
			}
			writer.endWriteSequence();
		}
		writer.dispose();
		return out.toByteArray();
	}

	private static BufferedImage square(Color color) {
		BufferedImage image = new BufferedImage(38, 38, BufferedImage.TYPE_INT_RGB);
		for (int p = 0; p < 38 * 38; p++) {
			image.setRGB(p % 38, p / 38, color.getRGB());
		}
		return image;
	}
}
