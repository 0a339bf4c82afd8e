/*
 * One shared instance that writes the JSON literal null.
 */
package valvadex.lang.value;

public class NullValue extends Value {
	public static final NullValue value = new NullValue();

	protected void toJson(StringBuilder sb) {
		sb.append("null");
	}
}
