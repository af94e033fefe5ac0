/*
 * Forwards every click on the view it is attached to into MainActivity.authenticateBiometric,
 * whichever view was clicked.
 */
package app.callbacks;

import android.view.View;

import ir.brimebex.app.MainActivity;

public final class MainActivityClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public MainActivityClickListener(MainActivity act) { this.activity = act; }
    @Override public final void onClick(View v) {
        activity.authenticateBiometric();
    }
}
