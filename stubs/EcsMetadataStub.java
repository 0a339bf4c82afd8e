// Stand-in for the ECS task metadata endpoint v4, which cannot be had outside ECS: it answers
// <path>/stats (one container) with this machine's own CPU counters from /proc/stat, in the
// shape of the real endpoint's docker stats: cpu_stats and precpu_stats (the reading of the
// request before) with cpu_usage.total_usage, system_cpu_usage and online_cpus, in nanoseconds.
// Listens on 127.0.0.1 only. Run: java stubs/EcsMetadataStub.java [port, default 51678]
// then ECS_CONTAINER_METADATA_URI_V4=http://127.0.0.1:51678/v4/local
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class EcsMetadataStub {
	// USER_HZ of /proc/stat is 100: a tick is 10 ms
	static final long NANOS_PER_TICK = 10_000_000L;
	static String prev;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 51678;
		prev = cpuStats();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			String body;
			int status = 200;
			// Any path ending in /stats, /task/stats too, gets one container's stats and others
			// 404; the real endpoint keys /task/stats by container ID and serves metadata
			// elsewhere.
			if (path.endsWith("/stats"))
				body = stats();
			else {
				status = 404;
				body = "{}";
			}
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(status, b.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			}
		});
		server.start();
		System.err.println("ECS task metadata stand-in on http://127.0.0.1:" + port + "/v4/local");
	}

	static synchronized String stats() {
		String cur = cpuStats();
		String s = "{\"read\":\"" + java.time.Instant.now() + "\",\"cpu_stats\":" + cur + ",\"precpu_stats\":" + prev + "}";
		prev = cur;
		return s;
	}

	// The machine's busy time as the container's usage, all of its time as the system's.
	static String cpuStats() {
		try {
			List<String> lines = Files.readAllLines(Paths.get("/proc/stat"));
			String[] f = lines.get(0).trim().split("\\s+");
			long total = 0;
			for (int i = 1; i <= 8 && i < f.length; i++)
				total += Long.parseLong(f[i]);
			long idle = Long.parseLong(f[4]) + Long.parseLong(f[5]);
			long user = Long.parseLong(f[1]) + Long.parseLong(f[2]);
			long cpus = lines.stream().filter(l -> l.matches("cpu\\d+ .*")).count();
			return "{\"cpu_usage\":{\"total_usage\":" + (total - idle) * NANOS_PER_TICK + ",\"usage_in_kernelmode\":"
					+ (total - idle - user) * NANOS_PER_TICK + ",\"usage_in_usermode\":" + user * NANOS_PER_TICK
					+ "},\"system_cpu_usage\":" + total * NANOS_PER_TICK + ",\"online_cpus\":" + cpus + "}";
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
