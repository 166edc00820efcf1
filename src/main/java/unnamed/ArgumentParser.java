package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/** Checks on the arguments of channel calls. */
public final class ArgumentParser {
    private ArgumentParser() {
    }

    /** The identity hash of value in hex, as in "Task[Job@1b6d3586]". */
    public static String hashString(Object value) {
        return Integer.toHexString(System.identityHashCode(value));
    }

    /**
     * The continuation as its context's dispatcher (CoroutineDispatcher) resumes it: wrapped in a
     * DispatchedContinuation, or itself when the context names no dispatcher.
     */
    public static ContinuationCaller intercept(FunctionArityBase continuation) {
        ExecutionContext context = continuation.context;
        Object dispatcher = context == null ? null : context.get(CoroutineDispatcher.class);
        return dispatcher == null ? continuation : new DispatchedContinuation((CoroutineDispatcher) dispatcher, continuation);
    }

    /**
     * Accepts an Integer or a Long; anything else fails with INVALID_ARGUMENT naming the argument.
     */
    public static long requireLong(Object value, String name) {
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new RequestException("INVALID_ARGUMENT", name + " must be an integer.");
        }
        return ((Number) value).longValue();
    }

    /**
     * Validates a document origin: exactly the keys of Origin.KEYS, the four ids matching
     * CredentialSessionStore.idPattern and both epochs integers from 1 to 2^53 - 1; anything else
     * fails with INVALID_ARGUMENT. The identity keeps the keys in canonical order with the epochs
     * as Long, so the same origin gives the same identity and id whether it comes from Dart or from
     * a ledger record. A document's origin also names its order and stop (orderId, stopId, which
     * ReceiptSyncTask compares with the receipt): ids too, kept in the attributes, not the
     * identity.
     */
    public static Origin parseDocumentOrigin(Map origin) {
        HashSet keys = new HashSet(origin.keySet());
        keys.removeAll(Arrays.asList("orderId", "stopId"));
        if (!keys.equals(new HashSet(Arrays.asList(Origin.KEYS)))) {
            throw new RequestException("INVALID_ARGUMENT", "An immutable document origin is required.");
        }
        LinkedHashMap identity = new LinkedHashMap();
        StringBuilder canonical = new StringBuilder();
        for (int index = 0; index < Origin.KEYS.length; index++) {
            String key = Origin.KEYS[index];
            Object value = origin.get(key);
            // The first four keys are ids, the last two epochs.
            if (index >= 4) {
                long epoch = value instanceof Integer || value instanceof Long ? ((Number) value).longValue() : 0L;
                if (epoch < 1L || epoch > 9007199254740991L) {
                    throw new RequestException("INVALID_ARGUMENT", "An immutable document origin is required.");
                }
                value = Long.valueOf(epoch);
            } else if (!(value instanceof String) || !CredentialSessionStore.idPattern.matches((String) value)) {
                throw new RequestException("INVALID_ARGUMENT", "An immutable document origin is required.");
            }
            identity.put(key, value);
            canonical.append(key).append('=').append(value).append('\n');
        }
        String id;
        try {
            id = ProfileInstallerCodec.sha256Hex(canonical.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
        LinkedHashMap attributes = new LinkedHashMap(identity);
        for (String key : new String[]{"orderId", "stopId"}) {
            Object value = origin.get(key);
            if (origin.containsKey(key) && !(value instanceof String && CredentialSessionStore.idPattern.matches((String) value))) {
                throw new RequestException("INVALID_ARGUMENT", "An immutable document origin is required.");
            }
            if (value != null) {
                attributes.put(key, value);
            }
        }
        return new Origin(id, Collections.unmodifiableMap(identity), Collections.unmodifiableMap(attributes));
    }
}
