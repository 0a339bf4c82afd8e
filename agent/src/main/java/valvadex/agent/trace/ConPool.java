package valvadex.agent.trace;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The pool objects by collector id, registered from the constructors of the pool classes and read
 * by the pool collectors. They are held weakly, so a pool that the application drops goes away.
 */
public class ConPool {
	/**
	 * Insertion-ordered, so ids() lists the ids in the order they were first registered.
	 */
	private static final Map<String, List<WeakReference<Object>>> table = new LinkedHashMap<String, List<WeakReference<Object>>>();

	/** Adds the pool under id once, however many constructors of its class hierarchy run. */
	public static void add(String id, Object pool) {
		synchronized (table) {
			List<WeakReference<Object>> list = table.get(id);
			if (list == null) {
				list = new ArrayList<WeakReference<Object>>();
				table.put(id, list);
			}
			// While looking for this pool, drops the references whose pool was collected, so the
			// list does not grow with dead entries.
			for (Iterator<WeakReference<Object>> it = list.iterator(); it.hasNext();) {
				Object o = it.next().get();
				if (o == pool)
					return;
				if (o == null)
					it.remove();
			}
			list.add(new WeakReference<Object>(pool));
		}
	}

	/** The pools under id, empty when there is none. */
	public static Enumeration<WeakReference<Object>> getObjectEnum(String id) {
		synchronized (table) {
			List<WeakReference<Object>> list = table.get(id);
			if (list == null)
				return Collections.enumeration(Collections.<WeakReference<Object>> emptyList());
			// A copy, so the caller enumerates without the lock while add keeps changing the list.
			return Collections.enumeration(new ArrayList<WeakReference<Object>>(list));
		}
	}

	/** The ids that pools were registered under. */
	public static String[] ids() {
		synchronized (table) {
			return table.keySet().toArray(new String[table.size()]);
		}
	}
}
