package valvadex.agent.asm;

import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * One kind of instrumentation that AgentTransformer applies.
 */
public interface ITransformHook {
	/**
	 * A visitor that instruments the class and hands on to cv, or cv itself to leave the class
	 * alone. className is the internal name ("java/lang/VirtualThread"); superName and interfaces
	 * are the class's own, as its class file names them.
	 */
	ClassVisitor transform(ClassVisitor cv, String className, String superName, String[] interfaces, ClassLoader loader);
}
