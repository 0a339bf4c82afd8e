package valvadex.agent.instrumentation.virtualthread;

import java.lang.instrument.Instrumentation;

import valvadex.agent.Logger;
import valvadex.agent.asm.ITransformHook;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * Hands java.lang.VirtualThread (JDK 21 or later) to VirtualThreadClassVisitor when
 * instrumentation_virtualthread_enabled is on.
 */
public class VirtualThreadHook implements ITransformHook {
	private static final String VIRTUAL_THREAD = "java/lang/VirtualThread";

	public ClassVisitor transform(ClassVisitor cv, String className, String superName, String[] interfaces, ClassLoader loader) {
		// className arrives in internal form with slashes, unlike the dotted Class.getName below.
		if (!VIRTUAL_THREAD.equals(className) || !ConfInstrumentation.instrumentation_virtualthread_enabled)
			return cv;
		return new VirtualThreadClassVisitor(cv);
	}

	/**
	 * The JDK may load VirtualThread before the transformer is registered: it is retransformed
	 * then. Nothing happens where the JDK has no virtual threads.
	 */
	public static void retransform(Instrumentation inst) {
		if (!ConfInstrumentation.instrumentation_virtualthread_enabled)
			return;
		for (Class<?> c : inst.getAllLoadedClasses()) {
			if (!"java.lang.VirtualThread".equals(c.getName()))
				continue;
			try {
				// A class that cannot be modified is skipped silently; a failed retransform is
				// only logged.
				if (inst.isModifiableClass(c))
					inst.retransformClasses(c);
			} catch (Throwable t) {
				Logger.println("VThread", "cannot retransform " + c.getName() + " " + t);
			}
			// The search stops at the first class of that name, whether or not it was
			// retransformed.
			return;
		}
	}
}
