/*
 * A mutable pair of an int and a string, with no behavior.
 */
package valvadex.lang.var;

public class IntString {
	public int v1;
	public String v2;
}
