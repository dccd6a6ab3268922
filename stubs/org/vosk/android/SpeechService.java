// Stand-in for Vosk's SpeechService (com.alphacephei:vosk-android is not served here, and there is
// no microphone): what is said is given as text through say(), by the start's "say" and by tests.
// It reaches the service listening at that moment through its recognizer, on the main looper.
package org.vosk.android;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import org.json.JSONObject;
import org.vosk.Recognizer;

public class SpeechService {
  // The service holding the microphone; null when nothing listens and what is said is lost.
  private static SpeechService listening;

  private final Recognizer recognizer;
  private RecognitionListener listener;

  /**
   * No recorder is opened; Vosk's opens the microphone here and throws IOException on failure.
   */
  public SpeechService(Recognizer recognizer, float sampleRate) throws IOException {
    this.recognizer = recognizer;
  }

  public boolean startListening(RecognitionListener listener) {
    this.listener = listener;
    listening = this;
    return true;
  }

  public boolean stop() {
    if (listening == this) listening = null;
    return true;
  }

  public void shutdown() { stop(); }

  public static void say(String speech) {
    SpeechService to = listening;
    if (to == null) return;
    String text = JSONObject.quote(to.recognizer.hear(speech));
    new Handler(Looper.getMainLooper()).post(() -> {
      to.listener.onPartialResult("{\"partial\" : " + text + "}");
      to.listener.onResult("{\"text\" : " + text + "}");
    });
  }
}
