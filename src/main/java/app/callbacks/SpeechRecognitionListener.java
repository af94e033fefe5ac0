/*
 * Turns SpeechRecognizer callbacks into events for the activity's sendSpeechResult, named start,
 * result, error and end. A final result sends the top hypothesis with the flag "f", and a partial
 * one sends it with an empty flag. Every session that closes, whether by results or by error, is
 * followed by an "end" event.
 */
package app.callbacks;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import ir.brimebex.app.MainActivity;

import java.util.ArrayList;

public final class SpeechRecognitionListener implements RecognitionListener {
    public final MainActivity activity;
    public SpeechRecognitionListener(MainActivity act) { this.activity = act; }
    @Override public final void onReadyForSpeech(Bundle p) {
        MainActivity a = this.activity;
        a.sendSpeechResult("start", "", "");
    }
    @Override public final void onBeginningOfSpeech() {}
    @Override public final void onRmsChanged(float rms) {}
    @Override public final void onBufferReceived(byte[] b) {}
    @Override public final void onEndOfSpeech() {}

    @Override public final void onError(int code) {
        // Maps recognizer codes to error names: no match or a speech timeout becomes "no-speech",
        // missing permission becomes "not-allowed", a network failure becomes "network", and every
        // other code falls back to "audio-capture".
        String e = (code == SpeechRecognizer.ERROR_NO_MATCH
            || code == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) ? "no-speech"
            : (code == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) ? "not-allowed"
            : (code == SpeechRecognizer.ERROR_NETWORK) ? "network" : "audio-capture";
        MainActivity a = SpeechRecognitionListener.this.activity;
        a.sendSpeechResult("error", e, "");
        a.sendSpeechResult("end", "", "");
    }

    @Override public final void onResults(Bundle res) {
        ArrayList<String> results = res.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        MainActivity act = SpeechRecognitionListener.this.activity;
        if (results != null && !results.isEmpty()) act.sendSpeechResult("result", results.get(0), "f");
        act.sendSpeechResult("end", "", "");
    }

    @Override public final void onPartialResults(Bundle p) {
        ArrayList<String> r = p.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        MainActivity a = SpeechRecognitionListener.this.activity;
        // Partial hypotheses are forwarded only when the activity's partialResults flag is set.
        if (a.partialResults && r != null && !r.isEmpty()) a.sendSpeechResult("result", r.get(0), "");
    }

    @Override public final void onEvent(int t, Bundle p) {}
}
