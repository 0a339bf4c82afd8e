/*
 * Decides whether a transaction gets a multi-trace id and links a context to upstream callers. The
 * static mtrace_real_rate is shared state that updateMtraceAutoRate adjusts from throughput and
 * createId reads; the other methods copy traceparent and custom ids into a TraceContext.
 */
package valvadex.agent.trace;

import valvadex.agent.conf.ConfMTrace;
import valvadex.util.KeyGen;

public class MTraceHelper {

	// 現時点で適用されているmtraceのレート（初期値はConfMTrace.mtrace_rate）
	protected static int mtrace_real_rate = ConfMTrace.mtrace_rate;

	/**
	 * tpsに基づいて、mTraceを選択する基準値を更新する
	 */
	public static void updateMtraceAutoRate(float tps){
		// レートが明示的に設定されていない場合のみ、tpsに応じてレートを下げる
		if(!ConfMTrace.mtrace_rate_configured){
			if(tps < 500){
				mtrace_real_rate = ConfMTrace.mtrace_rate;
			}else{
				// Above 500 tps the base rate is scaled down and truncated, e.g. base 10 at 1000
				// tps gives 5, while base 3 at 2000 tps gives 0.75, which truncates to 0 so
				// sampling keeps nothing.
				mtrace_real_rate = (int)(ConfMTrace.mtrace_rate * (500f / tps));
			}
		}else{
			mtrace_real_rate = ConfMTrace.mtrace_rate;
		}
	}

	public static long createId(String userAgent) {
		// Zero means no id and is returned whenever the user-agent filter or the sampling check
		// rejects the transaction.
		long mtid = 0;
		if(ConfMTrace.mtrace_auto_enabled){
			if (MTraceHelper.isMtraceable(userAgent)) {
				if(ConfMTrace.mtrace_alltx_enabled){
					mtid = KeyGen.next();
				}else{
					long mtidc = KeyGen.next();
					// Dividing by 100 and taking the remainder gives a bucket from 0 to 99, with
					// Math.abs folding negative keys into the same range, so the rate acts as a
					// percentage, e.g. key 123456 gives 34 and is kept only if the rate exceeds
					// 34.
					if(Math.abs((mtidc / 100) % 100) < mtrace_real_rate) {
						mtid = mtidc;
					}
				}
			}
		}else{
			if(ConfMTrace.mtrace_alltx_enabled){
				mtid = KeyGen.next();
			}else{
				long mtidc = KeyGen.next();
				if(Math.abs((mtidc / 100) % 100) < mtrace_real_rate) {
					mtid = mtidc;
				}
			}
		}
		return mtid;
	}

	public static void applyTraceparentCaller(TraceContext ctx, long traceparentStepId, long traceparentMtid) {
		// mcaller_stepId に traceparent の step_id を反映する。
		if (traceparentStepId != ctx.mcaller_stepId && ConfMTrace.mtrace_traceparent_enabled) {
		    if (ConfMTrace.mtrace_caller_detect_traceparent_enabled) {
		        // mtidが一致する場合のみtraceparentを有効に使う
		        if (traceparentMtid != ctx.mtid) {
		            return;
		        } 
		    } 
			// Adopting the traceparent step clears the caller txid.
			ctx.mcaller_stepId = traceparentStepId;
			ctx.mcaller_txid = 0L;
		}
	}

	public static void applyCustomTrace(TraceContext ctx, String custid, boolean hasCallerTx, long traceparentMtid) {
		if (custid == null) {
			return;
		}

		// True only when there is no caller transaction and the context's mtid equals a non-zero
		// traceparent mtid; such contexts go through customTrace like ones without an mtid.
		boolean customTraceResolvedMtid = !hasCallerTx && traceparentMtid != 0 && ctx.mtid == traceparentMtid;
		if (ctx.mtid == 0 || customTraceResolvedMtid) {
			ctx.customTrace(custid);
		} else {
			ctx.custid = custid;
			ctx.mtid_build_checked = true;
		}
	}

	public static boolean isMtraceable(String ua) {
		if (ua == null || ua.length() < 3) {
			return false;
		}

		// Compares against the first three entries of the configured user-agent array.
		int length = 3; // 先頭3文字のみ比較する
		for(int i = 0; i < length; i++){
			if(ua.charAt(i) != ConfMTrace.mtraceable_user_agent[i]){
				return false;
			}
		}

		return true;
	}

}
