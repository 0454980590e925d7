/*
 * Stand-in for the SMS provider's HTTP gateway, which cannot be had here. SMSSender calls GET <sms.url>?to=..&text=..;
 * this answers GET /send?to=&text= with 200 "OK" and prints each message it receives.
 *
 * Run: java stubs/SmsGateway.java 9090   (then sms.url=http://localhost:9090/send)
 */
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class SmsGateway
{
	public static void main(String[] pArgs) throws Exception
	{
		HttpServer lServer = HttpServer.create(new InetSocketAddress(Integer.parseInt(pArgs[0])), 0);
		lServer.createContext("/send", lExchange -> {
			String lQuery = lExchange.getRequestURI().getRawQuery();
			System.out.println("SMS " + (lQuery == null ? "" : URLDecoder.decode(lQuery.replace("&", "\n    "), StandardCharsets.UTF_8)));
			byte[] lAnswer = "OK".getBytes(StandardCharsets.UTF_8);
			lExchange.sendResponseHeaders(200, lAnswer.length);
			lExchange.getResponseBody().write(lAnswer);
			lExchange.close();
		});
		lServer.start();
		System.out.println("SMS gateway stand-in on port " + pArgs[0]);
	}
}
