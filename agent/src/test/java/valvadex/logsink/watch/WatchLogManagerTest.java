/*
 * Watches a temporary log file and reads the log packs sent for it. Appended complete lines are
 * sent one pack per line, and the text present before watching is not the first line sent. A line
 * without its newline waits until the newline arrives. Rewriting the file from the start makes
 * reading start over from its beginning.
 */
package valvadex.logsink.watch;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.data.PackLines;

public class WatchLogManagerTest {
	static void write(File f, boolean append, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(f, append);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void appendedLinesAreSentAndTruncationStartsOver() throws Exception {
		File f = File.createTempFile("watch", ".log");
		write(f, false, "before watching\n");
		PackLines lines = new PackLines();
		ConfLogSink.watchlog_enabled = true;
		ConfLogSink.watchlog_files = f.getPath();
		try {
			WatchLogManager.getInstance();
			// The pauses give the watcher time to start and then to see the first append.
			Thread.sleep(1500);
			// "second " has no newline yet, so it must not be sent until "line\n" completes it.
			write(f, true, "first line\nsecond ");
			Thread.sleep(1500);
			write(f, true, "line\n");
			String line = lines.lineWith("\"category\":\"log\"");
			assertTrue(line, line.contains("\"fields\":{\"line\":\"first line\"}"));
			assertTrue(lines.lineWith("\"category\":\"log\"").contains("\"line\":\"second line\""));
			// Not appending truncates the file, and the watcher must read it again from the start.
			write(f, false, "new\n");
			assertTrue(lines.lineWith("\"category\":\"log\"").contains("\"line\":\"new\""));
		} finally {
			ConfLogSink.watchlog_enabled = false;
			ConfLogSink.watchlog_files = "";
			lines.close();
			f.delete();
		}
	}
}
