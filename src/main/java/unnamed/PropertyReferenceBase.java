package unnamed;

/**
 * A reference to a property bound to receiver: its name, its JVM signature and the class that
 * declares it (owner; for a top-level property, the file class).
 */
public abstract class PropertyReferenceBase {
    public final Object receiver;
    public final Class owner;
    public final String name;
    public final String signature;
    public final boolean topLevel;
    /** The reflected form, cached by the subclass on first use. */
    public Reflected reflected;

    public PropertyReferenceBase(Object receiver, Class owner, String name, String signature, boolean topLevel) {
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.topLevel = topLevel;
    }

    /**
     * The declaring container: a package (ClassWrapper) for a top-level property, else a class
     * (ClassReference). Containers of the same owner are equal.
     */
    public final KClassSource getOwner() {
        return this.topLevel ? new ClassWrapper(this.owner) : new ClassReference(this.owner);
    }
}
