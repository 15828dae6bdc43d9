/*
 * Runs an HTTP server on localhost that answers each request with the JSON stored for its id query
 * parameter, or with an OK reply for Testkunde if none is stored. It records the decoded
 * parameters of each request in arrival order. Paths ending in appinfo.txt get the appInfo text
 * instead and are not recorded. A test can hold back replies for one id with halten until
 * freigeben. Reply bodies are built with json and zeile. One instance serves the whole JVM, and
 * leeren resets answers, records, the held id and appInfo.
 */
package de.DORVOLIX.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Server der Tests im Test-JVM: beantwortet jede Anfrage-ID mit dem JSON, das der Test vorgibt,
 * und merkt sich die Anfragen samt Parametern.
 */
final class TestServer {
	/**
	 * Created on the first holen call. Later calls return it whatever port they pass.
	 */
	private static TestServer instanz;

	private final HttpServer server;
	/**
	 * Maps a request id to its reply body. A missing entry falls back to the default OK reply.
	 */
	private final Map<String, String> antworten = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Holds one query map per request, in arrival order. Iterate it only while holding its lock,
	 * as anfrage and anzahl do.
	 */
	final List<Map<String, String>> anfragen = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Body served for appinfo.txt. It is volatile because the server thread reads it while the
	 * test thread writes it.
	 */
	volatile String appInfo = "0\n";
	/**
	 * The id whose requests must wait. It is guarded by this object's monitor, which the handler
	 * also waits on.
	 */
	private String gehalten;

	private TestServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::bearbeiten);
		server.start();
	}

	/** Der eine Server des Test-JVM, auf dem Port von basedataurl. */
	static synchronized TestServer holen(int port) throws IOException {
		// If HttpServer.create throws, for example because the port is taken, instanz stays null
		// and the next call tries again.
		if (instanz == null) instanz = new TestServer(port);
		return instanz;
	}

	void leeren() {
		// Releases held requests first, so a handler still waiting is woken instead of answering
		// during the next test.
		freigeben();
		antworten.clear();
		anfragen.clear();
		appInfo = "0\n";
	}

	/** Antwort auf die Anfrage-ID festlegen (null: Verbindung ohne Antwort schliessen). */
	void antwort(String id, String json) {
		antworten.put(id, json);
	}

	/** Die letzte Anfrage mit dieser ID, oder null. */
	Map<String, String> anfrage(String id) {
		synchronized (anfragen) {
			// Scans from the end so that a repeated id yields its newest request.
			for (int i = anfragen.size() - 1; i >= 0; i--)
				if (id.equals(anfragen.get(i).get("id"))) return anfragen.get(i);
		}
		return null;
	}

	/** Anfragen mit dieser ID erst nach freigeben() beantworten. */
	synchronized void halten(String id) {
		gehalten = id;
	}

	synchronized void freigeben() {
		gehalten = null;
		// Wakes every handler waiting in bearbeiten. Each one rechecks gehalten in its loop.
		notifyAll();
	}

	int anzahl(String id) {
		int n = 0;
		synchronized (anfragen) {
			for (Map<String, String> a : anfragen) if (id.equals(a.get("id"))) n++;
		}
		return n;
	}

	private void bearbeiten(HttpExchange ex) throws IOException {
		String text;
		if (ex.getRequestURI().getPath().endsWith("appinfo.txt")) {
			text = appInfo;
		} else {
			Map<String, String> p = new LinkedHashMap<>();
			String q = ex.getRequestURI().getRawQuery();
			// Splits on & and on the first = and decodes values as ISO-8859-1. For example,
			// id=12&remark=Bitte+klingeln gives {id=12, remark=Bitte klingeln}.
			if (q != null) for (String teil : q.split("&")) {
				int i = teil.indexOf('=');
				p.put(teil.substring(0, i), URLDecoder.decode(teil.substring(i + 1), "ISO-8859-1"));
			}
			// Recorded before any holding, so anfrage already sees a request whose reply is still
			// held.
			anfragen.add(p);
			synchronized (this) {
				// Loops because wait can return for another id or spuriously. Only a matching id
				// keeps waiting.
				while (gehalten != null && gehalten.equals(p.get("id"))) try {
					wait();
				} catch (InterruptedException e) {
					return;
				}
			}
			text = antworten.get(p.get("id"));
			if (text == null) text = json("OK", "Testkunde");
		}
		// The length goes into the headers, so the body must be encoded before
		// sendResponseHeaders.
		byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	/** {"rpresult":[{status,text}],"rpdata":[zeilen]} */
	static String json(String status, String text, String... zeilen) {
		// Rows are joined in unchanged and must already be JSON. For example,
		// json("OK","Testkunde") gives
		// {"rpresult":[{"status":"OK","text":"Testkunde"}],"rpdata":[]}.
		return "{\"rpresult\":[{\"status\":" + wert(status) + ",\"text\":" + wert(text) + "}],\"rpdata\":["
				+ String.join(",", zeilen) + "]}";
	}

	/** Eine Datenzeile aus Feld/Wert-Paaren; der Wert null wird JSON-null. */
	static String zeile(String... feldWert) {
		StringBuilder s = new StringBuilder("{");
		// Reads field and value two at a time, so an odd count throws on the last field. For
		// example, zeile("ANTWORT","ok") gives {"ANTWORT":"ok"}.
		for (int i = 0; i < feldWert.length; i += 2)
			s.append(i == 0 ? "" : ",").append(wert(feldWert[i])).append(':').append(wert(feldWert[i + 1]));
		return s.append('}').toString();
	}

	private static String wert(String s) {
		// Backslashes are escaped first so that the backslashes added for quotes and newlines are
		// not doubled.
		return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}
}
