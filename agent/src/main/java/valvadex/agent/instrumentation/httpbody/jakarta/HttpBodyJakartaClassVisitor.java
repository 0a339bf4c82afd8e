/*
 * Hands the body accessor methods of a Jakarta request or response class to adapters:
 * getInputStream and getReader on request classes, getOutputStream and getWriter on response
 * classes. The two flags come from HttpBodyJakartaHook, and a class may have both set. Every other
 * method passes through unchanged.
 */
package valvadex.agent.instrumentation.httpbody.jakarta;

import valvadex.agent.asm.IASM;
import valvadex.agent.instrumentation.httpbody.jakarta.adapter.GetInputStreamJakartaAdapter;
import valvadex.agent.instrumentation.httpbody.jakarta.adapter.GetOutputStreamJakartaAdapter;
import valvadex.agent.instrumentation.httpbody.jakarta.adapter.GetReaderJakartaAdapter;
import valvadex.agent.instrumentation.httpbody.jakarta.adapter.GetWriterJakartaAdapter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Wraps the body streams and readers/writers that a Jakarta request or response hands out.
 */
class HttpBodyJakartaClassVisitor extends ClassVisitor {
	private final boolean request;
	private final boolean response;

	HttpBodyJakartaClassVisitor(ClassVisitor cv, boolean request, boolean response) {
		super(IASM.API, cv);
		this.request = request;
		this.response = response;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Abstract and native methods have no code to rewrite, so they are returned as they are.
		// So is a method that the next visitor dropped.
		if (mv == null || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0)
			return mv;
		if (request) {
			// The name and the descriptor must both match, so an overload or a method with another
			// return type is not wrapped.
			if ("getInputStream".equals(name) && "()Ljakarta/servlet/ServletInputStream;".equals(desc))
				return new GetInputStreamJakartaAdapter(access, desc, mv);
			if ("getReader".equals(name) && "()Ljava/io/BufferedReader;".equals(desc))
				return new GetReaderJakartaAdapter(access, desc, mv);
		}
		if (response) {
			if ("getOutputStream".equals(name) && "()Ljakarta/servlet/ServletOutputStream;".equals(desc))
				return new GetOutputStreamJakartaAdapter(access, desc, mv);
			if ("getWriter".equals(name) && "()Ljava/io/PrintWriter;".equals(desc))
				return new GetWriterJakartaAdapter(access, desc, mv);
		}
		return mv;
	}
}
