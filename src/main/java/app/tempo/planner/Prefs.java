package app.tempo.planner;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

// Réglages persistants : le choix d'écouter, et la file des commandes dictées que le JS n'a pas
// encore lues.
final class Prefs {
  private static final String ENABLED = "enabled";
  private static final String PENDING = "pending";

  private Prefs() {}

  private static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("tempo", Context.MODE_PRIVATE);
  }

  /**
   * Listening stays off until setEnabled(true) has been stored once.
   */
  static boolean enabled(Context c) { return prefs(c).getBoolean(ENABLED, false); }

  static void setEnabled(Context c, boolean on) { prefs(c).edit().putBoolean(ENABLED, on).apply(); }

  // The service (main thread) and the plugin (plugin thread) share the queue: both of its
  // read-then-write steps hold the same lock, so no command is lost or returned twice.
  static synchronized void pushPending(Context c, String command) {
    JSONArray queue = pending(c).put(command);
    prefs(c).edit().putString(PENDING, queue.toString()).apply();
  }

  static synchronized JSONArray drain(Context c) {
    JSONArray queue = pending(c);
    prefs(c).edit().remove(PENDING).apply();
    return queue;
  }

  private static JSONArray pending(Context c) {
    // A stored queue that no longer parses reads as empty, so the next push starts a fresh queue
    // rather than failing on every call.
    try { return new JSONArray(prefs(c).getString(PENDING, "[]")); }
    catch (JSONException e) { return new JSONArray(); }
  }
}
