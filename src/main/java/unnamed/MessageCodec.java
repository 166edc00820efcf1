package unnamed;

/**
 * The profile-install diagnostics role of ProfileInstallerCodec: a result code with its data, and
 * a diagnostic notice.
 */
public interface MessageCodec {
    void onStatus(int code, Object data);

    void onReady();
}
