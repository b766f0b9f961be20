package org.netbeans.modules.debugger.jpda.evaluator;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.BooleanValue;
import com.sun.jdi.ByteValue;
import com.sun.jdi.CharValue;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.ClassType;
import com.sun.jdi.DoubleValue;
import com.sun.jdi.Field;
import com.sun.jdi.FloatValue;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.InvocationException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.LongValue;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ShortValue;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reaches into the debugged VM for the nodes: names, fields, array elements, method calls and new
 * objects, evaluated in the top frame of a thread that a debugger event has stopped.
 */
public class VMEngine {

    /** The primitive types; the first six in the order of Java's widening conversions. */
    private static final List PRIMITIVES =
        Arrays.asList(new String[] {"byte", "short", "int", "long", "float", "double", "char", "boolean"});

    private final ThreadReference thread;

    public VMEngine(ThreadReference thread) {
        this.thread = thread;
    }

    /**
     * The top frame, taken anew at each use: a frame dies once its thread resumes, and every
     * method call resumes it.
     */
    private StackFrame frame() throws EvaluateException {
        try {
            // Throws IncompatibleThreadStateException when the thread is not suspended.
            return thread.frame(0);
        } catch (IncompatibleThreadStateException e) {
            PValue.error("CTL_Thread_not_suspended");
            // Never reached, because error always throws.
            return null;
        }
    }

    /** Writes a value to one place in the debugged VM. */
    private interface Writer {
        void write(Value value) throws InvalidTypeException, ClassNotLoadedException, EvaluateException;
    }

    /** Runs a method or constructor in the debugged VM. */
    private interface Call {
        Value call() throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException,
                            InvocationException;
    }

    /**
     * A local of the top frame, else a field of the frame's this or of its class.
     */
    public RemoteValue resolveVariableName(String name) throws EvaluateException {
        StackFrame frame = frame();
        ObjectReference self = frame.thisObject();
        if (name.equals("this") && self != null) {
            return wrap(self);
        }
        try {
            // Locals are searched before fields, so a local hides a field of the same name, as in
            // Java.
            LocalVariable local = frame.visibleVariableByName(name);
            if (local != null) {
                // The writer fetches the frame again when it writes, because the frame read here
                // is dead once a call runs in between. In "n = s.length()", length() runs before
                // the write.
                return read(frame.getValue(local), v -> frame().setValue(local, v));
            }
        } catch (AbsentInformationException e) {
            // Compiled without local variable information: only fields can be found.
        }
        // In a static frame self is null, so only static fields can be found.
        RemoteValue field = field(self, frame.location().declaringType(), name);
        if (field == null) {
            PValue.error("CTL_Unknown_variable", name);
        }
        return field;
    }

    /**
     * An instance or static field of the object's type; length of an array.
     */
    public RemoteValue field(RemoteValue.Object object, String name) throws EvaluateException {
        if (object instanceof RemoteValue.Array && name.equals("length")) {
            // Not an lvalue, because no reference is set, so "numbers.length = 1" cannot write.
            return new RemoteValue.Integer(((ArrayReference) object.mirror).length());
        }
        RemoteValue field = field(object.mirror, object.mirror.referenceType(), name);
        if (field == null) {
            PValue.error("CTL_No_such_field", name, object.typeName());
        }
        return field;
    }

    /** The named field of type, on object where it is an instance field; null if there is none. */
    private RemoteValue field(ObjectReference object, ReferenceType type, String name) {
        Field field = type.fieldByName(name);
        // In a static frame an instance field is treated as missing, so the caller reports an
        // unknown name.
        if (field == null || (object == null && !field.isStatic())) {
            return null;
        }
        if (field.isStatic()) {
            // A static field is written through the class that declares it.
            return read(type.getValue(field), v -> ((ClassType) field.declaringType()).setValue(field, v));
        }
        return read(object.getValue(field), v -> object.setValue(field, v));
    }

    public RemoteValue itemOfArray(RemoteValue.Array array, int index) throws EvaluateException {
        ArrayReference mirror = (ArrayReference) array.mirror;
        // Checked here so the user sees the Bundle message: numbers[3] on a length of 3 gives
        // "Index 3 is out of bounds for length 3".
        if (index < 0 || index >= mirror.length()) {
            PValue.error("CTL_Index_out_of_bounds", index, mirror.length());
        }
        return read(mirror.getValue(index), v -> mirror.setValue(index, v));
    }

    /**
     * Calls a method on target; without one, a static method of the class className; with
     * neither, a method of the frame's this or a static one of its class.
     */
    public RemoteValue invokeMethod(RemoteValue.Object target, String className, String name, List args)
            throws EvaluateException {
        ObjectReference object = null;
        ReferenceType type;
        if (target != null) {
            object = target.mirror;
            // An array has the methods of Object.
            type = object instanceof ArrayReference ? findClass("java.lang.Object") : object.referenceType();
        } else if (className != null) {
            type = findClass(className);
            if (type == null) {
                PValue.error("CTL_No_such_class", className);
            }
        } else {
            StackFrame frame = frame();
            object = frame.thisObject();
            // In a static frame thisObject() is null, so the filter below keeps only static
            // methods.
            type = frame.location().declaringType();
        }
        List methods = new ArrayList();
        for (Method method : type.methodsByName(name)) {
            // Without a receiver only static methods can be called.
            if (object != null || method.isStatic()) {
                methods.add(method);
            }
        }
        if (methods.isEmpty()) {
            PValue.error("CTL_No_such_method", name, type.name());
        }
        // An exact match wins over a widened one: twice(21) picks twice(int), while twice(2L) fits
        // only twice(long).
        Method method = choose(methods, args);
        if (method == null) {
            PValue.error("CTL_No_method_for_arguments", name, type.name());
        }
        List values = mirrors(args);
        // Copied to a local because object is assigned more than once and a lambda needs an
        // effectively final variable.
        ObjectReference receiver = object;
        if (method.isStatic()) {
            // Options 0 does not ask for a single-threaded invocation, so every thread of the
            // debugged VM runs during the call.
            return call(() -> ((ClassType) method.declaringType()).invokeMethod(thread, method, values, 0));
        }
        return call(() -> receiver.invokeMethod(thread, method, values, 0));
    }

    /**
     * Creates an object of the named class with the constructor that takes the arguments.
     */
    public RemoteValue createNewObject(String typeName, List args) throws EvaluateException {
        ReferenceType type = findClass(typeName);
        // Also rejects an unknown name and an interface, since only a ClassType has newInstance.
        if (!(type instanceof ClassType)) {
            PValue.error("CTL_No_such_class", typeName);
        }
        List constructors = new ArrayList();
        // methods() lists only the methods this type declares, so only its own constructors are
        // candidates.
        for (Method method : type.methods()) {
            if (method.isConstructor()) {
                constructors.add(method);
            }
        }
        Method constructor = choose(constructors, args);
        if (constructor == null) {
            PValue.error("CTL_No_constructor_for_arguments", typeName);
        }
        List values = mirrors(args);
        return call(() -> ((ClassType) type).newInstance(thread, constructor, values, 0));
    }

    /**
     * Whether value is an object of the named type, its superclasses or its interfaces.
     */
    public boolean isInstanceOf(RemoteValue value, String typeName) throws EvaluateException {
        ReferenceType type = findClass(typeName);
        // An unknown type name gives false rather than an error. Null is never an instance, so
        // "null instanceof Object" is false.
        return value instanceof RemoteValue.Object && type != null &&
               isSubtype(((RemoteValue.Object) value).mirror.referenceType(), type.name());
    }

    /** Whether a and b are the same object in the debugged VM. */
    public boolean instancesEquals(RemoteValue.Object a, RemoteValue.Object b) {
        // Equal mirrors mean the same object in the debugged VM, which is what "same == s" tests.
        return a.mirror.equals(b.mirror);
    }

    /** A new String in the debugged VM, kept from its garbage collector. */
    public RemoteValue.String stringToObject(String text) {
        StringReference string = thread.virtualMachine().mirrorOf(text);
        // Nothing in the debugged VM refers to the new string yet, so it could be collected before
        // use. Collection is never enabled again here.
        string.disableCollection();
        return new RemoteValue.String(string);
    }

    /**
     * A loaded class named as written, else in java.lang, else in the package of the frame's
     * class; null if there is none.
     */
    private ReferenceType findClass(String name) throws EvaluateException {
        String frameClass = frame().location().declaringType().name();
        // Name "Math" in a frame of class a.b.C tries "Math", then "java.lang.Math", then
        // "a.b.Math". In the default package lastIndexOf gives -1, so the third candidate is the
        // bare name. classesByName sees only loaded classes, and the first of several same-named
        // classes is taken.
        String[] candidates = {name, "java.lang." + name, frameClass.substring(0, frameClass.lastIndexOf('.') + 1) + name};
        for (int i = 0; i < candidates.length; i++) {
            List classes = thread.virtualMachine().classesByName(candidates[i]);
            if (!classes.isEmpty()) {
                return (ReferenceType) classes.get(0);
            }
        }
        return null;
    }

    private static boolean isSubtype(ReferenceType type, String name) {
        // java.lang.Object is a supertype of every reference, including arrays. Otherwise an array
        // type matches only its own name.
        if (name.equals("java.lang.Object") || type.name().equals(name)) {
            return true;
        }
        if (!(type instanceof ClassType)) {
            return false;
        }
        for (InterfaceType i : ((ClassType) type).allInterfaces()) {
            if (i.name().equals(name)) {
                return true;
            }
        }
        ClassType superclass = ((ClassType) type).superclass();
        return superclass != null && isSubtype(superclass, name);
    }

    /**
     * Of the methods whose parameters take the arguments, the first whose parameter types are
     * the argument types exactly, else the first; null if none takes them.
     */
    private static Method choose(List methods, List args) {
        // Among several methods that fit but none exactly, the order JDI lists them in decides.
        Method fitting = null;
        for (int m = 0; m < methods.size(); m++) {
            Method method = (Method) methods.get(m);
            List params = method.argumentTypeNames();
            if (params.size() != args.size()) {
                continue;
            }
            boolean fits = true;
            boolean exact = true;
            for (int i = 0; i < params.size(); i++) {
                RemoteValue arg = (RemoteValue) args.get(i);
                // Compares the declared type with the argument's runtime type name. An object
                // counts as exact only when its class is exactly the parameter type.
                exact &= params.get(i).equals(arg.typeName());
                fits &= fits((String) params.get(i), arg);
            }
            if (fits && exact) {
                return method;
            }
            if (fits && fitting == null) {
                fitting = method;
            }
        }
        return fitting;
    }

    /**
     * Whether a parameter of the type takes the argument: null by any reference type, an object
     * by its supertypes, a primitive by Java's widening.
     */
    private static boolean fits(String type, RemoteValue arg) {
        if (arg instanceof RemoteValue.Null) {
            return !PRIMITIVES.contains(type);
        }
        if (arg instanceof RemoteValue.Object) {
            return isSubtype(((RemoteValue.Object) arg).mirror.referenceType(), type);
        }
        String from = arg.typeName();
        // char widens to what short widens to, short itself aside.
        int f = from.equals("char") ? 1 : PRIMITIVES.indexOf(from);
        int t = PRIMITIVES.indexOf(type);
        // The check t < 6 keeps char and boolean out as widening targets, so boolean fits only
        // boolean. For example, int (2) fits long (3), but long does not fit int.
        return from.equals(type) || (t > f && t < 6);
    }

    /** Wraps value as read from the place that writer writes to. */
    private RemoteValue read(Value value, Writer writer) {
        RemoteValue result = wrap(value);
        result.setReference(v -> {
            try {
                // Converts the new value only when it is written. Any failure becomes an
                // EvaluateException naming the value's type.
                writer.write(mirror(v));
            } catch (InvalidTypeException | ClassNotLoadedException | IllegalArgumentException e) {
                PValue.error("CTL_Cannot_set_value", v.typeName());
            }
        });
        return result;
    }

    /** Runs a call, keeping an object it gives from the garbage collector. */
    private RemoteValue call(Call call) throws EvaluateException {
        try {
            Value result = call.call();
            if (result instanceof ObjectReference) {
                ((ObjectReference) result).disableCollection();
            }
            return wrap(result);
        } catch (InvocationException e) {
            // Reports the exception's class, such as java.lang.StringIndexOutOfBoundsException
            // from s.charAt(9).
            PValue.error("CTL_Exception_thrown", e.exception().referenceType().name());
        } catch (InvalidTypeException | ClassNotLoadedException | IncompatibleThreadStateException e) {
            PValue.error("CTL_Invocation_failed", e.toString());
        }
        // Never reached, because error always throws.
        return null;
    }

    private RemoteValue wrap(Value value) {
        if (value instanceof BooleanValue) {
            return new RemoteValue.Boolean(((BooleanValue) value).value());
        } else if (value instanceof ByteValue) {
            return new RemoteValue.Byte(((ByteValue) value).value());
        } else if (value instanceof ShortValue) {
            return new RemoteValue.Short(((ShortValue) value).value());
        } else if (value instanceof CharValue) {
            return new RemoteValue.Character(((CharValue) value).value());
        } else if (value instanceof IntegerValue) {
            return new RemoteValue.Integer(((IntegerValue) value).value());
        } else if (value instanceof LongValue) {
            return new RemoteValue.Long(((LongValue) value).value());
        } else if (value instanceof FloatValue) {
            return new RemoteValue.Float(((FloatValue) value).value());
        } else if (value instanceof DoubleValue) {
            return new RemoteValue.Double(((DoubleValue) value).value());
        } else if (value instanceof StringReference) {
            return new RemoteValue.String((StringReference) value);
        } else if (value instanceof ArrayReference) {
            return new RemoteValue.Array((ArrayReference) value);
        } else if (value instanceof ObjectReference) {
            return new RemoteValue.Object((ObjectReference) value);
        }
        // null, and the result of a void method
        return new RemoteValue.Null();
    }

    private List mirrors(List args) {
        List values = new ArrayList();
        for (int i = 0; i < args.size(); i++) {
            values.add(mirror((RemoteValue) args.get(i)));
        }
        return values;
    }

    private Value mirror(RemoteValue value) {
        VirtualMachine vm = thread.virtualMachine();
        if (value instanceof RemoteValue.Object) {
            return ((RemoteValue.Object) value).mirror;
        } else if (value instanceof RemoteValue.Boolean) {
            return vm.mirrorOf(((RemoteValue.Boolean) value).booleanValue());
        } else if (!(value instanceof RemoteValue.Numeric)) {
            // Null becomes JDI's null.
            return null;
        }
        RemoteValue.Numeric n = (RemoteValue.Numeric) value;
        // The type name picks the JDI mirror kind, so the debugged VM gets the same primitive
        // type. The default case serves "double".
        switch (value.typeName()) {
            case "byte":
                return vm.mirrorOf(n.byteValue());
            case "short":
                return vm.mirrorOf(n.shortValue());
            case "char":
                return vm.mirrorOf(n.charValue());
            case "int":
                return vm.mirrorOf(n.intValue());
            case "long":
                return vm.mirrorOf(n.longValue());
            case "float":
                return vm.mirrorOf(n.floatValue());
            default:
                return vm.mirrorOf(n.doubleValue());
        }
    }
}
