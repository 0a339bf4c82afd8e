package valvadex.logsink.watch;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

/**
 * Follows the files of watchlog_files from their end and sends each new line as a TagCountPack
 * of category "log". A file that shrinks is read from its start.
 */
public class WatchLogManager extends Thread {
	private static WatchLogManager instance;

	public static synchronized WatchLogManager getInstance() {
		if (instance == null) {
			instance = new WatchLogManager();
			instance.setDaemon(true);
			instance.setName("WatchLogManager");
			// Prefixed so it is known as one of the agent's own threads.
			ThreadNameUtil.valvadex(instance);
			instance.start();
		}
		return instance;
	}

	private static class Tail {
		/**
		 * -1 means not seen yet: the first look starts at the end, so old lines are not sent.
		 */
		long pos = -1;
	}

	private Map<String, Tail> tails = new HashMap<String, Tail>();

	public void run() {
		while (true) {
			// Rebuilt every round, so a file removed from watchlog_files loses its position.
			Map<String, Tail> next = new HashMap<String, Tail>();
			if (ConfLogSink.watchlog_enabled) {
				for (String name : StringUtil.tokenizer(ConfLogSink.watchlog_files, ",")) {
					Tail t = tails.get(name);
					// A file kept from the last round keeps its position.
					next.put(name, t = t == null ? new Tail() : t);
					try {
						follow(name, t);
					} catch (Throwable e) {
						Logger.println("WatchLog", 60, name + " " + e);
					}
				}
			}
			tails = next;
			ThreadUtil.sleep(1000);
		}
	}

	private void follow(String name, Tail t) throws Exception {
		File f = new File(name);
		if (!f.isFile()) {
			// a file that appears later is read from its start
			t.pos = 0;
			return;
		}
		long len = f.length();
		if (t.pos < 0)
			t.pos = len;
		else if (len < t.pos)
			t.pos = 0;
		if (len <= t.pos)
			return;
		RandomAccessFile in = new RandomAccessFile(f, "r");
		try {
			// Reads up to the length seen above; what the file gains meanwhile waits for the next
			// round.
			byte[] buf = new byte[(int) (len - t.pos)];
			in.seek(t.pos);
			in.readFully(buf);
			int start = 0;
			for (int i = 0; i < buf.length; i++) {
				if (buf[i] == '\n') {
					// A \r before the \n is dropped, so CRLF lines arrive without it.
					int end = i > start && buf[i - 1] == '\r' ? i - 1 : i;
					send(name, new String(buf, start, end - start, "UTF-8"));
					start = i + 1;
				}
			}
			// a line not yet ended is read again next time
			t.pos += start;
		} finally {
			in.close();
		}
	}

	private void send(String file, String line) {
		TagCountPack p = new TagCountPack();
		p.category = "log";
		p.putTag("file", file);
		p.put("line", line);
		DataPackSender.send(p);
	}
}
