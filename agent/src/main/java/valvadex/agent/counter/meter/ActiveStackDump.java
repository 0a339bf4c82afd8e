/*
 * Samples the call stacks of requests that are being traced, on a daemon thread, and sends them as
 * active-stack packs. getInstance starts the single thread lazily. run sleeps, then calls process,
 * or process_perf_enabled when perf extras are on. Both walk the trace contexts and record a
 * marker step in each context's profile. They then hash the stack frames and either send each pack
 * directly or batch the packs for zipped sending.
 */
package valvadex.agent.counter.meter;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.conf.ConfActiveStack;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.ActiveStackPack1;
import valvadex.lang.step.ActiveStackStep;
import valvadex.lang.step.SqlStepX;
import valvadex.util.DateUtil;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class ActiveStackDump extends Thread {
	private static ActiveStackDump instance = null;

	public final static synchronized ActiveStackDump getInstance() {
		if (instance == null) {
			instance = new ActiveStackDump();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}
	public void run() {
		while (true) {
			// The interval is at least 2 seconds, so a setting of 0 or 1 still sleeps 2000 ms.
			int interval = Math.max(2,ConfActiveStack.active_stack_second);
			ThreadUtil.sleep(interval*1000);
			// Any failure is swallowed, so one bad sample never ends the sampling thread.
			try {
				if (!ConfActiveStack.active_stack_enabled) 
					continue;

				if (!ConfActiveStack.active_stack_perfx_enabled)
					process();	
				else
					process_perf_enabled();
			} catch (Throwable t) {}		
		}
	}
	public  void process() {
		List<AbstractPack> packs = null;
		if (ConfActiveStack.active_stack_zip_enabled)
			packs  = new ArrayList(40);
		Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();	
		// sent counts only non-null contexts, so at most active_stack_count packs are built per
		// pass.
		for (int sent = 0; sent < ConfActiveStack.active_stack_count && en.hasMoreElements(); ) {
			TraceContext ctx = en.nextElement();
			if (ctx == null) 
				continue;
			int elapsed = ctx.getElapsedTime();
			sent++;
			ActiveStackPack1  actStack = new ActiveStackPack1();
			actStack.activeStackId = KeyGen.next();
			actStack.txid = ctx.txid;
			actStack.service = ctx.service_hash;
			// Marks the context and appends a step at the current elapsed time, which links the
			// request's profile to this pack through activeStackId.
			ctx.profileActive++;
			ActiveStackStep step = new ActiveStackStep(actStack.activeStackId);
			step.hasCallstack=true;
			StackTraceElement[] se = ctx.thread.getStackTrace();
			actStack.time = DateUtil.currentTime();
			step.start_time = elapsed;
			actStack.elapsed = elapsed;
			ctx.profile.addTail(step);
			// Frames beyond active_callstack_depth are dropped. Each kept frame is sent as its
			// hash and XOR-folded into callstack_hash, and the frame itself is registered under
			// that hash in DataTextAgent.STACK.
			int max = Math.min(se.length, ConfActiveStack.active_callstack_depth);
			actStack.callstack = new int[max];
			for (int i = 0; i < max; i++) {
				actStack.callstack[i] = se[i].hashCode();
				actStack.callstack_hash ^= actStack.callstack[i];
				DataTextAgent.STACK.add(actStack.callstack[i], se[i]);
			}
			actStack.perfx_included=false;
			if(ConfActiveStack.active_stack_thread_name_enabled == true){
			    actStack.thread_name=ctx.thread.getName();
			}
			if (packs != null) {
				packs.add(DataPackSender.setInfo(actStack));
				// Batches are flushed at 30 packs, and a new list is started.
				if (packs.size() >= 30) {
					DataPackSender.sendActiveStackZip(packs);
					packs  = new ArrayList(40);
				}
			} else {
				// Passes true on every 100th pack, for example the 100th and the 200th.
				DataPackSender.send(actStack, (sent % 100 == 0));
			}
		}
		if (packs != null) {
			// Handles the leftover batch: nothing for zero packs, a single plain send for one, and
			// a zipped send otherwise.
			switch (packs.size()) {
				case 0:
					break;
				case 1:
					DataPackSender.send(packs.get(0), false);
					break;
				default:
					DataPackSender.sendActiveStackZip(packs);
			}
		}
	}
	
	/**
	 * Same sampling as process, with per-request resource counters added.
	 */
	private void process_perf_enabled() {
		List<AbstractPack> packs = null;
		if (ConfActiveStack.active_stack_zip_enabled)
			packs  = new ArrayList(40);
		Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();	
		for (int sent = 0; sent < ConfActiveStack.active_stack_count && en.hasMoreElements(); ) {
			TraceContext ctx = en.nextElement();
			if (ctx == null) 
				continue;
			int elapsed = ctx.getElapsedTime();
			sent++;
			ActiveStackPack1  actStack = new ActiveStackPack1();
			actStack.activeStackId = KeyGen.next();
			actStack.txid = ctx.txid;
			actStack.service=ctx.service_hash;
			
			ctx.profileActive++;
			ActiveStackStep step = new ActiveStackStep(actStack.activeStackId);
			step.hasCallstack=true;
			StackTraceElement[] se = ctx.thread.getStackTrace();
			actStack.time = DateUtil.currentTime();
			step.start_time = elapsed;
			actStack.elapsed = elapsed;
			ctx.profile.addTail(step);
			int max = Math.min(se.length, ConfActiveStack.active_callstack_depth);
			actStack.callstack = new int[max];
			for (int i = 0; i < max; i++) {
				actStack.callstack[i] = se[i].hashCode();
				actStack.callstack_hash ^= actStack.callstack[i];
				DataTextAgent.STACK.add(actStack.callstack[i], se[i]);
			}
			actStack.perfx_included=true;
			// CPU time and allocation are deltas from the values captured at request start, and
			// are set only when the context was sampled for them. The CPU delta is narrowed to
			// int.
			if (ctx.cpu_sampled) 
				actStack.cputime = (int)(SysJMX.getThreadCpuTime(ctx.thread.getId())-ctx.start_cpu);
			if (ctx.malloc_sampled)
				actStack.malloc = SysJMX.getThreadAllocBytes(ctx.thread.getId())-ctx.start_malloc;
			actStack.sql_count=ctx.sql_count;
			actStack.sql_time=ctx.sql_time;
			// Reads ctx.sql once into a local, so the null check and both field reads use the same
			// step.
			final SqlStepX sql = ctx.sql;
			if (sql != null) {
				actStack.active_sql_dbc=sql.dbc;
				actStack.active_sql_hash=sql.hash;
			}
			
			actStack.rs_count=ctx.rs_count;
			actStack.rs_time=(int)ctx.rs_time;
			
			actStack.httpc_count=ctx.httpc_count;
			actStack.httpc_time=ctx.httpc_time;
			actStack.active_httpc_hash=ctx.active_httpc_hash;
			if(ConfActiveStack.active_stack_thread_name_enabled == true){
			    actStack.thread_name=ctx.thread.getName();
			}
			
			if (packs != null) {
				packs.add(DataPackSender.setInfo(actStack));
				if (packs.size() >= 30) {
					DataPackSender.sendActiveStackZip(packs);
					packs  = new ArrayList(40);
				}
			} else {
				DataPackSender.send(actStack, (sent % 100 == 0));
			}
		}
		if (packs != null) {
			switch (packs.size()) {
				case 0:
					break;
				case 1:
					DataPackSender.send(packs.get(0), false);
					break;
				default:
					DataPackSender.sendActiveStackZip(packs);
			}
		}
	}

}
