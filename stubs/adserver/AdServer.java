// Stand-in for the ad network's server, which can't be had here. It listens on 127.0.0.1 and
// makes itself the JVM's HTTP and HTTPS proxy (http.proxyHost, https.proxyHost and their ports),
// so every request that the ad library sends to the hosts it names arrives here. It answers the
// ad request (POST /a/p1, or /t/test in test mode) over HTTPS only, in FetchedAd's reply format,
// built from the request's own fields, and serves the ad images (a PNG, an animated GIF), the
// click URLs and the connection probe. Its certificate, for the ad host, is made at start with
// the JDK's keytool, and the JVM's HTTPS connections are set to trust it.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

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

	private static final String AD_HOST = "ad.exampleads.example";
	private static final char[] PASSWORD = "adserver".toCharArray();

	private static HttpServer server;
	private static ServerSocket tunnel;
	private static final Map<String, Integer> served = new HashMap<String, Integer>();

	/** Starts the server once and points the JVM's HTTP and HTTPS proxy settings at it. */
	public static synchronized void start() throws IOException, GeneralSecurityException, InterruptedException {
		if (server == null) {
			SSLContext tls = tls();
			HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			https.createContext("/", AdServer::handle);
			https.start();
			HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
			tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			Thread accept = new Thread(() -> tunnelTo(https.getAddress().getPort()));
			accept.setDaemon(true);
			accept.start();
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", AdServer::handle);
			server.start();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", Integer.toString(tunnel.getLocalPort()));
	}

	/** A key pair and certificate for the ad host, which the same context also trusts. */
	private static SSLContext tls() throws IOException, GeneralSecurityException, InterruptedException {
		File store = File.createTempFile("adserver", ".p12");
		store.delete();
		store.deleteOnExit();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "ad", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + AD_HOST,
				"-ext", "SAN=dns:" + AD_HOST, "-storetype", "PKCS12", "-keystore", store.getPath(),
				"-storepass", new String(PASSWORD)).inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, PASSWORD);
		}
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("ad", keys.getCertificate("ad"));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return tls;
	}

	/** The proxy's CONNECT: each tunnel, whatever host it names, leads to the HTTPS server. */
	private static void tunnelTo(int port) {
		while (true) {
			try {
				Socket client = tunnel.accept();
				InputStream in = client.getInputStream();
				for (int last = 0, c; last != 0x0D0A0D0A && (c = in.read()) >= 0;) {
					last = last << 8 | c;
				}
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				Socket target = new Socket(InetAddress.getLoopbackAddress(), port);
				pipe(in, target.getOutputStream(), target);
				pipe(target.getInputStream(), client.getOutputStream(), client);
			} catch (IOException e) {
				return;
			}
		}
	}

	private static void pipe(InputStream from, OutputStream to, Socket closing) {
		Thread copy = new Thread(() -> {
			try {
				from.transferTo(to);
			} catch (IOException e) {
				// the other side closed
			}
			try {
				closing.close();
			} catch (IOException e) {
				// already closed
			}
		});
		copy.setDaemon(true);
		copy.start();
	}

	private static void handle(HttpExchange ex) throws IOException {
		String[] path = ex.getRequestURI().getPath().split("/");
		String type = "text/plain";
		byte[] body = "OK".getBytes(StandardCharsets.UTF_8); // the probe and the landing pages
		if (path.length == 3 && (path[1] + "/" + path[2]).matches("a/p1|t/test")) {
			if (!(ex instanceof HttpsExchange)) { // the ad request is served over HTTPS only
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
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
