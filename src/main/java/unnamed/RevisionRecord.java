/*
 * A value type pairing a revision number with optional identity and workspace maps. Equality,
 * hashing and toString cover all three fields, and toScopeMap reduces the record to its revision
 * plus each map's "scope" entry.
 */
package unnamed;

import java.util.Map;
import java.util.Objects;

public final class RevisionRecord {
   public final long revision;
   public final Map identity;
   public final Map workspace;

   public RevisionRecord(long revision, Map identity, Map workspace) {
      this.revision = revision;
      this.identity = identity;
      this.workspace = workspace;
   }

   /**
    * A null map still produces its key, with a null value. For example, revision 7, identity
    * {scope=A} and a null workspace give {revision=7, identityScope=A, workspaceScope=null}.
    */
   public final Map toScopeMap() {
      KeyValue revisionEntry = new KeyValue("revision", this.revision);
      Map identity = this.identity;
      Object identityScope;
      if (identity != null) {
         identityScope = identity.get("scope");
      } else {
         identityScope = null;
      }

      KeyValue identityEntry = new KeyValue("identityScope", identityScope);
      Map workspace = this.workspace;
      Object workspaceScope;
      if (workspace != null) {
         workspaceScope = workspace.get("scope");
      } else {
         workspaceScope = null;
      }

      return MapBuilders.linkedMapOf(revisionEntry, identityEntry, new KeyValue("workspaceScope", workspaceScope));
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof RevisionRecord)) {
         return false;
      } else {
         RevisionRecord that = (RevisionRecord)other;
         if (this.revision != that.revision) {
            return false;
         } else if (!Objects.equals(this.identity, that.identity)) {
            return false;
         } else if (!Objects.equals(this.workspace, that.workspace)) {
            return false;
         } else {
            return true;
         }
      }
   }

   @Override
   public final int hashCode() {
      // Null maps contribute 0. For example, revision 5 with both maps null gives (5 × 31 + 0) ×
      // 31 + 0 = 4805.
      int revisionHash = Long.hashCode(this.revision);
      Map map = this.identity;
      int zero = 0;
      int identityHash;
      if (map == null) {
         identityHash = 0;
      } else {
         identityHash = map.hashCode();
      }

      map = this.workspace;
      int workspaceHash = zero;
      if (map != null) {
         workspaceHash = map.hashCode();
      }

      return (revisionHash * 31 + identityHash) * 31 + workspaceHash;
   }

   @Override
   public final String toString() {
      long revision = this.revision;
      Map identity = this.identity;
      Map workspace = this.workspace;
      // Produces, for example, "Record(revision=5, identity=null, workspace=null)".
      StringBuilder builder = new StringBuilder("Record(revision=");
      builder.append(revision);
      builder.append(", identity=");
      builder.append(identity);
      builder.append(", workspace=");
      builder.append(workspace);
      builder.append(")");
      return builder.toString();
   }
}
