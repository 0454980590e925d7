// Stand-in for the public endpoint https://httpbin.org/basic-auth/{user}/{password} that RestClient.main calls.
// GET /basic-auth/{user}/{password} answers 200 with {"authenticated": true, "user": "<user>"} when the request's
// basic credentials are that user and password, and 401 otherwise.
// Run: java stubs/BasicAuthEcho.java [port]   (default port 8090)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BasicAuthEcho
{
	public static void main(String[] pArgs) throws IOException
	{
		int lPort = pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : 8090;
		HttpServer lServer = HttpServer.create(new InetSocketAddress(lPort), 0);
		lServer.createContext("/basic-auth/", BasicAuthEcho::handle);
		lServer.start();
		System.out.println("BasicAuthEcho on http://localhost:" + lServer.getAddress().getPort() + "/basic-auth/{user}/{password}");
	}

	private static void handle(HttpExchange pExchange) throws IOException
	{
		String[] lParts = pExchange.getRequestURI().getPath().split("/");
		String lAuth = pExchange.getRequestHeaders().getFirst("Authorization");
		// Any method is answered, and a path without exactly two segments after /basic-auth/ gets
		// 401, where the public endpoint answers not found.
		boolean lOk = lParts.length == 4 && lAuth != null && lAuth.equals("Basic "
			+ Base64.getEncoder().encodeToString((lParts[2] + ":" + lParts[3]).getBytes(StandardCharsets.UTF_8)));
		System.out.println(pExchange.getRequestMethod() + " " + pExchange.getRequestURI() + " -> " + (lOk ? 200 : 401));
		if (lOk)
		{
			byte[] lBody = ("{\"authenticated\": true, \"user\": \"" + lParts[2] + "\"}").getBytes(StandardCharsets.UTF_8);
			pExchange.getResponseHeaders().set("Content-Type", "application/json");
			pExchange.sendResponseHeaders(200, lBody.length);
			pExchange.getResponseBody().write(lBody);
		}
		else
		{
			pExchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Fake Realm\"");
			pExchange.sendResponseHeaders(401, -1);
		}
		pExchange.close();
	}
}
