/*
 * Stand-in for the CYVOVAN Inbox RESTful service, which can't be had here. It accepts the
 * multipart POST of the connector, keeps each part it received in the folder (files under their
 * file names, text fields under their names) and answers 200.
 *
 * java stubs/InboxStandIn.java PORT FOLDER
 */
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

public class InboxStandIn {

	public static void main(String[] args) throws IOException {
		Path folder = Files.createDirectories(Path.of(args[1]));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
			// ISO-8859-1 maps each byte to one char, so the files' bytes come back unchanged
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			for (String part : body.split(Pattern.quote(boundary))) {
				int headersEnd = part.indexOf("\r\n\r\n");
				Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(part);
				if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {
					continue;
				}
				Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, headersEnd));
				String kept = fileName.find() ? fileName.group(1) : name.group(1);
				Files.write(folder.resolve(kept), part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
				System.out.println("Inbox stand-in kept " + kept);
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.out.println("Inbox stand-in listening on http://localhost:" + args[0] + "/, keeping parts in " + folder);
	}
}
