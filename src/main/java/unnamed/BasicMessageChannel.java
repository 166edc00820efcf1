package unnamed;

/**
 * A merged three-field holder: a message channel's messenger, name and codec (the system and
 * key-event channels of SystemChannel), or an empty triple (DriverSupport).
 */
public final class BasicMessageChannel {
    public final Object messenger;
    public final Object name;
    public final Object codec;

    public BasicMessageChannel(Object messenger, Object name, Object codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }
}
