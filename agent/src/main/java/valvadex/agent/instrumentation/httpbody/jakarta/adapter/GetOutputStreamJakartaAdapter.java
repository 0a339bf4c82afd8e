/*
 * Instruments a method returning a ServletOutputStream so each returned stream passes through
 * HttpBodyCapture.wrapOutputStream with the receiver as first argument. Two object locals are
 * reserved in visitCode. Every ARETURN is replaced by a try/catch sequence that returns the cast
 * wrapper when it is non-null. Otherwise the untouched original is returned, so capture failures
 * never change the method's result.
 */
package valvadex.agent.instrumentation.httpbody.jakarta.adapter;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Adapter for HttpServletResponse.getOutputStream() to capture response body (jakarta)
 */
public class GetOutputStreamJakartaAdapter extends LocalVariablesSorter implements Opcodes {

    private static final String CAPTURE_CLASS = "valvadex/xtra/jakarta/body/HttpBodyCapture";
    private static final String WRAP_METHOD = "wrapOutputStream";
    private static final String WRAP_DESC = "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";
    private static final String RETURN_TYPE = "jakarta/servlet/ServletOutputStream";

    /**
     * Shared by all return sites in the method; the value stored here is needed twice, as the wrap
     * argument and as the fallback result.
     */
    private int originalIdx;
    private int wrappedIdx;

    public GetOutputStreamJakartaAdapter(int access, String desc, MethodVisitor mv) {
        super(IASM.API, access, desc, mv);
    }

    @Override
    public void visitCode() {
        mv.visitCode();
        originalIdx = newLocal(Type.getType(Object.class));
        wrappedIdx = newLocal(Type.getType(Object.class));
    }

    @Override
    public void visitInsn(int opcode) {
        if (opcode == Opcodes.ARETURN) {
            mv.visitVarInsn(ASTORE, originalIdx);

            Label tryStart = new Label();
            Label tryEnd = new Label();
            Label catchBlock = new Label();
            Label useOriginal = new Label();

            // Registered before its labels are visited. Any Throwable, including a failed
            // CHECKCAST, is routed to catchBlock instead of leaving the method.
            mv.visitTryCatchBlock(tryStart, tryEnd, catchBlock, "java/lang/Throwable");

            mv.visitLabel(tryStart);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, originalIdx);
            mv.visitMethodInsn(INVOKESTATIC, CAPTURE_CLASS, WRAP_METHOD, WRAP_DESC, false);
            mv.visitVarInsn(ASTORE, wrappedIdx);

            mv.visitVarInsn(ALOAD, wrappedIdx);
            // A null from wrapOutputStream means no wrapper, so control skips the cast and returns
            // the original.
            mv.visitJumpInsn(IFNULL, useOriginal);
            mv.visitVarInsn(ALOAD, wrappedIdx);
            mv.visitTypeInsn(CHECKCAST, RETURN_TYPE);
            mv.visitLabel(tryEnd);
            mv.visitInsn(ARETURN);

            mv.visitLabel(catchBlock);
            // Discards the caught exception; the exception is swallowed and not rethrown.
            mv.visitInsn(POP);

            mv.visitLabel(useOriginal);
            mv.visitVarInsn(ALOAD, originalIdx);
        }
        // Emitted for every instruction; for ARETURN this is the original return, now fed by the
        // reload at useOriginal.
        mv.visitInsn(opcode);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // Reserves two locals for originalIdx and wrappedIdx plus stack headroom for the added
        // code.
        mv.visitMaxs(maxStack + 4, maxLocals + 2);
    }
}
