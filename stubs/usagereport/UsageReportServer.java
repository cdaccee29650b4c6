/*
 * Stand-in, not the real thing: a small HTTP server on this machine's loopback address in place of
 * the usage-report server that the DB target of com.ibm.contest.shared.UsageReporter sends to. Its
 * addRecord.php adds each record (the query, one line a record) to a file and answers the way the
 * reporter reads an answer: a body with a length, holding ERROR when the record is refused.
 *
 * java -cp target/concurrency-testing.jar usagereport.UsageReportServer <port> <records file>
 * prints the address to hand the tool: -Dstar.usageReport.target=DB -Dstar.usageReport.address=<address>
 */
package usagereport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UsageReportServer {

	private final HttpServer server;
	private final File records;

	/**
	 * Starts serving at once; port 0 takes a free port.
	 */
	public UsageReportServer(int port, File records) throws IOException {
		this.records = records;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/star/addRecord.php", this::addRecord);
		server.start();
	}

	public String getAddress() {
		InetSocketAddress address = server.getAddress();
		return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/star/";
	}

	public void stop() {
		server.stop(0);
	}

	private void addRecord(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String answer;
		if (query == null || !hasValue(query, "time") || !hasValue(query, "table")) {
			answer = "ERROR: a record needs a time and a table";
		} else {
			synchronized (this) {
				try (Writer writer = new FileWriter(records, true)) {
					writer.write(query + System.lineSeparator());
				}
			}
			answer = "OK";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static boolean hasValue(String query, String key) {
		for (String pair : query.split("&")) {
			if (pair.startsWith(key + "=") && pair.length() > key.length() + 1) {
				return true;
			}
		}
		return false;
	}

	public static void main(String[] args) throws IOException {
		UsageReportServer server = new UsageReportServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println(server.getAddress());
	}
}
