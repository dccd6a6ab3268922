/*
 * Calls the TempoVoice plugin's methods as the web side does, through TempoHarness, and checks the
 * replies, files, service and activities that follow. Start runs through the permission requests
 * one at a time, then installs the model from the loopback server. It replies only after both
 * answers and the install, and starts the foreground service. Other tests cover the install
 * failing, stop from the web side or from the notification, and the fallback in
 * openBatterySettings.
 */
package app.tempo.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.provider.Settings;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TempoVoicePluginTest {
  private TempoHarness tempo;

  @Before public void open() throws Exception { tempo = new TempoHarness(false); }

  @After public void close() { tempo.close(); }

  private JSONObject status() throws Exception { return tempo.call("status", "{}").getJSONObject("data"); }

  /**
   * Grants both permissions up front, so start asks for none and its reply comes straight back.
   */
  private JSONObject startGranted() throws Exception {
    shadowOf(tempo.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    return tempo.call("start", "{}");
  }

  @Test
  public void statusAnswersThroughTheJsBridge() throws Exception {
    // On a fresh install every flag is false: nothing enabled, no service, no model, no battery
    // exemption.
    JSONObject status = status();
    assertFalse(status.getBoolean("enabled"));
    assertFalse(status.getBoolean("running"));
    assertFalse(status.getBoolean("modelReady"));
    assertFalse(status.getBoolean("batteryFree"));
  }

  @Test
  public void startOnAFreshInstallDownloadsTheModelThenStartsTheService() throws Exception {
    String progress = tempo.send("addListener", "{\"eventName\":\"modelProgress\"}");
    String start = tempo.send("start", "{}");
    tempo.answer(true); // microphone
    // No reply yet, because the notification permission is still to be asked.
    assertTrue(tempo.replies(start).isEmpty());
    tempo.answer(true); // notifications

    List<JSONObject> events = tempo.replies(progress);
    int last = -1;
    for (JSONObject event : events) {
      int percent = event.getJSONObject("data").getInt("percent");
      // Percents must rise strictly up to 90, and 100 may come at any point or repeat. For example
      // 0, 30, 90, 100 passes, while 30 then 30 fails.
      assertTrue(event.toString(), percent > last && percent <= 90 || percent == 100);
      last = percent;
    }
    assertEquals(100, last);
    assertTrue(new File(tempo.app.getFilesDir(), "vosk-fr/.ready").exists());
    // The archive's entry "vosk-model-small-fr-0.22/conf/model.conf" lands at
    // vosk-fr/conf/model.conf, without the top folder.
    assertTrue(new File(tempo.app.getFilesDir(), "vosk-fr/conf/model.conf").exists());
    JSONObject started = tempo.replies(start).get(0).getJSONObject("data");
    assertTrue(started.getBoolean("enabled"));
    assertTrue(started.getBoolean("modelReady"));
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, tempo.service().getForegroundServiceType());
    // Notification 42 is the one posted when the service goes to the foreground.
    assertEquals(42, shadowOf(tempo.service()).getLastForegroundNotificationId());
    assertTrue(status().getBoolean("running"));
  }

  @Test
  public void startIsRejectedWhenTheMicrophoneIsRefused() throws Exception {
    String start = tempo.send("start", "{}");
    tempo.answer(false);
    JSONObject reply = tempo.replies(start).get(0);
    assertFalse(reply.getBoolean("success"));
    assertTrue(reply.toString(), reply.getJSONObject("error").getString("message").startsWith("Micro refusé : "));
    assertNull(tempo.service());
    assertFalse(status().getBoolean("enabled"));
  }

  @Test
  public void startIsRejectedWhenTheModelCannotBeInstalled() throws Exception {
    File filesDir = tempo.app.getFilesDir();
    // With nothing to serve, the model's server answers 404.
    TempoHarness.served = null; // 404
    JSONObject reply = startGranted();
    assertTrue(reply.toString(), reply.getJSONObject("error").getString("message")
        .startsWith("Téléchargement du modèle vocal impossible"));

    // The "../x" entry points outside the model folder. Start must fail, write no "x" in filesDir
    // and leave no vosk-fr folder behind.
    TempoHarness.served = TempoHarness.zip(TempoHarness.MODEL + "conf/model.conf", TempoHarness.MODEL + "../x");
    assertFalse(tempo.call("start", "{}").getBoolean("success"));
    assertFalse(new File(filesDir, "x").exists());
    assertFalse(new File(filesDir, "vosk-fr").exists());
    assertNull(tempo.service());
    assertFalse(status().getBoolean("modelReady"));
  }

  @Test
  public void stopFromTheWebSideOrTheNotification() throws Exception {
    VoskModel.dir(tempo.app).mkdirs();
    // The ".ready" marker makes start skip the download.
    new File(VoskModel.dir(tempo.app), ".ready").createNewFile();
    assertTrue(startGranted().getJSONObject("data").getBoolean("enabled"));
    assertFalse(tempo.call("stop", "{}").getJSONObject("data").getBoolean("enabled"));
    assertNull(tempo.service());

    startGranted();
    // Sends the PendingIntent of the "Arrêter" action on notification 42; the service stops and
    // the enabled choice is cleared.
    tempo.tap("Arrêter");
    assertNull(tempo.service());
    JSONObject status = status();
    assertFalse(status.getBoolean("enabled"));
    assertFalse(status.getBoolean("running"));
  }

  @Test
  public void openBatterySettingsAsksForThisAppOrOpensTheList() throws Exception {
    tempo.call("openBatterySettings", "{}");
    // The first call starts the per-app request, addressed with a "package:" URI.
    Intent asked = tempo.activities.get(0);
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
    assertEquals("package:app.tempo.planner", asked.getDataString());

    // A device without the per-app request: only the general list resolves.
    shadowOf(tempo.app).checkActivities(true);
    ComponentName list = new ComponentName("com.android.settings", "BatteryList");
    shadowOf(tempo.app.getPackageManager()).addActivityIfNotPresent(list);
    IntentFilter filter = new IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
    // Implicit intents passed to startActivity resolve only to filters with CATEGORY_DEFAULT.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(tempo.app.getPackageManager()).addIntentFilterForActivity(list, filter);
    assertTrue(tempo.call("openBatterySettings", "{}").getBoolean("success"));
    // Index 0 is the first call's request; the failed per-app request adds nothing, and the list
    // is the second.
    assertEquals(2, tempo.activities.size());
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, tempo.activities.get(1).getAction());
  }
}
