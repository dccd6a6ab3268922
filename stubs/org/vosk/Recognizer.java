// Stand-in for Vosk's Recognizer (no recognizer library or speech model can be had here): what is
// "said" comes as text (SpeechService.say) and is heard as Vosk writes it, in lower case without
// punctuation; with a grammar, a word that none of its phrases holds comes out as "[unk]". Each
// recognizer holds native memory in Vosk until close(); unclosed() counts those still held.
package org.vosk;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class Recognizer {
  private static int unclosed;
  private final Set<String> words; // null: free dictation
  private boolean closed;

  /**
   * The model and sample rate are ignored here; Vosk decodes audio with them.
   */
  public Recognizer(Model model, float sampleRate) { words = null; unclosed++; }

  public Recognizer(Model model, float sampleRate, String grammar) {
    words = new HashSet<>();
    try {
      JSONArray phrases = new JSONArray(grammar);
      for (int i = 0; i < phrases.length(); i++) words.addAll(Arrays.asList(phrases.getString(i).split(" ")));
    } catch (JSONException e) {
      throw new IllegalArgumentException("Invalid grammar: " + grammar, e);
    }
    unclosed++;
  }

  public void close() {
    if (!closed) unclosed--;
    closed = true;
  }

  public static int unclosed() { return unclosed; }

  /** The text heard in what was said. */
  public String hear(String speech) {
    StringBuilder text = new StringBuilder();
    for (String w : speech.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}']+")) {
      if (w.isEmpty()) continue;
      if (text.length() > 0) text.append(' ');
      text.append(words == null || words.contains(w) ? w : "[unk]");
    }
    return text.toString();
  }
}
