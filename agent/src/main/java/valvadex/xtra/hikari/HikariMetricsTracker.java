/*
 * Collects one HikariCP pool's figures for HikariPoolCollector. install sets a factory on the
 * pool; when HikariCP calls its create, a tracker is built and registered under the pool name, and
 * the pool then reports each connection creation, acquisition, use and timeout through the record
 * methods. The getters pass live counts from PoolStats through and turn the accumulated sums into
 * averages in nanoseconds. initializeStats zeroes the sums, counts and timeout counter, so each
 * average covers the span since the last reset.
 */
package valvadex.xtra.hikari;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.metrics.IMetricsTracker;
import com.zaxxer.hikari.metrics.MetricsTrackerFactory;
import com.zaxxer.hikari.metrics.PoolStats;
import com.zaxxer.hikari.pool.HikariPool;

import valvadex.agent.counter.task.hikari.HikariPoolCollector;
import valvadex.agent.counter.task.hikari.IHikariPool;

/**
 * The metrics tracker of one HikariCP pool: the pool's figures and the average times since the
 * last initializeStats(), for HikariPoolCollector. Loaded by name from the pool's class loader.
 */
public class HikariMetricsTracker implements IMetricsTracker, IHikariPool {
	private final HikariConfig config;
	private final PoolStats stats;
	/**
	 * Timeouts counted since the last initializeStats.
	 */
	private final AtomicInteger timeouts = new AtomicInteger();
	/**
	 * Each time measure pairs a nanosecond sum with the number of samples in it; average divides
	 * one by the other.
	 */
	private final AtomicLong created = new AtomicLong(), createdCount = new AtomicLong();
	private final AtomicLong usage = new AtomicLong(), usageCount = new AtomicLong();
	private final AtomicLong acquired = new AtomicLong(), acquiredCount = new AtomicLong();

	HikariMetricsTracker(HikariConfig config, PoolStats stats) {
		this.config = config;
		this.stats = stats;
	}

	/**
	 * Puts the tracker on a pool just built, unless the application gave the pool a tracker or a
	 * metric registry of its own.
	 */
	public static void install(Object o) {
		HikariPool pool = (HikariPool) o;
		// The tracker keeps the pool's config so getConnectionTimeout can read it later.
		final HikariConfig config = pool.config;
		// The pool is left as it is when the application set its own tracker factory or metric
		// registry.
		if (config.getMetricsTrackerFactory() != null || config.getMetricRegistry() != null)
			return;
		pool.setMetricsTrackerFactory(new MetricsTrackerFactory() {
			public IMetricsTracker create(String poolName, PoolStats stats) {
				HikariMetricsTracker tracker = new HikariMetricsTracker(config, stats);
				// Registration happens only when the pool asks for its tracker, so the collector
				// sees the pool under the name HikariCP passes in.
				HikariPoolCollector.regist(poolName, tracker);
				return tracker;
			}
		});
	}

	public void recordConnectionCreatedMillis(long millis) {
		// Creation and usage arrive in milliseconds and are turned into nanoseconds to match
		// acquisition, so all three averages share one unit; 5 ms adds 5000000.
		created.addAndGet(TimeUnit.MILLISECONDS.toNanos(millis));
		createdCount.incrementAndGet();
	}

	public void recordConnectionAcquiredNanos(long nanos) {
		acquired.addAndGet(nanos);
		acquiredCount.incrementAndGet();
	}

	public void recordConnectionUsageMillis(long millis) {
		usage.addAndGet(TimeUnit.MILLISECONDS.toNanos(millis));
		usageCount.incrementAndGet();
	}

	public void recordConnectionTimeout() {
		timeouts.incrementAndGet();
	}

	public int getActiveConnections() {
		return stats.getActiveConnections();
	}

	public int getIdleConnections() {
		return stats.getIdleConnections();
	}

	public int getTotalConnections() {
		return stats.getTotalConnections();
	}

	public int getThreadsAwaitingConnection() {
		// HikariCP calls these pending threads.
		return stats.getPendingThreads();
	}

	public int getMaximumPoolSize() {
		return stats.getMaxConnections();
	}

	public int getMinimumIdle() {
		return stats.getMinConnections();
	}

	public int getConnectionTimeoutCounter() {
		return timeouts.get();
	}

	public long getConnectionCreatedTime() {
		return average(created, createdCount);
	}

	public long getConnectionUsageTime() {
		return average(usage, usageCount);
	}

	public long getConnectionAcquiredTime() {
		return average(acquired, acquiredCount);
	}

	public long getConnectionTimeout() {
		// Given in nanoseconds like the averages, so a 30000 ms timeout reads 30000000000.
		return TimeUnit.MILLISECONDS.toNanos(config.getConnectionTimeout());
	}

	/**
	 * Starts a new measuring span; the PoolStats figures are live and not affected.
	 */
	public void initializeStats() {
		timeouts.set(0);
		created.set(0);
		createdCount.set(0);
		usage.set(0);
		usageCount.set(0);
		acquired.set(0);
		acquiredCount.set(0);
	}

	private static long average(AtomicLong sum, AtomicLong count) {
		long n = count.get();
		// Integer division: usage samples of 10, 20 and 35 ms sum to 65000000 ns and average
		// 21666666; with no samples the average is 0 rather than a division by zero.
		return n == 0 ? 0 : sum.get() / n;
	}
}
