package unnamed;

/** A named mark, compared by identity. */
public final class r9 {
    public final String symbol;

    public r9(String symbol) {
        this.symbol = symbol;
    }

    @Override
    public String toString() {
        return "<" + this.symbol + ">";
    }
}
