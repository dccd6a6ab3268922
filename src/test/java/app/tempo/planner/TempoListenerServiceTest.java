/*
 * Drives TempoListenerService through TempoHarness. Each test starts with the microphone and
 * notification permissions granted, the model folder marked ready, a JS listener on "command"
 * events and a start call, then speaks text with say and lets device time run with pass. Checks
 * read the text of notification 42 (or 43), count the command events that reached the listener,
 * and drain the queue with drainPending. The last test builds services directly to see the
 * notifications for each failure.
 */
package app.tempo.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.vosk.Recognizer;

@RunWith(RobolectricTestRunner.class)
public class TempoListenerServiceTest {
  private TempoHarness tempo;
  private String commands;

  @Before
  public void startListening() throws Exception {
    tempo = new TempoHarness(false);
    shadowOf(tempo.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    // With the "conf" folder and the ".ready" marker in place, the model counts as installed, so
    // start needs no download.
    new File(VoskModel.dir(tempo.app), "conf").mkdirs();
    new File(VoskModel.dir(tempo.app), ".ready").createNewFile();
    // The callbackId is kept because each command event is one more reply under it.
    commands = tempo.send("addListener", "{\"eventName\":\"command\"}");
    tempo.call("start", "{}");
  }

  @After public void close() { tempo.close(); }

  private String notification(int id) {
    Notification n = shadowOf(tempo.app.getSystemService(NotificationManager.class)).getNotification(id);
    return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
  }

  /**
   * The queue comes back as JSON text, so an empty queue compares as "[]".
   */
  private String drain() throws Exception {
    return tempo.call("drainPending", "{}").getJSONObject("data").getJSONArray("commands").toString();
  }

  @Test
  public void aDictatedTaskIsQueuedForTheWebSide() throws Exception {
    // Recognizer's count is static and carries over between tests, so it is compared against this
    // baseline; held includes the wake-word recognizer already open.
    int held = Recognizer.unclosed();
    tempo.say("Ok Tempo");
    tempo.pass(200);
    tempo.say("acheter du pain");
    // The 1500 ms after the dictated words let the dictation end on silence and queue its text.
    tempo.pass(1500);
    assertEquals("Noté : « acheter du pain »", notification(42));
    assertEquals(1, tempo.replies(commands).size());

    // The wake word is listened for again; before any speech, the dictation waits up to 5 s.
    tempo.say("ok tempo");
    tempo.pass(3000);
    // Said 3 s into the 5 s wait, so the dictation takes it; it is heard as "tempo appeler paul"
    // and queued as "appeler paul", without the leading wake word.
    tempo.say("Tempo, appeler Paul");
    tempo.pass(1300);
    assertEquals(2, tempo.replies(commands).size());
    assertEquals("[\"acheter du pain\",\"appeler paul\"]", drain());
    // The first drain emptied the queue.
    assertEquals("[]", drain());

    // Each recognizer is closed when its listening ends, the dictation's too when stopped midway.
    tempo.pass(300);
    assertEquals(held, Recognizer.unclosed());
    tempo.say("ok tempo");
    tempo.pass(200);
    tempo.call("stop", "{}");
    // After stop, the dictation's recognizer and the wake-word one counted in held are both
    // closed, one below the baseline.
    assertEquals(held - 1, Recognizer.unclosed());
  }

  @Test
  public void nothingIsQueuedWithoutTheWakeWordOrWithOnlyIt() throws Exception {
    tempo.say("acheter du pain");
    tempo.pass(2000);
    tempo.say("ok tempo");
    tempo.pass(200);
    tempo.say("ok tempo");
    // 6000 ms exceeds the 5 s wait after a second lone wake word, so the dictation ends with
    // nothing to queue.
    tempo.pass(6000);
    assertEquals("Dis « Ok Tempo » puis ta tâche", notification(42));
    assertEquals(0, tempo.replies(commands).size());
    assertEquals("[]", drain());
  }

  @Test
  public void theNotificationSaysWhyItCannotListen() throws Exception {
    tempo.call("stop", "{}");
    // Android restarts the sticky service after the model was removed.
    new File(VoskModel.dir(tempo.app), ".ready").delete();
    // Built apart from the harness, as Android's restart of the service with startCommand(0, 1).
    ServiceController<TempoListenerService> service =
        Robolectric.buildService(TempoListenerService.class).create().startCommand(0, 1);
    assertEquals("Ouvre Tempo pour installer le modèle vocal", notification(42));
    service.destroy();

    // Android refuses the microphone in the background.
    service = Robolectric.buildService(TempoListenerService.class).create();
    shadowOf(service.get()).setThrowInStartForeground(new SecurityException("microphone"));
    service.startCommand(0, 1);
    assertEquals("Touche pour réactiver « Ok Tempo »", notification(43));
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    service.destroy();
  }
}
