package valvadex.agent.instrumentation.virtualthread;

import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * ClassVisitor for VirtualThread bytecode instrumentation.
 *
 * <p>Handles three scenarios:</p>
 * <ol>
 *   <li>Java 22+: Instrument mount()/unmount() methods</li>
 *   <li>Java 21-: Instrument switchToVirtualThread()/switchToCarrierThread() methods</li>
 *   <li>Common: Instrument afterDone()/afterTerminate() and run(Runnable)</li>
 * </ol>
 *
 * <p>Constructor always instruments via captureContext().</p>
 */
class VirtualThreadClassVisitor extends ClassVisitor implements Opcodes {

    private static final String ADVICE_CLASS = "valvadex/agent/instrumentation/virtualthread/VirtualThreadAdvice";
    /**
     * Decided once at class load; it selects which pair of VirtualThread methods is instrumented.
     */
    private static final boolean USE_MOUNT_UNMOUNT = javaMajorVersion() >= 22;

    /**
     * Get Java major version (21, 22, 26, etc.)
     * Java 8 reports as "1.8.x", Java 9+ as just "9.x", "17.x", "21.x", etc.
     */
    private static int javaMajorVersion() {
        String ver = System.getProperty("java.version", "0");
        try {
            // Java 8: "1.8.0_xxx" → 8
            if (ver.startsWith("1.")) {
                // For "1.8.0_xxx" this parses the text between the first two dots, giving 8.
                return Integer.parseInt(ver.substring(2, ver.indexOf('.', 2)));
            }
            // Java 9+: "17.0.1", "21.0.2", "22", "26-ea" → 17, 21, 22, 26 (the leading digits)
            return Integer.parseInt(ver.split("[^0-9]", 2)[0]);
        } catch (NumberFormatException e) {
            // An unparsable version yields 0, which selects the
            // switchToVirtualThread/switchToCarrierThread path.
            return 0;
        }
    }

    public VirtualThreadClassVisitor(ClassVisitor cv) {
        super(IASM.API, cv);

        if (ConfInstrumentation.debug_instrumentation_virtualthread_enabled) {
            Logger.println("VThread", "VirtualThreadClassVisitor: USE_MOUNT_UNMOUNT=" + USE_MOUNT_UNMOUNT +
                          " java.version=" + System.getProperty("java.version"));
        }
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        if (mv == null) {
            return null;
        }

        if (ConfInstrumentation.debug_instrumentation_virtualthread_enabled) {
            Logger.println("VThread", "visitMethod: " + name + " " + desc);
        }

        // 생성자에서 항상 컨텍스트 캡처
        if ("<init>".equals(name)) {
            // Every constructor is instrumented regardless of the Java version.
            return new InitAdapter(mv);
        }

        // RunAdapter: dispatchUncaughtException() 호출 시 예외 포착
        if ("run".equals(name) && "(Ljava/lang/Runnable;)V".equals(desc)) {
            // Matched by name and descriptor so only run(Runnable) is rewritten.
            return new RunAdapter(mv);
        }

        if (USE_MOUNT_UNMOUNT) {
            // Java 22+: Use mount()/unmount()
            if ("mount".equals(name) && "()V".equals(desc)) {
                return new MountAdapter(mv);
            }
            if ("unmount".equals(name) && "()V".equals(desc)) {
                return new UnmountAdapter(mv);
            }
            // afterDone(): Java 22+ - context cleanup
            if ("afterDone".equals(name) && "()V".equals(desc)) {
                return new AfterDoneAdapter(mv);
            }
        } else {
            // Java 21-: Use switchToVirtualThread()/switchToCarrierThread()
            if ("switchToVirtualThread".equals(name) && "(Ljava/lang/VirtualThread;)V".equals(desc)) {
                return new SwitchToVirtualAdapter(mv);
            }
            if ("switchToCarrierThread".equals(name) && "()V".equals(desc)) {
                return new SwitchToCarrierAdapter(mv);
            }
            // afterTerminate(): Java 21- - context cleanup
            if ("afterTerminate".equals(name) && "()V".equals(desc)) {
                return new AfterDoneAdapter(mv);
            }
        }

        return mv;
    }

    /**
     * Instruments constructor to capture parent context.
     * Only injects captureContext() call after the first INVOKESPECIAL &lt;init&gt; call.
     */
    private static class InitAdapter extends MethodVisitor {
        // Track if the first <init> call has been seen
        private boolean superCtorSeen = false;

        InitAdapter(MethodVisitor mv) {
            super(IASM.API, mv);
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
            // Emit the original call first
            mv.visitMethodInsn(opcode, owner, name, desc, itf);

            // After first <init> call, inject our code
            if (!superCtorSeen && opcode == INVOKESPECIAL && "<init>".equals(name)) {
                // Only the first INVOKESPECIAL <init> triggers injection; later ones, such as
                // constructing other objects, are left alone.
                superCtorSeen = true;

                // captureContext(this)
                mv.visitVarInsn(ALOAD, 0);
                // Injected after the super or this constructor call because 'this' cannot be
                // passed out before it is initialized.
                mv.visitMethodInsn(INVOKESTATIC, ADVICE_CLASS, "captureContext", "(Ljava/lang/Thread;)V", false);
            }
        }
    }

    /**
     * Instruments mount() method to enable context propagation.
     * Java 22+: Called at the end when virtual thread mounts.
     */
    private static class MountAdapter extends MethodVisitor {
        MountAdapter(MethodVisitor mv) {
            super(IASM.API, mv);
        }

        @Override
        public void visitInsn(int opcode) {
            // Before return, inject our code (at the end)
            if (opcode == RETURN) {
                // Injected before every RETURN so the context is restored once mounting has
                // completed on each exit path.
                mv.visitMethodInsn(INVOKESTATIC, ADVICE_CLASS, "onSwitchToVirtual", "()V", false);
            }
            mv.visitInsn(opcode);
        }
    }

    /**
     * Instruments unmount() method to disable context propagation.
     * Java 22+: Called at the start before virtual thread unmounts.
     */
    private static class UnmountAdapter extends MethodVisitor {
        UnmountAdapter(MethodVisitor mv) {
            super(IASM.API, mv);
        }

        @Override
        public void visitCode() {
            mv.visitCode();
            // Inject at the beginning
            mv.visitMethodInsn(INVOKESTATIC, ADVICE_CLASS, "onSwitchToCarrier", "()V", false);
        }
    }

    /**
     * Instruments switchToVirtualThread() method to enable context propagation.
     * Java 21-: Called at the start when switching to virtual thread.
     */
    private static class SwitchToVirtualAdapter extends MethodVisitor {
        SwitchToVirtualAdapter(MethodVisitor mv) {
            super(IASM.API, mv);
        }

        @Override
        public void visitCode() {
            mv.visitCode();
            // Inject at the beginning - signature: switchToVirtualThread(VirtualThread vthread)
            mv.visitMethodInsn(INVOKESTATIC, ADVICE_CLASS, "onSwitchToVirtual", "()V", false);
        }
    }

    /**
     * Instruments switchToCarrierThread() method to disable context propagation.
     * Java 21-: Called at the end when switching back to carrier thread.
     */
    private static class SwitchToCarrierAdapter extends MethodVisitor {
        SwitchToCarrierAdapter(MethodVisitor mv) {
            super(IASM.API, mv);
        }

        @Override
        public void visitInsn(int opcode) {
            // Before return, inject our code (at the end)
            if (opcode == RETURN) {
                // Injected at each RETURN, after the switch back to the carrier, so the flag is
                // set on the carrier thread.
                mv.visitMethodInsn(INVOKESTATIC, ADVICE_CLASS, "onSwitchToCarrier", "()V", false);
            }
            mv.visitInsn(opcode);
        }
    }

    /**
     * Instruments afterDone()/afterTerminate() to clean up context.
     *
     * Java 22+: afterDone() is instrumented.
     * Java 21-: afterTerminate() is instrumented.
     *
     * This injects VirtualThreadAdvice.afterDone(this) at the start of either method to end
     * the child transaction and clean up VirtualThreadContextStore.
     */
    private static class AfterDoneAdapter extends MethodVisitor {
        AfterDoneAdapter(MethodVisitor mv) {
            super(IASM.API, mv);
        }

        @Override
        public void visitCode() {
            mv.visitCode();
            // VirtualThreadAdvice.afterDone(this) at the beginning
            mv.visitVarInsn(ALOAD, 0);  // this (virtual thread)
            // Runs first so the child transaction ends before the method's own termination work.
            mv.visitMethodInsn(INVOKESTATIC, ADVICE_CLASS, "afterDone", "(Ljava/lang/Thread;)V", false);
        }
    }

    /**
     * Instruments run() method to catch uncaught exceptions at bytecode level.
     *
     * Instead of hooking UncaughtExceptionHandler,
     * hook before dispatchUncaughtException() call which knows the throwable.
     *
     * We inject before dispatchUncaughtException() call:
     * - Stack: [T] (throwable on stack)
     * - DUP, then call uncaughtException(throwable) - consumes one copy
     * - Original code continues
     */
    private static class RunAdapter extends MethodVisitor {
        RunAdapter(MethodVisitor mv) {
            super(IASM.API, mv);
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
            // Look for dispatchUncaughtException(Throwable) call
            // At this point, stack has [Throwable]
            if ("dispatchUncaughtException".equals(name) && "(Ljava/lang/Throwable;)V".equals(desc)) {
                // DUP the throwable so we keep one for the original method
                mv.visitInsn(DUP);
                // Stack: [Throwable, Throwable]
                // Call uncaughtException(throwable) - consumes one copy
                // Stack: [Throwable]
                mv.visitMethodInsn(INVOKESTATIC, ADVICE_CLASS, "uncaughtException", "(Ljava/lang/Throwable;)V", false);
            }

            // Call the original method
            mv.visitMethodInsn(opcode, owner, name, desc, itf);
        }
    }
}
