/*
 * Print adapter that forwards every lifecycle call to the WebView's adapter unchanged. It adds one
 * step after onFinish: it posts a runnable built from this wrapper to the activity's handler, so
 * follow-up work runs on that handler's thread once printing is done.
 */
package app.callbacks;

import android.os.Bundle;
import android.print.PrintDocumentAdapter;

public final class PrintAdapterWrapper extends PrintDocumentAdapter {

    public final PrintDocumentAdapter delegate;
    public final WebBridge host;

    public PrintAdapterWrapper(WebBridge host, PrintDocumentAdapter delegate) {
        this.delegate = delegate;
        this.host = host;
    }

    @Override
    public void onStart() {
        delegate.onStart();
    }

    @Override
    public void onLayout(android.print.PrintAttributes oldAttributes,
                         android.print.PrintAttributes newAttributes,
                         android.os.CancellationSignal cancellationSignal,
                         LayoutResultCallback callback, Bundle extras) {
        delegate.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras);
    }

    @Override
    public void onWrite(android.print.PageRange[] pages,
                        android.os.ParcelFileDescriptor destination,
                        android.os.CancellationSignal cancellationSignal,
                        WriteResultCallback callback) {
        delegate.onWrite(pages, destination, cancellationSignal, callback);
    }

    @Override
    public void onFinish() {
        delegate.onFinish();
        // Posting instead of running inline lets onFinish return to the print framework first.
        host.activity.mainHandler.post(new PageAction(host.activity, "", "", 4));
    }
}
