/*
 * Wraps a Java Class as a KClassSource with value semantics: two wrappers are equal and hash alike
 * exactly when they wrap equal classes, and toString appends a note that Kotlin reflection is not
 * available.
 */
package unnamed;

public final class ClassWrapper implements KClassSource {
    public final Class jClass;

    public ClassWrapper(Class jClass) {
        this.jClass = jClass;
    }

    @Override // unnamed.KClassSource
    public final Class getJClass() {
        return this.jClass;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof ClassWrapper) {
            return this.jClass.equals(((ClassWrapper) obj).jClass);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.jClass.hashCode();
    }

    @Override
    public final String toString() {
        return this.jClass.toString() + " (Kotlin reflection is not available)";
    }
}
