package com.android.quavarel.util;

import dalvik.system.DexFile;
import dalvik.system.PathClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

/**
 * Various reflection utilities
 */
public class ReflectUtils {

    /** Find class by looking for it in the ClassLoader
     * @param className Canonical name of the class
     * @return Class if found, null otherwise
     */
    public static Class<?> findClass(String className) {
        try {
            // Class.forName resolves against this class's own loader and runs static initializers.
            // Only ClassNotFoundException is turned into null; errors raised by the initializer
            // still propagate.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Get the value of a field inside an object
      * @param obj Object to read from
      * @param fieldName Name of the field
      * @return The value of the field, or null if it can't be read
      */
    public static Object getFieldValue(Object obj, String fieldName) {
        // Only fields declared directly on the runtime class are searched, not inherited ones, and
        // a null obj throws before any lookup.
        return readField(obj.getClass(), obj, fieldName);
    }

    /** Get the value of a static field of a class
      * @param c Class to read from
      * @param name Name of the static field
      * @return The value of the field, or null if it can't be read
      */
    public static Object getStaticFieldValue(Class<?> c, String name) {
        return readField(c, null, name);
    }

    /** Extract the value of a hidden field from a class or object.
      * If {@code receiver} is {@code null}, then this method reads a static field.
      */
    private static Object readField(Class<?> clz, Object receiver, String name) {
        // Every failure is logged and returned as null, which callers cannot tell apart from a
        // field that really holds null.
        try {
            Field field = clz.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(receiver);
        } catch (Exception e) {
            Logger2.logException(e);
            return null;
        }
    }

    /** Create an instance of a class through one of its declared constructors.
      * @param clz Class to instantiate
      * @param argTypes Parameter types of the constructor
      * @param args Arguments of the constructor
      * @return A new instance of the class, or null if it can't be instantiated
      */
    public static Object createInstance(Class<?> clz, Class<?>[] argTypes, Object[] args) {
        try {
            // getDeclaredConstructor finds constructors of any visibility. Together with
            // setAccessible, this lets private constructors be used.
            Constructor<?> c  = clz.getDeclaredConstructor(argTypes);
            c.setAccessible(true);
            return c.newInstance(args);
        } catch (Exception e) {
            Logger2.logException(e);
            return null;
        }
    }

    /**
     * Copies elements up to the first null and ignores everything after it. This matches
     * ThreadGroup.enumerate, which fills the array from index 0 with no gaps.
     */
    private static Object[] trimNulls(Object[] nullTerminated) {
        List<Object> list = new LinkedList <Object> ();
        for (Object e : nullTerminated) {
            if (e == null) break;
            else list.add(e);
        }
        // keep the runtime component type of the given array
        return list.toArray(Arrays.copyOf(nullTerminated, 0));
    }

    /** Get the top ThreadGroup
      * @param current a ThreadGroup
      */
    public static ThreadGroup rootThreadGroup(ThreadGroup current) {
        // Walks up the parents recursively until a group has no parent.
        ThreadGroup parent = current.getParent();
        if (parent == null) return current;
        else return rootThreadGroup(parent);
    }

    /** Enumerate thread groups under a given ThreadGroup (maximum 200)
      * @param tg The top ThreadGroup
      * @param recursive Set this to {@code true} if you want to list thread
      * groups recursively.
      * @return An array of ThreadGroup objects
      */
    public static ThreadGroup[] enumerateThreadGroups(ThreadGroup tg,
            boolean recursive) {
        // Anything beyond 200 entries is silently left out by enumerate.
        ThreadGroup[] list = new ThreadGroup[200];
        tg.enumerate(list, recursive);
        return (ThreadGroup[]) trimNulls(list);
    }

    /** Enumerate threads under a given ThreadGroup (maximum 200)
      * @param tg The top ThreadGroup
      * @param recursive Set this to {@code true} if you want to list threads
      * recursively. It will list threads of all child thread groups regardless
      * of their level.
      * @return An array of Thread objects
      */
    public static Thread[] enumerateThreads(ThreadGroup tg, boolean recursive) {
        Thread[] list = new Thread[200];
        tg.enumerate(list, recursive);
        return (Thread[]) trimNulls(list);
    }

    /** Get all classes in the hierarchy of a class, from the class itself up to Object
     * @param c Class
     * @return Array of Class objects, ending with Object
     */
    public static Class<?>[] getClassHierarchy(Class<?> c) {
        List<Class<?>> list = new ArrayList<>();
        // The loop ends only on reaching Object.class, so c must be a class whose superclass chain
        // leads there.
        while (true) {
            list.add(c);
            if (c == Object.class) break;
            c = c.getSuperclass();
        }
        return list.toArray(new Class<?>[list.size()]);
    }

    /**
     * Calls are matched by name and parameter types against the target's public methods, so the
     * target does not have to implement the proxied interfaces. Exceptions thrown by the target
     * are rethrown as they are, without the InvocationTargetException wrapper.
     */
    private static class DelegatingHandler implements InvocationHandler {
        private Object target;
        private DelegatingHandler(Object target) {
            this.target = target;
        }
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // equals, hashCode and toString on the proxy also come through here and are forwarded
            // to the target.
            Method m = target.getClass().getMethod(method.getName(), method.getParameterTypes());
            try {
                return m.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    /** Create a dynamic proxy of a class. Calls are delegated to an already
     * created object.
     * <p>NOTE: Values passed to the proxy as arguments are not resolved.
     * @param delegateTo Object to delegate calls to
     * @param implement Interface classes to implement
     * @return An object that is an instance of the implemented interfaces
     */
    public static Object createProxy(Object delegateTo, Class<?>... implement) {
        // The interfaces must be visible from the delegate's class loader.
        return Proxy.newProxyInstance(delegateTo.getClass().getClassLoader(),
          implement, new DelegatingHandler(delegateTo));
    }

    /** Create a dynamic proxy of a class. Calls are delegated to an already
     * created object.
     * <p>NOTE: Values passed to the proxy as arguments are not resolved.
     * @param delegateTo Object to delegate calls to
     * @param implement Names of the classes of the interfaces to implement
     * @return An object that is an instance of the implemented interfaces
     */
    public static Object createProxyByNames(Object delegateTo, String... implement) {
        Class<?>[] options = new Class<?>[implement.length];
        // An unknown name leaves null in the array, which Proxy.newProxyInstance rejects with a
        // NullPointerException.
        for (int i = 0; i < options.length; i++)
            options[i] = findClass(implement[i]);
        return createProxy(delegateTo, options);
    }

    /** @see {@link Proxy#newProxyInstance(ClassLoader, Class[], InvocationHandler)}
     */
    public static Object newProxy(ClassLoader loader, Class<?>[] interfaces,
          InvocationHandler h) {
        return Proxy.newProxyInstance(loader, interfaces, h);
    }

    /** Invoke a non static method, given its name and parameter types
     * @param obj object to invoke the method on
     * @param name name of the method
     * @param parameterTypes classes of the parameter types
     * @param parameterValues objects of the parameter values. Values will not be resolved.
     * @return the return value of the method, or null if the call failed
     */
    public static Object invokeMethod(Object obj, String name,
            Class<?>[] parameterTypes, Object[] parameterValues) {
        return invokeMethodOf(obj.getClass(), obj, name,
              parameterTypes, parameterValues);
    }

    private static Object invokeMethodOf(Class<?> cls, Object obj,
        String name, Class<?>[] argTypes, Object[] args) {
        try {
            // getMethod sees only public methods, inherited ones included, unlike
            // invokeStaticMethod, which uses getDeclaredMethod.
            Method m = cls.getMethod(name, argTypes);
            m.setAccessible(true);
            return m.invoke(obj, args);
        } catch (Exception e) {
            Logger2.logException(e);
            return null;
        }
    }

    /** Invoke a static method, given its name and parameter types
     * @param cls Class whose static method will be called
     * @param name name of the method
     * @param parameterTypes classes of the parameter types
     * @param parameterValues objects of the parameter values. Values will not be resolved.
     * @return the return value of the method, or null if the call failed
     */
    public static Object invokeStaticMethod(Class<?> cls, String name,
            Class<?>[] parameterTypes, Object[] parameterValues) {
        try {
            // getDeclaredMethod finds methods of any visibility, but only those declared on cls
            // itself, not inherited ones.
            Method m = cls.getDeclaredMethod(name, parameterTypes);
            m.setAccessible(true);
            return m.invoke(null, parameterValues);
        } catch(Exception e) {
            Logger2.logException(e);
            return null;
        }
    }

    /** Checks whether a class is derived from a certain class
     * @param derived the class suspected to be derived
     * @param base base class
     * @return true if derived is a subclass of base. false otherwise.
     */
    public static boolean isSubclassOf(Class<?> derived, Class<?> base) {
        // A class counts as a subclass of itself. Only the superclass chain is walked, so
        // implemented interfaces never match.
        if (base == null || derived == null) return false;
        Class<?> c = derived;
        do {
            if (c == base)
                return true;
            c = c.getSuperclass();
        } while (c != null);
        return false;
    }

    /** List of all classes in a certain package
      * @param packageName Name of the package
      * @param includeSubclasses whether classes of sub-packages are listed too
      * @return Array of all classes in that package. Null if the dex files of
      * the class loader can't be read
      */
    public static Class<?>[] getClassesInPackage(String packageName, boolean includeSubclasses) throws ClassNotFoundException {
        try {
            LinkedList<Class<?>> list = new LinkedList<>();
            // This reads a private field of PathClassLoader. If the field is absent, the
            // NoSuchFieldException is logged and null is returned.
            Field f = PathClassLoader.class.getDeclaredField("mDexs");
            f.setAccessible(true);
            // A context loader of another type throws ClassCastException, which is not caught
            // here.
            PathClassLoader classLoader = (PathClassLoader)Thread.currentThread().getContextClassLoader();
            Object[] dexs = (Object[])f.get(classLoader);
            Object dex;
            for (int i = 0; i < dexs.length; i++) {
                dex = (DexFile)dexs[i];
                if (dex == null) continue;
                Enumeration<String> entries = (Enumeration<String>)((DexFile)dex).entries();
                String name;
                while (entries.hasMoreElements()) {
                    name = entries.nextElement();
                    // Names containing "$" are nested or anonymous classes and are skipped.
                    // includeSubclasses actually controls whether sub-package classes are listed.
                    if ( name != null && name.startsWith(packageName + ".") &&
                          !name.contains("$") &&
                          (includeSubclasses || !name.substring(packageName.length() + 1).contains("."))
                      )
                       list.add(((DexFile)dex).loadClass(name, classLoader));
                }
            }
            return (Class<?>[]) list.toArray(new Class<?>[list.size()]);
        } catch (IllegalAccessException
            | SecurityException | NoSuchFieldException e) {
            Logger2.logException(e);
        }
        return null;
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    //  For Debugging!
    //
    ////////////////////////////////////////////////////////////////////////////

    /** Prints the elements of an array under a title.
      * @return length of objects
      */
    private static int logArray(Object[] objects, String title) {
        // The returned length feeds the member counts of the log methods below.
        Logger2.printer.printf("---------------[%d] %s\n", objects.length, title);
        for (int i = 0; i < objects.length; i++)
            Logger2.printer.printf("(%d) %s\n", i, objects[i]);
        Logger2.printer.println(" ");
        return objects.length;
    }

    /** Print all constructors of a class
      * @param c Class to check
      * @return the number of constructors listed
      */
    public static int logConstructors(Class<?> c) {
        // Public members that are also declared on c appear in both lists and are counted twice.
        return logArray(c.getConstructors(), "Constructors of " + c) +
          logArray(c.getDeclaredConstructors(), "Declared Constructors of " + c);
    }

    /** Print all fields of a class
      * @param c Class to check
      * @return the number of fields listed
      */
    public static int logFields(Class<?> c) {
        return logArray(c.getFields(), "FIELDS OF " + c) +
          logArray(c.getDeclaredFields(), "DECLARED FIELDS OF " + c);
    }

    /** Print all methods of a class
      * @param c Class to check
      * @return the number of methods listed
      */
    public static int logMethods(Class<?> c) {
        return logArray(c.getMethods(), "Methods of " + c) +
          logArray(c.getDeclaredMethods(), "Declared Methods of " + c);
    }

    /** Print all super classes of a class
      */
    public static int logSuperClasses(Class<?> c) {
        return logArray(getClassHierarchy(c), "SUPER CLASSES OF " + c);
    }

    /** Print all methods & fields of a class
      * @param c Class to check
      * @return the number of members listed
      */
    public static int logMembers(Class<?> c, boolean list_superclasses,
          boolean list_constructors, boolean list_methods, boolean list_fields) {
        int count = 0;
        if (list_superclasses) count += logSuperClasses(c);
        if (list_constructors) count += logConstructors(c);
        if (list_methods) count += logMethods(c);
        if (list_fields) count += logFields(c);
        return count;
    }

    /** Print all methods & fields of a class and all super classes
      * @param c Class to check
      * @param list_superclasses should also super classes be listed (boolean)
      * @param list_constructors should constructors be listed
      * @param list_methods should methods be listed
      * @param list_fields should fields be listed
      * @return the number of members listed
      */
    public static int logHierarchyMembers(Class<?> c, boolean list_superclasses,
          boolean list_constructors, boolean list_methods, boolean list_fields) {
        int count = 0;
        // When list_superclasses is true, each level prints its own hierarchy again, so the
        // superclasses are repeated.
        for (Class<?> clz : getClassHierarchy(c))
            count += logMembers(clz, list_superclasses, list_constructors,
              list_methods, list_fields);
        return count;
    }

    ////////////////////////////////////////////////////////////////////////////
}
