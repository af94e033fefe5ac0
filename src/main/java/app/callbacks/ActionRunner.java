/*
 * Runnable posted by WebBridge that performs one action on a string payload, chosen by mode:
 * toggling the live service, loading the jsQR script, printing the WebView, or showing a
 * saved-to-downloads toast.
 */
package app.callbacks;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.widget.Toast;

import ir.brimebex.app.Feed;
import ir.brimebex.app.MainActivity;

public final class ActionRunner implements Runnable {

    public final String payload;
    public final WebBridge host;
private final int mode;
public ActionRunner(WebBridge host, String payload, int mode) { this.mode = mode; this.host = host; this.payload = payload; }
@Override
public void run() {
    switch (mode) {
    case 0: {
        MainActivity act = host.activity;
        // An empty payload stops the live service and schedules the feed job instead; any
        // non-empty value starts the service.
        if (payload.isEmpty()) {
            act.stopService(new Intent(act, Feed.LiveService.class));
            CallsHelper.scheduleFeedJob(act);
        } else {
            act.updateNotifications();
        }
        break;
    }
    case 1:
        // Runs the jsQR source with module loaders hidden so it registers on window.
        host.activity.webView.evaluateJavascript(
            "(function(){var module=undefined,exports=undefined,define=undefined;"
                + payload + "\n;window.jsQR=jsQR;})()",
            null);
        break;
    case 2: {
                    MainActivity act = host.activity;
                    PrintManager pm = (PrintManager) act.getSystemService(Context.PRINT_SERVICE);
                    // The background is set to white before the adapter is created from the
                    // current page.
                    act.webView.setBackgroundColor(Color.WHITE);
                    PrintDocumentAdapter adapter =
                            act.webView.createPrintDocumentAdapter(payload);
                    // The payload serves as both the adapter's document name and the print job
                    // name; the wrapper adds a step after the job finishes.
                    pm.print(payload, new PrintAdapterWrapper(host, adapter),
                            new PrintAttributes.Builder().build());
                    break;
                }
    default:
        // Any mode above 2 shows the payload as the saved file's name in a long toast.
        Toast.makeText(host.activity, "ذخیره شد در دانلودها: " + payload, Toast.LENGTH_LONG).show();
}
}
}
