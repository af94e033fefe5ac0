/*
 * Writes each toggle into the shared boolean array at the clicked item's index, so the array
 * always mirrors the dialog.
 */
package app.callbacks;

import android.content.DialogInterface;

public final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] checked;
    public MultiChoiceListener(boolean[] checked) { this.checked = checked; }
    @Override public final void onClick(DialogInterface di, int w, boolean c) {
        this.checked[w] = c;
    }
}
