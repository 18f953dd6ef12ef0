/*
 * Tests LinkServlet and LinkManager.main against the LinkApi HTTPS server, which is started once
 * on a free port before any test. Each servlet is built from a mocked ServletConfig that points at
 * that server, and request bodies are captured through a mocked response writer. Tests check what
 * the server received by reading the JSON bodies kept in LinkApi.links, keyed by the id at the end
 * of the returned restUrl. Links created by one test stay in that shared map for the rest of the
 * run.
 */
package com.cisco.jabberguest;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.LinkApi;

public class LinkTest {
	private static String server;

	@BeforeAll
	static void startApi() throws Exception {
		// The default SSL context reads these properties when it is first created, so they must be
		// set before any HTTPS connection is opened to the server's certificate.
		System.setProperty("javax.net.ssl.trustStore", "stubs/localhost.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");
		// Port 0 lets the system pick a free port, and the resulting host:port string is then
		// shared by every servlet and by main.
		server = "localhost:" + LinkApi.start(0, "admin", "secret").getAddress().getPort();
	}

	/**
	 * The password is passed in so that a wrong one makes the server answer 401 to the servlet.
	 */
	private static LinkServlet servlet(String password) throws Exception {
		ServletConfig config = mock(ServletConfig.class);
		when(config.getInitParameter("server")).thenReturn(server);
		when(config.getInitParameter("username")).thenReturn("admin");
		when(config.getInitParameter("password")).thenReturn(password);
		LinkServlet servlet = new LinkServlet();
		servlet.init(config);
		return servlet;
	}

	private static HttpServletRequest request(String callerName, String displayName, HttpSession session) {
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getParameter("destination")).thenReturn("121212");
		when(request.getParameter("callerName")).thenReturn(callerName);
		when(request.getParameter("displayName")).thenReturn(displayName);
		// This principal name is the fallback caller name checked in the empty-names test.
		when(request.getUserPrincipal()).thenReturn(() -> "jsmith");
		when(request.getSession()).thenReturn(session);
		return request;
	}

	/**
	 * Returns whatever doPost wrote through the mocked response's writer.
	 */
	private static String post(LinkServlet servlet, HttpServletRequest request, HttpServletResponse response) throws Exception {
		StringWriter body = new StringWriter();
		when(response.getWriter()).thenReturn(new PrintWriter(body));
		servlet.doPost(request, response);
		return body.toString();
	}

	/**
	 * For example, ".../cjg-api/rest/links/abc" gives "abc", which is the key under which LinkApi
	 * stored the posted body.
	 */
	private static String id(String restUrl) {
		return restUrl.substring(restUrl.lastIndexOf('/') + 1);
	}

	@Test
	void createsAndDeletesLinkOfSession() throws Exception {
		LinkServlet servlet = servlet("secret");
		HttpSession session = mock(HttpSession.class);
		JsonObject answer = Json.parse(post(servlet, request("Jane", "Support", session), mock(HttpServletResponse.class))).asObject();
		String restUrl = answer.getString("restUrl", null);
		verify(session).setAttribute("linkUrl", restUrl);
		JsonObject link = Json.parse(LinkApi.links.get(id(restUrl))).asObject();
		assertEquals("121212", link.getString("destination", null));
		assertEquals("Jane", link.getString("callerName", null));
		assertEquals("Support", link.getString("displayName", null));
		assertEquals("https://" + server + "/call/" + link.getString("requestPath", null), answer.getString("callUrl", null));
		// The link should expire ten minutes ahead. The range 590 to 600 allows for the seconds
		// that pass between the post and this check.
		long secondsAhead = Instant.parse(link.getString("validBefore", null)).getEpochSecond() - Instant.now().getEpochSecond();
		assertTrue(secondsAhead > 590 && secondsAhead <= 600);

		// doDelete finds the link through the session attribute that the post stored, so the mock
		// has to return that same URL.
		when(session.getAttribute("linkUrl")).thenReturn(restUrl);
		servlet.doDelete(request(null, null, session), null);
		assertFalse(LinkApi.links.containsKey(id(restUrl)));
	}

	@Test
	void emptyNamesFallBackToPrincipalAndPlaceholder() throws Exception {
		String answer = post(servlet("secret"), request("", "", mock(HttpSession.class)), mock(HttpServletResponse.class));
		String link = LinkApi.links.get(id(Json.parse(answer).asObject().getString("restUrl", null)));
		// Empty strings count as missing names: the display name gets the placeholder and the
		// caller name gets the principal's name. The match also depends on the order of the JSON
		// keys.
		assertTrue(link.contains("\"displayName\":\"(name not available)\",\"callerName\":\"jsmith\""), link);
	}

	@Test
	void refusedCreateAnswers500() throws Exception {
		HttpServletResponse response = mock(HttpServletResponse.class);
		// The wrong password makes the server refuse with 401, and the servlet reports this as 500
		// with a plain message.
		assertEquals("Error creating link", post(servlet("wrong"), request("Jane", "Support", null), response).trim());
		verify(response).setStatus(500);
	}

	@Test
	void mainCreatesLinkOnGivenServer() {
		// System.out is swapped out so the URL that main prints can be read, then restored before
		// the assertion.
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		LinkManager.main(new String[] { server, "admin", "secret" });
		System.setOut(console);
		assertTrue(out.toString().contains("Url: https://" + server + "/cjg-api/rest/links/"), out.toString());
	}
}
