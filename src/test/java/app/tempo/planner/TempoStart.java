package app.tempo.planner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see README.md), kept out of the test run: launches MainActivity, then plays the calls
 * given in -Dcalls, separated by ";", and prints every JS reply and event, service and notification.
 *   status, start, stop, drainPending, openBatterySettings, addListener {"eventName":"command"}:
 *       TempoVoice methods, called as the web side calls them (options as JSON, {} when left out);
 *   grant, deny: the user's answer to the permission request; say <words>: speech into the
 *   microphone; wait <ms>: time passes; tap <action>: the service notification's action;
 *   server 404: the model's server fails from then on.
 */
@RunWith(RobolectricTestRunner.class)
public class TempoStart {
  @Test
  public void run() throws Exception {
    TempoHarness tempo = new TempoHarness(true);
    // Without -Dcalls only status runs. Calls are split on ";", so no argument can contain one.
    for (String line : System.getProperty("calls", "status").split(";")) {
      // Split in two only, so the words to say and the JSON options keep their spaces.
      String[] call = line.trim().split(" ", 2);
      String arg = call.length > 1 ? call[1].trim() : "";
      System.out.println("> " + line.trim());
      switch (call[0]) {
        case "grant", "deny" -> tempo.answer(call[0].equals("grant"));
        case "say" -> tempo.say(arg);
        case "wait" -> tempo.pass(Long.parseLong(arg));
        case "tap" -> tempo.tap(arg);
        // Stays null for the rest of the run; a new harness would reset it.
        case "server" -> TempoHarness.served = null;
        // Any other word is taken as a TempoVoice method; its replies are printed, not awaited.
        default -> tempo.send(call[0], arg.isEmpty() ? "{}" : arg);
      }
    }
    tempo.close();
  }
}
