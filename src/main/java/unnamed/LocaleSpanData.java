package unnamed;

/**
 * A locale attribute; localeTag is a BCP 47 language tag.
 */
public final class LocaleSpanData extends Span {
    public final String localeTag;

    public LocaleSpanData(int start, int end, String localeTag) {
        super(start, end, Type.LOCALE);
        this.localeTag = localeTag;
    }
}
