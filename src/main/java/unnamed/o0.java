package unnamed;

/**
 * A merged three-field holder: a message channel's messenger, name and codec (the system and
 * key-event channels of dc), or an empty triple (DriverSupport).
 */
public final class o0 {
    public final Object messenger;
    public final Object name;
    public final Object codec;

    public o0(Object messenger, Object name, Object codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }
}
