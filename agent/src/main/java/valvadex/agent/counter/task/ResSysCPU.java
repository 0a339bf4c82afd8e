/*
 * Fills the core count, metering and host IP into every counter pack, then hands system resource
 * collection to a replaceable sysmon task. The first process call picks that task from
 * configuration. It also registers a config observer, so later configuration changes re-run the
 * same selection.
 */
package valvadex.agent.counter.task;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.res.SystemECSTask;
import valvadex.agent.counter.task.res.SystemJMXTask;
import valvadex.agent.counter.task.res.SystemKubeTask;
import valvadex.agent.counter.task.res.SystemLinuxTask;
import valvadex.agent.counter.task.res.SystemOshiTask;
import valvadex.agent.counter.task.res.SystemSigarTask;
import valvadex.agent.counter.task.res.util.AwsEcsClientThread;
import valvadex.agent.kube.KubeClient;
import valvadex.agent.proxy.OshiFactory;
import valvadex.agent.proxy.SigarFactory;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.CounterPack1;
import valvadex.logsink.watch.WatchLogManager;
import valvadex.util.SystemUtil;

public class ResSysCPU implements  ICounterTask {

	protected byte systype = 1;

	/**
	 * Static, and replaced by update; it starts as a task that does nothing.
	 */
	public static ICounterTask sysmon = new ICounterTask() {
		public void process(CounterPack1 p) {
		}
	};

	private boolean first = true;
	public void process(CounterPack1 p) {
		p.cpu_cores = Runtime.getRuntime().availableProcessors();
		// Metering equals the core count, so 8 processors give metering 8.
		p.metering = p.cpu_cores;
		p.host_ip=SecurityMaster.getInstance().IP;
		// first makes selection and observer registration happen once. If they throw, the error is
		// logged and first is still cleared, so they are not retried.
		if (first) {
			try {
				update(Configure.getInstance());
				ConfObserver.add("ResSysCPU", new Runnable() {
					public void run() {
						update(Configure.getInstance());
					}
				});
			} catch (Throwable t) {
				Logger.red("[ResSysCPU] " + t);
			}
			first = false;
		}
		sysmon.process(p);
	}

	/**
	 * Starts the singletons that each enabled feature needs. It runs on every update, before the
	 * type check.
	 */
	private void init() {
		if (ConfLogSink.watchlog_enabled)
			WatchLogManager.getInstance();

		if (Configure.getInstance().VALVADEX_MICRO_ENABLED)
			KubeClient.getInstance();
		if (ConfSysMon.aws_ecs_enabled)
			AwsEcsClientThread.getInstance();
	}
	
	private void update(Configure conf) {
		init();
		final byte thisType = ConfSysMon.findType();
		// Only a changed type replaces sysmon, so repeated config notifications with the same type
		// keep the existing task.
		if (systype == thisType) 
			return;
		systype = thisType;
		switch (thisType) {
		case 7: {
			// Sigar is used only when it is embedded in the agent; otherwise JMX is used.
			if (SigarFactory.isEmbedded()) {
				sysmon = new SystemSigarTask();
				Logger.println("SysCpu", "System CPU collected by 'Sigar'");
			} else {
				sysmon =  new SystemJMXTask();
				Logger.println("SysCpu", "System CPU collected by 'JMX', Sigar(lib3) not in agent jar - sigar_enabled ignored");
			}
			break;
		}
		case 8: {
			// OSHI needs both a Java version above 8 and an embedded OSHI library. If either is
			// missing, collection falls back to JMX with a log saying which one.
			if (SystemUtil.IS_JAVA_OVER8() && OshiFactory.isEmbedded()) {
				sysmon = new SystemOshiTask();
				Logger.green( "OSHI System CPU collected by 'OSHI'");
				Logger.green( "OSHI oshi_disk_enabled=" + ConfSysMon.oshi_disk_enabled);
				Logger.green( "OSHI oshi_disk_path=" + ConfSysMon.oshi_disk_path);
			} else if (!SystemUtil.IS_JAVA_OVER8()) {
				sysmon = new SystemJMXTask();
				Logger.println("SysCpu", "System CPU collected by 'JMX' , OSHI load fail, under Java8");
			} else {
				sysmon = new SystemJMXTask();
				Logger.println("SysCpu", "System CPU collected by 'JMX', OSHI(lib5) not in agent jar - oshi_enabled ignored");
			}
			break;
		}
		case 3:
			sysmon = new SystemKubeTask();
			Logger.println("SysCpu", "System CPU collected by 'KUBE' task");
			break;
		case 2:
			sysmon = new SystemECSTask();
			Logger.println("SysCpu", "System CPU collected by 'ECS' task");
			break;
		case 5:
			sysmon = new SystemJMXTask();
			Logger.println("SysCpu", "System CPU collected by 'JMX' task");
			break;
		case 4:
			sysmon = new SystemLinuxTask();
			Logger.println("SysCpu", "System CPU collected by 'LNUX /proc/stat'");
			break;
		// Any type not listed falls back to JMX.
		default:
			sysmon = new SystemJMXTask();
			Logger.println("SysCpu", "System CPU collected by 'JMX' task(none)");
		}
	}
	
	

}
