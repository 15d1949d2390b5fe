/*
 * Integration tests for GXRequest that start two JDK HttpServer instances on ephemeral loopback
 * ports once per class and send real requests to them. Each test builds requests against
 * address(), reads the echoed body with read and checks what arrived. The shared received counter,
 * reset before each test, shows when no request reached a server. Tokens live in thread-local
 * providers, so each test starts with a security token and ends with both providers cleared.
 */
package org.cytato.common.gxhttp.request;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.cytato.common.authorization.library.provider.AccessTokenProvider;
import org.cytato.common.authorization.library.provider.SecurityTokenProvider;
import org.cytato.common.gxhttp.reference.GXResponseException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.ThrowingSupplier;

import com.sun.net.httpserver.HttpServer;

/**
 * Sends real requests to HTTP servers on 127.0.0.1. The server answers /status/N with status N
 * and the body "status N", /r/.../N with a redirect (302, or the status in the query) to the relative
 * "d/N-1" down to 0, /away with a
 * redirect to the other server, /slow after a second, and anything else with an echo of the method,
 * the URI, the headers (names in lower case) and the body.
 */
class GXRequestTest {

	/**
	 * server (index 0) takes every direct request. other (index 1) is reached only by the /away
	 * redirect, which tests leaving the original host and port.
	 */
	private static HttpServer server;
	private static HttpServer other;
	/**
	 * Both handlers increment this one counter, so it counts exchanges on either server.
	 */
	private static final AtomicInteger received = new AtomicInteger();

	@BeforeAll
	static void start() throws IOException {
		server = start(0);
		other = start(1);
	}

	private static HttpServer start(int index) throws IOException {
		// Port 0 lets the OS pick a free port, which is read back through getAddress. A backlog of
		// 0 means the system default.
		HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		httpServer.createContext("/", exchange -> {
			received.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			int status = 200;
			String body;
			if(path.startsWith("/status/")) {
				// "/status/" is 8 characters, so for /status/404 substring(8) gives 404.
				status = Integer.parseInt(path.substring(8));
				body = "status " + status;
			}else if(path.startsWith("/r/") && !path.endsWith("/0")) {
				// A query such as ?303 is used as the redirect status. With no query the status is
				// 302.
				status = exchange.getRequestURI().getQuery() == null ? 302 : Integer.parseInt(exchange.getRequestURI().getQuery());
				body = "";
				// The Location is relative, so /r/3 resolves to /r/d/2, then /r/d/d/1, then
				// /r/d/d/d/0, which echoes. The number is the last path segment minus one.
				exchange.getResponseHeaders().add("Location", "d/" + (Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)) - 1));
			}else if(path.equals("/away")) {
				status = 302;
				body = "";
				// An absolute Location on the other server's port, used to check what a request
				// keeps when it crosses to another origin.
				exchange.getResponseHeaders().add("Location", "http://127.0.0.1:" + other.getAddress().getPort() + "/echo");
			}else {
				// No executor is set, so every exchange runs on the server's one dispatch thread.
				// This sleep therefore delays any other request to this server as well.
				if(path.equals("/slow")) sleep(1000);
				StringBuilder echo = new StringBuilder("server " + index + "\n" + method + " " + exchange.getRequestURI() + "\n");
				// Names are lower-cased so assertions such as "x-custom: 1" do not depend on how
				// HttpServer normalizes header case. Multiple values are joined with a comma and
				// no space.
				exchange.getRequestHeaders().forEach((name, values) -> echo.append(name.toLowerCase()).append(": ").append(String.join(",", values)).append("\n"));
				// A blank line separates the headers from the request body, which is why body
				// checks use endsWith with "\n\n" before the text.
				body = echo.append("\n").append(read(exchange.getRequestBody())).toString();
			}
			// Every answer, redirects included, carries the method the server saw.
			exchange.getResponseHeaders().add("X-Method", method);
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			boolean empty = method.equals("HEAD") || status == 204;
			// HEAD answers and 204 must have no body. A length of -1 tells HttpServer to send
			// none, while 0 would mean a chunked body.
			exchange.sendResponseHeaders(status, empty ? -1 : bytes.length);
			try(OutputStream output = exchange.getResponseBody()) {
				if(!empty) output.write(bytes);
			}
		});
		httpServer.start();
		return httpServer;
	}

	@AfterAll
	static void stop() {
		server.stop(0);
		other.stop(0);
	}

	@BeforeEach
	void token() {
		// A request needs a security token unless it is external, as attachesCredentials shows.
		// The counter is reset so each test counts only its own exchanges.
		SecurityTokenProvider.instance.set("security-token");
		received.set(0);
	}

	@AfterEach
	void clearTokens() {
		// The providers are thread-local, so without this the tokens would stay set on this thread
		// for the next test.
		SecurityTokenProvider.instance.set(null);
		AccessTokenProvider.instance.set(null);
	}

	private static String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static String read(InputStream stream) {
		// Joining the lines with "\n" drops the final line terminator and turns "\r\n" into "\n".
		return new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n"));
	}

	private static String echo(GXRequest request) throws IOException {
		// Always sends POST, so the body travels and the echo's request line starts with POST.
		return read(request.post().getBody());
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The handler cannot throw InterruptedException, so the interrupt flag is restored
			// rather than lost.
			Thread.currentThread().interrupt();
		}
	}

	@Test
	void composesTheUri() {
		// LinkedHashMap keeps q before n, matching the order in the expected query.
		Map<String, String> query = new LinkedHashMap<>();
		query.put("q", "a b&c");
		query.put("n", "1");
		// The expected URI shows several rules. Pieces are joined with single slashes despite "/a
		// b" and "c/". A space is %20 in the path but + in the query. An & inside a value becomes
		// %26. pathParams are appended verbatim.
		assertEquals("http://h/base/a%20b/c/d;k=v?q=a+b%26c&n=1", GXRequest.newRequest("http://h/base/")
				.path("/a b").path("c/").path("d").pathParams(";k=v").queryParams(query).getURI().toString());
		assertEquals("http://h/x?raw=1", GXRequest.newRequest("http://h").path("x").queryString("raw=1").getURI().toString());
		// An empty query map adds no "?" at all.
		assertEquals("http://h", GXRequest.newRequest("http://h").queryParams(Collections.emptyMap()).getURI().toString());
	}

	@Test
	void sendsEachMethodAndReadsTheResponse() throws IOException {
		GXRequest request = GXRequest.newRequest(address()).path("echo");
		// ThrowingSupplier lets method references that throw IOException go through
		// assertDoesNotThrow, which returns their result.
		Map<String, ThrowingSupplier<GXResponse>> methods = new LinkedHashMap<>();
		methods.put("GET", request::get);
		methods.put("HEAD", request::head);
		methods.put("POST", request::post);
		methods.put("PUT", request::put);
		methods.put("DELETE", request::delete);
		methods.put("OPTIONS", request::options);
		methods.put("TRACE", request::trace);
		methods.forEach((method, send) -> {
			GXResponse response = assertDoesNotThrow(send);
			assertEquals(200, response.getStatus());
			// The server sends X-Method, but it is looked up here as x-method and below as
			// X-METHOD, so header lookup must ignore case.
			assertEquals(method, response.getHeaders().get("x-method").get(0));
		});
		assertEquals("PUT", request.send("PUT").getHeaders().get("X-METHOD").get(0));
		GXResponse response = request.get();
		assertEquals(address() + "/echo", response.getURI().toString());
		assertTrue(read(response.getBody()).contains("GET /echo"));
		Map<String, List<String>> headers = response.getHeaders();
		assertThrows(UnsupportedOperationException.class, () -> headers.put("X", null));

		GXResponse missing = GXRequest.newRequest(address()).path("status/400").get();
		assertEquals(400, missing.getStatus());
		// A 400 comes back as a response rather than an exception, and its error body is readable.
		assertEquals("status 400", read(missing.getBody()));
		// A 204 or a HEAD answer has no body, yet getBody must still give a stream, empty, so read
		// returns -1.
		assertEquals(-1, GXRequest.newRequest(address()).path("status/204").get().getBody().read());
		assertEquals(-1, GXRequest.newRequest(address()).path("status/404").head().getBody().read());
	}

	@Test
	void sendsATextOrAStreamBody() throws IOException {
		// The non-ASCII é checks that the text body reaches the server as UTF-8.
		assertTrue(echo(GXRequest.newRequest(address()).withBody("héllo")).endsWith("\n\nhéllo"));
		assertTrue(echo(GXRequest.newRequest(address()).withBody(new ByteArrayInputStream(new byte[] {'o', 'k'}))).endsWith("\n\nok"));
		// A request takes either a text or a stream body. Setting the other kind afterwards fails,
		// in either order.
		assertThrows(IllegalArgumentException.class, () -> GXRequest.newRequest(address()).withBody("a").withBody(new ByteArrayInputStream(new byte[0])));
		assertThrows(IllegalArgumentException.class, () -> GXRequest.newRequest(address()).withBody(new ByteArrayInputStream(new byte[0])).withBody("a"));
	}

	@Test
	void setsHeadersAndTheUserAgent() throws IOException {
		String echo = echo(GXRequest.newRequest(address()).header("X-Custom", "1").from("agent/1"));
		assertTrue(echo.contains("x-custom: 1\n"));
		assertTrue(echo.contains("user-agent: agent/1\n"));
		// An explicit User-Agent header wins over from, even when it is set after it.
		assertTrue(echo(GXRequest.newRequest(address()).from("agent/1").header("User-Agent", "mine")).contains("user-agent: mine\n"));
	}

	@Test
	void attachesCredentials() throws IOException {
		AccessTokenProvider.instance.set("access-token");
		String echo = echo(GXRequest.newRequest(address()));
		// With both tokens set, the access token goes out as a Bearer authorization and the
		// security token as cytato-token.
		assertTrue(echo.contains("authorization: Bearer access-token\n"));
		assertTrue(echo.contains("cytato-token: security-token\n"));

		// A caller-set authorization header, in any case, replaces both credentials.
		echo = echo(GXRequest.newRequest(address()).header("authorization", "Basic mine"));
		assertTrue(echo.contains("authorization: Basic mine\n"));
		assertFalse(echo.contains("cytato-token"));

		AccessTokenProvider.instance.set(null);
		SecurityTokenProvider.instance.set("");
		// external(true) sends neither credential.
		echo = echo(GXRequest.newRequest(address()).external(true));
		assertFalse(echo.contains("authorization") || echo.contains("cytato-token"));

		received.set(0);
		// A non-external request in this state throws IllegalStateException before connecting, and
		// the counter staying at 0 proves it.
		assertThrows(IllegalStateException.class, () -> GXRequest.newRequest(address()).get());
		assertEquals(0, received.get());
	}

	@Test
	void followsRedirects() throws IOException {
		GXResponse response = GXRequest.newRequest(address()).path("r/3").get();
		assertEquals(200, response.getStatus());
		assertEquals(address() + "/r/d/d/d/0", response.getURI().toString());
		// After three hops on the same server the final URI is the last one followed, and the
		// security token is still sent.
		assertTrue(read(response.getBody()).contains("cytato-token: security-token\n"));

		response = GXRequest.newRequest(address()).path("r/9").get();
		assertEquals(302, response.getStatus());
		// /r/9 hops to 8, 7, 6, 5 and 4. That fifth redirect's 302 is returned as it is, so at
		// most five redirects are followed.
		assertEquals(address() + "/r/d/d/d/d/d/4", response.getURI().toString());

		//a 303, or a 302 to a POST, is followed with a GET without body; a 302 to a PUT repeats it, but not
		//a stream body, already read
		assertEquals("GET /r/d/0", read(GXRequest.newRequest(address()).path("r/1").queryString("303").withBody("data").put().getBody()).split("\n")[1]);
		assertFalse(echo(GXRequest.newRequest(address()).path("r/1").withBody("data")).contains("POST"));
		String echo = read(GXRequest.newRequest(address()).path("r/1").withBody("data").put().getBody());
		// The echo comes from server 0 and ends with the text, so both the PUT method and its body
		// were repeated at /r/d/0.
		assertTrue(echo.startsWith("server 0\nPUT /r/d/0") && echo.endsWith("\ndata"));
		assertEquals(302, GXRequest.newRequest(address()).path("r/1").withBody(new ByteArrayInputStream(new byte[1])).put().getStatus());

		AccessTokenProvider.instance.set("access-token");
		echo = read(GXRequest.newRequest(address()).path("away").header("X-Custom", "1").get().getBody());
		assertTrue(echo.startsWith("server 1\nGET /echo"));
		assertTrue(echo.contains("x-custom: 1"));
		// /away leads to server 1. The custom header is carried across, but neither token is,
		// though both are set.
		assertFalse(echo.contains("authorization") || echo.contains("cytato-token"));
	}

	@Test
	void timesOutAndReportsFailures() throws IOException {
		// The server sleeps 1000 ms against a 200 ms read timeout. That happens after connecting,
		// so it surfaces as GXResponseException.
		assertThrows(GXResponseException.class, () -> GXRequest.newRequest(address()).path("slow").readTimeout(200).get());

		int closedPort;
		// Binding port 0 and then closing the socket leaves a port with nothing listening, so the
		// connection is refused.
		try(ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		IOException refused = assertThrows(IOException.class, () -> GXRequest.newRequest("http://127.0.0.1:" + closedPort).connectTimeout(1000).get());
		// A refusal happens before any connection exists, so it must be a plain IOException.
		assertFalse(refused instanceof GXResponseException);

		// Negative timeouts are rejected when they are set, not when the request is sent.
		assertThrows(IllegalArgumentException.class, () -> GXRequest.newRequest(address()).connectTimeout(-1));
		assertThrows(IllegalArgumentException.class, () -> GXRequest.newRequest(address()).readTimeout(-1));
	}

	@Test
	void readsTheDefaultTimeoutsFromSystemProperties() {
		try {
			System.setProperty(GXRequest.CONNECT_TIMEOUT_PROPERTY, "1500");
			System.setProperty(GXRequest.READ_TIMEOUT_PROPERTY, "-5");
			assertEquals(1500, GXRequest.getDefaultConnectTimeout());
			// A negative value, like a non-numeric one below, falls back to DEFAULT_READ_TIMEOUT
			// instead of throwing.
			assertEquals(GXRequest.DEFAULT_READ_TIMEOUT, GXRequest.getDefaultReadTimeout());
			System.setProperty(GXRequest.READ_TIMEOUT_PROPERTY, "soon");
			assertEquals(GXRequest.DEFAULT_READ_TIMEOUT, GXRequest.getDefaultReadTimeout());
		} finally {
			// System properties are JVM-wide, so they are cleared even when an assertion fails.
			System.clearProperty(GXRequest.CONNECT_TIMEOUT_PROPERTY);
			System.clearProperty(GXRequest.READ_TIMEOUT_PROPERTY);
		}
	}

	@Test
	void refusesPatchAndPurgeBeforeAnyTokenOrConnection() {
		// Even with no security token, which would otherwise give IllegalStateException, PATCH and
		// PURGE must fail with UnsupportedOperationException. send matches the method name in any
		// case, and nothing reaches the server.
		SecurityTokenProvider.instance.set(null);
		GXRequest request = GXRequest.newRequest(address());
		assertThrows(UnsupportedOperationException.class, request::patch);
		assertThrows(UnsupportedOperationException.class, request::purge);
		assertThrows(UnsupportedOperationException.class, () -> request.send("patch"));
		assertEquals(0, received.get());
	}

	@Test
	void clearLetsTheSameRequestSendAgain() throws IOException {
		GXRequest request = GXRequest.newRequest(address()).path("first").pathParams(";p").queryString("q=1")
				.header("X-Custom", "1").from("agent/1").withBody(new ByteArrayInputStream(new byte[] {'o', 'k'}));
		assertTrue(echo(request).contains("POST /first;p?q=1"));
		// clear drops the path, path parameters, query string and body but keeps the headers and
		// user agent. That lets a text body follow the earlier stream body without
		// IllegalArgumentException.
		request.clear();
		String echo = echo(request.path("second").withBody("text"));
		assertTrue(echo.contains("POST /second\n"));
		assertTrue(echo.contains("x-custom: 1\n") && echo.contains("user-agent: agent/1\n"));
		assertTrue(echo.endsWith("\n\ntext"));
		request.clear();
		// A second clear removes the text body too.
		assertFalse(echo(request).endsWith("text"));
	}
}
