package unnamed;

/** A variable captured by a lambda; value may be set after the lambda was made. */
public final class OwnerRef {
    public Object value;
}
