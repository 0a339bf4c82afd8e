/*
 * Forward-only walk over strings, as keys() and elements() hand out.
 */
package valvadex.util;

public interface StringEnumer {
	boolean hasMoreElements();

	String nextString();
}
