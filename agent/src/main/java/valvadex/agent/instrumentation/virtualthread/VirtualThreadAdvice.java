package valvadex.agent.instrumentation.virtualthread;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTraceBackground;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.KeyGen;

/**
 * Advice for Virtual Thread instrumentation.
 *
 * <p>This class is called from instrumented VirtualThread methods via bytecode injection:</p>
 * <ul>
 *   <li>onSwitchToVirtual: Enable context propagation when switching to virtual thread</li>
 *   <li>onSwitchToCarrier: Disable context propagation when switching to carrier thread</li>
 *   <li>captureContext: Capture parent context at virtual thread creation</li>
 *   <li>reattachContext: Set context when virtual thread runs on carrier thread</li>
 *   <li>afterDone: Clean up after virtual thread completes</li>
 * </ul>
 */
public class VirtualThreadAdvice {

    private static final String CATEGORY = "VThread";
    /**
     * Only presence matters: any non-null value means disabled, and remove() rather than
     * set(false) is what re-enables.
     */
    private static final ThreadLocal<Boolean> propagationDisabled = new ThreadLocal<>();

    /**
     * Called when switching from carrier thread to virtual thread.
     * Enables context propagation for subsequent operations.
     */
    public static void onSwitchToVirtual() {
        // Clearing the flag before reattaching keeps propagation enabled while the child context
        // is restored.
        propagationDisabled.remove();
        reattachContext();

        if (ConfInstrumentation.debug_instrumentation_virtualthread_enabled) {
            Logger.println(CATEGORY, "onSwitchToVirtual: propagation ENABLED thread=" + Thread.currentThread().getId());
        }
    }

    /**
     * Called when switching from virtual thread to carrier thread.
     * Disables context propagation on carrier thread.
     */
    public static void onSwitchToCarrier() {
        // Detach virtual thread context from carrier thread
        detachContext();

        // Mark this carrier thread as propagation-disabled
        propagationDisabled.set(Boolean.TRUE);

        if (ConfInstrumentation.debug_instrumentation_virtualthread_enabled) {
            Logger.println(CATEGORY, "onSwitchToCarrier: propagation DISABLED thread=" + Thread.currentThread().getId());
        }
    }

    /**
     * Check if propagation is disabled for current thread (e.g., on carrier thread).
     *
     * @return true if propagation is disabled
     */
    public static boolean isPropagationDisabled() {
        // Threads that never went through onSwitchToCarrier report false.
        return propagationDisabled.get() != null;
    }

    /**
     * Called when virtual thread is created.
     * Captures the current trace context to be reattached when thread starts.
     *
     * @param vthread The virtual thread being created
     */
    public static void captureContext(Thread vthread) {
        // With the feature off nothing is stored, so reattachContext and afterDone later find no
        // state and do nothing.
        if (!ConfInstrumentation.instrumentation_virtualthread_enabled) {
            return;
        }

        try {
            long threadId = vthread.getId();

            // Get current context of the creating thread
            TraceContext parentCtx = TraceContextManager.getLocalContext();
            // Threads created outside a transaction are not tracked.
            if (parentCtx == null) {
                return;
            }

            // Generate MTID if not already set
            if (parentCtx.mtid == 0) {
                // The parent gets an MTID the first time it spawns a virtual thread; later spawns
                // reuse it, so all children share one value.
                parentCtx.mtid = KeyGen.next();
                parentCtx.mtid_build_checked = true;
            }

            // Create state to be applied when virtual thread starts
            VirtualThreadState state = new VirtualThreadState(
                parentCtx.txid,
                parentCtx.mtid,
                parentCtx.mdepth,
                parentCtx.service_name
            );
            // Keyed by the new thread's id because the state must be found later on a different
            // thread, where a ThreadLocal of the creator would not be visible.
            VirtualThreadContextStore.put(threadId, state);

            if (ConfInstrumentation.debug_instrumentation_virtualthread_enabled) {
                Logger.println(CATEGORY, "captureContext: threadId=" + threadId +
                              ", parentTxid=" + parentCtx.txid +
                              ", service=" + parentCtx.service_name);
            }
        } catch (Throwable t) {
            Logger.println(CATEGORY, 10, "captureContext error: " + t);
        }
    }

    /**
     * Called when virtual thread starts running on carrier thread.
     * Applies the captured context and starts a child transaction.
     */
    public static void reattachContext() {
        try {
            Thread current = Thread.currentThread();
            long threadId = current.getId();

            // Look up state from Store (not ThreadLocal)
            VirtualThreadState state = VirtualThreadContextStore.get(threadId);
            // No captured state means the thread was created without a parent transaction, or its
            // state was already cleared.
            if (state == null) {
                return;
            }

            // First execution: create child context or use existing
            if (state.childContext == null) {
                // Check if context already exists (e.g., set by a wrapper)
                TraceContext existing = TraceContextManager.peekLocalContext();
                // An existing context takes precedence; removing the state also makes afterDone
                // skip ending any transaction for this thread.
                if (existing != null) {
                    // Context already set by wrapper - don't modify it, just skip
                    // (don't store in state, don't detach - wrapper owns the lifecycle)
                    if (ConfInstrumentation.debug_instrumentation_virtualthread_enabled) {
                        Logger.println(CATEGORY, "reattachContext: context already set by wrapper, skip. threadId=" + threadId +
                                      " txid=" + existing.txid);
                    }
                    // Clean up pending state but don't store childContext
                    VirtualThreadContextStore.remove(threadId);
                    return;
                }

                // No existing context - create new child context from parent
                TraceContext parentCtx = TraceContextManager.getContext(state.parentTxid);
                // The parent transaction may have ended before the child first ran; the child then
                // runs untraced.
                if (parentCtx == null) {
                    VirtualThreadContextStore.remove(threadId);
                    return;
                }

                // Start child transaction
                TraceContext childCtx = TxTraceBackground.startTxForExecutor(parentCtx, "VirtualThread", true);
                if (childCtx == null) {
                    VirtualThreadContextStore.remove(threadId);
                    return;
                }

                // Stored before startDeferred so later mounts take the resume branch rather than
                // starting a second transaction.
                state.childContext = childCtx;

                // Start child context deferred
                TraceContextManager.startDeferred(childCtx);

                if (ConfInstrumentation.debug_instrumentation_virtualthread_enabled) {
                    Logger.println(CATEGORY, "reattachContext start: threadId=" + threadId +
                                  ", childTxid=" + childCtx.txid +
                                  ", parentTxid=" + state.parentTxid);
                }
            } else {
                // Resumed after parking - only reattach if context is lost
                TraceContext existing = TraceContextManager.peekLocalContext();
                // An existing context is left untouched, so only a lost context is restored after
                // parking.
                if (existing == null) {
                    // No context - need to reattach
                    TraceContextManager.attach(state.childContext);
                }
            }
        } catch (Throwable t) {
            Logger.println(CATEGORY, 10, "reattachContext error: " + t);
        }
    }

    /**
     * Called when uncaught exception occurs in virtual thread at RunAdapter level.
     * This catches exceptions that would otherwise go to UncaughtExceptionHandler.
     *
     * @param thrown The uncaught exception
     */
    public static void uncaughtException(Throwable thrown) {
        try {
            if (thrown == null) {
                return;
            }

            // Get context from TraceContextManager directly
            TraceContext ctx = TraceContextManager.getLocalContext();
            // Errors are recorded only on an open transaction; a closed or absent one is ignored.
            if (TraceContext.isNullOrClosed(ctx)) {
                return;
            }

            // Record error on the transaction
            ctx.handleEndTxErrorStack(thrown);

            if (ConfInstrumentation.debug_instrumentation_virtualthread_enabled) {
                Logger.println(CATEGORY, "uncaughtException: txid=" + ctx.txid +
                              ", exception=" + thrown.getClass().getName() + ": " + thrown.getMessage());
            }
        } catch (Throwable t) {
            Logger.println(CATEGORY, 10, "uncaughtException error: " + t);
        }
    }

    /**
     * Called after virtual thread completes (afterDone).
     * Ends the child transaction and cleans up.
     */
    public static void afterDone(Thread vthread) {
        try {
            long threadId = vthread.getId();

            VirtualThreadState state = VirtualThreadContextStore.get(threadId);
            // Absent state covers untracked threads and those whose context was owned by a
            // wrapper.
            if (state == null) {
                return;
            }

            // End child transaction
            TraceContext childCtx = state.childContext;
            // State can exist without a child when the thread finished before its first mount.
            if (childCtx != null) {
                TxTraceBackground.endTx(childCtx, null, null);

                if (ConfInstrumentation.debug_instrumentation_virtualthread_enabled) {
                    Logger.println(CATEGORY, "afterDone: threadId=" + threadId +
                                  ", txid=" + childCtx.txid);
                }
            }

            // Clean up Store
            VirtualThreadContextStore.remove(threadId);
        } catch (Throwable t) {
            Logger.println(CATEGORY, 10, "afterDone error: " + t);
        }
    }

    /**
     * Detach current vthread context from carrier thread.
     * Called when switching from virtual to carrier thread.
     */
    public static void detachContext() {
        try {
            // Runs on every unmount, whether or not a context was attached.
            TraceContextManager.detach();
        } catch (Throwable t) {
            Logger.println(CATEGORY, 10, "detachContext error: " + t);
        }
    }
}
