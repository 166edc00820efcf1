/*
 * Answers a system UI visibility change by posting a SystemUiVisibilityTask, holding this listener
 * and the new flags, to the view's queue, so the handling runs after the callback returns.
 */
package unnamed;

import android.view.View;

public final class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    public final SystemUiController owner;
    public final View view;


    public SystemUiVisibilityListener(SystemUiController owner, View view) {
        this.owner = owner;
        this.view = view;
    }


    @Override
    public final void onSystemUiVisibilityChange(int visibility) {

        var update = new SystemUiVisibilityTask(this, visibility);

        view.post(update);

    }


}
