package org.netbeans.modules.debugger.jpda.evaluator;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StringReference;
import java.util.ArrayList;

/**
 * A value of the debugged program as the evaluator sees it: a primitive computed here, null, or a
 * mirror of an object in the debugged VM. A value read from a local variable, a field or an array
 * element keeps that place as its reference, which makes it an lvalue.
 */
public abstract class RemoteValue {

    /**
     * Null for a computed value. VMEngine.read sets it for a value read from a variable, field or
     * element.
     */
    private Reference reference;

    /** The Java type name, such as int, null or java.lang.String. */
    public abstract java.lang.String typeName();

    /** The text that "" + value gives in Java, or null for the null value. */
    public abstract java.lang.String toString(VMEngine engine) throws EvaluateException;

    public boolean isLValue() {
        return reference != null;
    }

    public Reference getReference() {
        return reference;
    }

    public void setReference(Reference reference) {
        this.reference = reference;
    }

    /**
     * Writes value to the place this value was read from. The value this object holds stays as it
     * is.
     */
    public void setValue(RemoteValue value) throws EvaluateException {
        // Only valid when isLValue() is true. Otherwise reference is null and this throws
        // NullPointerException, so callers check first.
        reference.set(value);
    }

    /**
     * A place in the debugged VM that a value was read from, written through JDI by VMEngine.
     */
    public interface Reference {
        void set(RemoteValue value) throws EvaluateException;
    }

    /**
     * A boolean or numeric value, held here as its boxed Java value.
     */
    public abstract static class Primitive extends RemoteValue {
        /**
         * The boxed value is java.lang.Character for char, so it is not always a Number.
         */
        final java.lang.Object value;
        private final java.lang.String typeName;

        Primitive(java.lang.Object value, java.lang.String typeName) {
            this.value = value;
            this.typeName = typeName;
        }

        public java.lang.String typeName() {
            return typeName;
        }

        public java.lang.String toString(VMEngine engine) {
            // For a char this gives the character itself, so ++c on 'a' shows "b", not 98.
            return java.lang.String.valueOf(value);
        }
    }

    /**
     * A boolean value.
     */
    public static class Boolean extends Primitive {
        public Boolean(boolean value) {
            super(value, "boolean");
        }

        public boolean booleanValue() {
            return (java.lang.Boolean) value;
        }
    }

    /**
     * A value of one of the seven numeric types, converted to the others by Java's casts.
     */
    public abstract static class Numeric extends Primitive {
        Numeric(java.lang.Object value, java.lang.String typeName) {
            super(value, typeName);
        }

        private Number number() {
            // Character is not a Number, so a char converts through its code: 'a' becomes 97.
            if (value instanceof java.lang.Character) {
                return java.lang.Integer.valueOf((java.lang.Character) value);
            }
            return (Number) value;
        }

        /**
         * Narrows the way a Java cast does: 300 becomes 44.
         */
        public byte byteValue() {
            return number().byteValue();
        }

        public short shortValue() {
            return number().shortValue();
        }

        public char charValue() {
            return (char) number().intValue();
        }

        public int intValue() {
            return number().intValue();
        }

        public long longValue() {
            return number().longValue();
        }

        public float floatValue() {
            return number().floatValue();
        }

        public double doubleValue() {
            return number().doubleValue();
        }
    }

    /** A byte value. */
    public static class Byte extends Numeric {
        public Byte(byte value) {
            super(value, "byte");
        }
    }

    /** A short value. */
    public static class Short extends Numeric {
        public Short(short value) {
            super(value, "short");
        }
    }

    /** A char value. */
    public static class Character extends Numeric {
        public Character(char value) {
            super(value, "char");
        }
    }

    /** An int value. */
    public static class Integer extends Numeric {
        public Integer(int value) {
            super(value, "int");
        }
    }

    /** A long value. */
    public static class Long extends Numeric {
        public Long(long value) {
            super(value, "long");
        }
    }

    /** A float value. */
    public static class Float extends Numeric {
        public Float(float value) {
            super(value, "float");
        }
    }

    /** A double value. */
    public static class Double extends Numeric {
        public Double(double value) {
            super(value, "double");
        }
    }

    /**
     * The null reference.
     */
    public static class Null extends RemoteValue {
        public java.lang.String typeName() {
            return "null";
        }

        public java.lang.String toString(VMEngine engine) {
            // Returns null, not the text "null", as the contract of toString says.
            return null;
        }
    }

    /**
     * An object in the debugged VM.
     */
    public static class Object extends RemoteValue {
        final ObjectReference mirror;

        Object(ObjectReference mirror) {
            this.mirror = mirror;
        }

        public java.lang.String typeName() {
            return mirror.referenceType().name();
        }

        /** Calls the object's own toString() in the debugged VM. */
        public java.lang.String toString(VMEngine engine) throws EvaluateException {
            // Runs code in the debugged VM, which resumes the stopped thread for the call. An
            // exception thrown by toString there becomes an EvaluateException.
            return engine.invokeMethod(this, null, "toString", new ArrayList()).toString(engine);
        }
    }

    /**
     * A string in the debugged VM.
     */
    public static class String extends Object {
        String(StringReference mirror) {
            super(mirror);
        }

        public java.lang.String toString(VMEngine engine) {
            // Reads the text straight from the mirror, without a call, so showing a string never
            // resumes the thread.
            return ((StringReference) mirror).value();
        }
    }

    /**
     * An array in the debugged VM.
     */
    public static class Array extends Object {
        /**
         * Adds nothing of its own. VMEngine reads length and elements through the mirror.
         */
        Array(ArrayReference mirror) {
            super(mirror);
        }
    }
}
