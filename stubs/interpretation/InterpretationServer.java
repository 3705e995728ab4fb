/*
 * Stand-in for the dream interpretation server at https://interpretation-host.example/api, which
 * can't be had here. It takes the POSTed JSON {language, keywords, dream}, in the charset that its
 * Content-Type names (ISO-8859-1 when none), and answers a UTF-8 JSON array of {key, meaning}, one
 * for each keyword found (case-insensitive) in a dictionary file of "keyword<TAB>meaning" lines;
 * [] when none is found. It serves HTTPS only, with the self-signed certificate in server.p12
 * beside the dictionary (password "interpretation"), which the tests trust; stubs/interpretation/hosts
 * points the host name at this machine. Start: InterpretationServer [dictionary file] [port], by
 * default stubs/interpretation/dictionary.txt on port 443.
 */
package interpretation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterpretationServer {

	private final Map<String, String> dictionary = new HashMap<String, String>();
	private final HttpsServer server;

	public InterpretationServer(String dictionaryFile, int port) throws IOException {
		for (String line : Files.readAllLines(Paths.get(dictionaryFile), StandardCharsets.UTF_8)) {
			int tab = line.indexOf('\t');
			if (tab > 0) {
				dictionary.put(line.substring(0, tab).toLowerCase(Locale.ROOT), line.substring(tab + 1));
			}
		}
		char[] password = "interpretation".toCharArray();
		try (InputStream keys = Files.newInputStream(Paths.get(dictionaryFile).resolveSibling("server.p12"))) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(keys, password);
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(store, password);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(keyManagers.getKeyManagers(), null, null);
			server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(tls));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		server.createContext("/api", this::answer);
		server.start();
	}

	private void answer(HttpExchange exchange) throws IOException {
		int status = 200;
		String reply;
		try {
			String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			int charset = type.toLowerCase(Locale.ROOT).indexOf("charset=");
			JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
					charset < 0 ? StandardCharsets.ISO_8859_1 : Charset.forName(type.substring(charset + 8).trim())));
			JSONArray keywords = request.getJSONArray("keywords");
			JSONArray meanings = new JSONArray();
			for (int i = 0; i < keywords.length(); i++) {
				String key = keywords.getString(i).toLowerCase(Locale.ROOT);
				String meaning = dictionary.get(key);
				if (meaning != null) {
					meanings.put(new JSONObject().put("key", key).put("meaning", meaning));
				}
			}
			reply = meanings.toString();
		} catch (JSONException e) {
			status = 400;
			reply = "";
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new InterpretationServer(args.length > 0 ? args[0] : "stubs/interpretation/dictionary.txt",
				args.length > 1 ? Integer.parseInt(args[1]) : 443);
	}
}
