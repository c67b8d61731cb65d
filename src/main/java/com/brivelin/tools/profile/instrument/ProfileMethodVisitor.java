/*
 * Rewrites a method through AdviceAdapter: entry opens a profile frame and marks a catch-all
 * region, each return closes the frame, and visitMaxs appends a handler that closes it on an
 * exception and rethrows. Each call site after entry stores its arguments in new locals, logs
 * their size when Controller.accept agrees, reloads them, and treats a non-void result the same
 * way.
 */
package com.brivelin.tools.profile.instrument;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.Method;

/**
 * Calls Profile.start on entry and Profile.end on every exit, exceptions included, Profile.alloc
 * at each NEW, and, at each call site, when the filter accepts the call as it is made, records the
 * size of the arguments before the call and of the returned value after it.
 */
class ProfileMethodVisitor extends AdviceAdapter
{
    private static final Type PROFILE = Type.getObjectType("com/brivelin/tools/profile/runtime/Profile");
    private static final Type CONTROLLER = Type.getObjectType("com/brivelin/tools/profile/Controller");
    private static final Type HELPER = Type.getObjectType("com/brivelin/tools/profile/runtime/EntityDicHelper");
    /**
     * Each descriptor must match its runtime method exactly, since the injected INVOKESTATIC links
     * by name and descriptor.
     */
    private static final Method START = Method.getMethod("void start(String, String)");
    private static final Method END = Method.getMethod("void end(String, String)");
    private static final Method ALLOC = Method.getMethod("void alloc(String)");
    private static final Method ACCEPT = Method.getMethod("boolean accept(String, String, String, String)");
    private static final Method SIZE_OF = Method.getMethod("long sizeOf(Object)");
    private static final Method ADD_DATA = Method.getMethod("void addMethod2MethodData(String, String, String, String, long, boolean)");

    private String _className;
    private String _methodName;
    private Label _tryStart = new Label();
    /** False in a constructor until its super or this constructor has been called. */
    private boolean _entered = false;

    ProfileMethodVisitor(MethodVisitor mv, int access, String name, String descriptor, String className)
    {
        super(Opcodes.ASM9, mv, access, name, descriptor);
        _className = className;
        _methodName = name;
    }

    @Override
    protected void onMethodEnter()
    {
        // START comes before the mark, so an exception from start itself does not reach the END
        // handler; in a constructor AdviceAdapter runs this only after the super or this call.
        callProfile(START);
        mark(_tryStart);
        _entered = true;
    }

    /**
     * Skipping ATHROW also keeps the handler's own rethrow, emitted by throwException, from adding
     * a second END.
     */
    @Override
    protected void onMethodExit(int opcode)
    {
        // A throw is left to the handler added in visitMaxs.
        if(opcode != ATHROW)
            callProfile(END);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals)
    {
        if(_entered)
        {
            // The handler follows the last instruction, so its range covers the body but not
            // itself; the null type catches any Throwable.
            Label handler = mark();
            callProfile(END);
            throwException();
            visitTryCatchBlock(_tryStart, handler, handler, null);
        }
        super.visitMaxs(maxStack, maxLocals);
    }

    @Override
    public void visitTypeInsn(int opcode, String type)
    {
        if(opcode == NEW)
        {
            // Counted before NEW runs, even ahead of a constructor's super call.
            push(type);
            invokeStatic(PROFILE, ALLOC);
        }
        super.visitTypeInsn(opcode, type);
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface)
    {
        // This includes the super or this call itself, after which AdviceAdapter calls
        // onMethodEnter.
        if(!_entered)
        {
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
            return;
        }
        Type[] argumentTypes = Type.getArgumentTypes(descriptor);
        int[] arguments = new int[argumentTypes.length];
        // The last argument is on top, so slots are filled last first: for foo(int a, String b), b
        // goes to arguments[1], then a to arguments[0]. A receiver stays on the stack and is not
        // measured.
        for (int i = argumentTypes.length - 1; i >= 0; i--)
        {
            arguments[i] = newLocal(argumentTypes[i]);
            storeLocal(arguments[i]);
        }
        // accept is asked once and its answer kept, so a result is logged only when the arguments
        // were.
        int accepted = newLocal(Type.BOOLEAN_TYPE);
        pushCall(owner, name);
        invokeStatic(CONTROLLER, ACCEPT);
        storeLocal(accepted);
        Label argumentsDone = new Label();
        loadLocal(accepted);
        ifZCmp(EQ, argumentsDone);
        pushCall(owner, name);
        // Boxed argument sizes are summed from 0L, so a call without arguments logs 0; true marks
        // data passed in, while false below marks the returned value.
        push(0L);
        for (int argument : arguments)
        {
            loadLocal(argument);
            pushSize(getLocalType(argument));
            math(ADD, Type.LONG_TYPE);
        }
        push(true);
        invokeStatic(HELPER, ADD_DATA);
        mark(argumentsDone);
        for (int argument : arguments)
            loadLocal(argument);

        super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);

        Type returnType = Type.getReturnType(descriptor);
        if(returnType.getSort() != Type.VOID)
        {
            Label resultDone = new Label();
            int result = newLocal(returnType);
            storeLocal(result);
            loadLocal(accepted);
            ifZCmp(EQ, resultDone);
            pushCall(owner, name);
            loadLocal(result);
            pushSize(returnType);
            push(false);
            invokeStatic(HELPER, ADD_DATA);
            mark(resultDone);
            loadLocal(result);
        }
    }

    private void callProfile(Method method)
    {
        // Profile's hooks get the dotted class name, whereas pushCall passes the internal slash
        // form.
        push(_className.replace('/', '.'));
        push(_methodName);
        invokeStatic(PROFILE, method);
    }

    private void pushCall(String owner, String name)
    {
        push(_className);
        push(_methodName);
        push(owner);
        push(name);
    }

    /** Replaces the value on the stack by its size. */
    private void pushSize(Type type)
    {
        valueOf(type);
        invokeStatic(CONTROLLER, SIZE_OF);
    }
}
