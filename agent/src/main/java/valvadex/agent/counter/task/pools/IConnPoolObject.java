package valvadex.agent.counter.task.pools;

import valvadex.util.IntIntMap;

/**
 * One kind of connection pool: adds the active and idle counts of the pools registered under id()
 * into the maps, keyed by the hash of the pool name. False when off or failed.
 */
public interface IConnPoolObject {
	/**
	 * The key under which this kind's pool objects are registered.
	 */
	String id();

	boolean process(IntIntMap active, IntIntMap idle);
}
