package unnamed;

/**
 * Told when Flutter starts painting (onDisplayed) and when it stops (onStart).
 */
public interface DisplayListener {
    void onDisplayed();

    void onStart();
}
