/*
 * Keeps the VirtualThreadState of each traced virtual thread in a concurrent map keyed by thread
 * id, so any thread may call put, get and remove. An entry stays until remove is called for its
 * id.
 */
package valvadex.agent.instrumentation.virtualthread;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The state of each traced virtual thread, by thread id.
 */
public class VirtualThreadContextStore {
	private static final ConcurrentHashMap<Long, VirtualThreadState> states = new ConcurrentHashMap<Long, VirtualThreadState>();

	public static void put(long threadId, VirtualThreadState state) {
		states.put(threadId, state);
	}

	public static VirtualThreadState get(long threadId) {
		return states.get(threadId);
	}

	public static void remove(long threadId) {
		states.remove(threadId);
	}
}
