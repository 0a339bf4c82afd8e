package valvadex.lang.step;

import java.io.UnsupportedEncodingException;

/**
 * One step of a transaction's profile; index and parent link it into the profile's tree.
 */
public abstract class Step {
	public int index;
	/**
	 * -1 marks a step without a parent.
	 */
	public int parent = -1;
	/** set on a step that was not stored in the profile */
	public boolean drop;
	/** milliseconds from the start of the transaction */
	public int start_time;
	public int elapsed;

	public int getElapsed() {
		return elapsed;
	}

	/**
	 * What the step adds to its line in toBytes.
	 */
	protected String detail() {
		return "";
	}

	/**
	 * The profile as UTF-8 text, one line a step: type, index, parent, start time, elapsed,
	 * detail.
	 */
	public static byte[] toBytes(Step[] steps) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; steps != null && i < steps.length; i++) {
			Step s = steps[i];
			// Null slots are skipped, and a null array gives an empty result.
			if (s == null)
				continue;
			// Fields are split by single spaces; detail goes last because it may hold spaces
			// itself.
			sb.append(s.getClass().getSimpleName()).append(' ').append(s.index).append(' ').append(s.parent).append(' ')
					.append(s.start_time).append(' ').append(s.getElapsed()).append(' ').append(s.detail()).append('\n');
		}
		try {
			return sb.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Not reached on a standard JVM, which always supports UTF-8.
			return new byte[0];
		}
	}
}
