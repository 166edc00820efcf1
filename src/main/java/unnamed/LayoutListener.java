package unnamed;

/** A listener of window layouts: accept receives each DisplayFeaturesInfo. */
public interface LayoutListener {
    void accept(Object value);
}
