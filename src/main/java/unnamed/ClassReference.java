/*
 * Wraps a Java Class as a KClassSource for use where Kotlin reflection is unavailable, and at
 * class load builds a lookup from each kotlin.jvm.functions FunctionN interface to its arity N.
 * Equality and hashing both go through DriverSupport.toWrapperClass, so the two stay consistent.
 * getClassSimpleName derives a Kotlin-style simple name from the wrapped class: null for anonymous
 * classes, trimmed names for local classes, names mapped by BaseTask.kotlinTypeName, and array
 * names ending in Array.
 */
package unnamed;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.functions.*;

public final class ClassReference implements KClassSource {
    // Maps each function type to its position in the list, i.e. its arity.
    public static final Map ARITY_BY_CLASS;

    /**
     * The wrapped class; never null, because the constructor dereferences it.
     */
    public final Class jClass;

    static {
        // Function0 through Function22 are listed in order, so each class's index equals
        // its arity, from 0 to 22.
        Iterable functionClasses = Arrays.asList(new Class[]{Function0.class, Function1.class, Function2.class,
                Function3.class, Function4.class, Function5.class, Function6.class, Function7.class,
                Function8.class, Function9.class, Function10.class, Function11.class, Function12.class,
                Function13.class, Function14.class, Function15.class, Function16.class, Function17.class,
                Function18.class, Function19.class, Function20.class, Function21.class, Function22.class});
        // Presized to the list's size; arity counts up from 0 and is boxed as each class is paired
        // with it.
        ArrayList pairs = new ArrayList<>(CollectionSizes.sizeOrDefault(functionClasses));
        int index = 0;
        int arity = 0;
        for (Object item : functionClasses) {
            int nextArity = arity + 1;
            // Guards the int counter against wrapping to a negative value; with 23 classes it
            // stays between 0 and 22.
            if (arity < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            Class functionClass = (Class) item;
            Integer boxedArity = arity;
            pairs.add(new KeyValue(functionClass, boxedArity));
            arity = nextArity;
        }
        int size = pairs.size();
        Map map;
        // Picks the map by entry count: empty and single-entry lists get compact maps, while the
        // 23 function classes take the LinkedHashMap branch, which keeps Function0 to Function22
        // in order.
        if (size != 0) {
            if (size != 1) {
                map = new LinkedHashMap<>(MapBuilders.mapCapacity(pairs.size()));
                int pairCount = pairs.size();
                while (index < pairCount) {
                    Object pair = pairs.get(index);
                    index++;
                    KeyValue keyValue = (KeyValue) pair;
                    map.put(keyValue.key, keyValue.value);
                }
            } else {
                map = MapBuilders.singletonMap((KeyValue) pairs.get(0));
            }
        } else {
            map = Collections.emptyMap();
        }
        ARITY_BY_CLASS = map;
    }

    public ClassReference(Class jClass) {
        // Calling getClass on a null argument throws NullPointerException, so a null class is
        // rejected here.
        jClass.getClass();
        this.jClass = jClass;
    }

    @Override
    public final boolean equals(Object other) {
        // Only another ClassReference can be equal, and the comparison uses toWrapperClass
        // results, so hashCode below must use the same value.
        return (other instanceof ClassReference) && DriverSupport.toWrapperClass(this).equals(DriverSupport.toWrapperClass((ClassReference) other));
    }

    @Override
    public final int hashCode() {
        return DriverSupport.toWrapperClass(this).hashCode();
    }

    @Override
    public final String toString() {
        return this.jClass.toString() + " (Kotlin reflection is not available)";
    }

    @Override
    public final Class getJClass() {
        return this.jClass;
    }

    public final String getClassSimpleName() {
        Class cls = this.jClass;
        // Same null rejection as in the constructor.
        cls.getClass();
        // Anonymous classes have no usable simple name, so null is returned.
        if (cls.isAnonymousClass()) {
            return null;
        }
        if (cls.isLocalClass()) {
            // For a local class, the enclosing method or constructor name plus '$' is stripped
            // from the front; with neither present, the text after the first '$' (char 36) is
            // kept, or the whole name when no '$' occurs, e.g. A$B gives B.
            String simpleName = cls.getSimpleName();
            Method enclosingMethod = cls.getEnclosingMethod();
            if (enclosingMethod != null) {
                return HeaderParser.substringAfter(simpleName, enclosingMethod.getName() + "$");
            }
            Constructor<?> enclosingConstructor = cls.getEnclosingConstructor();
            if (enclosingConstructor != null) {
                return HeaderParser.substringAfter(simpleName, enclosingConstructor.getName() + "$");
            }
            int dollarIndex = simpleName.indexOf(36, 0);
            if (dollarIndex == -1) {
                return simpleName;
            }
            dollarIndex++;
            return simpleName.substring(dollarIndex, simpleName.length());
        }
        if (!cls.isArray()) {
            // kotlinTypeName maps the binary name when it knows it; a null result falls back to
            // the Java simple name.
            String typeName = BaseTask.kotlinTypeName(cls.getName());
            return typeName != null ? typeName : cls.getSimpleName();
        }
        // Arrays of a primitive whose name kotlinTypeName maps to some N become NArray; object
        // arrays and unmapped primitives give plain Array.
        Class<?> componentType = cls.getComponentType();
        String arrayName = null;
        if (componentType.isPrimitive()) {
            String componentName = BaseTask.kotlinTypeName(componentType.getName());
            if (componentName != null) {
                arrayName = componentName.concat("Array");
            }
        }
        return arrayName == null ? "Array" : arrayName;
    }
}
