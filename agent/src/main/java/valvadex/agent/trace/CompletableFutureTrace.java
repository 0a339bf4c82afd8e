/*
 * Wraps Supplier, Runnable, Consumer, Callable, Future and Function objects so that the work they
 * do later, possibly on another thread, is recorded as a child of the trace context that was
 * current where the wrapper was created. Each overload reads the thread-local context once, at
 * wrap time, and with no context hands back the original object untouched. Otherwise it opens a
 * labelled child through TxChild right away. When the wrapper runs, it binds the child to the
 * running thread, attaches it, delegates, then ends the child and may restore the parent.
 */
package valvadex.agent.trace;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import valvadex.agent.api.trace.TxChild;

public class CompletableFutureTrace {

	/**
	 * The child is started here, while ctx is still attached to the caller's thread; if startChild
	 * returns null the wrapper still delegates but records nothing.
	 */
	public static <T> Supplier<T> trace(final Supplier<T> f) {
		final TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return f;

		final TraceContext cCtx = TxChild.startChild(ctx, "supplier");
		return new Supplier<T>() {
			public T get() {
				if (cCtx != null) {
					// Recording the executing thread lets the finally block tell whether the work
					// ran on the parent's own thread.
					cCtx.thread = Thread.currentThread();
					cCtx.startResourceBaseline();
					TraceContextManager.attach(cCtx);
				}
				try {
					return f.get();
				} finally {
					if (cCtx != null) {
						TxChild.endChild(cCtx, null);
						// The parent is reattached only when it is still open and belongs to this
						// same thread, which restores the caller's context when the work ran
						// inline; on any other thread nothing is reattached here.
						if (ctx.closed == false) {
							if (ctx.thread == cCtx.thread) {
								TraceContextManager.attach(ctx);
							}
						}
					}

				}
			}
		};
	}

	/**
	 * Same sequence as the Supplier overload, labelled "runnable"; an exception from f still ends
	 * the child through finally.
	 */
	public static Runnable trace(final Runnable f) {
		final TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return f;

		final TraceContext cCtx = TxChild.startChild(ctx, "runnable");

		return new Runnable() {
			public void run() {
				if (cCtx != null) {
					cCtx.thread = Thread.currentThread();
					cCtx.startResourceBaseline();
					TraceContextManager.attach(cCtx);
				}
				try {
					f.run();
				} finally {
					if (cCtx != null) {
						TxChild.endChild(cCtx, null);
						if (ctx.closed == false) {
							if (ctx.thread == cCtx.thread) {
								TraceContextManager.attach(ctx);
							}
						}
					}
				}
			}
		};
	}

	/**
	 * Same sequence, labelled "consumer", with the argument passed through unchanged.
	 */
	public static <T> Consumer<T> trace(final Consumer<T> f) {
		final TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return f;
		final TraceContext cCtx = TxChild.startChild(ctx, "consumer");
		return new Consumer<T>() {
			public void accept(T t) {
				if (cCtx != null) {
					cCtx.thread = Thread.currentThread();
					cCtx.startResourceBaseline();
					TraceContextManager.attach(cCtx);
				}
				try {
					f.accept(t);
				} finally {
					if (cCtx != null) {
						TxChild.endChild(cCtx, null);
						if (ctx.closed == false) {
							if (ctx.thread == cCtx.thread) {
								TraceContextManager.attach(ctx);
							}
						}
					}
				}
			}
		};
	}

	/**
	 * Checked exceptions from f.call propagate only after the finally block has ended the child.
	 */
	public static <T> Callable<T> trace(final Callable<T> f) {
		final TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return f;
		final TraceContext cCtx = TxChild.startChild(ctx, "callable");
		return new Callable<T>() {
			public T call() throws Exception {
				if (cCtx != null) {
					cCtx.thread = Thread.currentThread();
					cCtx.startResourceBaseline();
					TraceContextManager.attach(cCtx);
				}
				try {
					return f.call();
				} finally {
					if (cCtx != null) {
						TxChild.endChild(cCtx, null);
						if (ctx.closed == false) {
							if (ctx.thread == cCtx.thread) {
								TraceContextManager.attach(ctx);
							}
						}
					}
				}
			}
		};
	}

	/**
	 * Only the two get methods are traced; cancel, isCancelled and isDone delegate without
	 * touching any context, and unlike the other wrappers get does not call startResourceBaseline.
	 */
	public static <T> Future<T> trace(final Future<T> f) {
		final TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return f;
		final TraceContext cCtx = TxChild.startChild(ctx, "future");
		return new Future<T>() {
			public boolean cancel(boolean mayInterruptIfRunning) {
				return f.cancel(mayInterruptIfRunning);
			}

			public boolean isCancelled() {
				return f.isCancelled();
			}

			public boolean isDone() {
				return f.isDone();
			}

			public T get(long timeout, TimeUnit unit)
					throws InterruptedException, ExecutionException, TimeoutException {
				if (cCtx != null) {
					cCtx.thread = Thread.currentThread();
					TraceContextManager.attach(cCtx);
				}
				try {
					return f.get(timeout, unit);
				} catch (InterruptedException e) {
					if (cCtx != null) {
						cCtx.handleMethodErrorStack(e);
					}
					throw e;
				} catch (ExecutionException e) {
					if (cCtx != null) {
						cCtx.handleMethodErrorStack(e);
					}
					throw e;
				} catch (TimeoutException e) {
					if (cCtx != null) {
						cCtx.handleMethodErrorStack(e);
					}
					throw e;
				} finally {
					if (cCtx != null) {
						TxChild.endChild(cCtx, null);
						if (ctx.closed == false) {
							if (ctx.thread == cCtx.thread) {
								TraceContextManager.attach(ctx);
							}
						}
					}

				}
			}

			// Same as the timed get, without the TimeoutException path.
			public T get() throws InterruptedException, ExecutionException {
				if (cCtx != null) {
					cCtx.thread = Thread.currentThread();
					TraceContextManager.attach(cCtx);
				}
				try {
					return f.get();
				} catch (InterruptedException e) {
					if (cCtx != null) {
						cCtx.handleMethodErrorStack(e);
					}
					throw e;
				} catch (ExecutionException e) {
					if (cCtx != null) {
						cCtx.handleMethodErrorStack(e);
					}
					throw e;
				} finally {
					if (cCtx != null) {
						TxChild.endChild(cCtx, null);
						if (ctx.closed == false) {
							if (ctx.thread == cCtx.thread) {
								TraceContextManager.attach(ctx);
							}
						}
					}

				}
			}
		};
	}


    /**
     * The wrapper is built as Function<T, R> but returned as Function<? super T, R>, so it matches
     * the declared type of the wrapped function.
     */
    public static <T, R> Function<? super T, R> trace(final Function<? super T, R> f) {
		final TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return f;
		final TraceContext cCtx = TxChild.startChild(ctx, "function");


        return new Function<T, R>() {

            public R apply(T t) {
                if (cCtx != null) {
                    cCtx.thread = Thread.currentThread();
                    cCtx.startResourceBaseline();
                    TraceContextManager.attach(cCtx);
                }
                try {
                    return f.apply(t);
                } finally {
                    if (cCtx != null) {
                        TxChild.endChild(cCtx, null);
                        if (ctx.closed == false) {
                            if (ctx.thread == cCtx.thread) {
                                TraceContextManager.attach(ctx);
                            }
                        }
                    }
                }
            }
        };
    }

}
