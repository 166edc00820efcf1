/*
 * Holds an immutable tagged range: the constructor stores start, end and type as given, without
 * checking their order or null.
 */
package unnamed;

/**
 * A text attribute over [start, end).
 */
public class Span {
    public enum Type {
        SPELL_OUT,
        LOCALE
    }

    public final int start;
    public final int end;
    public final Type type;

    public Span(int start, int end, Type type) {
        this.start = start;
        this.end = end;
        this.type = type;
    }
}
