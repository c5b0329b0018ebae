package samplesite;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the sample site (SAMPLE_URL in SampleListActivity), which can't be had here. It
 * serves the files of one folder by the last part of the request path, and 404 for a file it
 * doesn't have. The app reaches it through the JVM's HTTP proxy setting
 * (http.proxyHost=127.0.0.1, http.proxyPort=its port), so SAMPLE_URL stays as written.
 *
 * java stubs/samplesite/SampleSite.java [folder] [port]
 */
public class SampleSite {

	/**
	 * Port 0 takes any free port; getAddress().getPort() tells which.
	 */
	public static HttpServer Start(File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
			if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 0 ? args[0] : "stubs/samplesite/site");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		Start(folder, port);
		System.out.println("Serving " + folder + " at 127.0.0.1:" + port);
	}
}
