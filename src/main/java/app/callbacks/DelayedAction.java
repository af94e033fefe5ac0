/*
 * Runs one of four activity steps, chosen by the step number. Step 0 fades the splash out over 320
 * ms and chains step 1 as its end action, which hides the splash and stops its animator. Step 2
 * builds the settings dialog. Any other step clears the load-error flags and reloads the start
 * page.
 */
package app.callbacks;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import ir.brimebex.app.MainActivity;

public final class DelayedAction implements Runnable {
    public final int step;
    public final MainActivity activity;
    public DelayedAction(MainActivity act, int step) { this.step = step; this.activity = act; }
    @Override public final void run() {
        switch (this.step) {
            case 0: // شروع محوشدن صفحهٔ شروع
                this.activity.splashView.animate().alpha(0f).setDuration(320L)
                    .withEndAction(new DelayedAction(this.activity, 1)).start();
                return;
            case 1: // پایان محوشدن صفحهٔ شروع
                MainActivity a = this.activity;
                a.splashView.setVisibility(View.GONE);
                // Null-checked because this step does not rely on the animator existing.
                if (a.pulseAnimator != null) a.pulseAnimator.cancel();
                return;
            case 2: // دیالوگ تنظیمات اپ (سه گزینه)
                android.content.SharedPreferences tp = this.activity.prefs;
                // The item order must match chk indexes 0 to 2: notify, instant, biometric.
                final String[] items = {"\u0627\u0639\u0644\u0627\u0646\u200c\u0647\u0627\u06cc \u0646\u0648\u0622\u067e",
"\u0627\u0639\u0644\u0627\u0646 \u0641\u0648\u0631\u06cc (\u0627\u062a\u0635\u0627\u0644 \u067e\u0633\u200c\u0632\u0645\u06cc\u0646\u0647)",
"\u0642\u0641\u0644 \u0628\u0627 \u0627\u062b\u0631 \u0627\u0646\u06af\u0634\u062a / \u0631\u0645\u0632 \u06af\u0648\u0634\u06cc"};
                // When a setting is unset, notify and instant default to on and biometric to off.
                boolean[] chk = {tp.getBoolean("notify", true),
                                 tp.getBoolean("instant", true),
                                 tp.getBoolean("biometric", false)};
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                builder.setTitle("\u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0627\u067e \u0627\u0646\u062f\u0631\u0648\u06cc\u062f");
                // The same chk array backs the dialog's checked state, the toggle listener and the
                // save listener. The toggles made in the dialog are therefore exactly what gets
                // saved on confirm.
                MultiChoiceListener choiceListener = new MultiChoiceListener(chk);
                builder.setMultiChoiceItems(items, chk, choiceListener);
                SettingsConfirmListener confirmListener = new SettingsConfirmListener(this.activity, chk);
                builder.setPositiveButton("\u0630\u062e\u06cc\u0631\u0647", confirmListener);
                // There is no negative listener, so cancel only closes the dialog and the array
                // edits are not saved.
                builder.setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", null);
                builder.create().show();
                return;
            default: // بارگذاری دوبارهٔ صفحه
                a = this.activity;
                // Both flags are reset before loading, so the outcome of the new load is tracked
                // from a clean state.
                a.loadFailed = false; a.errorShown = false;
                a.webView.loadUrl("https://app.example/index.html");
                return;
        }
    }
}
