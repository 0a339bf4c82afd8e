// Stand-in for the valvadex collector server, which cannot be had here: it listens for agents on
// TCP and prints every pack line they send, the lines of a zipped batch ("ZIP " + base64 of gzip)
// unzipped, and nothing else. Run: java stubs/CollectorStub.java [port, default 6600]
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

public class CollectorStub {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 6600;
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.err.println("collector stand-in listening on 127.0.0.1:" + port);
		while (true) {
			Socket s = server.accept();
			new Thread(() -> read(s)).start();
		}
	}

	static void read(Socket s) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("ZIP ")) {
					byte[] zip = Base64.getDecoder().decode(line.substring(4));
					BufferedReader batch = new BufferedReader(
							new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(zip)), "UTF-8"));
					for (String l; (l = batch.readLine()) != null;)
						print(l);
				} else {
					print(line);
				}
			}
		} catch (Exception e) {
			System.err.println("connection closed: " + e);
		}
	}

	static synchronized void print(String line) {
		System.out.println(line);
		System.out.flush();
	}
}
