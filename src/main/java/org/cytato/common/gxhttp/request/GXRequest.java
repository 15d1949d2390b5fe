package org.cytato.common.gxhttp.request;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.cytato.common.authorization.library.provider.AccessTokenProvider;
import org.cytato.common.authorization.library.provider.SecurityTokenProvider;
import org.cytato.common.gxhttp.reference.GXResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A synthetic approach to an HTTP REST request.
 */
public class GXRequest {

	private static final Logger logger = LoggerFactory.getLogger(GXRequest.class);

	public static final String APPLICATION_JSON_CHARSET_UTF_8 = "application/json;charset=UTF-8";

	public static final String PATH_SEPARATOR = "/";
	public static final String PARAM_STARTER = "?";
	public static final String PARAM_EQUALS = "=";
	public static final String PARAM_SEPARATOR = "&";

	public static final String UTF8 = "UTF-8";

	/**
	 * System property used to override the default connect timeout, in milliseconds, of outgoing requests.
	 */
	public static final String CONNECT_TIMEOUT_PROPERTY = "gxhttp.connectTimeout";

	/**
	 * System property used to override the default read timeout, in milliseconds, of outgoing requests.
	 */
	public static final String READ_TIMEOUT_PROPERTY = "gxhttp.readTimeout";

	/**
	 * The default connect timeout, in milliseconds: the time to establish the connection to the target host.
	 */
	public static final int DEFAULT_CONNECT_TIMEOUT = 30_000;//30 s

	/**
	 * The default read timeout, in milliseconds: the time to wait for data once connected.
	 */
	public static final int DEFAULT_READ_TIMEOUT = 300_000;//5 min
	
	private static final String AUTHORIZATION_HEADER = "Authorization";

	/**
	 * The methods supported by the request synthesis but not by <code>HttpURLConnection</code>
	 * on Java 8: the connection refuses to accept them.
	 */
	private static final Set<String> UNSUPPORTED_METHODS = Collections.unmodifiableSet(new HashSet<>(
			Arrays.asList("PATCH", "PURGE")));

	private static final int MAX_REDIRECTS = 5;

	private final String address;
	private String path = "";
	private String pathParameters = "";
	private String queryParameters = "";
	private String agent;
	private final Map<String, String> headers = new LinkedHashMap<>();
	private String body;
	private InputStream bodyAsStream;
	private boolean external = false;

	/**
	 * Read once per instance, so a changed system property affects only requests created
	 * afterwards.
	 */
	private int connectTimeout = getDefaultConnectTimeout();
	private int readTimeout = getDefaultReadTimeout();

	private GXRequest(String address) {
		this.address = address;
	}
	
	/**
	 * <p>Initializes the creation of a GXREST request providing the base URI of the target REST service</p>
	 *
	 * @param address the service URI
	 * @return the GXREST request
	 */
	public static GXRequest newRequest(String address){
		return new GXRequest(address);
	}

	/**
	 * Returns the default connect timeout, in milliseconds: the system property
	 * {@link #CONNECT_TIMEOUT_PROPERTY} if set to a non-negative integer, {@link #DEFAULT_CONNECT_TIMEOUT} otherwise.
	 *
	 * @return the default connect timeout, in milliseconds
	 */
	public static int getDefaultConnectTimeout() {
		return getDefaultTimeout(CONNECT_TIMEOUT_PROPERTY, DEFAULT_CONNECT_TIMEOUT);
	}

	/**
	 * Returns the default read timeout, in milliseconds: the system property
	 * {@link #READ_TIMEOUT_PROPERTY} if set to a non-negative integer, {@link #DEFAULT_READ_TIMEOUT} otherwise.
	 *
	 * @return the default read timeout, in milliseconds
	 */
	public static int getDefaultReadTimeout() {
		return getDefaultTimeout(READ_TIMEOUT_PROPERTY, DEFAULT_READ_TIMEOUT);
	}

	private static int getDefaultTimeout(String property, int defaultValue) {
		String value = System.getProperty(property);
		// Zero is accepted, and HttpURLConnection treats it as no timeout. Negative or non-numeric
		// values fall back to the default.
		if(value == null || value.trim().isEmpty())
			return defaultValue;
		try {
			int timeout = Integer.parseInt(value.trim());
			if(timeout >= 0)
				return timeout;
		} catch (NumberFormatException e) {
			//invalid value: warned below
		}
		logger.warn("Invalid value '{}' for {}: using {} ms", value, property, defaultValue);
		return defaultValue;
	}
		
	public GXRequest from(String agent) {
		this.agent=agent;
		return this;
	}
	
	public GXRequest path(String pathPart) {
		// Puts exactly one separator between successive path() calls: path("a").path("b") gives
		// "a/b".
		if (!this.path.isEmpty() && !this.path.endsWith(PATH_SEPARATOR)) this.path+=PATH_SEPARATOR;
		// Each segment is encoded separately so "/" stays a separator. URLEncoder turns a space
		// into "+", which a path would keep literally: "a b/c" gives "a%20b/c". split drops
		// trailing empty segments, so "a/" adds "a", while "/a" keeps its leading separator.
		this.path += Arrays.stream(pathPart.split(PATH_SEPARATOR)).map(part -> encode(part).replace("+", "%20"))
				.collect(Collectors.joining(PATH_SEPARATOR));
		return this;
	}
		
	public GXRequest queryParams(Map<String,String> parameters) {
		// A null or empty map leaves the current query string. Otherwise it replaces it entirely.
		if(Objects.nonNull(parameters) && !parameters.isEmpty()) {
			StringBuilder result = new StringBuilder();
			for(Entry<String,String> parameter : parameters.entrySet()) {
				if(result.length()>0)
					result.append(PARAM_SEPARATOR);
				result.append(encode(parameter.getKey())).append(PARAM_EQUALS).append(encode(parameter.getValue()));
			}
			this.queryParameters = result.toString();
		}
		return this;
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, UTF8);
		}catch (UnsupportedEncodingException e) {
			//Should never happen since UTF-8 is a JVM-wide supported encoding
			throw new IllegalStateException("UTF-8 is not supported", e);
		}
	}

	/**
	 * Appends these matrix parameters (e.g. <code>;key=value;other</code>) to the URI, as is, right after the path.
	 * 
	 * @param pathParameters the matrix parameters
	 * @return the request
	 */
	public GXRequest pathParams(String pathParameters) {
		this.pathParameters = (pathParameters == null) ? "" : pathParameters;
		return this;
	}
	
	/**
	 * Appends this query string to the URI, as is.
	 * 
	 * @param queryParameters the query string
	 * @return the request
	 */
	public GXRequest queryString(String queryParameters) {
		this.queryParameters = (queryParameters == null) ? "" : queryParameters;
		return this;
	}
	
	/**
	 * Sets a header property.
	 *
	 * @param name the header name
	 * @param value the header value
	 * @return the request
	 */
	public GXRequest header(String name, String value) {
		headers.put(name, value);
		return this;
	}
	
	/**
	 * If EXTERNAL, the request will be sent unchanged: without adding any additional header.
	 * 
	 * @param external whether external
	 * @return the request
	 */
	public GXRequest external(boolean external) {
		this.external=external;
		return this;
	}

	public GXRequest withBody(String body) {
		// The text and stream bodies are mutually exclusive. clear() resets both.
		if(Objects.nonNull(bodyAsStream))throw new IllegalArgumentException("The body has already been set as a stream");
		this.body=body;
		return this;
	}

	public GXRequest withBody(InputStream body) {
		if(Objects.nonNull(this.body))throw new IllegalArgumentException("The body has already been set as text");
		this.bodyAsStream=body;
		return this;
	}

	/**
	 * Sets the connect timeout, in milliseconds: the time to establish the connection to the target host.
	 * 
	 * @param connectTimeout the connect timeout, in milliseconds
	 * @return the request
	 * @throws IllegalArgumentException if the timeout is negative
	 */
	public GXRequest connectTimeout(int connectTimeout) {
		if(connectTimeout < 0) throw new IllegalArgumentException("The connect timeout must not be negative");
		this.connectTimeout = connectTimeout;
		return this;
	}

	/**
	 * Sets the read timeout, in milliseconds: the time to wait for data once connected.
	 * 
	 * @param readTimeout the read timeout, in milliseconds
	 * @return the request
	 * @throws IllegalArgumentException if the timeout is negative
	 */
	public GXRequest readTimeout(int readTimeout) {
		if(readTimeout < 0) throw new IllegalArgumentException("The read timeout must not be negative");
		this.readTimeout = readTimeout;
		return this;
	}

	/**
	 * Empty internal components, making the GXRequest reusable for a further request.
	 * 
	 */
	public void clear() {
		path="";
		pathParameters="";
		queryParameters="";
		body=null;
		bodyAsStream=null;
	}
	
	/**
	 * @return the URI resulting from the base URI, the path, the path parameters and the query parameters
	 */
	public URI getURI() {
		StringBuilder uri = new StringBuilder(address);
		String relativePath = path;
		//joins the base URI and the path avoiding a doubled (or missing) separator
		if(address.endsWith(PATH_SEPARATOR)) {
			if(relativePath.startsWith(PATH_SEPARATOR))
				relativePath = relativePath.substring(1);
		} else if(!relativePath.startsWith(PATH_SEPARATOR) && !relativePath.isEmpty()) {
			uri.append(PATH_SEPARATOR);
		}
		uri.append(relativePath).append(pathParameters);
		if(!queryParameters.isEmpty())
			uri.append(PARAM_STARTER).append(queryParameters);
		// A string that is not valid URI syntax makes URI.create throw IllegalArgumentException.
		return URI.create(uri.toString());
	}
	
	public GXResponse get() throws IOException {
		return send("GET");
	}
	
	public GXResponse head() throws IOException {
		return send("HEAD");
	}

	public GXResponse post() throws IOException {
		return send("POST");
	}
	
	public GXResponse put() throws IOException {
		return send("PUT");
	}

	public GXResponse patch() throws IOException {
		return send("PATCH");
	}
	
	public GXResponse delete() throws IOException {
		return send("DELETE");
	}

	public GXResponse purge() throws IOException {
		return send("PURGE");
	}

	public GXResponse options() throws IOException {
		return send("OPTIONS");
	}

	public GXResponse trace() throws IOException {
		return send("TRACE");
	}
	
	public GXResponse send(String method) throws IOException {
		// Rejected before any token lookup or connection.
		if(UNSUPPORTED_METHODS.contains(method.toUpperCase()))
			throw new UnsupportedOperationException("The "+method.toUpperCase()+" method is not available on Java 8: HttpURLConnection refuses it");
		// Built once, so the token providers are read only once per send, before the first hop.
		Map<String, String> requestHeaders = requestHeaders();
		URI uri = getURI();
		int redirects = 0;
		//false once a redirect has turned the request into a GET
		boolean sendBody = true;
		while(true) {
			HttpURLConnection connection = send(uri, method, requestHeaders, sendBody);
			int status = connection.getResponseCode();
			String location = connection.getHeaderField("Location");
			boolean redirect = status == HttpURLConnection.HTTP_MOVED_PERM ||
					status == HttpURLConnection.HTTP_MOVED_TEMP ||
					status == HttpURLConnection.HTTP_SEE_OTHER;
			// A 303, or a 301 or 302 to a POST, is followed with a GET without body. Any other
			// redirect repeats the method and the body.
			boolean toGet = status == HttpURLConnection.HTTP_SEE_OTHER ? !method.equals("GET") && !method.equals("HEAD") : method.equals("POST");
			// Stops at the first response that is not a 301, 302 or 303 with a Location, or that
			// would repeat a stream body, already read. After MAX_REDIRECTS redirects the next
			// response is returned as it is, even a redirect, so at most 6 connections are opened.
			if(!redirect || location == null || redirects == MAX_REDIRECTS || (!toGet && sendBody && Objects.nonNull(bodyAsStream)))
				//final response: its body is consumed by the caller
				return new GXResponse(uri, status, responseHeaders(connection), responseBody(connection, status));
			//intermediate redirect response: its connection is released
			connection.disconnect();
			// Location may be relative; it is resolved against the URI that produced it, not
			// against the first one.
			URI target = uri.resolve(location);
			//credentials are sent only to the origin they were meant for
			if(!sameOrigin(uri, target))
				requestHeaders = withoutCredentials(requestHeaders);
			uri = target;
			logger.trace("{} {} is redirected to {}", method, connection.getURL(), uri);
			if(toGet) {
				method = "GET";
				sendBody = false;
			}
			redirects++;
		}
	}

	private Map<String, String> requestHeaders() {
		Map<String, String> requestHeaders = new LinkedHashMap<>();
		// Set first so that a header with exactly the name "User-Agent" overrides it.
		if(agent != null) requestHeaders.put("User-Agent", agent);
		requestHeaders.putAll(headers);
		// External requests carry only the agent and the caller's headers, and need no token.
		if(external) return requestHeaders;
		
		// Credentials the caller set, in any letter case, are never replaced or added to.
		boolean credentialSet = hasHeader(requestHeaders, AUTHORIZATION_HEADER) ||
				hasHeader(requestHeaders, "cytato-token");
		if(credentialSet) return requestHeaders;
		
		// Both tokens may be sent together. The exception below is raised before any connection is
		// opened.
		String umaToken = AccessTokenProvider.instance.get();
		if(umaToken!=null && !umaToken.isEmpty()) {
			requestHeaders.put(AUTHORIZATION_HEADER, "Bearer "+umaToken);
			credentialSet = true;
		}
		String cytatoToken = SecurityTokenProvider.instance.get();
		if(cytatoToken!=null && !cytatoToken.isEmpty()) {
			requestHeaders.put("cytato-token", cytatoToken);
			credentialSet = true;
		}
		if(!credentialSet)
			throw new IllegalStateException("The security token in the current environment is null.");
		return requestHeaders;
	}

	private static boolean sameOrigin(URI first, URI second) {
		return first.getScheme() != null && first.getScheme().equalsIgnoreCase(second.getScheme()) &&
				first.getHost() != null && first.getHost().equalsIgnoreCase(second.getHost()) &&
				effectivePort(first) == effectivePort(second);
	}

	private static int effectivePort(URI uri) {
		if(uri.getPort() != -1) return uri.getPort();
		if("https".equalsIgnoreCase(uri.getScheme())) return 443;
		if("http".equalsIgnoreCase(uri.getScheme())) return 80;
		// Any other scheme without an explicit port gives -1, so two such URIs compare equal on
		// port.
		return -1;
	}

	private static Map<String, String> withoutCredentials(Map<String, String> headers) {
		Map<String, String> result = new LinkedHashMap<>(headers);
		// Removed ignoring case, since callers may have set these names in any case.
		result.keySet().removeIf(key -> key.equalsIgnoreCase(AUTHORIZATION_HEADER) || key.equalsIgnoreCase("cytato-token"));
		return result;
	}

	private static boolean hasHeader(Map<String, String> headers, String name) {
		for(String key : headers.keySet())
			if(key.equalsIgnoreCase(name))
				return true;
		return false;
	}

	//sends the request and returns once the status (and so the headers) is received: the body is left in the connection buffer
	private HttpURLConnection send(URI uri, String method, Map<String, String> requestHeaders, boolean sendBody) throws IOException {
		URL url = uri.toURL();
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		//redirects are followed manually
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setRequestMethod(method);
		for(Entry<String, String> header : requestHeaders.entrySet())
			connection.setRequestProperty(header.getKey(), header.getValue());
		boolean hasBody = sendBody && (Objects.nonNull(body) || Objects.nonNull(bodyAsStream));
		// Must be set before connect(), since HttpURLConnection rejects it on a connected
		// instance.
		if(hasBody) connection.setDoOutput(true);
		// A failure here means nothing was sent, so the IOException is rethrown unchanged.
		// Failures after this point become GXResponseException instead.
		try {
			connection.connect();
		}catch(IOException e) {
			logger.error("Error during {} request to {}: the request did not reach the server", method, uri, e);
			throw e;
		}

		//a failure receiving the response means the server may still have processed the request
		try {
			if(hasBody) writeBody(connection);
			// Blocks until the status line arrives. The body stays unread for responseBody.
			int status = connection.getResponseCode();
			logger.trace("{} {} : {}", method, uri, status);
			return connection;
		}catch (IOException e) {
			logger.error("Error during {} request to {}: no response received", method, uri, e);
			connection.disconnect();
			throw new GXResponseException("No response status received from " + uri
					+ ": the server may have processed the request", e);
		}
	}

	private void writeBody(HttpURLConnection connection) throws IOException {
		// Only the connection's output stream is closed here. The caller's stream is read to its
		// end but stays open.
		try(OutputStream output = connection.getOutputStream()){
			if(Objects.nonNull(body)) {
				output.write(body.getBytes(StandardCharsets.UTF_8));
			}else {
				byte[] buffer = new byte[8192];
				int read;
				while((read = bodyAsStream.read(buffer))!=-1) {
					output.write(buffer, 0, read);
				}
			}
			output.flush();
		}
	}

	//case-insensitive, immutable view of the response headers
	private static Map<String, List<String>> responseHeaders(HttpURLConnection connection) {
		// Lookups such as "content-type" match "Content-Type" whatever case the server used.
		Map<String, List<String>> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for(Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			if(header.getKey() != null)//the status line has a null key
				responseHeaders.put(header.getKey(), Collections.unmodifiableList(new ArrayList<>(header.getValue())));
		}
		return Collections.unmodifiableMap(responseHeaders);
	}

	private static InputStream responseBody(HttpURLConnection connection, int status) throws IOException {
		InputStream stream;
		// For statuses of 400 and up the body comes from the error stream, because getInputStream
		// throws for them.
		if(status >= 400) {
			stream = connection.getErrorStream();
		}else {
			try {
				stream = connection.getInputStream();
			}catch(IOException e) {
				//falls back to the error stream
				stream = connection.getErrorStream();
			}
		}
		//no body at all (e.g. 204): an empty stream instead of null
		if(stream == null)
			stream = new ByteArrayInputStream(new byte[0]);
		return stream;
	}
			
}
