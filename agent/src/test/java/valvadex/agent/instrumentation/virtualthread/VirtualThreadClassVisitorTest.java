package valvadex.agent.instrumentation.virtualthread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import valvadex.agent.asm.AgentTransformer;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class VirtualThreadClassVisitorTest implements Opcodes {
	static final String VT = "java/lang/VirtualThread";

	/** A class named like the JDK's with the methods the visitor looks for, each only returning. */
	static byte[] virtualThreadClass() {
		// COMPUTE_MAXS lets ASM work out stack and local sizes, so visitMaxs(0, 0) below is
		// allowed.
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cw.visit(V1_8, ACC_PUBLIC, VT, null, "java/lang/Object", null);
		// Holds name and descriptor pairs; each method is emitted as private.
		String[][] methods = { { "<init>", "()V" }, { "run", "(Ljava/lang/Runnable;)V" }, { "mount", "()V" },
				{ "unmount", "()V" }, { "afterDone", "()V" }, { "switchToVirtualThread", "(L" + VT + ";)V" },
				{ "switchToCarrierThread", "()V" }, { "afterTerminate", "()V" } };
		for (String[] m : methods) {
			MethodVisitor mv = cw.visitMethod(ACC_PRIVATE, m[0], m[1], null, null);
			mv.visitCode();
			// The constructor must call Object's constructor for the class to verify.
			if (m[0].equals("<init>")) {
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
			} else if (m[0].equals("run")) {
				mv.visitVarInsn(ALOAD, 0);
				mv.visitInsn(ACONST_NULL);
				mv.visitMethodInsn(INVOKEVIRTUAL, VT, "dispatchUncaughtException", "(Ljava/lang/Throwable;)V", false);
			}
			mv.visitInsn(RETURN);
			mv.visitMaxs(0, 0);
			mv.visitEnd();
		}
		cw.visitEnd();
		return cw.toByteArray();
	}

	/** Method name to the VirtualThreadAdvice methods it calls. */
	static Map<String, String> adviceCalls(byte[] b) {
		// Each method starts with an empty string, so a method with no advice calls maps to ""
		// rather than null.
		final Map<String, String> calls = new HashMap<String, String>();
		new ClassReader(b).accept(new ClassVisitor(ASM9) {
			public MethodVisitor visitMethod(int access, final String name, String desc, String sig, String[] ex) {
				calls.put(name, "");
				return new MethodVisitor(ASM9) {
					public void visitMethodInsn(int op, String owner, String m, String d, boolean itf) {
						// Names are concatenated, so one call gives its name alone and two calls
						// would read as one joined string.
						if (owner.endsWith("/VirtualThreadAdvice"))
							calls.put(name, calls.get(name) + m);
					}
				};
			}
		}, 0);
		return calls;
	}

	@Test
	public void injectsAdviceIntoVirtualThread() throws Exception {
		// The flag is private, hence getDeclaredField and setAccessible.
		Field f = VirtualThreadClassVisitor.class.getDeclaredField("USE_MOUNT_UNMOUNT");
		f.setAccessible(true);
		boolean mountUnmount = f.getBoolean(null);
		byte[] original = virtualThreadClass();
		VirtualThreadHook hook = new VirtualThreadHook();
		AgentTransformer.hooks.add(hook);
		boolean enabled = ConfInstrumentation.instrumentation_virtualthread_enabled;
		try {
			AgentTransformer tr = new AgentTransformer();
			// A null loader stands for the bootstrap loader, which loads the JDK's own class.
			Map<String, String> calls = adviceCalls(tr.transform(null, VT, null, null, original));
			assertEquals("captureContext", calls.get("<init>"));
			assertEquals("uncaughtException", calls.get("run"));
			assertEquals(mountUnmount ? "onSwitchToVirtual" : "", calls.get("mount"));
			assertEquals(mountUnmount ? "onSwitchToCarrier" : "", calls.get("unmount"));
			assertEquals(mountUnmount ? "afterDone" : "", calls.get("afterDone"));
			assertEquals(mountUnmount ? "" : "onSwitchToVirtual", calls.get("switchToVirtualThread"));
			assertEquals(mountUnmount ? "" : "onSwitchToCarrier", calls.get("switchToCarrierThread"));
			assertEquals(mountUnmount ? "" : "afterDone", calls.get("afterTerminate"));

			assertNull(tr.transform(null, "java/lang/Thread", null, null, original));
			ConfInstrumentation.instrumentation_virtualthread_enabled = false;
			assertNull(tr.transform(null, VT, null, null, original));
		} finally {
			ConfInstrumentation.instrumentation_virtualthread_enabled = enabled;
			AgentTransformer.hooks.remove(hook);
		}
	}
}
