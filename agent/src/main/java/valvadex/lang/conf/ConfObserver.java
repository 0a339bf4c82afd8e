package valvadex.lang.conf;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tasks run after every configuration reload; one task a name, a later add replaces it.
 */
public class ConfObserver {
	private static final Map<String, Runnable> observers = new LinkedHashMap<String, Runnable>();

	public static synchronized void add(String name, Runnable task) {
		observers.put(name, task);
	}

	public static void run() {
		Runnable[] tasks;
		synchronized (ConfObserver.class) {
			// Copied under the lock, so the tasks run outside it and may themselves call add.
			tasks = observers.values().toArray(new Runnable[0]);
		}
		for (Runnable r : tasks) {
			try {
				r.run();
			} catch (Throwable t) {
			}
		}
	}
}
