package unnamed;

/** A listener of window layouts: accept receives each DisplayFeaturesInfo. */
public interface Callback2 {
    void accept(Object value);
}
