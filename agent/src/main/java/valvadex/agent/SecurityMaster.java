package valvadex.agent;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;

/**
 * The identity of this agent: ONAME, host name and process id, and the host's IP.
 */
public class SecurityMaster {
	private static SecurityMaster instance;

	public static synchronized SecurityMaster getInstance() {
		if (instance == null)
			instance = new SecurityMaster();
		return instance;
	}

	public String ONAME;
	public String IP;

	private SecurityMaster() {
		String host = "localhost";
		// These stay when the local host cannot be resolved.
		IP = "127.0.0.1";
		try {
			InetAddress addr = InetAddress.getLocalHost();
			host = addr.getHostName();
			IP = addr.getHostAddress();
		} catch (Throwable t) {
		}
		// RuntimeMXBean's name is "pid@host"
		String runtime = ManagementFactory.getRuntimeMXBean().getName();
		// For example, "12345@web1" with host web1 gives "web1-12345". Without an '@' the part
		// after the dash is empty.
		ONAME = host + "-" + runtime.substring(0, Math.max(0, runtime.indexOf('@')));
	}
}
