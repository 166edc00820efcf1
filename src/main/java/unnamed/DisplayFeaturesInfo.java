/*
 * Wraps a list of display features as a value object. Equality and hash code come only from the
 * list, and equals requires the exact same class, so subclasses never compare equal. toString
 * joins the list with ", " between a fixed prefix and suffix through ListJoiner.
 */
package unnamed;

import java.util.List;

public final class DisplayFeaturesInfo {
    public final List displayFeatures;

    public DisplayFeaturesInfo(List displayFeatures) {
        this.displayFeatures = displayFeatures;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // The getClass comparison rejects subclasses, which keeps equals symmetric with the
        // list-based hashCode.
        if (object != null && DisplayFeaturesInfo.class.equals(object.getClass())) {
            DisplayFeaturesInfo other = (DisplayFeaturesInfo) object;
            return this.displayFeatures.equals(other.displayFeatures);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.displayFeatures.hashCode();
    }

    @Override
    public final String toString() {
        return ListJoiner.joinToString(this.displayFeatures, ", ", "WindowLayoutInfo{ DisplayFeatures[", "] }", null, 56);
    }
}
