/*
 * Starts and ends the HTTP transaction around HttpServlet.service, reaching the request and
 * response only by reflection. start opens a TraceContext named by the request URI, sets its mtid
 * from trace headers or sampling, and registers it. The returned context goes back to end, which
 * records the response status and closes the transaction through TraceMain.endTx. Failures in
 * either method are caught and logged, so they never reach the application.
 */
package valvadex.agent.instrumentation.http;

import java.lang.reflect.Method;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.MTraceHelper;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceMain;
import valvadex.lang.service.TxRecord;
import valvadex.util.StringUtil;

/**
 * The HTTP transaction of HttpServlet.service. The request and response are application objects,
 * read by reflection.
 */
public class HttpTrace {
	/**
	 * The started transaction, or null inside one that is already running on this thread.
	 */
	public static Object start(Object req, Object resp) {
		try {
			// An open context on this thread means a nested service call. Returning null makes end
			// ignore that call, so only the outer call becomes a transaction.
			if (!TraceContext.isNullOrClosed(TraceContextManager.getLocalContext()))
				return null;
			TraceContext ctx = new TraceContext((String) invoke(req, "getRequestURI"));
			mtrace(ctx, req);
			ctx.startResourceBaseline();
			TraceContextManager.start(ctx);
			return ctx;
		} catch (Throwable t) {
			Logger.println("HttpTrace", 60, "start " + t);
			return null;
		}
	}

	public static TxRecord end(Object stat, Object resp, Throwable thrown) {
		if (stat == null)
			return null;
		TraceContext ctx = (TraceContext) stat;
		try {
			// Reading the status is best effort; if getStatus is missing or fails, ctx.status
			// keeps its value.
			ctx.status = (Integer) invoke(resp, "getStatus");
		} catch (Throwable t) {
		}
		try {
			return TraceMain.endTx(ctx, thrown);
		} catch (Throwable t) {
			Logger.println("HttpTrace", 60, "end " + t);
			return null;
		}
	}

	/**
	 * mtid from a W3C traceparent (version-traceid-parentid-flags), a custom trace id header, or
	 * the sampling of MTraceHelper.createId.
	 */
	static void mtrace(TraceContext ctx, Object req) throws Exception {
		long tpMtid = 0;
		String tp = header(req, "traceparent");
		if (tp != null && ConfMTrace.mtrace_traceparent_enabled) {
			String[] p = StringUtil.tokenizer(tp.trim(), "-");
			try {
				if (p.length >= 4 && p[1].length() == 32 && p[2].length() == 16) {
					// Only the low 64 bits of the 128-bit trace id, its last 16 hex digits, become
					// the mtid. The 16-digit parent id becomes the caller's step id.
					tpMtid = Long.parseUnsignedLong(p[1].substring(16), 16);
					long stepId = Long.parseUnsignedLong(p[2], 16);
					ctx.mtid = tpMtid;
					MTraceHelper.applyTraceparentCaller(ctx, stepId, tpMtid);
				}
			} catch (NumberFormatException e) {
				// A malformed hex field resets mtid to 0, so a header, if configured, or sampling
				// below assigns one.
				tpMtid = ctx.mtid = 0;
			}
		}
		if (StringUtil.isNotEmpty(ConfMTrace.mtrace_custom_trace_header))
			MTraceHelper.applyCustomTrace(ctx, header(req, ConfMTrace.mtrace_custom_trace_header), false, tpMtid);
		if (ctx.mtid == 0)
			ctx.mtid = MTraceHelper.createId(header(req, "User-Agent"));
	}

	private static String header(Object req, String name) throws Exception {
		return (String) invoke(req, "getHeader", name);
	}

	private static Object invoke(Object o, String name, Object... args) throws Exception {
		// Only public methods with no arguments or with one String argument are looked up, which
		// fits getRequestURI, getStatus and getHeader.
		Method m = o.getClass().getMethod(name, args.length == 0 ? new Class[0] : new Class[] { String.class });
		try {
			m.setAccessible(true);
		} catch (Throwable t) {
		}
		return m.invoke(o, args);
	}
}
