// Stand-in for Vosk's RecognitionListener (com.alphacephei:vosk-android is not served here): the
// callbacks that SpeechService calls on the main thread.
package org.vosk.android;

public interface RecognitionListener {
  void onPartialResult(String hypothesis);

  void onResult(String hypothesis);

  void onFinalResult(String hypothesis);

  void onError(Exception exception);

  void onTimeout();
}
