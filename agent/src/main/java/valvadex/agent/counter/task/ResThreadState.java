/*
 * On each counter tick, when enabled, counts every live JVM thread by state and sends the totals
 * as a tagged pack. process takes a snapshot of the threads into a reused buffer through
 * enumerateThreads and tallies them with stateIndex. It optionally adds contention deltas from
 * contention and passes everything to send. The buffer and the last contention totals carry state
 * from one tick to the next.
 */
package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.StringUtil;

/**
 * JVM 전체 thread 상태별 개수(runnable/blocked/waiting/timed_waiting, live, valvadex_live)와
 * contention_enabled 시 blocked_count/waited_count(tick delta)를
 * TagCountPack(category="thread_state")으로 전송.
 * 버퍼가 가득 차면 해당 tick을 건너뛰고 버퍼를 확대한다.
 */
public class ResThreadState implements ICounterTask {

	/**
	 * Extra room added to the buffer size, because threads may start between activeCount and
	 * enumerate.
	 */
	private static final int SLACK = 32;
	private static final int LOG_INTERVAL_SEC = 3600;
	private static final String LOG_TAG = "ThreadState";
	private static final String[] STATE_KEYS = { "runnable", "blocked", "waiting", "timed_waiting" };

	private Configure conf = Configure.getInstance();
	private SecurityMaster secuMaster = SecurityMaster.getInstance();

	private final int[] counts = new int[STATE_KEYS.length];
	private Thread[] buffer = new Thread[0];

	private ThreadMXBean tmb;
	/**
	 * -1 means there is no baseline yet; contention returns null until one exists.
	 */
	private long lastBlockedCount = -1;
	private long lastWaitedCount = -1;

	public void process(CounterPack1 p) {
		if (!conf.counter_threadstate_enabled)
			return;

		int len = enumerateThreads();
		// A negative length means the snapshot failed or may have been cut short, so this tick
		// sends nothing.
		if (len < 0)
			return;

		for (int i = 0; i < counts.length; i++)
			counts[i] = 0;
		int live = 0;
		int valvadexLive = 0;
		for (int i = 0; i < len; i++) {
			Thread t = buffer[i];
			// Clears each slot after reading it, so the reused buffer does not keep finished
			// threads reachable until the next tick.
			buffer[i] = null;
			if (t == null)
				continue;
			live++;
			if (ThreadNameUtil.checkValvadexThread(t))
				valvadexLive++;
			counts[stateIndex(t.getState())]++;
		}

		long[] contention = conf.counter_threadstate_contention_enabled ? contention() : null;
		send(p.time, counts, live, valvadexLive, contention);
	}

	private int enumerateThreads() {
		int len = -1;
		try {
			ThreadGroup group = Thread.currentThread().getThreadGroup();
			// Climbs to the root group so enumerate covers all threads, not only this thread's
			// group.
			while (group.getParent() != null)
				group = group.getParent();
			int need = group.activeCount() + SLACK;
			if (buffer.length < need)
				buffer = new Thread[need];
			len = group.enumerate(buffer);
			// A full buffer may have cut threads off. For example, 200 active threads give 232
			// slots; if all 232 are filled, the buffer grows to 264 and this tick is skipped.
			if (len == buffer.length) {
				// saturated -- 이번 tick skip 후 버퍼 확대, 다음 tick부터 정상
				buffer = new Thread[len + SLACK];
				if (conf.debug_threadstate_enabled)
					Logger.println(LOG_TAG, "skipped: thread buffer saturated at " + len + ", grown to " + buffer.length);
				return -1;
			}
		} catch (Throwable t) {
			// hotfix: counter_threadstate_enabled=false
			Logger.println(LOG_TAG, LOG_INTERVAL_SEC, "enumerate failed " + t + ", hotfix: counter_threadstate_enabled=false");
		}
		// Stays -1 when enumeration throws.
		return len;
	}

	private long[] contention() {
		try {
			if (tmb == null)
				tmb = ManagementFactory.getThreadMXBean();
			long blocked = 0;
			long waited = 0;
			// Depth 0 fetches no stack frames. Entries for threads that ended in the meantime come
			// back null and are skipped.
			ThreadInfo[] infos = tmb.getThreadInfo(tmb.getAllThreadIds(), 0);
			for (int i = 0; i < infos.length; i++) {
				ThreadInfo info = infos[i];
				if (info == null)
					continue;
				blocked += info.getBlockedCount();
				waited += info.getWaitedCount();
			}
			long[] delta = null;
			// Reports deltas between ticks; for example, blocked totals of 500 and then 520 give
			// 20. The first reading only sets the baseline.
			if (lastBlockedCount >= 0) {
				long b = blocked - lastBlockedCount;
				long w = waited - lastWaitedCount;
				// 종료된 thread가 빠지면 합계가 줄 수 있으므로 음수는 0으로
				delta = new long[] { b < 0 ? 0 : b, w < 0 ? 0 : w };
			}
			lastBlockedCount = blocked;
			lastWaitedCount = waited;
			return delta;
		} catch (Throwable t) {
			// hotfix: counter_threadstate_contention_enabled=false
			Logger.println(LOG_TAG, LOG_INTERVAL_SEC, "contention read failed " + t + ", hotfix: counter_threadstate_contention_enabled=false");
			return null;
		}
	}

	private int stateIndex(Thread.State state) {
		// NEW, TERMINATED는 idx 0(runnable)으로 집계
		int idx = 0;
		if (state == Thread.State.RUNNABLE)
			idx = 0;
		else if (state == Thread.State.BLOCKED)
			idx = 1;
		else if (state == Thread.State.WAITING)
			idx = 2;
		else if (state == Thread.State.TIMED_WAITING)
			idx = 3;
		return idx;
	}

	private void send(long time, int[] counts, int live, int valvadexLive, long[] contention) {
		TagCountPack pk = new TagCountPack();
		pk.category = "thread_state";
		pk.time = time;
		if (StringUtil.isNotEmpty(conf.OKIND_NAME))
			pk.putTag("okindName", conf.OKIND_NAME);
		if (StringUtil.isNotEmpty(conf.ONODE_NAME))
			pk.putTag("onodeName", conf.ONODE_NAME);
		pk.putTag("oname", secuMaster.ONAME);

		for (int i = 0; i < STATE_KEYS.length; i++)
			pk.put(STATE_KEYS[i], counts[i]);
		pk.put("live", live);
		pk.put("valvadex_live", valvadexLive);
		if (contention != null) {
			// Contention fields appear only when contention is enabled and a baseline tick has
			// passed.
			pk.put("blocked_count", contention[0]);
			pk.put("waited_count", contention[1]);
		}
		DataPackSender.send(pk);
	}
}
