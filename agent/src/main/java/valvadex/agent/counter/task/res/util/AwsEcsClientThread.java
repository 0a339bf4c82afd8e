package valvadex.agent.counter.task.res.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import valvadex.agent.Logger;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

/**
 * Reads the container's stats from the ECS task metadata endpoint v4, named by the environment
 * variable ECS_CONTAINER_METADATA_URI_V4, every 5 seconds.
 */
public class AwsEcsClientThread extends Thread {
	private static AwsEcsClientThread instance;

	/**
	 * One thread per JVM, started on the first call; as a daemon it does not keep the JVM alive.
	 */
	public static synchronized AwsEcsClientThread getInstance() {
		if (instance == null) {
			instance = new AwsEcsClientThread();
			instance.setDaemon(true);
			instance.setName("AwsEcsClientThread");
			ThreadNameUtil.valvadex(instance);
			instance.start();
		}
		return instance;
	}

	/** CPU percent of the last stats read, -1 when there is none */
	public volatile float cpu = -1;

	public void run() {
		String base = System.getenv("ECS_CONTAINER_METADATA_URI_V4");
		// Without the variable the thread ends and cpu stays -1 for good.
		if (StringUtil.isEmpty(base)) {
			Logger.println("ECS", "ECS_CONTAINER_METADATA_URI_V4 is not set: no ECS figures");
			return;
		}
		Logger.println("ECS", "reading " + base + "/stats");
		while (true) {
			try {
				cpu = cpuPercent(get(base + "/stats"));
			} catch (Throwable t) {
				// Reset on failure so readers do not keep reporting an old value.
				cpu = -1;
				Logger.println("ECS", 60, "stats read failed " + t);
			}
			ThreadUtil.sleep(5000);
		}
	}

	private static String get(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// Connecting and each read wait at most 3 seconds, so a stalled endpoint cannot hold the
		// loop indefinitely.
		con.setConnectTimeout(3000);
		con.setReadTimeout(3000);
		InputStream in = con.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * The docker CPU percent: the container's CPU time over the host's between cpu_stats and
	 * precpu_stats, times online_cpus; -1 without a previous reading.
	 */
	static float cpuPercent(String stats) {
		String cur = object(stats, "cpu_stats");
		String pre = object(stats, "precpu_stats");
		long system = number(cur, "system_cpu_usage") - number(pre, "system_cpu_usage");
		long used = number(cur, "total_usage") - number(pre, "total_usage");
		long cpus = number(cur, "online_cpus");
		// On the first stats read precpu_stats has no system usage, which gives -1.
		if (number(pre, "system_cpu_usage") <= 0 || system <= 0 || used < 0)
			return -1;
		// Example: used 200,000,000 over system 4,000,000,000 with 4 CPUs gives 100 * 0.05 * 4 =
		// 20.
		return 100f * used / system * (cpus > 0 ? cpus : Runtime.getRuntime().availableProcessors());
	}

	/**
	 * The JSON object under key, "" when absent.
	 */
	static String object(String json, String key) {
		int x = json.indexOf("\"" + key + "\"");
		int from = x < 0 ? -1 : json.indexOf('{', x);
		// Braces are counted from the first '{' after the key, so the result runs to its matching
		// '}'.
		for (int i = from, depth = 0; from >= 0 && i < json.length(); i++) {
			char c = json.charAt(i);
			if (c == '{')
				depth++;
			else if (c == '}' && --depth == 0)
				return json.substring(from, i + 1);
		}
		return "";
	}

	/**
	 * The number under key, 0 when absent.
	 */
	static long number(String json, String key) {
		int x = json.indexOf("\"" + key + "\"");
		if (x < 0)
			return 0;
		x = json.indexOf(':', x) + 1;
		// Only spaces are skipped after the colon.
		while (x < json.length() && json.charAt(x) == ' ')
			x++;
		int end = x;
		// Only digits are read: "12.5" gives 12 and "-3" gives 0.
		while (end < json.length() && Character.isDigit(json.charAt(end)))
			end++;
		return end > x ? Long.parseLong(json.substring(x, end)) : 0;
	}
}
