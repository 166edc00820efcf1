package unnamed;

import android.app.Activity;

public final class ActivityBinding {
    public final Activity activity;
    public final Callback2 callbacks;
    /**
     * Null until assigned after construction.
     */
    public DisplayFeaturesInfo features;

    public ActivityBinding(Activity activity, Context2 displayFeaturesUtil, Callback2 callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
    }
}
