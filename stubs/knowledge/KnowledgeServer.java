/*
 * Stand-in for the app's knowledge server, a Solr-backed chat server that cannot be had here.
 * It keeps the question/answer pairs it is taught in an in-memory Lucene index for as long as it
 * runs, and answers a question with the answer of the best-matching stored question.
 * Requests are form-encoded POSTs: /hello, /answer (question), /addKnowledge (question, answer).
 */
package knowledge;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.ByteBuffersDirectory;

public class KnowledgeServer {
	private final CJKAnalyzer analyzer = new CJKAnalyzer();
	private final IndexWriter writer;
	private final String greeting;

	private KnowledgeServer(String greeting) throws IOException {
		this.greeting = greeting;
		writer = new IndexWriter(new ByteBuffersDirectory(), new IndexWriterConfig(analyzer));
	}

	/** Starts the server on the loopback address; the port is -Dknowledge.port (8080), the greeting the first argument. */
	public static void main(String[] args) throws IOException {
		int port = Integer.getInteger("knowledge.port", 8080);
		start(port, args.length > 0 ? args[0] : "");
		System.out.println("Knowledge server stand-in listening on http://localhost:" + port + "/");
	}

	/** Starts a server with an empty store; port 0 takes a free one. */
	public static HttpServer start(int port, String greeting) throws IOException {
		KnowledgeServer knowledge = new KnowledgeServer(greeting);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", knowledge::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2) {
				form.put(nameValue[0], URLDecoder.decode(nameValue[1], UTF_8));
			}
		}
		int status = 200;
		String body = "";
		try {
			switch (exchange.getRequestURI().getPath()) {
			case "/hello":
				body = greeting;
				break;
			case "/answer":
				body = answer(form.get("question"));
				break;
			case "/addKnowledge":
				Document pair = new Document();
				pair.add(new TextField("question", form.get("question"), Field.Store.NO));
				pair.add(new StoredField("answer", form.get("answer")));
				writer.addDocument(pair);
				break;
			default:
				status = 404;
			}
		} catch (Exception e) {
			status = 500;
			body = String.valueOf(e);
		}
		byte[] bytes = body.getBytes(UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** The question is a query in Lucene's classic syntax; an empty answer means no stored question matches. */
	private String answer(String question) throws Exception {
		try (DirectoryReader reader = DirectoryReader.open(writer)) {
			IndexSearcher searcher = new IndexSearcher(reader);
			ScoreDoc[] best = searcher.search(new QueryParser("question", analyzer).parse(question), 1).scoreDocs;
			return best.length == 0 ? "" : searcher.storedFields().document(best[0].doc).get("answer");
		}
	}
}
