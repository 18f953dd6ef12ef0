/*
 * Serves HTTPS on localhost with a fixed Basic authorization; stores each POST body under a random
 * UUID in links, returning a Location header, and removes an entry on DELETE using the last path
 * segment.
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the link server's REST API (POST and DELETE of /cjg-api/rest/links), over HTTPS with stubs/localhost.p12.
 * Start: java stubs/LinkApi.java [port] [username] [password]
 */
public class LinkApi {
	public static final Map<String, String> links = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8443, args.length > 1 ? args[1] : "admin", args.length > 2 ? args[2] : "secret");
	}

	public static HttpsServer start(int port, String username, String password) throws Exception {
		char[] storePassword = "secret".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream("stubs/localhost.p12"), storePassword);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
		keyManagers.init(keyStore, storePassword);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		String authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
		server.createContext("/cjg-api/rest/links", exchange -> {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			int status = 405;
			if( !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				status = 401;
			} else if( method.equals("POST") && path.equals("/cjg-api/rest/links")) {
				String id = UUID.randomUUID().toString();
				links.put(id, body);
				exchange.getResponseHeaders().set("Location", "https://" + exchange.getRequestHeaders().getFirst("Host") + path + "/" + id);
				status = 201;
			} else if( method.equals("DELETE")) {
				status = links.remove(path.substring(path.lastIndexOf('/') + 1)) != null ? 204 : 404;
			}
			System.out.println(method + " " + path + " " + body + " -> " + status);
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		System.out.println("Link API listening on https://localhost:" + server.getAddress().getPort());
		return server;
	}
}
