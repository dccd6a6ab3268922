/*
 * Exposes the listener service to the web app as the TempoVoice Capacitor plugin. start runs a
 * chain of steps: microphone permission, notification permission on Android 13 and later, then a
 * model download if needed, before starting the foreground service. Each step continues only if
 * the previous one succeeds, except that a refused notification permission still proceeds. The
 * service reports new commands through the static signal, which emits an empty "command" event; JS
 * then calls drainPending to read the queued text from Prefs. status, start and stop resolve with
 * the enabled preference, the running flag, model readiness and battery exemption.
 */
package app.tempo.planner;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONArray;

// Pont JS ↔ service. API : start, stop, status, drainPending, openBatterySettings.
// Évènements : "command" (nouvelle commande dictée), "modelProgress" ({percent}).
@CapacitorPlugin(
  name = "TempoVoice",
  permissions = {
    @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO }),
    @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
  }
)
public class TempoVoicePlugin extends Plugin {
  // Last loaded plugin instance; signal does nothing while it is null, and commands then wait in
  // Prefs.
  private static TempoVoicePlugin instance;

  @Override public void load() { instance = this; }

  // Appelé par le service quand il a enregistré une nouvelle commande.
  static void signal() {
    // The event carries no text; listeners must call drainPending to read it.
    if (instance != null) instance.notifyListeners("command", new JSObject());
  }

  // ─── start : micro, puis modèle, puis service ───
  @PluginMethod
  public void start(PluginCall call) {
    if (getPermissionState("microphone") != PermissionState.GRANTED) {
      // Capacitor calls the method named by the third argument once the user answers, so the
      // string must match afterMicrophone.
      requestPermissionForAlias("microphone", call, "afterMicrophone");
      return;
    }
    askNotificationsThenStart(call);
  }

  @PermissionCallback
  private void afterMicrophone(PluginCall call) {
    if (getPermissionState("microphone") != PermissionState.GRANTED) {
      call.reject("Micro refusé : autorise-le dans les réglages d'Android.");
      return;
    }
    askNotificationsThenStart(call);
  }

  private void askNotificationsThenStart(PluginCall call) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && getPermissionState("notifications") != PermissionState.GRANTED) {
      requestPermissionForAlias("notifications", call, "afterNotifications");
      return; // si refusé, le service tourne quand même mais sa notif reste masquée
    }
    ensureModelThenStart(call);
  }

  @PermissionCallback
  private void afterNotifications(PluginCall call) { ensureModelThenStart(call); }

  private void ensureModelThenStart(PluginCall call) {
    final Context c = getContext();
    // If the model is installed, the service starts at once on the calling thread.
    if (VoskModel.ready(c)) { startService(call); return; }

    // The blocking download runs on its own thread; progress events fire from it, and startService
    // goes back to the UI thread.
    new Thread(() -> {
      try {
        VoskModel.download(c, percent -> {
          JSObject d = new JSObject();
          d.put("percent", percent);
          // Values go from 0 to 90 while downloading, then 100 once installed.
          notifyListeners("modelProgress", d);
        });
        getActivity().runOnUiThread(() -> startService(call));
      } catch (Exception e) {
        // Any failure, including a bad HTTP status or a failed install, rejects start without
        // touching the enabled preference.
        call.reject("Téléchargement du modèle vocal impossible. Vérifie ta connexion et réessaie.");
      }
    }, "tempo-model").start();
  }

  private void startService(PluginCall call) {
    Context c = getContext();
    // The preference is set before the service starts, so status reports enabled at once.
    Prefs.setEnabled(c, true);
    ContextCompat.startForegroundService(c, new Intent(c, TempoListenerService.class));
    // Resolves right after the start request, so running may still read false until the service's
    // onStartCommand runs.
    call.resolve(statusObject());
  }

  // ─── stop ───
  @PluginMethod
  public void stop(PluginCall call) {
    Context c = getContext();
    Prefs.setEnabled(c, false);
    // If the service is running, stopService leads to onDestroy, which clears running and releases
    // the microphone and model.
    c.stopService(new Intent(c, TempoListenerService.class));
    call.resolve(statusObject());
  }

  // ─── status ───
  @PluginMethod
  public void status(PluginCall call) {
    call.resolve(statusObject());
  }

  // ─── drainPending : récupère les commandes accumulées par la webview absente ───
  @PluginMethod
  public void drainPending(PluginCall call) {
    JSONArray taken = Prefs.drain(getContext());
    JSArray out = new JSArray();
    // Copies each entry as a string into a JS array; an empty queue resolves with an empty
    // commands array.
    for (int i = 0; i < taken.length(); i++) out.put(taken.optString(i));
    JSObject res = new JSObject();
    res.put("commands", out);
    call.resolve(res);
  }

  // ─── openBatterySettings : exempter Tempo de l'optimisation batterie ───
  @PluginMethod
  public void openBatterySettings(PluginCall call) {
    Context c = getContext();
    Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
      Uri.parse("package:" + c.getPackageName()));
    // NEW_TASK allows starting from the plugin's context, which may not be an activity.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // If the per-app request cannot be started, the catch falls back to the general battery
    // optimization list.
    try { c.startActivity(i); }
    catch (Exception e) {
      c.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
    // Resolves without waiting for the user's choice; batteryFree in status shows the result.
    call.resolve();
  }

  private JSObject statusObject() {
    Context c = getContext();
    PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
    JSObject r = new JSObject();
    r.put("enabled", Prefs.enabled(c));
    r.put("running", TempoListenerService.running);
    r.put("modelReady", VoskModel.ready(c));
    // A null PowerManager counts as not exempt.
    r.put("batteryFree", pm != null && pm.isIgnoringBatteryOptimizations(c.getPackageName()));
    return r;
  }
}
