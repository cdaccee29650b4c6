/*
 * Decides, for each method invocation met during instrumentation, whether the runtime must
 * intercept it, which listener kind comes before it, and what static Manager call replaces it.
 * init() must run first: it reads which listener kinds the Registrar has registered and fills two
 * tables, one of constructors keyed by class plus argument list and one of overridable methods
 * keyed by name plus argument list. getFor checks invokespecial calls against the constructor
 * table. For other calls it first matches whole packages as generic noise-only targets, then looks
 * up the method table and uses reflection to confirm that the called class really uses the
 * registered method rather than an override.
 */
package com.ibm.contest;

import com.ibm.contest.config.Registrar;
import com.ibm.contest.instrumentation.methodhandling.InvokedMethod;
import com.ibm.contest.utils.WeakIdentityHashMap;

import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class TargetMethods {
    /**
     * Parameter list kept both as classes, for reflection lookups, and as a string, for table keys
     * and replacement signatures.
     */
    private static class ArgTypeList {
        final Class<?>[] asClasses;
        final String asString;

        /**
         * Joins each class name followed by ", " and then drops the final two characters, so
         * {long, int} gives "long, int". An empty array leaves the builder empty, the trim is
         * skipped, and asString is empty.
         */
        ArgTypeList(final Class<?>[] asClasses) {
            this.asClasses = asClasses;
            final StringBuilder builder = new StringBuilder();
            for (final Class<?> clz : asClasses) {
                builder.append(clz.getName()).append(", ");
            }
            final int len = builder.length();
            if (len > 0) {
                builder.setLength(len - 2); // remove last comma-space
            }
            asString = builder.toString();
        }

        /**
         * Closes a replacement signature whose parameters end with an added java.lang.String.
         * {long, int} appends "long, int,java.lang.String)", and no parameters append just
         * "java.lang.String)", so no stray comma appears.
         */
        void appendToWithExtraString(StringBuilder toAppendTo) {
            if (asClasses.length != 0) {
                toAppendTo.append(asString).append(',');
            }
            toAppendTo.append("java.lang.String)");
        }
    }

    /**
     * One interception target. beforeListenerType is the event kind tied to it,
     * getReplacedConstructorClass is non-null only for replaced constructors, and isWait marks the
     * wait methods.
     */
    public static abstract class TargetMethod {
        public final ListenerType beforeListenerType;

        /** replace method with runtime call. If null, no replacement needed */
        public abstract String getReplacement();

        public abstract boolean isNoiseOnly();
        public abstract boolean isWait();
        public abstract String getReplacedConstructorClass();

        TargetMethod(final ListenerType beforeListenerType) {
            this.beforeListenerType = beforeListenerType;
        }
    }

    /**
     * Single shared answer for every call caught by the package filter in getFor. It always
     * returns null from getReplacement and is tied to BEFORE_CONCURRENT_METHOD.
     */
    private final static TargetMethod GENERIC_NOISE_ONLY_METHOD = new TargetMethod(ListenerType.BEFORE_CONCURRENT_METHOD) {
        @Override
        public String getReplacedConstructorClass() {
            return null;
        }

        @Override
        public String getReplacement() {
            return null;
        }

        @Override
        public boolean isNoiseOnly() {
            return true;
        }

        @Override
        public boolean isWait() {
            return false;
        }
    };

    /**
     * Target tied to one concrete class and argument list. Its replacement string is built on
     * first request and then reused from the replacement field.
     */
    private abstract static class SpecificMethod extends TargetMethod {
        final Class<?> theClass;
        final String className;
        final ArgTypeList argTypeList;
        /* replace method with runtime call. Null for noise-only methods
         Initialized by getReplacement() */
        String replacement = null;
        
        SpecificMethod(Class<?> theClass, ArgTypeList argTypeList, ListenerType lt) {
            super(lt);
            this.theClass = theClass;
            this.className = theClass.getName();
            this.argTypeList = argTypeList;
        }

        abstract String computeReplacement();
        @Override
        public String getReplacement() {
            // Noise-only targets return null before the cache is touched, so computeReplacement is
            // never called for them.
            if (isNoiseOnly()) {
                return null;
            }
            if (replacement == null) {
                replacement = computeReplacement();
            }
            return replacement;
        }
    }

    /**
     * Constructor of a socket class that is swapped for a Manager call; every instance uses the
     * UDP pseudo kind.
     */
    private static class ReplacedConstructor extends SpecificMethod {
        private ReplacedConstructor(Class<?> theClass, ArgTypeList argTypeList) {
            super(theClass, argTypeList, ListenerType.UDP);
        }

        @Override
        public String getReplacedConstructorClass() {
            return className;
        }

        @Override
        public boolean isNoiseOnly() {
            return false;
        }

        /**
         * For DatagramSocket(int) this yields "invokestatic java.net.DatagramSocket
         * com.ibm.contest.runtimecore.Manager.ct_DatagramSocket_init(int,java.lang.String)", with
         * the constructed class passed as the return type.
         */
        @Override
        String computeReplacement() {
            final StringBuilder builder = new StringBuilder("ct_");
            builder.append(getTargetClassPrivateName(className));
            builder.append("_init(");
            argTypeList.appendToWithExtraString(builder);

            return ManagerInvocation.getManagerInvokeMethod(builder, className);
        }

        @Override
        public boolean isWait() {
            return false;
        }
    }

    /**
     * Drops the package part, so "java.net.MulticastSocket" becomes "MulticastSocket". A name with
     * no dot comes back whole because lastIndexOf returns -1.
     */
    private static String getTargetClassPrivateName(String className) {
        return className.substring(className.lastIndexOf('.') + 1);
    }

    /**
     * Method identified by declaring class, name and parameters. isWait is derived from the name,
     * so every wait overload registered in init has it set.
     */
    private static class Overridable extends SpecificMethod {
        final boolean isNoiseOnly;
        final boolean isStatic;
        final String methodName;
        final boolean isWait;

        Overridable(Class<?> theClass, String methodName, ArgTypeList argTypeList,
                    boolean isStatic, boolean isNoiseOnly, ListenerType beforeType) {
            super(theClass, argTypeList, beforeType);
            this.isNoiseOnly = isNoiseOnly;
            this.isStatic = isStatic;
            this.methodName = methodName;

            this.isWait = methodName.equals("wait");
        }

        @Override
        public boolean isWait() {
            return isWait;
        }

        @Override
        public String getReplacedConstructorClass() {
            return null;
        }

        @Override
        public boolean isNoiseOnly() {
            return isNoiseOnly;
        }

        /**
         * Instance methods get the declaring class as an extra first parameter. Object.wait(long)
         * yields "invokestatic void
         * com.ibm.contest.runtimecore.Manager.ct_Object_wait(java.lang.Object,long,java.lang.String)",
         * while the static Thread.sleep(long, int) yields a call to "ct_Thread_sleep(long,
         * int,java.lang.String)" with no receiver.
         */
        @Override
        String computeReplacement() {
            final StringBuilder builder = new StringBuilder("ct_");
            builder.append(getTargetClassPrivateName(className)).append('_');
            builder.append(methodName).append('(');

            if (!isStatic) {
                builder.append(className).append(',');
            }

            argTypeList.appendToWithExtraString(builder);

            return ManagerInvocation.getManagerInvokeMethod(builder);
        }

        /**
         * Caches, per runtime class, whether that class resolves the method to the declaration in
         * theClass rather than to an override; isRightMethod fills it.
         */
        final WeakIdentityHashMap<Class<?>, Boolean> classToWhetherNotOverrides = new WeakIdentityHashMap<Class<?>, Boolean>(2);

        /**
         * getMethod finds the public method the class would use, whether its own or inherited, and
         * the declaring class shows whether it is overridden. Example: THREAD_INTERRUPT checked
         * against ThreadGroup finds ThreadGroup.interrupt and caches false, while
         * THREADGROUP_INTERRUPT caches true. A Thread subclass that overrides start also gets
         * false.
         */
        @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "RC_REF_COMPARISON_BAD_PRACTICE_BOOLEAN", justification = "correct here, and in some programs the performance difference can be considerable")
        boolean isRightMethod(final Class<?> actualTarget) {
            Boolean declaredHere = classToWhetherNotOverrides.get(actualTarget);
            if (declaredHere == null) {
                final Method m;
                try {
                    m = actualTarget.getMethod(methodName, argTypeList.asClasses);
                } catch (NoSuchMethodException e) {
                    // A class lacking the method cannot be a subtype of theClass. This false
                    // answer is not cached, so each such lookup repeats the reflection call.
                    assert !theClass.isAssignableFrom(actualTarget);
                    return false;
                }

                declaredHere = Boolean.valueOf(m.getDeclaringClass() == theClass);
                classToWhetherNotOverrides.put(actualTarget, declaredHere);
            }
            // Reference comparison works because every stored value comes from Boolean.valueOf,
            // which returns the canonical Boolean.TRUE or Boolean.FALSE.
            return declaredHere == Boolean.TRUE;
        }

        /**
         * Loads the named class through the given loader without initializing it, with a null
         * loader meaning the bootstrap loader. It throws ClassNotFoundException when the class
         * cannot be found.
         */
        boolean isRightClass(final String instrumentedClassName, final ClassLoader classLoader)
                throws ClassNotFoundException {
            final Class<?> actualTarget = Class.forName(instrumentedClassName, false, classLoader);
            return isRightMethod(actualTarget);
        }
    }

    public static class InstanceOverridable extends Overridable {
        private InstanceOverridable(Class<?> theClass, String methodName, TargetMethods.ArgTypeList argTypeList, ListenerType beforeType) {
            super(theClass, methodName, argTypeList, false, false, beforeType);
        }

        /**
         * A null target counts as real without any reflection. Otherwise the object's runtime
         * class must not override the method, so a Thread subclass with its own start() is
         * rejected.
         */
        public boolean isTargetReal(final Object actualTarget) {
            if (actualTarget == null) {
                return true;
            } else {
                return isRightMethod(actualTarget.getClass());
            }
        }
    }

    private TargetMethods() {
    }

    // map from class name + arg list to ReplacedConstructor
    private static Map<String, ReplacedConstructor> constructors;
    // map from name + arg list to set of Overridables
    private static Map<String, Collection<Overridable>> overridableTargetsByName;

    /**
     * Keys constructors by class name plus argument string, e.g. "java.net.DatagramSocketint,
     * java.net.InetAddress". Registering the same pair twice trips the assertion.
     */
    private static void registerConstructor(final Class<?> theClass, final ArgTypeList argTypeList) {
        final ReplacedConstructor newConstructor = new ReplacedConstructor(theClass, argTypeList);
        final Object previous = constructors.put(newConstructor.className + argTypeList.asString, newConstructor);

        assert previous == null;
    }

    /**
     * Must stay above the THREAD_ constants, whose initializers use it; otherwise it would be an
     * illegal forward reference.
     */
    private static final ArgTypeList VOID_ARGS_ARG_TYPE_LIST = new ArgTypeList(new Class<?>[0]);

    /**
     * These three are created once with the class and reused by every init call, so their override
     * caches persist across inits.
     */
    public static final InstanceOverridable THREAD_INTERRUPT
            = new InstanceOverridable(Thread.class, "interrupt", VOID_ARGS_ARG_TYPE_LIST, ListenerType.BEFORE_INTERRUPT);
    public static final InstanceOverridable THREADGROUP_INTERRUPT
            = new InstanceOverridable(ThreadGroup.class, "interrupt", VOID_ARGS_ARG_TYPE_LIST, ListenerType.BEFORE_INTERRUPT);
    public static final InstanceOverridable THREAD_START
            = new InstanceOverridable(Thread.class, "start", VOID_ARGS_ARG_TYPE_LIST, ListenerType.BEFORE_START);


    /**
     * Register an overridable whose name and signature together
     * give a unique identification
     */
    private static void registerOverridableWithUniqueSignature(final Overridable overridable) {
        // Keys by method name plus argument string, e.g. "waitlong", wrapped in a one-element
        // collection. A second target with the same name and arguments would trip the assertion,
        // which is why interrupt is added directly as a list.
        final Object previous = overridableTargetsByName.put(
                overridable.methodName + overridable.argTypeList.asString,
                Collections.singleton(overridable));
        assert previous == null;
    }

    /**
     * Rebuilds both tables from scratch, discarding those of any earlier call. Targets are present
     * only for listener kinds the Registrar reports as registered at that moment.
     */
    public static void init() {
        constructors = new TreeMap<String, ReplacedConstructor>();
        overridableTargetsByName = new TreeMap<String, Collection<Overridable>>();

        // BEFORE/AFTER INTERRUPT

        if (Registrar.hasRegistered(ListenerType.BEFORE_INTERRUPT)
            || Registrar.hasRegistered(ListenerType.AFTER_INTERRUPT)) {
            // Thread.interrupt() and ThreadGroup.interrupt() share the key "interrupt", so both go
            // into one list that getFor tries in order, Thread first.
            overridableTargetsByName.put("interrupt",
                    Arrays.asList(THREAD_INTERRUPT, THREADGROUP_INTERRUPT));
        }

        if (Registrar.hasRegistered(ListenerType.BEFORE_START)
            || Registrar.hasRegistered(ListenerType.AFTER_START)) {
            registerOverridableWithUniqueSignature(THREAD_START);
        }

        // Timed variants also serve the timeout feature. sleep needs only TIMEOUT_METHODS, timed
        // wait and join need it or their own listeners, and untimed wait and join need their own
        // listeners only.
        final boolean hasTimeout = Registrar.hasRegistered(ListenerType.TIMEOUT_METHODS);
        final boolean hasWait = Registrar.hasRegistered(ListenerType.BEFORE_WAIT)
                                || Registrar.hasRegistered(ListenerType.AFTER_WAIT);
        final boolean hasJoin = Registrar.hasRegistered(ListenerType.BEFORE_JOIN)
                                || Registrar.hasRegistered(ListenerType.AFTER_JOIN);

        final ArgTypeList longArgTypeList = new ArgTypeList(new Class<?>[]{long.class});
        final ArgTypeList longMilliIntNanoTypeList = new ArgTypeList(new Class<?>[]{long.class, int.class});
        if (hasTimeout) {
            registerOverridableWithUniqueSignature(new Overridable(
                    Thread.class, "sleep", longArgTypeList,
                    true, false, ListenerType.TIMEOUT_METHODS));
            registerOverridableWithUniqueSignature(new Overridable(
                    Thread.class, "sleep", longMilliIntNanoTypeList,
                    true, false, ListenerType.TIMEOUT_METHODS));
        }
        if (hasTimeout || hasWait) {
            registerOverridableWithUniqueSignature(new Overridable(
                    Object.class, "wait", longArgTypeList,
                    false, false, ListenerType.BEFORE_WAIT));
            registerOverridableWithUniqueSignature(new Overridable(
                    Object.class, "wait", longMilliIntNanoTypeList,
                    false, false, ListenerType.BEFORE_WAIT));
        }
        if (hasTimeout || hasJoin) {
            registerOverridableWithUniqueSignature(new Overridable(
                    Thread.class, "join", longArgTypeList,
                    false, false, ListenerType.BEFORE_JOIN));
            registerOverridableWithUniqueSignature(new Overridable(
                    Thread.class, "join", longMilliIntNanoTypeList,
                    false, false, ListenerType.BEFORE_JOIN));
        }
        if (hasWait) {
            registerOverridableWithUniqueSignature(new Overridable(
                    Object.class, "wait", VOID_ARGS_ARG_TYPE_LIST,
                    false, false, ListenerType.BEFORE_WAIT));
        }
        if (hasJoin) {
            registerOverridableWithUniqueSignature(new Overridable(
                    Thread.class, "join", VOID_ARGS_ARG_TYPE_LIST,
                    false, false, ListenerType.BEFORE_JOIN));
        }
        // NOTIFY
        if (Registrar.hasRegistered(ListenerType.BEFORE_NOTIFY)
            || Registrar.hasRegistered(ListenerType.AFTER_NOTIFY)) {
            registerOverridableWithUniqueSignature(new Overridable(Object.class, "notify", VOID_ARGS_ARG_TYPE_LIST,
                    false, false, ListenerType.BEFORE_NOTIFY));
            registerOverridableWithUniqueSignature(new Overridable(Object.class, "notifyAll", VOID_ARGS_ARG_TYPE_LIST,
                    false, false, ListenerType.BEFORE_NOTIFY));
        }


        final ArgTypeList intArgTypeList = new ArgTypeList(new Class<?>[]{int.class});
        final ArgTypeList socketAddressArgTypeList = new ArgTypeList(new Class<?>[]{SocketAddress.class});

        // Seven constructors, four of DatagramSocket and three of MulticastSocket, are replaced
        // only when the UDP pseudo kind is registered.
        if (Registrar.hasRegistered(ListenerType.UDP)) {
            registerConstructor(DatagramSocket.class, VOID_ARGS_ARG_TYPE_LIST);
            registerConstructor(DatagramSocket.class, intArgTypeList);
            registerConstructor(DatagramSocket.class,
                                new ArgTypeList(new Class<?>[]{int.class, InetAddress.class}));
            registerConstructor(DatagramSocket.class, socketAddressArgTypeList);

            registerConstructor(MulticastSocket.class, VOID_ARGS_ARG_TYPE_LIST);
            registerConstructor(MulticastSocket.class, intArgTypeList);
            registerConstructor(MulticastSocket.class, socketAddressArgTypeList);
        }

        // noise-only targets

        if (Registrar.hasRegistered(ListenerType.BEFORE_CONCURRENT_METHOD)
            || Registrar.hasRegistered(ListenerType.AFTER_CONCURRENT_METHOD)) {
            // Registered as noise-only, so getReplacement returns null for them. interrupted is
            // the only static one.
            registerOverridableWithUniqueSignature(new Overridable(
                    Thread.class, "setPriority", intArgTypeList,
                    false, true, ListenerType.BEFORE_CONCURRENT_METHOD));
            registerOverridableWithUniqueSignature(new Overridable(
                    Thread.class, "isInterrupted", VOID_ARGS_ARG_TYPE_LIST,
                    false, true, ListenerType.BEFORE_CONCURRENT_METHOD));
            registerOverridableWithUniqueSignature(new Overridable(
                    Thread.class, "interrupted", VOID_ARGS_ARG_TYPE_LIST,
                    true, true, ListenerType.BEFORE_CONCURRENT_METHOD));
        }
    }

    /**
     * @param invokedMethod the invocation to look up
     * @param instrumentedClassLoader may be null for bootstrap classloader
     * @return null if the given method should not be intercepted
     * @throws ClassNotFoundException if the supposed containing class cannot be loaded
     */
    public static TargetMethod getFor(
            final InvokedMethod invokedMethod,
            final ClassLoader instrumentedClassLoader) throws ClassNotFoundException {
        // An invokespecial is checked only against the constructor table, so a super or private
        // call that is not a constructor is not matched at all.
        final int invocationType = invokedMethod.invocationType;
        // 183 is the JVM invokespecial opcode. Only "<init>" calls are looked up, using class name
        // plus argument string in the same form registerConstructor stores.
        if (invocationType == 183) {
            // INVOKESPECIAL: look up a replaced constructor
            return invokedMethod.methodName.equals("<init>")
                    ? constructors.get(invokedMethod.fullClass + invokedMethod.arguments) : null;
        }

        // INVOKESTATIC or INVOKEVIRTUAL
        assert invocationType == 184 || invocationType == 182
                : invocationType;

        // The package filter runs before the table lookup, so a call in a listed package gets the
        // generic target even when no concurrent-method listener is registered.
        if (isGenericNoiseOnlyTarget(invokedMethod)) {
            return GENERIC_NOISE_ONLY_METHOD;
        }
        // The lookup succeeds only if invokedMethod.arguments uses the same ", " joined form as
        // ArgTypeList.asString.
        final Collection<Overridable> possibles = overridableTargetsByName
                .get(invokedMethod.methodName + invokedMethod.arguments);

        if (possibles == null) {
            return null;
        }

        // The first candidate whose class check passes wins. A class that overrides the method
        // matches none and yields null.
        for (Overridable possible : possibles) {
            if (possible.isRightClass(invokedMethod.fullClass, instrumentedClassLoader)) {
                return possible;
            }
        }

        return null;
    }

    /**
     * Example: java.io.FileInputStream.read passes all three checks. Calls on java.io.File, and
     * any toString or equals call, fall through to the table lookup.
     */
    private static boolean isGenericNoiseOnlyTarget(InvokedMethod invokedMethod) {
        return PACKAGES_WITH_MANY_CONCURRENT_EVENTS.contains(invokedMethod.packageName)
                && !NON_CONCURRENT_CLASSES_IN_CONCURRENT_PACKAGES.contains(invokedMethod.fullClass)
                && !TYPICALLY_NOT_CONCURRENT_METHODS.contains(invokedMethod.methodName);
    }

    /**
     * Membership is an exact string match on names ending in a dot, so a subpackage such as
     * java.util.concurrent.atomic. is not covered unless it is listed.
     */
    private final static Set<String> PACKAGES_WITH_MANY_CONCURRENT_EVENTS = new TreeSet<String>(Arrays.asList(
            "java.io.",
            "java.net.",
            "java.nio.",
            "java.util.concurrent.",
            "java.util.concurrent.locks."));

    private final static Set<String> NON_CONCURRENT_CLASSES_IN_CONCURRENT_PACKAGES = new TreeSet<String>(Arrays.asList(
            "java.io.File"));

    private final static Set<String> TYPICALLY_NOT_CONCURRENT_METHODS = new TreeSet<String>(Arrays.asList(
            "toString", "equals"));
}
