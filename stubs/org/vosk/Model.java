// Stand-in for Vosk's Model: com.alphacephei:vosk-android is not served here and no speech model
// can be had, so this only checks that the model's folder is there.
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model {
  public Model(String path) throws IOException {
    // Any folder passes here; Vosk's Model also loads the model files.
    if (!new File(path).isDirectory()) throw new IOException("Failed to create a model from " + path);
  }

  public void close() {}
}
