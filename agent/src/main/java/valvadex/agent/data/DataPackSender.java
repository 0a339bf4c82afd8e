package valvadex.agent.data;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPOutputStream;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.AbstractPack;

/**
 * Sends packs to the collector at server_host:server_port over TCP, one JSON line a pack; a zipped
 * batch is one line "ZIP " + base64 of the gzip of its packs' lines. Packs wait in a bounded
 * queue, and those that arrive while it is full or while the collector cannot be reached are
 * dropped.
 */
public class DataPackSender extends Thread {
	private static DataPackSender instance;
	/**
	 * Holds at most 10000 lines; offer returns false when full and that line is dropped.
	 */
	private static final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>(10000);

	public static synchronized DataPackSender getInstance() {
		if (instance == null) {
			instance = new DataPackSender();
			instance.setDaemon(true);
			instance.setName("DataPackSender");
			ThreadNameUtil.valvadex(instance);
			instance.start();
			// The callback closes the connection, so the next line opens a new one with the
			// current server_host and server_port.
			ConfObserver.add("DataPackSender", new Runnable() {
				public void run() {
					instance.close();
				}
			});
		}
		return instance;
	}

	public static void send(AbstractPack pack) {
		send(pack, false);
	}

	/**
	 * flush asks for the line to go out at once; the sender flushes whenever its queue is empty.
	 */
	public static void send(AbstractPack pack, boolean flush) {
		queue.offer(setInfo(pack).toString());
	}

	/**
	 * Stamps the agent's identity on the pack and returns it.
	 */
	public static <T extends AbstractPack> T setInfo(T pack) {
		Configure conf = Configure.getInstance();
		pack.oname = SecurityMaster.getInstance().ONAME;
		pack.okind = conf.OKIND_NAME;
		pack.onode = conf.ONODE_NAME;
		// A time already set on the pack is kept.
		if (pack.time == 0)
			pack.time = System.currentTimeMillis();
		return pack;
	}

	public static void sendActiveStackZip(List<AbstractPack> packs) {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(bout);
			for (AbstractPack p : packs) {
				gz.write(setInfo(p).toString().getBytes("UTF-8"));
				// The newline lets the receiver split the unzipped text back into one pack a line.
				gz.write('\n');
			}
			// Closing before toByteArray writes the gzip trailer; without it the data cannot be
			// unzipped.
			gz.close();
			queue.offer("ZIP " + java.util.Base64.getEncoder().encodeToString(bout.toByteArray()));
		} catch (Exception e) {
			Logger.println("DataPackSender", 60, "zip failed " + e);
		}
	}

	private Socket socket;
	private Writer out;

	public void run() {
		while (true) {
			try {
				String line = queue.take();
				// The line taken while unconnected is dropped, and connecting is retried no more
				// than every 3 seconds.
				if (out == null && !connect()) {
					Thread.sleep(3000);
					continue;
				}
				out.write(line);
				out.write('\n');
				// Flushing only when nothing waits lets a burst of lines go out in fewer writes.
				if (queue.isEmpty())
					out.flush();
			} catch (Throwable t) {
				Logger.println("DataPackSender", 60, "send failed " + t);
				// After a failed write that line is lost; the next line reconnects.
				close();
			}
		}
	}

	private boolean connect() {
		Configure conf = Configure.getInstance();
		try {
			Socket s = new Socket();
			s.connect(new InetSocketAddress(conf.server_host, conf.server_port), 3000);
			OutputStream os = s.getOutputStream();
			socket = s;
			out = new OutputStreamWriter(os, "UTF-8");
			Logger.println("DataPackSender", "connected to " + conf.server_host + ":" + conf.server_port);
			return true;
		} catch (Exception e) {
			Logger.println("DataPackSender", 60, "cannot connect to " + conf.server_host + ":" + conf.server_port + " " + e);
			return false;
		}
	}

	/**
	 * Synchronized because both the sender thread and the configuration callback call it.
	 */
	private synchronized void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (Exception e) {
		}
		socket = null;
		out = null;
	}
}
