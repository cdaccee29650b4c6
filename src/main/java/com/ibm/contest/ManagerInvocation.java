package com.ibm.contest;

/** Builds the instructions that invoke static methods of the runtime Manager */
public class ManagerInvocation {
    public static final String MANAGER_CLASS_NAME = "com.ibm.contest.runtimecore.Manager";

    private ManagerInvocation() {
        assert false;
    }

    /**
     * @param method_target_arguments must be of the form <method target>(<argument spec>)
     * e.g. <code>foo(java.lang.String,double)</code> or (argument spec may be empty)
     * <code>VarReadListener_beforeVarRead()</code>
     */
    public static String getManagerInvokeMethod(CharSequence method_target_arguments, String return_type) {
        // For example, ("foo(int)", "void") gives "invokestatic void
        // com.ibm.contest.runtimecore.Manager.foo(int)".
        return new StringBuilder("invokestatic ").append(return_type).append(' ').append(MANAGER_CLASS_NAME)
                .append('.').append(method_target_arguments).toString();
    }

    public static String getManagerInvokeMethod(CharSequence method_target_arguments) {
        return getManagerInvokeMethod(method_target_arguments, "void");
    }
}
