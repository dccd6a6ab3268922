package app.tempo.planner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.vosk.android.SpeechService;

/**
 * Launches MainActivity under Robolectric and plays the parts around it: the web side's (the
 * messages that Capacitor's native-bridge.js posts to the androidBridge interface, and the scripts
 * that Capacitor evaluates in reply) and the device's (the user's answer to a permission request,
 * the services that the app starts and stops, its notifications, time passing, speech into the
 * stand-in microphone, and the model's server, on loopback).
 */
class TempoHarness {
  /**
   * The archive's top folder; entries are written under it, as in the downloaded model.
   */
  static final String MODEL = "vosk-model-small-fr-0.22/";
  private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
  private static HttpServer server;
  /** The archive that the model's server answers with; null: it answers 404. */
  static byte[] served;

  final Application app = RuntimeEnvironment.getApplication();
  final ActivityController<MainActivity> activity;
  private final boolean print;
  private final WebViewScripts webView;
  private final MessageHandler androidBridge;
  private final Map<Integer, Notification> shown = new HashMap<>();
  private ServiceController<TempoListenerService> service;
  private Intent permissionRequest;
  /** The activities that the app started, oldest first. */
  final List<Intent> activities = new ArrayList<>();
  private int calls, printed, starts;

  TempoHarness(boolean print) throws Exception {
    this.print = print;
    // Each harness resets the archive, so a test that set served to null does not leak into the
    // next one.
    served = zip(MODEL + "conf/model.conf", MODEL + "am/final.mdl");
    // The server is static because URL.setURLStreamHandlerFactory may be called only once per JVM;
    // later harnesses reuse it and change only served.
    if (server == null) serveModel();
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    activity = Robolectric.buildActivity(MainActivity.class).setup();
    WebView view = activity.get().getBridge().getWebView();
    webView = Shadow.extract(view);
    androidBridge = (MessageHandler) webView.getJavascriptInterface("androidBridge");
    settle();
  }

  /** Routes VoskModel's https address to a server on loopback that answers with {@link #served}. */
  private static void serveModel() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = served;
      // A length of -1 sends a 404 with no body.
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    String host = URI.create(VoskModel.URL_FR).getHost();
    // Returning null leaves every other protocol on the JDK's own handler. Any https host but the
    // model's fails, so no test reaches the network.
    URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
      @Override protected URLConnection openConnection(URL u) throws IOException {
        if (!u.getHost().equals(host)) throw new IOException("No network here: " + u);
        // getFile() keeps the path and query, so the request reaches the server unchanged except
        // for scheme, host and port.
        return new URL("http", server.getAddress().getHostString(), server.getAddress().getPort(), u.getFile())
            .openConnection();
      }
    });
  }

  /** A zip holding these entries, each with a few bytes. */
  static byte[] zip(String... entries) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (String name : entries) {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(name.getBytes());
      }
    }
    return bytes.toByteArray();
  }

  /** Calls a TempoVoice method as native-bridge.js does; returns the call's callbackId. */
  String send(String method, String options) throws Exception {
    // The ids run 1, 2, 3… within a harness, so replies() can tell the calls apart.
    String id = String.valueOf(++calls);
    androidBridge.postMessage(new JSONObject().put("type", "message").put("callbackId", id)
        .put("pluginId", "TempoVoice").put("methodName", method).put("options", new JSONObject(options))
        .toString());
    settle();
    return id;
  }

  /** Calls a method and returns its reply ({success, data | error}), or null while it has none. */
  JSONObject call(String method, String options) throws Exception {
    List<JSONObject> replies = replies(send(method, options));
    return replies.isEmpty() ? null : replies.get(0);
  }

  /** Every reply to that call, oldest first: a listener gets one per event. */
  List<JSONObject> replies(String callbackId) throws Exception {
    List<JSONObject> replies = new ArrayList<>();
    for (String js : webView.evaluated) {
      if (!js.startsWith(FROM_NATIVE)) continue;
      // Each reply script is "window.Capacitor.fromNative(" + JSON + ")": this drops the prefix
      // and the final parenthesis.
      JSONObject reply = new JSONObject(js.substring(FROM_NATIVE.length(), js.length() - 1));
      if (reply.getString("callbackId").equals(callbackId)) replies.add(reply);
    }
    return replies;
  }

  /** The user's answer to the permission request on screen. */
  void answer(boolean grant) throws Exception {
    // Answers the most recent request, and fails with a NullPointerException if none was started.
    // Two answers in a row suit a start that asks for the microphone and then for notifications.
    String[] asked = permissionRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    int[] results = new int[asked.length];
    Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    // The grant is also recorded on the application, so later permission checks see it, not only
    // the result handed back.
    if (grant) shadowOf(app).grantPermissions(asked);
    shadowOf(activity.get()).receiveResult(permissionRequest, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    settle();
  }

  /** Speech into the microphone. */
  void say(String words) throws Exception {
    SpeechService.say(words);
    settle();
  }

  /** Taps the action of that title on the service's notification. */
  void tap(String action) throws Exception {
    // 42 is the service's foreground notification. This fails if it is not shown yet, and does
    // nothing if no action has that title.
    for (Notification.Action a : shown.get(42).actions) if (a.title.toString().equals(action)) a.actionIntent.send();
    settle();
  }

  /** Lets ms of the device's time pass. */
  void pass(long ms) throws Exception {
    // Time moves in steps of at most 100 ms, settling between them, so work posted by one step
    // runs before the next. pass(250) idles 100, 100, then 50 ms.
    for (long step = 0; step < ms; step += 100) {
      ShadowLooper.idleMainLooper(Math.min(100, ms - step), TimeUnit.MILLISECONDS);
      settle();
    }
  }

  /** Runs what is due now, on every thread, until nothing more happens. */
  void settle() throws Exception {
    // The non-short-circuit | runs android() on every round, even while busy. The loop ends only
    // when android() changed nothing, no tempo-model thread is alive and every looper is idle.
    for (boolean busy = true; android() | busy; ) {
      for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
      busy = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("tempo-model"));
      // Gives the background tempo-model thread time to progress before the loopers are checked
      // again.
      if (busy) Thread.sleep(5);
      for (Looper looper : ShadowLooper.getAllLoopers()) busy |= !shadowOf(looper).isIdle();
    }
  }

  /** Android's part: runs the services that the app starts, destroys those stopped; shows the rest. */
  private boolean android() {
    boolean changed = false;
    ShadowApplication device = shadowOf(app);
    for (Intent i; (i = device.getNextStartedService()) != null; changed = true) {
      // One service instance is created on the first start; later starts reach it through
      // startCommand with a rising startId, as a running service would.
      if (service == null) service = Robolectric.buildService(TempoListenerService.class, i).create();
      service.withIntent(i).startCommand(0, ++starts);
      log("service started" + (i.getAction() == null ? "" : ": " + i.getAction()));
    }
    for (Intent i; (i = device.getNextStoppedService()) != null; changed = true) destroyService();
    if (service != null && shadowOf(service.get()).isStoppedBySelf()) changed = destroyService();
    for (Intent i; (i = device.getNextStartedActivity()) != null; changed = true) {
      if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) permissionRequest = i;
      activities.add(i);
      log("activity started: " + i);
    }
    for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
      // put returns the previous notification for that id; the same instance means it was already
      // logged. A reposted notification is a new object and counts as a change.
      if (shown.put(n.getId(), n.getNotification()) == n.getNotification()) continue;
      changed = true;
      log("notification " + n.getId() + ": " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }
    // printed indexes the first script not yet logged, so each is logged once.
    for (; printed < webView.evaluated.size(); changed = true) log(webView.evaluated.get(printed++));
    return changed;
  }

  private boolean destroyService() {
    if (service == null) return false;
    service.destroy();
    service = null;
    log("service destroyed");
    return true;
  }

  TempoListenerService service() { return service == null ? null : service.get(); }

  private void log(String line) {
    if (print) System.out.println(line);
  }

  void close() {
    // The service goes first, so it is not left running after the activity is destroyed.
    destroyService();
    activity.pause().stop().destroy();
  }

  /** Keeps every script that the app evaluates, where Robolectric keeps only the last. */
  @Implements(WebView.class)
  public static class WebViewScripts extends ShadowWebView {
    final List<String> evaluated = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      evaluated.add(script);
      // Robolectric's own handling still runs, so its last-script record stays as before.
      super.evaluateJavascript(script, callback);
    }
  }

  /** Robolectric has no WebView provider, and Capacitor asks for its ServiceWorkerController. */
  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // This controller's settings are null and it ignores the client it is given.
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
