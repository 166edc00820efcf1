/*
 * Runs one credential session operation chosen by mode, using the activity of the
 * DriverNativeBridge. Mode 0 starts a new empty revision, 1 refreshes through
 * DriverSupport.refreshSession, 2 reads scoped credentials and any other mode updates the session.
 * Each call builds its own CredentialSessionStore, and checked exceptions leave run without being
 * wrapped.
 */
package unnamed;

import java.util.Map;

public final class SessionOperation implements Action {
    public final int mode;
    public final DriverNativeBridge request;
    public final Map arguments;

    public SessionOperation(DriverNativeBridge request, Map arguments, int mode) {

        this.mode = mode;

        this.request = request;
        this.arguments = arguments;

    }

    @Override
    public final Object run() {

        try {

            switch (this.mode) {

                case 0 -> {
                    var request = this.request;
                    var arguments = this.arguments;
                    var localStore = new CredentialSessionStore(request.activity);
                    // Loading, checking and saving all happen under CredentialSessionStore.lock,
                    // so no other holder of that lock can act between the revision check and the
                    // save.
                    synchronized (CredentialSessionStore.lock) {
                        ProfileInstallerCodec.checkKeys(arguments, DriverSupport.singletonSet("expectedRevision"));
                        var revisionRecord = localStore.loadSession();
                        CredentialSessionStore.checkRevision(revisionRecord, arguments.get("expectedRevision"));
                        // 9007199254740991 is 2^53 - 1; a session at that revision cannot advance,
                        // so the request fails before anything is saved.
                        if (revisionRecord.revision >= 9007199254740991L) {
                            throw new RequestException(
                                    "SESSION_REVISION_EXHAUSTED",
                                    "The credential revision limit has been reached."
                            );
                        }
                        // The new record has the next revision and null in its other two fields,
                        // and its scope map is returned to the caller.
                        var updatedRecord = new RevisionRecord(revisionRecord.revision + 1, null, null);
                        localStore.saveSession(updatedRecord);
                        return updatedRecord.toScopeMap();
                    }
                }
                case 1 -> {
                    var request = this.request;
                    var arguments = this.arguments;
                    return DriverSupport.refreshSession(request.activity, arguments);
                }
                case 2 -> {
                    var request = this.request;
                    var arguments = this.arguments;
                    return new CredentialSessionStore(request.activity)
                            .getScopedCredentials(arguments);
                }
                default -> {
                    var request = this.request;
                    var arguments = this.arguments;
                    return new CredentialSessionStore(request.activity)
                            .updateSession(arguments);
                }

            }

        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }

    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
