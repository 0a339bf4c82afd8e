package valvadex.agent.asm;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Logger;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * The agent's one ClassFileTransformer: each class goes through the hooks, and a class that some
 * hook instruments is written again with its frames computed.
 */
public class AgentTransformer implements ClassFileTransformer {
	/**
	 * Each hook wraps the visitor returned by the one before, so the hook added last sees the
	 * class events first.
	 */
	public static final List<ITransformHook> hooks = new ArrayList<ITransformHook>();

	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain domain,
			byte[] bytes) {
		// null means the class is left unchanged. Classes without a name and the agent's own
		// classes are never instrumented.
		if (className == null || className.startsWith("valvadex/"))
			return null;
		try {
			ClassReader cr = new ClassReader(bytes);
			ClassWriter cw = new AgentClassWriter(loader);
			ClassVisitor cv = cw;
			for (ITransformHook hook : hooks)
				cv = hook.transform(cv, className, cr.getSuperName(), cr.getInterfaces(), loader);
			// No hook wrapped the writer, so the original bytes stay and nothing is rewritten.
			if (cv == cw)
				return null;
			// The input frames are dropped and COMPUTE_FRAMES rebuilds them, so hooks need not
			// keep frames consistent.
			cr.accept(cv, ClassReader.SKIP_FRAMES);
			return cw.toByteArray();
		} catch (Throwable t) {
			Logger.println("AgentTransformer", "cannot instrument " + className + " " + t);
			return null;
		}
	}

	/**
	 * Finds common super classes by reading class files instead of loading classes, which a
	 * transformer must not do.
	 */
	static class AgentClassWriter extends ClassWriter {
		private final ClassLoader loader;

		AgentClassWriter(ClassLoader loader) {
			super(ClassWriter.COMPUTE_FRAMES);
			this.loader = loader;
		}

		/**
		 * The first super class of type1 that is also one of type2's. For example,
		 * java/util/ArrayList and java/util/LinkedList meet at java/util/AbstractList.
		 */
		protected String getCommonSuperClass(String type1, String type2) {
			List<String> supers1 = supers(type1);
			List<String> supers2 = supers(type2);
			if (supers1 != null && supers2 != null) {
				for (String s : supers1) {
					if (supers2.contains(s))
						return s;
				}
			}
			return "java/lang/Object";
		}

		/**
		 * The type and its super classes, or null for an interface or a class that cannot be read.
		 */
		private List<String> supers(String type) {
			List<String> out = new ArrayList<String>();
			while (type != null) {
				out.add(type);
				try {
					// A null loader is the bootstrap loader; its class files are looked up through
					// the system loader, which delegates there.
					InputStream in = loader == null ? ClassLoader.getSystemResourceAsStream(type + ".class")
							: loader.getResourceAsStream(type + ".class");
					if (in == null)
						return null;
					try {
						ClassReader cr = new ClassReader(in);
						if ((cr.getAccess() & Opcodes.ACC_INTERFACE) != 0)
							return null;
						type = cr.getSuperName();
					} finally {
						in.close();
					}
				} catch (Exception e) {
					return null;
				}
			}
			return out;
		}
	}
}
