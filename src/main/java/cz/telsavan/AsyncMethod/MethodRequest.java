/*
 * Describes one reflective method call (class name, method name, optional target instance, and
 * parallel arrays of parameter types and argument values) and launches it asynchronously. invoke
 * resolves the method with Class.forName and getMethod and calls it. run hands a
 * MethodInvocationTask to the shared SingleThreadExecutor, while runInOwnThread starts it on a new
 * thread; either way the listener runs on the main looper. The Builder checks the description
 * before constructing it, and cancel sets a flag the task reads from worker and main threads.
 */
package cz.telsavan.AsyncMethod;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents one call of method.
 *
 */
public class MethodRequest<T> {

    private String className = null;

    private String methodName = null;

    private Object instance = null;

    private Object[] args;

    private Class<?>[] argsClass;

    /**
     * volatile because cancel is usually called on one thread while the worker and the main-thread
     * callbacks read the flag on others.
     */
    private volatile boolean isCancelled = false;

    /**
     * Crate new instance.
     *
     * @param className  Name of the class in which is method.
     * @param methodName Name of the method.
     * @param instance   Instance of the class. Use if method is non-static.
     * @param argsClass  Array of argument classes.
     * @param args       Array of arguments.
     */
    public MethodRequest(String className, String methodName, Object instance, Class<?>[] argsClass, Object[] args) {

        this.className = className;
        this.methodName = methodName;
        this.instance = instance;

        this.args = args;
        this.argsClass = argsClass;
    }


    /**
     * Invoke describedd method.
     *
     * @return Result of the method.
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    T invoke() throws Exception {
        Class<?> c = Class.forName(className);
        // getMethod finds only public methods, inherited ones included, and matches parameter
        // types exactly: a method taking int is not found when argsClass holds Integer.class. A
        // missing class or method throws here, and the task routes that to onError.
        Method m = c.getMethod(methodName, argsClass);
        try {
            // instance is ignored for static methods; the cast to T is unchecked under erasure, so
            // a mismatched return type is not caught here.
            return (T) m.invoke(instance, args);
        } catch (InvocationTargetException ex) {
            // An Exception thrown by the called method is rethrown itself, so the listener sees
            // the real cause; an Error, or no cause, leaves the InvocationTargetException to be
            // thrown.
            Throwable tagretException = ex.getTargetException();
            if (tagretException != null) {
                if (tagretException instanceof Exception) {
                    throw (Exception)tagretException;
                }
            }
            throw ex;
        }
    }

    /**
     * Cancel method invocation. This will prevent invocation start if is enqueued.
     */
    public void cancel() {
        // Only sets the flag: an invoke already running is not interrupted, but its result or
        // error will not reach the listener.
        this.isCancelled = true;
    }

    /**
     * Check, if method was cancelled.
     */
    public boolean isCancelled() {
        return this.isCancelled;
    }

    public void run(ReturnListener<T> returnListener) {
        // The executor is shared, so requests sent through run execute one at a time in submission
        // order.
        MethodInvocationTask<T> task = getInvocationTask(returnListener);
        SingleThreadExecutor executor = SingleThreadExecutor.getInstance();
        executor.enqueue(task);
    }

    public void runInOwnThread(ReturnListener<T> returnListener) {
        MethodInvocationTask<T> task = getInvocationTask(returnListener);
        // Each call starts a separate thread, so these requests can overlap one another and those
        // on the shared executor.
        task.start();
    }

    public MethodInvocationTask<T> getInvocationTask(ReturnListener<T> returnListener) {
        // Binding to the main looper makes both listener callbacks run on the UI thread, whichever
        // thread executes the task.
        Handler handler = new Handler(Looper.getMainLooper());
        return new MethodInvocationTask<T>(this, returnListener, handler);
    }

    /**
     * Provide way to create method invocation description.
     *
     */
    public static class Builder<T> {

        private String className = null;

        private String methodName = null;

        private Object instance = null;

        /**
         * Kept in step with argsList: entry i is the declared parameter type for argument i, in
         * the target method's parameter order.
         */
        private List<Class<?>> argsClassList = new ArrayList<Class<?>>();

        private List<Object> argsList = new ArrayList<Object>();

        public MethodRequest<T> build() {
            if (this.className == null) {
                throw new RuntimeException("You MUST set class!");
            }

            if (this.methodName == null || this.methodName.isEmpty()) {
                throw new RuntimeException("You MUST set method name!");
            }

            Object[] args = this.argsList.toArray();
            Class<?>[] argsClass = new Class<?>[this.argsClassList.size()];
            for (int i = 0; i < argsClass.length; i++) {
                argsClass[i] = this.argsClassList.get(i);
            }

            return new MethodRequest<T>(this.className,this.methodName, this.instance,
                    argsClass, args);
        }

        public Builder setClass(Class<?> methodClass) {
            className = methodClass.getName();
            return this;
        }

        public Builder setMethod(String methodName) {
            this.methodName = methodName;
            return this;
        }

        /**
         * Set class instance in builder.
         *
         * @param instance  Instance of the class param
         * @return Fluent builder.
         */
        public Builder setInstance(Object instance){
            this.instance = instance;
            // Uses the runtime class, so a subclass instance is looked up on the subclass; a null
            // instance throws NullPointerException here, so static calls use setClass.
            this.className = instance.getClass().getName();
            return this;
        }

        /**
         * Add new argument to method invocation description.
         *
         * @param argClass One of: Integer, String, long, Long, etc...
         * @param arg      Concrete argument.
         * @return Fluent builder.
         */
        public Builder addArgument(Class<?> argClass, Object arg) {
            // argClass must be the exact declared parameter type, e.g. int.class rather than
            // Integer.class for a method taking int.
            argsClassList.add(argClass);
            argsList.add(arg);
            return this;
        }

        public Builder addArgument(char arg) {
            // The char is boxed into the list, but the recorded type stays char.class so a
            // primitive parameter matches; Method.invoke unboxes it.
            argsClassList.add(char.class);
            argsList.add(arg);
            return this;
        }

        public Builder addArgument(Character arg) {
            argsClassList.add(Character.class);
            argsList.add(arg);
            return this;
        }

        public Builder addArgument(CharSequence arg) {
            // A String argument picks the String overload below, so a method declared with a
            // CharSequence parameter needs the value typed as CharSequence or the
            // addArgument(Class, Object) form.
            argsClassList.add(CharSequence.class);
            argsList.add(arg);
            return this;
        }

        public Builder addArgument(String arg) {
            argsClassList.add(String.class);
            argsList.add(arg);
            return this;
        }

        public Builder addArgument(byte arg) {
            argsClassList.add(byte.class);
            argsList.add(arg);
            return this;
        }

        public Builder addArgument(Byte arg) {
            argsClassList.add(Byte.class);
            argsList.add(arg);
            return this;
        }

        public Builder addArgument(int arg) {
            argsClassList.add(int.class);
            argsList.add(arg);
            return this;
        }

        public Builder addArgument(Integer arg) {
            argsClassList.add(Integer.class);
            argsList.add(arg);
            return this;
        }

        public Builder addArgument(long arg) {
            argsClassList.add(long.class);
            argsList.add(arg);
            return this;
        }

        public Builder addArgument(Long arg) {
            argsClassList.add(Long.class);
            argsList.add(arg);
            return this;
        }

        public Builder addArgument(float arg) {
            argsClassList.add(float.class);
            argsList.add(arg);
            return this;
        }

        public Builder addArgument(Float arg) {
            argsClassList.add(Float.class);
            argsList.add(arg);
            return this;
        }

        public Builder addArgument(double arg) {
            argsClassList.add(double.class);
            argsList.add(arg);
            return this;
        }

        public Builder addArgument(Double arg) {
            argsClassList.add(Double.class);
            argsList.add(arg);
            return this;
        }

        public Builder addArgument(boolean arg) {
            argsClassList.add(boolean.class);
            argsList.add(arg);
            return this;
        }

        public Builder addArgument(Boolean arg) {
            argsClassList.add(Boolean.class);
            argsList.add(arg);
            return this;
        }
    }
}
