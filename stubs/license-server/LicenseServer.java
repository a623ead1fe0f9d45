/*
 * Stand-in for the SDK's licence server, where SDKAuthPermissions posts {"licenseId", "platform"} to
 * refresh a licence. The real one can't be had; this one refuses every request (403, no body), so it
 * never grants, renews or widens a licence. Run: java stubs/license-server/LicenseServer.java [port]
 * (port 8099 by default); src/test/resources/license-server.properties points the SDK at it.
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class LicenseServer {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(403, -1);
			exchange.close();
		});
		server.start();
		System.out.println("licence server stand-in refusing every request on http://localhost:" + port + "/");
	}
}
