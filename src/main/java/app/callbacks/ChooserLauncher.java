/*
 * Runnable that opens the system chooser for a prepared intent; mode 0 uses the share title and
 * any other mode uses the send-file title.
 */
package app.callbacks;

import android.content.Intent;

public final class ChooserLauncher implements Runnable {

    public final Intent intent;
    public final WebBridge host;
private final int mode;
public ChooserLauncher(WebBridge host, Intent intent, int mode) { this.mode = mode; this.host = host; this.intent = intent; }
@Override
public void run() {
    switch (mode) {
    case 0:
        host.activity.startActivity(Intent.createChooser(intent, "اشتراک‌گذاری"));
        break;
    default:
        host.activity.startActivity(Intent.createChooser(intent, "ارسال فایل"));
}
}
}
