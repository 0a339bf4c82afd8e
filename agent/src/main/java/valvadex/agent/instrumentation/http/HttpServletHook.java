/*
 * Rewrites jakarta HttpServlet.service(request, response) so each call runs inside an HttpTrace
 * transaction. transform changes only that class and that method. ServiceAdapter stores the result
 * of HttpTrace.start in a new local at entry. Before each normal return it calls HttpTrace.end
 * with that local, the response and a null throwable. It also adds a catch-all handler around the
 * body that calls end with the throwable and then rethrows it.
 */
package valvadex.agent.instrumentation.http;

import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ITransformHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Makes HttpServlet.service(HttpServletRequest, HttpServletResponse) a transaction: HttpTrace.start
 * at entry, HttpTrace.end at every return and at a throw, which is thrown on unchanged.
 */
public class HttpServletHook implements ITransformHook {
	static final String SERVICE_DESC = "(Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V";
	static final String TRACE = "valvadex/agent/instrumentation/http/HttpTrace";
	static final String END_DESC = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)Lvalvadex/lang/service/TxRecord;";

	public ClassVisitor transform(ClassVisitor cv, String className, String superName, String[] interfaces, ClassLoader loader) {
		if (!"jakarta/servlet/http/HttpServlet".equals(className))
			return cv;
		return new ClassVisitor(IASM.API, cv) {
			public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				if (mv != null && "service".equals(name) && SERVICE_DESC.equals(desc))
					return new ServiceAdapter(mv, access, name, desc);
				return mv;
			}
		};
	}

	static class ServiceAdapter extends AdviceAdapter {
		private final Label start = new Label();
		private final Label handler = new Label();
		private int stat;

		ServiceAdapter(MethodVisitor mv, int access, String name, String desc) {
			super(IASM.API, mv, access, name, desc);
		}

		protected void onMethodEnter() {
			loadArg(0);
			loadArg(1);
			visitMethodInsn(INVOKESTATIC, TRACE, "start", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", false);
			stat = newLocal(Type.getType(Object.class));
			storeLocal(stat);
			visitLabel(start);
		}

		protected void onMethodExit(int opcode) {
			// Exits by ATHROW are left to the handler, so an exception does not make end run
			// twice.
			if (opcode == ATHROW)
				return; // the handler below ends it
			loadLocal(stat);
			loadArg(1);
			visitInsn(ACONST_NULL);
			visitMethodInsn(INVOKESTATIC, TRACE, "end", END_DESC, false);
			// end's TxRecord result is dropped, so the stack holds only what the return needs.
			pop();
		}

		public void visitMaxs(int maxStack, int maxLocals) {
			// added last, so the method's own handlers come first in the table
			visitTryCatchBlock(start, handler, handler, "java/lang/Throwable");
			visitLabel(handler);
			dup(); // thrown, thrown
			// From thrown, thrown: loading stat and swapping gives thrown, stat, thrown. Loading
			// resp and swapping gives the order noted below, which matches end's (Object, Object,
			// Throwable) parameters.
			loadLocal(stat);
			swap();
			loadArg(1);
			swap(); // thrown, stat, resp, thrown
			visitMethodInsn(INVOKESTATIC, TRACE, "end", END_DESC, false);
			pop();
			// The copy left under end's arguments is the same throwable, and it is rethrown as is.
			visitInsn(ATHROW);
			super.visitMaxs(maxStack, maxLocals);
		}
	}
}
