/*
 * ConnectivityManager calls onAvailable on its own worker thread, not the UI thread, so the
 * reaction is handed off instead of being run here.
 */
package app.callbacks;

import android.net.ConnectivityManager;
import android.net.Network;

import ir.brimebex.app.MainActivity;

public final class NetworkAvailableCallback extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;
    public NetworkAvailableCallback(MainActivity a) { activity = a; }
    // بازگشت شبکه → ارسال کار به handler اکتیویتی
    
    @Override public final void onAvailable(Network network) {
        activity.mainHandler.post(new PageAction(activity, "", "", 3));
    }
}
