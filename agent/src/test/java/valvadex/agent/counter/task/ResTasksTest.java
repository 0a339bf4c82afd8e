/*
 * Checks that the CPU collector switches between its /proc/stat and JMX sources as the
 * configuration changes, and that it reports a usage within 0 to 100. A DynamicMBean registered
 * under a Tomcat-style name supplies thread-pool figures, which must reach the counter pack and
 * the detail line. Threads parked on a held lock must raise the blocked count in the thread-state
 * line.
 */
package valvadex.agent.counter.task;

import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;
import javax.management.ObjectName;

import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.data.PackLines;
import valvadex.agent.counter.task.res.SystemJMXTask;
import valvadex.agent.counter.task.res.SystemLinuxTask;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.CounterPack1;

public class ResTasksTest {
	@Test
	public void cpuCollectorFollowsConfiguration() throws Exception {
		ConfSysMon.sys_proc_stat_enabled = true;
		try {
			// The first process picks the source and takes a baseline sample; the second measures
			// against it.
			ResSysCPU task = new ResSysCPU();
			task.process(new CounterPack1());
			assertTrue(ResSysCPU.sysmon instanceof SystemLinuxTask);
			// A busy loop rather than a sleep, so the process uses CPU between the two samples and
			// the usage comes out above 0.
			long end = System.currentTimeMillis() + 300;
			while (System.currentTimeMillis() < end)
				;
			CounterPack1 p = new CounterPack1();
			task.process(p);
			assertTrue("cpu " + p.cpu, p.cpu > 0 && p.cpu <= 100);
			ConfSysMon.sys_proc_stat_enabled = false;
			// Running the observers is what makes the collector switch to the JMX source.
			ConfObserver.run();
			assertTrue(ResSysCPU.sysmon instanceof SystemJMXTask);
		} finally {
			ConfSysMon.sys_proc_stat_enabled = false;
		}
	}

	/** attributes named as in Tomcat's thread pool bean */
	public static class Pool implements DynamicMBean {
		/**
		 * Answers three names with fixed values and rejects any other, like a bean lacking that
		 * attribute.
		 */
		public Object getAttribute(String name) throws AttributeNotFoundException {
			if (name.equals("currentThreadsBusy"))
				return 3;
			if (name.equals("connectionCount"))
				return 5L;
			if (name.equals("maxThreads"))
				return 200;
			throw new AttributeNotFoundException(name);
		}

		public void setAttribute(Attribute a) {
		}

		public AttributeList getAttributes(String[] names) {
			return new AttributeList();
		}

		public AttributeList setAttributes(AttributeList list) {
			return list;
		}

		public Object invoke(String action, Object[] params, String[] signature) {
			return null;
		}

		public MBeanInfo getMBeanInfo() {
			// Lists no attributes; getAttribute answers by name regardless.
			return new MBeanInfo(Pool.class.getName(), "", null, null, null, null);
		}
	}

	@Test
	public void threadStatesAndThreadPoolsAreSent() throws Exception {
		PackLines lines = new PackLines();
		final Object lock = new Object();
		ObjectName name = new ObjectName("Tomcat:type=ThreadPool,name=\"http-nio-test\"");
		// registerMBean throws if the name is already taken, hence the unregister in finally.
		ManagementFactory.getPlatformMBeanServer().registerMBean(new Pool(), name);
		Configure.getInstance().jmx_threadpool_detail_enabled = true;
		try {
			CounterPack1 p = new CounterPack1();
			new ResWasThreadPool().process(p);
			// Active comes from currentThreadsBusy (3) and queue from connectionCount (5).
			assertEquals(3, p.threadpool_activeCount);
			assertEquals(5, p.threadpool_queueSize);
			assertTrue(lines.lineWith("thread_pool_detail").contains("{\"active\":3,\"queue\":5,\"max\":200}"));

			ResThreadState states = new ResThreadState();
			states.process(p);
			// Baseline, since other threads in the JVM may already be blocked.
			int blocked = count(lines.lineWith("thread_state"), "blocked");
			// Holding the lock makes each new thread block as it tries to enter the same lock.
			synchronized (lock) {
				for (int i = 0; i < 3; i++) {
					Thread t = new Thread() {
						public void run() {
							synchronized (lock) {
							}
						}
					};
					// Daemon threads cannot keep the JVM alive if the test stops while they wait.
					t.setDaemon(true);
					t.start();
					// Waiting until each thread is BLOCKED makes the second count exactly three
					// higher.
					while (t.getState() != Thread.State.BLOCKED)
						Thread.sleep(10);
				}
				states.process(p);
				assertEquals(blocked + 3, count(lines.lineWith("thread_state"), "blocked"));
			}
		} finally {
			Configure.getInstance().jmx_threadpool_detail_enabled = false;
			ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
			lines.close();
		}
	}

	private static int count(String line, String key) {
		// Skips past `"key":`, that is key.length() plus two quotes and a colon, and reads up to
		// the next comma, so the value must not be the last in its object: in {"blocked":4,...} it
		// reads 4.
		int x = line.indexOf("\"" + key + "\":") + key.length() + 3;
		return Integer.parseInt(line.substring(x, line.indexOf(',', x)));
	}
}
