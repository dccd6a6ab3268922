/*
 * Runs as a microphone foreground service that alternates between two Vosk listeners sharing one
 * Model: a grammar-limited wake-word loop and a free dictation session. A wake hit sets busy,
 * tears down the wake listener and starts dictation. Dictation ends on silence, on an empty start
 * window, at a hard cap or on an error; the text is then stripped of its wake prefix, queued
 * through Prefs and signalled to the plugin. resumeLater clears busy and restarts the wake loop.
 * Recognizer callbacks post to the main Handler, so busy, said, spoke and the timers change only
 * on the main thread.
 */
package app.tempo.planner;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import java.io.IOException;

import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;

// Service de premier plan : reconnaît « Ok Tempo » grâce à Vosk (100 % local),
// puis dicte jusqu'au silence et empile la commande pour que le JS la lise.
public class TempoListenerService extends Service {
  /**
   * Action carried by the notification's stop button; onStartCommand turns it into disabling the
   * preference and stopping the service.
   */
  static final String ACTION_STOP = "app.tempo.planner.STOP";
  static final String CHANNEL = "tempo_listen";
  // Grammaire wake-word : on n'écoute pas autre chose que ces mots.
  private static final String WAKE_GRAMMAR = "[\"ok tempo\", \"okay tempo\", \"tempo\", \"[unk]\"]";
  /**
   * Sample rate in Hz given to every Recognizer and SpeechService created here.
   */
  private static final float RATE = 16000.0f;
  private static final long MAX_MS = 30000L;      // borne de sécurité (~30 s)
  private static final long SILENCE_MS = 1200L;   // ~1,2 s de silence clôt le dictée
  private static final long START_WINDOW_MS = 5000L; // délai avant de déclarer « vide »

  private static final int NOTIF_ID = 42;

  /**
   * Static so TempoVoicePlugin.statusObject can read it; set when the wake loop first starts,
   * cleared in onDestroy, and checked by startWakeWord so nothing restarts after destruction.
   */
  static volatile boolean running = false;

  /**
   * Main-thread handler that serializes recognizer callbacks and owns every timer; finishPhrase
   * and onDestroy clear all of its pending work at once.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Loaded lazily once and shared by both recognizers; only onDestroy closes it.
   */
  private Model model;
  private SpeechService wake;
  private SpeechService phrase;
  // Recognizers hold native memory until closed; SpeechService's shutdown does not free them.
  private Recognizer wakeRec;
  private Recognizer phraseRec;
  /**
   * True from a wake hit until resumeLater runs; blocks duplicate wakes and keeps startWakeWord
   * from reopening the mic during dictation.
   */
  private boolean busy = false;

  // Dictée courante
  private final StringBuilder said = new StringBuilder();
  /**
   * Set once any non-empty partial or final text arrives; until then the start window, not the
   * silence timer, decides when dictation ends.
   */
  private boolean spoke = false;
  /**
   * A single Runnable instance, so restartTimer can cancel and repost it without touching the
   * separate MAX_MS cap.
   */
  private final Runnable finish = () -> finishPhrase();

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override
  public void onCreate() {
    super.onCreate();
    ensureChannel(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The stop action returns before startForeground, so this request never restarts the wake
    // loop.
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      Prefs.setEnabled(this, false);
      stopSelf();
      return START_NOT_STICKY;
    }
    try {
      Notification n = buildNotification("Dis « Ok Tempo » puis ta tâche");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // On Android 10 and later the foreground service type must name the microphone to capture
        // audio in the background.
        startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
      } else {
        startForeground(NOTIF_ID, n);
      }
    } catch (RuntimeException e) {
      // Android a refusé le micro en arrière-plan : on coupe proprement et on notifie,
      // l'utilisateur rouvrira Tempo.
      askReopen(this, "Touche pour réactiver « Ok Tempo »");
      stopSelf();
      return START_NOT_STICKY;
    }
    // Repeated start commands only refresh the foreground notification; the wake loop starts once
    // per service instance.
    if (!running) {
      running = true;
      startWakeWord();
    }
    // START_STICKY asks Android to recreate the service after it is killed, which re-enters this
    // method with a null intent.
    return START_STICKY;
  }

  private void startWakeWord() {
    // Returns if the service is stopping, dictation owns the mic, or a wake listener already
    // exists. Without a model it only updates the notification and schedules no retry.
    if (!running || busy || wake != null) return;
    if (!VoskModel.ready(this)) {
      updateNotification("Ouvre Tempo pour installer le modèle vocal");
      return;
    }
    try {
      if (model == null) model = new Model(VoskModel.dir(this).getAbsolutePath());
      wakeRec = new Recognizer(model, RATE, WAKE_GRAMMAR);
      wake = new SpeechService(wakeRec, RATE);
      wake.startListening(new RecognitionListener() {
        @Override public void onPartialResult(String hyp) {
          // Partial and final hits can both fire for one utterance; the busy check in onWake drops
          // the second post.
          if (text(hyp, "partial").contains("tempo")) main.post(TempoListenerService.this::onWake);
        }
        @Override public void onResult(String hyp) {
          if (text(hyp, "text").contains("tempo")) main.post(TempoListenerService.this::onWake);
        }
        @Override public void onFinalResult(String hyp) {}
        @Override public void onError(Exception e) {
          // Boucle wake-word interrompue : on se remet en route au lieu de rester muet.
          main.post(() -> {
            // Drops the broken listener, then retries after 4 s; resumeLater also clears busy.
            stopWake();
            updateNotification("Micro indisponible, nouvel essai…");
            resumeLater(4000);
          });
        }
        @Override public void onTimeout() {}
      });
    } catch (IOException | RuntimeException e) {
      updateNotification("Écoute impossible : " + e.getMessage());
      // Leaving wake null lets a later startWakeWord call try again.
      wake = null;
    }
  }

  private void stopWake() {
    if (wake != null) { wake.stop(); wake.shutdown(); wake = null; }
    if (wakeRec != null) { wakeRec.close(); wakeRec = null; }
  }

  // Déclenché quand « Ok Tempo » est détecté.
  private void onWake() {
    if (busy) return;
    busy = true;
    // The wake listener is released before the dictation listener opens the microphone.
    stopWake();
    vibrate();
    main.postDelayed(this::listenPhrase, 150);
  }

  private void vibrate() {
    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    if (v == null || !v.hasVibrator()) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      v.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE));
    } else {
      v.vibrate(40);
    }
  }

  private void listenPhrase() {
    // Resets the transcript for this session; only finishPhrase reads said.
    said.setLength(0);
    spoke = false;
    try {
      // model is non-null here, because onWake is reached only from a wake listener started after
      // the model loaded.
      phraseRec = new Recognizer(model, RATE); // pas de grammaire : dictée libre
      phrase = new SpeechService(phraseRec, RATE);
      phrase.startListening(new RecognitionListener() {
        @Override public void onPartialResult(String hyp) {
          if (!text(hyp, "partial").isEmpty()) {
            // Each live partial marks speech and pushes the 1.2 s silence deadline forward, so
            // dictation lasts while the user keeps talking.
            main.post(() -> { spoke = true; restartTimer(SILENCE_MS); });
          }
        }
        @Override public void onResult(String hyp) {
          String words = text(hyp, "text");
          main.post(() -> {
            if (!words.isEmpty()) {
              // Final segments are joined with single spaces, e.g. "ok tempo" then "acheter du
              // pain" gives "ok tempo acheter du pain".
              if (said.length() > 0) said.append(' ');
              said.append(words);
              spoke = true;
            }
            // An empty result after speech still restarts the silence timer; before any speech it
            // leaves the 5 s start window running.
            if (spoke) restartTimer(SILENCE_MS);
          });
        }
        @Override public void onFinalResult(String hyp) {}
        @Override public void onError(Exception e) { main.post(() -> finishPhrase()); }
        @Override public void onTimeout() {}
      });
      // If nothing is said within 5 s, finish fires with an empty transcript and nothing is
      // queued.
      restartTimer(START_WINDOW_MS);
      // Posted as a distinct Runnable that restartTimer never cancels, so dictation ends after 30
      // s even if speech continues.
      main.postDelayed(this::finishPhrase, MAX_MS);
    } catch (IOException | RuntimeException e) {
      phrase = null;
      // Without a listener, finishPhrase still schedules resumeLater, so the wake loop comes back.
      finishPhrase();
    }
  }

  private void restartTimer(long ms) {
    main.removeCallbacks(finish);
    main.postDelayed(finish, ms);
  }

  private void finishPhrase() {
    // Once resumeLater has cleared busy, late calls from an old session do nothing.
    if (!busy) return;
    // Cancels the start or silence timer, the 30 s cap and any recognizer callbacks still queued,
    // so no stale result reaches said.
    main.removeCallbacksAndMessages(null);

    if (phrase != null) { phrase.stop(); phrase.shutdown(); phrase = null; }
    if (phraseRec != null) { phraseRec.close(); phraseRec = null; }

    String raw = said.toString().trim();
    // Case-insensitively strips a leading wake phrase and any spaces or commas after it: "Ok
    // Tempo, acheter du pain" becomes "acheter du pain", and "tempo" alone becomes empty, so
    // nothing is queued.
    String cleaned = raw.replaceFirst("(?i)^(ok(ay)?\\s+)?tempo[\\s,]*", "");
    if (!cleaned.isEmpty()) {
      // Queued in Prefs before signalling, so JS that is not listening can still fetch it later
      // through drainPending.
      Prefs.pushPending(this, cleaned);
      TempoVoicePlugin.signal();
      updateNotification("Noté : « " + cleaned + " »");
    }
    // Runs whether or not text was captured, handing the mic back to the wake loop after 300 ms.
    resumeLater(300);
  }

  // Lit une clé ("text" pour un résultat final, "partial" pour un aperçu en direct).
  private static String text(String json, String key) {
    // Returns "" for malformed JSON or a missing key, so callers only need isEmpty checks.
    try { return new JSONObject(json).optString(key).trim(); }
    catch (Exception e) { return ""; }
  }

  private void resumeLater(long ms) {
    // The only place busy returns to false.
    main.postDelayed(() -> { busy = false; startWakeWord(); }, ms);
  }

  // ──────────────────────────── Notification ────────────────────────────
  static void ensureChannel(Context c) {
    // Channels exist only from Android 8; older versions skip creating one.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    // Low importance with sound and vibration off keeps the persistent notification silent.
    NotificationChannel ch = new NotificationChannel(CHANNEL, "Écoute « Ok Tempo »", NotificationManager.IMPORTANCE_LOW);
    ch.setDescription("Affichée tant que Tempo écoute en arrière-plan");
    ch.setSound(null, null);
    ch.enableVibration(false);
    c.getSystemService(NotificationManager.class).createNotificationChannel(ch);
  }

  private static PendingIntent openApp(Context c) {
    Intent open = new Intent(c, MainActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    // Request code 0 keeps this PendingIntent distinct from the stop action's code 1;
    // FLAG_IMMUTABLE is required for PendingIntents on recent Android.
    return PendingIntent.getActivity(c, 0, open, flags);
  }

  private Notification buildNotification(String detail) {
    Intent stop = new Intent(this, TempoListenerService.class).setAction(ACTION_STOP);
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    PendingIntent stopPi = PendingIntent.getService(this, 1, stop, flags);
    return new NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(android.R.drawable.ic_btn_speak_now)
      .setContentTitle("Tempo attend « Ok Tempo »")
      .setContentText(detail)
      .setOngoing(true)
      .setSilent(true)
      .setOnlyAlertOnce(true)
      .setColor(0xFFFFA02E)
      .setContentIntent(openApp(this))
      .addAction(0, "Arrêter", stopPi)
      .build();
  }

  private void updateNotification(String detail) {
    // Posting again under NOTIF_ID replaces the foreground notification's text in place.
    getSystemService(NotificationManager.class).notify(NOTIF_ID, buildNotification(detail));
  }

  // Notification dismissible (différente de l'id du service) pour inviter à rouvrir l'app
  // quand Android ne nous laisse pas écouter en arrière-plan.
  static void askReopen(Context c, String msg) {
    ensureChannel(c);
    Notification n = new NotificationCompat.Builder(c, CHANNEL)
      .setSmallIcon(android.R.drawable.ic_btn_speak_now)
      .setContentTitle("Tempo")
      .setContentText(msg)
      .setAutoCancel(true)
      .setSilent(true)
      .setColor(0xFFFFA02E)
      .setContentIntent(openApp(c))
      .build();
    // Id 43 differs from NOTIF_ID, so this auto-cancelling notice stays visible after stopSelf
    // removes the foreground one.
    c.getSystemService(NotificationManager.class).notify(43, n);
  }

  @Override public void onDestroy() {
    // Cleared first so any startWakeWord that still runs returns at once.
    running = false;
    main.removeCallbacksAndMessages(null);
    stopWake();
    if (phrase != null) { phrase.stop(); phrase.shutdown(); phrase = null; }
    if (phraseRec != null) { phraseRec.close(); phraseRec = null; }
    // The model is closed last, after both services and recognizers that use it are shut down.
    if (model != null) { model.close(); model = null; }
    super.onDestroy();
  }
}
