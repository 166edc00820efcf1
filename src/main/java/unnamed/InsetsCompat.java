/*
 * Holds immutable left, top, right and bottom inset values with value equality, built from
 * platform Insets through fromInsets or from raw ints through of, which reuses one shared all-zero
 * instance.
 */
package unnamed;

import android.graphics.Insets;

public final class InsetsCompat {
   /**
    * The shared instance that of returns for four zeros; it equals any other all-zero
    * InsetsCompat.
    */
   public static final InsetsCompat ZERO = new InsetsCompat(0, 0, 0, 0);
   public final int bottom;
   public final int left;
   public final int right;
   public final int top;

   /**
    * The constructor does not reuse ZERO, so a new instance with four zero fields is a distinct
    * object that still compares equal.
    */
   public InsetsCompat(int left, int top, int right, int bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
   }

   /**
    * All-zero values return the shared ZERO, so callers must compare with equals rather than
    * identity.
    */
   public static InsetsCompat of(int left, int top, int right, int bottom) {
      InsetsCompat insets;
      if (left == 0 && top == 0 && right == 0 && bottom == 0) {
         insets = ZERO;
      } else {
         insets = new InsetsCompat(left, top, right, bottom);
      }

      return insets;
   }

   public static InsetsCompat fromInsets(Insets insets) {
      return of(insets.left, insets.top, insets.right, insets.bottom);
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (other != null && InsetsCompat.class == other.getClass()) {
         InsetsCompat that = (InsetsCompat)other;
         if (this.bottom != that.bottom) {
            return false;
         } else if (this.left != that.left) {
            return false;
         } else if (this.right != that.right) {
            return false;
         } else {
            return this.top == that.top;
         }
      } else {
         return false;
      }
   }

   @Override
   public final int hashCode() {
      // Example: (1,2,3,4) gives ((1*31+2)*31+3)*31+4 = 31810. Large values wrap on overflow.
      return ((this.left * 31 + this.top) * 31 + this.right) * 31 + this.bottom;
   }

   @Override
   public final String toString() {
      // For example, (1,2,3,4) prints Insets{left=1, top=2, right=3, bottom=4}.
      return "Insets{left=" + this.left + ", top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + "}";
   }
}
