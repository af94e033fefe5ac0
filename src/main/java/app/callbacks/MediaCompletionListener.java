/*
 * Ends playback through CallsHelper when a MediaPlayer reports it has finished.
 */
package app.callbacks;

import android.media.MediaPlayer;

public final class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
    @Override public final void onCompletion(MediaPlayer p) { CallsHelper.stopPlayback(); }
}
