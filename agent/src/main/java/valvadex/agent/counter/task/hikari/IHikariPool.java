package valvadex.agent.counter.task.hikari;

/**
 * The figures of one HikariCP pool, filled by the metrics tracker that valvadex.xtra installs on
 * it. Times are in nanoseconds: the average of the events since initializeStats(), which starts
 * the next interval.
 */
public interface IHikariPool {
	int getActiveConnections();

	int getIdleConnections();

	int getTotalConnections();

	int getThreadsAwaitingConnection();

	int getMaximumPoolSize();

	int getMinimumIdle();

	int getConnectionTimeoutCounter();

	long getConnectionCreatedTime();

	long getConnectionUsageTime();

	long getConnectionAcquiredTime();

	/** the configured connection timeout */
	long getConnectionTimeout();

	/**
	 * Starts a new interval; HikariPoolCollector calls it right after reading every figure.
	 */
	void initializeStats();
}
