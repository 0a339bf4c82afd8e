package valvadex.agent.trace;

import java.io.ByteArrayOutputStream;

import valvadex.lang.step.SqlStepX;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;

/**
 * One running transaction.
 */
public class TraceContext {
	public long txid = KeyGen.next();
	public long parent_txid;
	public String service_name;
	public int service_hash;
	public long start_time = DateUtil.currentTime();
	/**
	 * The creating thread; startDeferred replaces it when the transaction runs on another one.
	 */
	public Thread thread = Thread.currentThread();
	public IProfileCollector profile = new ProfileNormalCollector();
	/** stack samples taken of it */
	public int profileActive;
	/**
	 * volatile so isNullOrClosed sees the close done by endTx on another thread without taking the
	 * lock.
	 */
	public volatile boolean closed;

	/** multi-service trace: id shared by the services, depth, caller */
	public long mtid;
	public int mdepth;
	public boolean mtid_build_checked;
	public long mcaller_txid;
	public long mcaller_stepId;
	public String custid;

	public boolean cpu_sampled;
	public long start_cpu;
	public boolean malloc_sampled;
	public long start_malloc;

	/** the running SQL and the SQL, result set and HTTP call figures */
	public SqlStepX sql;
	public int sql_count;
	public int sql_time;
	public int rs_count;
	public long rs_time;
	public int httpc_count;
	public int httpc_time;
	public int active_httpc_hash;

	/** HTTP status of the response, 0 outside HTTP */
	public int status;
	public int error;
	public String error_message;
	/** request and response bodies kept by the HTTP body capture */
	public ByteArrayOutputStream req_body;
	public ByteArrayOutputStream resp_body;

	public TraceContext(String serviceName) {
		this.service_name = serviceName;
		this.service_hash = HashUtil.hash(serviceName);
	}

	public int getElapsedTime() {
		return (int) (DateUtil.currentTime() - start_time);
	}

	/**
	 * Notes the thread's CPU time and allocated bytes so the transaction's own use can be told at
	 * its end.
	 */
	public void startResourceBaseline() {
		// Read from ctx.thread, so startDeferred sets the thread before calling this.
		long id = thread.getId();
		start_cpu = SysJMX.getThreadCpuTime(id);
		cpu_sampled = true;
		start_malloc = SysJMX.getThreadAllocBytes(id);
		malloc_sampled = true;
	}

	/**
	 * An error met inside the transaction; the first one is kept.
	 */
	public void handleMethodErrorStack(Throwable t) {
		if (error == 0) {
			// The | 1 keeps the code nonzero, since 0 means no error; a hash of 0 or of 1 both
			// become 1.
			error = HashUtil.hash(t.getClass().getName()) | 1;
			error_message = String.valueOf(t);
		}
	}

	/**
	 * The error that ends the transaction.
	 */
	public void handleEndTxErrorStack(Throwable t) {
		handleMethodErrorStack(t);
	}

	/**
	 * A custom trace id: the mtid is derived from it, so every service that sees the same id
	 * joins the same multi-service trace.
	 */
	public void customTrace(String custid) {
		this.custid = custid;
		// FNV-1a style hash over the chars of custid, so the same id gives the same mtid in every
		// service.
		long h = 0xcbf29ce484222325L;
		for (int i = 0; i < custid.length(); i++) {
			h ^= custid.charAt(i);
			h *= 0x100000001b3L;
		}
		// Never 0, the default of a context without an mtid.
		this.mtid = h == 0 ? 1 : h;
		this.mtid_build_checked = true;
	}

	public static boolean isNullOrClosed(TraceContext ctx) {
		return ctx == null || ctx.closed;
	}

	/**
	 * A child transaction of this one, on the current thread, not yet registered.
	 */
	public TraceContext createChild(String name) {
		// Not registered in TraceContextManager yet; start or register does that.
		TraceContext c = new TraceContext(name);
		// Parent and multi-service caller both point to this transaction; the depth goes one
		// deeper, e.g. 0 gives 1.
		c.parent_txid = txid;
		c.mtid = mtid;
		c.mdepth = mdepth + 1;
		c.mcaller_txid = txid;
		c.custid = custid;
		return c;
	}
}
