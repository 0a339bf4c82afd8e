/*
 * Captures HTTP request and response bodies. Each wrap method takes the stream or reader the
 * container handed out and returns a wrapper bound to the calling thread's transaction. The
 * wrapper passes every call to the original and copies what its reads and writes carry into keep.
 * keep appends to one buffer per direction on the TraceContext, made on first use, storing
 * characters as UTF-8 and stopping at the configured size. Read wrappers keep data after the
 * original returns it; write wrappers keep it after the original accepts it.
 */
package valvadex.xtra.jakarta.body;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * Called from the instrumented getInputStream/getReader/getOutputStream/getWriter of the Jakarta
 * request and response: the body stream is wrapped so that what passes through it is kept, up to
 * instrumentation_httpbody_max_size bytes, in the transaction's req_body or resp_body. Null leaves
 * the original in place.
 */
public class HttpBodyCapture {
	/**
	 * The transaction is looked up once, when the stream is handed out, and the wrapper keeps it
	 * for all later reads.
	 */
	public static Object wrapInputStream(Object owner, Object original) {
		TraceContext ctx = context(original);
		return ctx == null ? null : new BodyIn(ctx, (ServletInputStream) original);
	}

	public static Object wrapReader(Object owner, Object original) {
		TraceContext ctx = context(original);
		return ctx == null ? null : new BodyReader(ctx, (BufferedReader) original);
	}

	public static Object wrapOutputStream(Object owner, Object original) {
		TraceContext ctx = context(original);
		return ctx == null ? null : new BodyOut(ctx, (ServletOutputStream) original);
	}

	public static Object wrapWriter(Object owner, Object original) {
		TraceContext ctx = context(original);
		return ctx == null ? null : new BodyWriter(ctx, (PrintWriter) original);
	}

	/**
	 * The transaction to keep the body in; none when capture is off or the original is already
	 * wrapped (a facade hands out what the request or response it covers gave it).
	 */
	private static TraceContext context(Object original) {
		// Turning away an existing wrapper stops every byte from being copied twice when one
		// getter returns what another already wrapped.
		if (!ConfInstrumentation.instrumentation_httpbody_enabled || original == null || original instanceof BodyIn
				|| original instanceof BodyReader || original instanceof BodyOut || original instanceof BodyWriter)
			return null;
		// When this gives null, the wrap methods return null too.
		return TraceContextManager.getLocalContext();
	}

	static void keep(TraceContext ctx, boolean req, byte[] b, int off, int len) {
		ByteArrayOutputStream body;
		// The buffer is made under the context's lock, so two threads capturing the same direction
		// share one buffer and neither replaces the other's.
		synchronized (ctx) {
			body = req ? ctx.req_body : ctx.resp_body;
			if (body == null) {
				body = new ByteArrayOutputStream();
				if (req)
					ctx.req_body = body;
				else
					ctx.resp_body = body;
			}
		}
		// Appends lock the buffer itself, so the room check and the write happen together and the
		// cap holds across threads.
		synchronized (body) {
			// n is what still fits: with a 1024-byte cap, 1000 bytes kept and 100 offered, 24 are
			// written. Once the buffer is full, n is 0 or less and nothing more is kept, while the
			// caller's read or write still carries all of its data.
			int n = Math.min(len, ConfInstrumentation.instrumentation_httpbody_max_size - body.size());
			if (n > 0)
				body.write(b, off, n);
		}
	}

	static void keep(TraceContext ctx, boolean req, String s) {
		// Text is stored as UTF-8 whatever the body's own encoding, so an 'é' takes two bytes of
		// the cap.
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		keep(ctx, req, b, 0, b.length);
	}

	/**
	 * Only the read calls copy data; bytes passed over by skip never reach the buffer.
	 */
	static class BodyIn extends ServletInputStream {
		private final TraceContext ctx;
		private final ServletInputStream in;

		BodyIn(TraceContext ctx, ServletInputStream in) {
			this.ctx = ctx;
			this.in = in;
		}

		public int read() throws IOException {
			int c = in.read();
			// A result of -1 marks the end of the stream and is not stored.
			if (c >= 0)
				keep(ctx, true, new byte[] { (byte) c }, 0, 1);
			return c;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			int n = in.read(b, off, len);
			// Only the n bytes actually read are kept, starting at off, not the whole len the
			// caller asked for.
			if (n > 0)
				keep(ctx, true, b, off, n);
			return n;
		}

		public long skip(long n) throws IOException {
			return in.skip(n);
		}

		public int available() throws IOException {
			return in.available();
		}

		public void close() throws IOException {
			in.close();
		}

		public boolean isFinished() {
			return in.isFinished();
		}

		public boolean isReady() {
			return in.isReady();
		}

		public void setReadListener(ReadListener l) {
			in.setReadListener(l);
		}
	}

	static class BodyReader extends BufferedReader {
		private final TraceContext ctx;
		private final BufferedReader in;

		BodyReader(TraceContext ctx, BufferedReader in) {
			// BufferedReader requires a source and a buffer size; the overrides below read from in
			// directly.
			super(in, 1);
			this.ctx = ctx;
			this.in = in;
		}

		public int read() throws IOException {
			int c = in.read();
			// Each char is kept as its UTF-8 bytes, one to three of them.
			if (c >= 0)
				keep(ctx, true, String.valueOf((char) c));
			return c;
		}

		public int read(char[] b, int off, int len) throws IOException {
			int n = in.read(b, off, len);
			if (n > 0)
				keep(ctx, true, new String(b, off, n));
			return n;
		}

		public String readLine() throws IOException {
			String s = in.readLine();
			// readLine drops the line terminator, so a '\n' is kept in its place; a body sent with
			// CRLF is stored with LF only.
			if (s != null)
				keep(ctx, true, s + "\n");
			return s;
		}

		public long skip(long n) throws IOException {
			return in.skip(n);
		}

		public boolean ready() throws IOException {
			return in.ready();
		}

		public boolean markSupported() {
			return in.markSupported();
		}

		public void mark(int limit) throws IOException {
			in.mark(limit);
		}

		public void reset() throws IOException {
			in.reset();
		}

		public void close() throws IOException {
			in.close();
		}
	}

	static class BodyOut extends ServletOutputStream {
		private final TraceContext ctx;
		private final ServletOutputStream out;

		BodyOut(TraceContext ctx, ServletOutputStream out) {
			this.ctx = ctx;
			this.out = out;
		}

		public void write(int b) throws IOException {
			out.write(b);
			// Only the low eight bits count, as for any OutputStream, so 0x141 is kept as 0x41.
			// Because keep runs after the original write, a write that throws adds nothing.
			keep(ctx, false, new byte[] { (byte) b }, 0, 1);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			// The whole len is kept, since the original either takes all of it or throws.
			keep(ctx, false, b, off, len);
		}

		public void flush() throws IOException {
			out.flush();
		}

		public void close() throws IOException {
			out.close();
		}

		public boolean isReady() {
			return out.isReady();
		}

		public void setWriteListener(WriteListener l) {
			out.setWriteListener(l);
		}
	}

	/**
	 * print, printf and append reach the write methods; println() goes to the original's own.
	 */
	static class BodyWriter extends PrintWriter {
		private final TraceContext ctx;
		private final PrintWriter out;

		BodyWriter(TraceContext ctx, PrintWriter out) {
			// PrintWriter requires a target; the overrides below write to out themselves.
			super(out);
			this.ctx = ctx;
			this.out = out;
		}

		public void write(int c) {
			out.write(c);
			keep(ctx, false, String.valueOf((char) c));
		}

		public void write(char[] b, int off, int len) {
			out.write(b, off, len);
			keep(ctx, false, new String(b, off, len));
		}

		public void write(String s, int off, int len) {
			out.write(s, off, len);
			// Only the written slice is kept: write("hello", 1, 3) keeps "ell".
			keep(ctx, false, s.substring(off, off + len));
		}

		public void println() {
			out.println();
			// Keeps the line.separator property, the text PrintWriter.println writes.
			keep(ctx, false, System.getProperty("line.separator"));
		}

		public void flush() {
			out.flush();
		}

		public void close() {
			out.close();
		}

		public boolean checkError() {
			return out.checkError();
		}
	}
}
