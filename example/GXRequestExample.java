/*
 * Command-line client that puts the security token from CYTATO_TOKEN on this thread, builds one
 * GXRequest from the arguments, sends it and prints status, final URI, headers and body.
 * System.getenv gives null when the variable is unset.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.cytato.common.authorization.library.provider.SecurityTokenProvider;
import org.cytato.common.gxhttp.request.GXRequest;
import org.cytato.common.gxhttp.request.GXResponse;

/**
 * Sends one request: GXRequestExample METHOD URL [BODY], with the security token taken from the
 * environment variable CYTATO_TOKEN, and prints the status, the headers and the body.
 */
public class GXRequestExample {

	public static void main(String[] args) throws Exception {
		SecurityTokenProvider.instance.set(System.getenv("CYTATO_TOKEN"));
		// The URL is args[1] and the method args[0]. With fewer than two arguments this throws
		// ArrayIndexOutOfBoundsException before anything is sent.
		GXRequest request = GXRequest.newRequest(args[1]).from("GXRequestExample");
		if(args.length > 2) request.withBody(args[2]);
		GXResponse response = request.send(args[0]);
		System.out.println(response.getStatus() + " " + response.getURI());
		response.getHeaders().forEach((name, values) -> System.out.println(name + ": " + String.join(", ", values)));
		System.out.println();
		// The caller owns the body stream, so try-with-resources closes it after printing. The
		// lines are always decoded as UTF-8.
		try(BufferedReader body = new BufferedReader(new InputStreamReader(response.getBody(), StandardCharsets.UTF_8))) {
			body.lines().forEach(System.out::println);
		}
	}
}
