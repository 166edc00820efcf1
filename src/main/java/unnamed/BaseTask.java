package unnamed;

public abstract class BaseTask {
    public abstract void setLightNavigationBar(boolean z);

    public abstract void setLightStatusBar(boolean z);

    /** A pair written value first: pairOf(v, k) is the map entry k to v. */
    public static KeyValue pairOf(Object value, Object key) {
        return new KeyValue(key, value);
    }

    /**
     * Deep equality of message fields: byte arrays by content, lists element by element and maps
     * entry by entry, everything else by equals (null-safe).
     */
    public static boolean equal(Object a, Object b) {
        if (a instanceof byte[] && b instanceof byte[]) {
            return java.util.Arrays.equals((byte[]) a, (byte[]) b);
        }
        if (a instanceof java.util.List && b instanceof java.util.List) {
            java.util.List listA = (java.util.List) a;
            java.util.List listB = (java.util.List) b;
            if (listA.size() != listB.size()) {
                return false;
            }
            for (int i = 0; i < listA.size(); i++) {
                if (!equal(listA.get(i), listB.get(i))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof java.util.Map && b instanceof java.util.Map) {
            java.util.Map<?, ?> mapA = (java.util.Map<?, ?>) a;
            java.util.Map<?, ?> mapB = (java.util.Map<?, ?>) b;
            if (mapA.size() != mapB.size()) {
                return false;
            }
            for (java.util.Map.Entry<?, ?> entry : mapA.entrySet()) {
                if (!mapB.containsKey(entry.getKey()) || !equal(entry.getValue(), mapB.get(entry.getKey()))) {
                    return false;
                }
            }
            return true;
        }
        return java.util.Objects.equals(a, b);
    }

    /**
     * The hash matching equal: byte arrays by content, lists in order, maps by entries; null is 0.
     */
    public static int hashOf(Object value) {
        if (value instanceof byte[]) {
            return java.util.Arrays.hashCode((byte[]) value);
        }
        if (value instanceof java.util.List) {
            int hash = 1;
            for (Object element : (java.util.List) value) {
                hash = hash * 31 + hashOf(element);
            }
            return hash;
        }
        if (value instanceof java.util.Map) {
            int hash = 0;
            for (java.util.Map.Entry<?, ?> entry : ((java.util.Map<?, ?>) value).entrySet()) {
                hash += hashOf(entry.getKey()) ^ hashOf(entry.getValue());
            }
            return hash;
        }
        return java.util.Objects.hashCode(value);
    }

    /**
     * Resumes an intercepted continuation with result (a value or a FailureResult); a
     * DispatchedContinuation hands the resumption to its dispatcher when that one asks for it.
     */
    public static void resumeWithResult(ContinuationCaller continuation, Object result) {
        continuation.resumeWith(result);
    }

    /**
     * The Kotlin simple name of a Java class name: "int" and "java.lang.Integer" give "Int",
     * "java.lang.Object" gives "Any"; null for a class Kotlin does not rename.
     */
    public static String kotlinTypeName(String javaName) {
        switch (javaName) {
            case "boolean": case "java.lang.Boolean": return "Boolean";
            case "char": case "java.lang.Character": return "Char";
            case "byte": case "java.lang.Byte": return "Byte";
            case "short": case "java.lang.Short": return "Short";
            case "int": case "java.lang.Integer": return "Int";
            case "float": case "java.lang.Float": return "Float";
            case "long": case "java.lang.Long": return "Long";
            case "double": case "java.lang.Double": return "Double";
            case "java.lang.Object": return "Any";
            case "java.lang.String": return "String";
            case "java.lang.CharSequence": return "CharSequence";
            case "java.lang.Throwable": return "Throwable";
            case "java.lang.Cloneable": return "Cloneable";
            case "java.lang.Number": return "Number";
            case "java.lang.Comparable": return "Comparable";
            case "java.lang.Enum": return "Enum";
            case "java.lang.annotation.Annotation": return "Annotation";
            case "java.lang.Iterable": return "Iterable";
            case "java.util.Iterator": return "Iterator";
            case "java.util.Collection": return "Collection";
            case "java.util.List": return "List";
            case "java.util.Set": return "Set";
            case "java.util.ListIterator": return "ListIterator";
            case "java.util.Map": return "Map";
            case "java.util.Map$Entry": return "Entry";
            default: return null;
        }
    }
}
