/*
 * Tracks the result of the biometric prompt for MainActivity. Both outcomes clear authInProgress so
 * a later prompt can be shown, and only success hides the lock view and resets pausedAt to 0.
 */
package app.callbacks;

import android.hardware.biometrics.BiometricPrompt;
import android.view.View;

import ir.brimebex.app.MainActivity;

public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final MainActivity activity;
    public BiometricAuthCallback(MainActivity act) { this.activity = act; }
    @Override public final void onAuthenticationError(int code, CharSequence msg) {
        // خطا یا لغو → لایهٔ قفل باقی می‌ماند.
        this.activity.authInProgress = false;
    }

    @Override public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult res) {
        MainActivity a = this.activity;
        a.authInProgress = false;
        a.lockView.setVisibility(View.GONE);
        a.pausedAt = 0;
    }
}
