package unnamed;

import java.util.Map;

/**
 * A validated, immutable document origin, built by ArgumentParser.parseDocumentOrigin from the map
 * Dart sends or from the origin stored in a ledger record.
 * - identity: the canonical map (ids as strings, epochs as Long, fixed key order). The ledger
 *   stores it as a record's "origin" and compares it with Objects.equals, so an origin decoded
 *   from Dart (Integer or Long numbers) and one read back from ledger JSON compare equal.
 * - attributes: the validated map echoed back to Dart as "origin".
 * - id: the lowercase SHA-256 hex of the canonical identity; path-safe, so it names the blob
 *   directory and labels the blob encryption.
 */
public final class Origin {
    /** The origin keys, in canonical order. */
    public static final String[] KEYS = {"assignmentId", "companyId", "membershipId", "installationId", "workspaceEpoch", "deviceEpoch"};
    public final String id;
    public final Map identity;
    public final Map attributes;

    public Origin(String id, Map identity, Map attributes) {
        this.id = id;
        this.identity = identity;
        this.attributes = attributes;
    }
}
