package valvadex.agent.app;

import valvadex.agent.trace.TraceContext;

public interface IAppCtx {
	String name();

	/**
	 * Returns the context name for a transaction, or null when it belongs to no context.
	 */
	String parse(int txid, String txname, TraceContext ctx);

	/**
	 * Called on every collector update; implementations decide themselves whether config changed.
	 */
	void update();

	// Context names this parser aggregates on. The app_context_stat pack carries a row
	// for every returned name even when no traffic arrived, so a misconfigured name
	// shows up as a zero. Must only read already-configured names and must not mutate
	// traffic state.
	String[] contextNames();
}
