/*
 * JVM vendor and OS flags read once from system properties, plus a Java version test.
 */
package valvadex.util;

public class SystemUtil {
	public static final boolean IS_JAVA_IBM = System.getProperty("java.vendor", "").indexOf("IBM") >= 0;
	public static final boolean IS_WINDOWS = System.getProperty("os.name", "").toLowerCase().startsWith("windows");

	public static boolean IS_JAVA_OVER8() {
		// Versions such as "11" or "1.8.0_292" pass; "1.7.0" does not.
		return !System.getProperty("java.version", "1.").startsWith("1.") || System.getProperty("java.version").startsWith("1.8");
	}
}
