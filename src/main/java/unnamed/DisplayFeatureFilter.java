package unnamed;

import androidx.window.sidecar.SidecarDisplayFeature;

/**
 * Adapter whose invoke() applies isInvalidFold to an untyped argument.
 */
public final class DisplayFeatureFilter extends ArityLambda implements UnaryFunction {
   public static final DisplayFeatureFilter INSTANCE = new DisplayFeatureFilter(1);

   public DisplayFeatureFilter(int arity) {
      super(arity);
   }

   // True for features that are not folds or whose bounds are empty.
   public final Boolean isInvalidFold(SidecarDisplayFeature feature) {
      boolean invalid = true;
      if (feature.getType() == 1) {
         int zeroWidth;
         if (feature.getRect().width() == 0) {
            zeroWidth = 1;
         } else {
            zeroWidth = 0;
         }

         // A feature of type 1 passes only when its rect has both nonzero width and nonzero
         // height. A rect that is zero in either direction counts as invalid.
         if (zeroWidth == 0 && feature.getRect().height() != 0) {
            invalid = false;
         }
      }

      return invalid;
   }

   @Override
   public final Object invoke(Object feature) {
      // A non-SidecarDisplayFeature argument fails the cast with ClassCastException.
      return this.isInvalidFold((SidecarDisplayFeature)feature);
   }
}
