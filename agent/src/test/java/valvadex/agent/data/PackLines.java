package valvadex.agent.data;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

/**
 * A collector socket: points the agent's sender at it and reads the pack lines that arrive.
 */
public class PackLines {
	private final ServerSocket server;
	private BufferedReader in;
	/**
	 * Saved when the collector is built, so close() can put back the port that later code expects.
	 */
	private final int oldPort = Configure.getInstance().server_port;

	public PackLines() throws Exception {
		// Port 0 takes any free port. Binding to loopback keeps the socket local.
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		// The accept and read timeouts make a missing line fail the test after 15 s instead of
		// hanging.
		server.setSoTimeout(15000);
		Configure.getInstance().server_port = server.getLocalPort();
		// The sender is created first, so the configuration change below reaches it.
		DataPackSender.getInstance();
		// a configuration change makes the sender connect anew
		ConfObserver.run();
	}

	/**
	 * Returns the first line containing the text. Lines before it are consumed and lost to later
	 * calls.
	 */
	public String lineWith(String text) throws Exception {
		while (true) {
			if (in == null) {
				Socket s = server.accept();
				s.setSoTimeout(15000);
				in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			}
			for (String line; (line = in.readLine()) != null;)
				if (line.contains(text))
					return line;
			// the sender closed this connection and connects anew
			in = null;
		}
	}

	public void close() throws Exception {
		Configure.getInstance().server_port = oldPort;
		server.close();
	}
}
