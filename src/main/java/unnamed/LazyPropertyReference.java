/*
 * A bound property reference whose run() returns the simple class name of its receiver. Equality
 * and hashing are built from the owner, name and signature given to the base class, and equality
 * also uses the receiver.
 */
package unnamed;

public final class LazyPropertyReference extends PropertyReferenceBase implements Action, Reflected {
   public final boolean isSynthetic;

   public LazyPropertyReference(BaseNode receiver) {
      // The owner class, name and signature passed here are the values that equals, hashCode and
      // toString read.
      super(receiver, AtomicHelper.class, "classSimpleName", "getClassSimpleName(Ljava/lang/Object;)Ljava/lang/String;", true);
      this.isSynthetic = false;
   }

   @Override
   public final Object run() {
      return this.receiver.getClass().getSimpleName();
   }

   @Override
   public final boolean equals(Object other) {
      boolean result;
      if (other == this) {
         result = true;
      } else if (other instanceof LazyPropertyReference) {
         PropertyReferenceBase that = (LazyPropertyReference)other;
         if (this.getOwner().equals(that.getOwner()) && this.name.equals(that.name) && this.signature.equals(that.signature) && this.receiver.equals(that.receiver)) {
            result = true;
         } else {
            result = false;
         }
      } else if (other instanceof Reflected) {
         // Other Reflected objects decide equality themselves against the result of getReflected.
         result = other.equals(this.getReflected());
      } else {
         result = false;
      }

      return result;
   }

   /**
    * isSynthetic is false from construction, so the first call caches this object in reflected,
    * and later calls return whatever is cached.
    */
   public final Reflected getReflected() {
      Reflected result;
      if (this.isSynthetic) {
         result = this;
      } else {
         Reflected cached = this.reflected;
         result = cached;
         if (cached == null) {
            ReflectionHelper.INSTANCE.getClass();
            result = this;
            this.reflected = this;
         }
      }

      return result;
   }

   @Override
   public final int hashCode() {
      // Computes (owner × 31 + name) × 31 + signature. The receiver is left out, which stays
      // consistent with equals.
      return this.signature.hashCode() + (this.name.hashCode() + this.getOwner().hashCode() * 31) * 31;
   }

   @Override
   public final String toString() {
      Reflected reflected = this.getReflected();
      if (reflected != this) {
         return reflected.toString();
      } else {
         // Taken whenever getReflected yields this object.
         return "property " + this.name + " (Kotlin reflection is not available)";
      }
   }
}
