/*
 * Hosts the web app through Capacitor's BridgeActivity and registers TempoVoicePlugin so its JS
 * API is available.
 */
package app.tempo.planner;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Enregistre le plugin maison avant super.onCreate().
    registerPlugin(TempoVoicePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
