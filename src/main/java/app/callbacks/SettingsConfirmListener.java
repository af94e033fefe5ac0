/*
 * Saves the three settings toggles when the dialog is confirmed, then has the activity apply them
 * again.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import ir.brimebex.app.Feed.LiveService;
import ir.brimebex.app.MainActivity;

public final class SettingsConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final boolean[] checked;
    public SettingsConfirmListener(MainActivity act, boolean[] checked) {
        this.activity = act; this.checked = checked;
    }
    @Override public final void onClick(DialogInterface d, int w) {
        MainActivity a = this.activity;
        boolean[] chk = this.checked;
        if (chk[2] && !a.isDeviceSecure()) { // اثرانگشت بی‌صفحه‌قفل → رد + راهنما
            Toast.makeText(a, "\u0627\u0628\u062a\u062f\u0627 \u0628\u0631\u0627\u06cc \u06af\u0648\u0634\u06cc \u0642\u0641\u0644 \u0635\u0641\u062d\u0647 (\u0631\u0645\u0632/\u0627\u062b\u0631 \u0627\u0646\u06af\u0634\u062a) \u062a\u0639\u0631\u06cc\u0641 \u06a9\u0646\u06cc\u062f", Toast.LENGTH_LONG).show();
            // Biometric lock is switched off before saving, so it is never stored as enabled on a
            // device without a screen lock.
            chk[2] = false;
        }
        // Index 0 is notify, 1 is instant and 2 is biometric, matching the dialog's item order.
        a.prefs.edit().putBoolean("notify", chk[0])
                                      .putBoolean("instant", chk[1])
                                      .putBoolean("biometric", chk[2]).apply();
        // Turning instant off stops the live service at once. Turning it on does not start the
        // service here.
        if (!chk[1]) a.stopService(new Intent(a, LiveService.class));
        a.updateNotifications();
    }
}
