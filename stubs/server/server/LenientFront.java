// Front door of the stand-in server: takes request lines as a web server does, with characters the JDK server refuses (a raw "|" or raw UTF-8 in a query, as the app sends them) percent-encoded, and passes everything else on as it is.
package server;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

final class LenientFront implements Runnable {

	private final ServerSocket socket;
	private final int target;

	/** Listens on a free port of 127.0.0.1 and hands each connection on to the target port. */
	LenientFront(int target) throws IOException {
		this.target = target;
		socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		start(this);
	}

	int port() {
		return socket.getLocalPort();
	}

	void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	public void run() {
		while (!socket.isClosed()) {
			try {
				final Socket client = socket.accept();
				final Socket server = new Socket(socket.getInetAddress(), target);
				start(() -> copy(server, client));
				start(() -> requests(client, server));
			} catch (IOException e) {
				// closed
			}
		}
	}

	private static void start(Runnable r) {
		Thread t = new Thread(r, "stub-front");
		t.setDaemon(true);
		t.start();
	}

	// the replies go back as they come
	private static void copy(Socket from, Socket to) {
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			byte[] b = new byte[8192];
			int n;
			while ((n = in.read(b)) > 0) {
				out.write(b, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// closed
		}
		closeBoth(from, to);
	}

	// each request: the request line encoded, the headers, the body (by its length or its chunks)
	private static void requests(Socket client, Socket server) {
		try {
			InputStream in = new BufferedInputStream(client.getInputStream());
			OutputStream out = server.getOutputStream();
			String line;
			while ((line = line(in)) != null) {
				write(out, encode(line));
				long length = 0;
				boolean chunked = false;
				while ((line = line(in)) != null && line.length() > 0) {
					write(out, line);
					String h = line.toLowerCase();
					if (h.startsWith("content-length:")) {
						length = Long.parseLong(h.substring(15).trim());
					}
					chunked |= h.startsWith("transfer-encoding:") && h.contains("chunked");
				}
				write(out, "");
				while (chunked && (line = line(in)) != null) {
					write(out, line);
					long size = Long.parseLong(line.split(";")[0].trim(), 16);
					pass(in, out, size + 2);
					chunked = size > 0;
				}
				pass(in, out, length);
				out.flush();
			}
		} catch (IOException | RuntimeException e) {
			// closed or not HTTP
		}
		closeBoth(client, server);
	}

	// %XX for each byte of the request target that a URI may not hold as it is
	private static String encode(String requestLine) {
		StringBuilder sb = new StringBuilder();
		int first = requestLine.indexOf(' '), last = requestLine.lastIndexOf(' ');
		for (int i = 0; i < requestLine.length(); i++) {
			char c = requestLine.charAt(i);
			boolean target = i > first && i < last;
			if (target && (c < 0x21 || c > 0x7e || "\"<>\\^`{|}".indexOf(c) >= 0)) {
				sb.append(String.format("%%%02X", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	// a line as bytes (ISO-8859-1) without its CRLF, or null at the end
	private static String line(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		return c == -1 && sb.length() == 0 ? null : sb.toString();
	}

	private static void write(OutputStream out, String line) throws IOException {
		out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
	}

	private static void pass(InputStream in, OutputStream out, long n) throws IOException {
		byte[] b = new byte[8192];
		while (n > 0) {
			int r = in.read(b, 0, (int) Math.min(b.length, n));
			if (r < 0) {
				throw new IOException("cut short");
			}
			out.write(b, 0, r);
			n -= r;
		}
	}

	private static void closeBoth(Socket a, Socket b) {
		try {
			a.close();
		} catch (IOException e) {
		}
		try {
			b.close();
		} catch (IOException e) {
		}
	}
}
