/*
 * Collects thread pool load from platform JMX MBeans into the counter pack. process returns early
 * on IBM JVMs, on Windows, when the feature is off, or after a failed MBean server lookup.
 * Otherwise it resolves the configured ObjectName pattern and caches the matches. It then sums the
 * configured active-count and queue-size attributes of every matched MBean into the pack. With
 * detail enabled, each pool is also sent as its own tagged pack. The constructor registers a
 * config observer that clears the cached matches when the pattern changes, so the next process
 * call queries again.
 */
package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.CastUtil;
import valvadex.util.CompareUtil;
import valvadex.util.StringUtil;
import valvadex.util.SystemUtil;

public class ResWasThreadPool implements ICounterTask {
    Configure conf = Configure.getInstance();
    /**
     * Pattern seen at the last config notification; the observer compares against it to detect a
     * change.
     */
    String old_name = conf.jmx_threadpool_objectname;

    public ResWasThreadPool() {
        // Clears objNameSet only when the pattern actually changed, so an unrelated config reload
        // keeps the cached matches.
        ConfObserver.add(ResWasThreadPool.class.getName(), new Runnable() {
            public void run() {
                if (!CompareUtil.equals(old_name, conf.jmx_threadpool_objectname)) {
                    objNameSet = null;
                }
                old_name = conf.jmx_threadpool_objectname;
            }
        });
    }

    /**
     * Static, so it is looked up at most once successfully and then shared by every instance.
     */
    public static MBeanServer mserver = null;
    /**
     * Null means not yet resolved or reset by the observer; it stays null while the query matches
     * nothing, so each process call re-queries until something matches.
     */
    Set<ObjectName> objNameSet = null;
    /**
     * Once set by a failed lookup, process returns immediately for this instance, and nothing here
     * sets it back to false.
     */
    private boolean err = false;
    /**
     * Sentinel returned by maxThreads when the attribute cannot be read; poolDetail then leaves
     * out the max field.
     */
    private static final int NOT_COLLECTED = -1;
    /**
     * Passed as Logger's interval argument for messages that could otherwise repeat every cycle.
     */
    private static final int LOG_INTERVAL_SEC = 3600;

    public void process(CounterPack1 p) {
        if (SystemUtil.IS_JAVA_IBM) {
            return;
        }
        if (SystemUtil.IS_WINDOWS) {
            return;
        }
        if (conf.jmx_threadpool_enabled == false)
            return;

        if (err) {
            return;
        }
        if (mserver == null) {
            try {
                mserver = ManagementFactory.getPlatformMBeanServer();
            } catch (Throwable t) {
                err = true;
                Logger.println(this.getClass().getName(), t);
            }
        }

        try {
            if (objNameSet == null) {
                // A malformed pattern makes the ObjectName constructor throw; that is caught by
                // the outer handler and logged.
                Set<ObjectName> objSet = mserver.queryNames(null, new ObjectName(conf.jmx_threadpool_objectname));
                // An empty result leaves objNameSet null, so the next call queries again.
                if (objSet != null && objSet.size() > 0) {
                    objNameSet = objSet;
                    Logger.println("ThreadPool", "matched objectname=" + objNameSet);
                }
                if (objNameSet == null) {
                    Logger.println("ThreadPool", LOG_INTERVAL_SEC,
                            "nomatch objectname=" + conf.jmx_threadpool_objectname);
                    return;
                }
            }
            Iterator<ObjectName> itr = objNameSet.iterator();
            while (itr.hasNext()) {
                ObjectName oname = itr.next();
                try {
                    // Both attributes are read before anything is added, so a pool whose second
                    // read fails contributes nothing; the catch below logs it and moves on to the
                    // next pool.
                    Object active = mserver.getAttribute(oname, conf.jmx_threadpool_atter_activecount);
                    Object queue = mserver.getAttribute(oname, conf.jmx_threadpool_atter_queuesize);
                    int i_active = CastUtil.cint(active);
                    int i_queue = CastUtil.cint(queue);
                    // Adds onto the pack's existing values, e.g. pools with 3 and 5 active threads
                    // raise threadpool_activeCount by 8.
                    p.threadpool_activeCount += i_active;
                    p.threadpool_queueSize += i_queue;

                    if (conf.jmx_threadpool_detail_enabled) {
                        // The canonical name becomes the pool tag; the max attribute is read in a
                        // separate call for each pool.
                        poolDetail(p.time, oname.getCanonicalName(), i_active, i_queue, maxThreads(oname));
                    }
                } catch (Exception e) {
                    Logger.println("ThreadPool", LOG_INTERVAL_SEC,
                            "attribute read failed pool=" + oname.getCanonicalName() + " " + e);
                }
            }
        } catch (Exception e) {
            Logger.println("ThreadPool", LOG_INTERVAL_SEC, "collect failed " + e);
        }
    }

    /**
     * Returns NOT_COLLECTED when the read or the cast fails, after logging the pool and the
     * attribute name.
     */
    private int maxThreads(ObjectName objName) {
        int max = NOT_COLLECTED;
        try {
            max = CastUtil.cint(mserver.getAttribute(objName, conf.jmx_threadpool_atter_maxthreads));
        } catch (Exception e) {
            Logger.println("ThreadPool", LOG_INTERVAL_SEC, "maxThreads unavailable pool=" + objName.getCanonicalName()
                    + " attr=" + conf.jmx_threadpool_atter_maxthreads + " " + e);
        }
        return max;
    }

    /**
     * Uses the counter pack's time, so detail packs line up with the cycle's totals.
     */
    public void poolDetail(long time, String classId, int act, int que, int max) {
        TagCountPack pk = new TagCountPack();
        pk.category = "thread_pool_detail";
        pk.time = time;
        // okind and onode tags are added only when configured and non-empty.
        if (StringUtil.isNotEmpty(conf.OKIND_NAME)) {
            pk.putTag("okind", conf.OKIND_NAME);
        }
        if (StringUtil.isNotEmpty(conf.ONODE_NAME)) {
            pk.putTag("onode", conf.ONODE_NAME);
        }
        pk.putTag("oname", SecurityMaster.getInstance().ONAME);
        pk.putTag("pool", classId);
        pk.put("active", act);
        pk.put("queue", que);
        if (max != NOT_COLLECTED) {
            pk.put("max", max);
        }
        DataPackSender.send(pk);
    }

}
