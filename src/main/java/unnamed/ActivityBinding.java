/*
 * Holds an activity and its layout listener, plus a mutable display-features field that the
 * constructor leaves null.
 */
package unnamed;

import android.app.Activity;
import java.util.concurrent.Executor;

public final class ActivityBinding {
    public final Activity activity;
    public final LayoutListener callbacks;
    public DisplayFeaturesInfo features;

    public ActivityBinding(Activity activity, Executor displayFeaturesUtil, LayoutListener callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
    }
}
