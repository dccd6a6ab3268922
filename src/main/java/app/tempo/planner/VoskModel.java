/*
 * Manages the on-device speech model under files/vosk-fr, where a .ready marker file is the only
 * test of whether it is installed. download fetches the zip archive into the cache, reporting 0 to
 * 90 percent by bytes. It then extracts the archive into a temporary folder with its top directory
 * removed, swaps that folder into place and writes the marker, reporting 100. Because the method
 * is synchronized, concurrent calls run one at a time, and a later one returns early once the
 * marker exists.
 */
package app.tempo.planner;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// Télécharge (au premier lancement) le modèle français compact de Vosk depuis alphacephei,
// et l'extrait dans le stockage interne.
final class VoskModel {
  static final String URL_FR = "https://alphacephei.com/vosk/models/vosk-model-small-fr-0.22.zip";

  private VoskModel() {}

  static File dir(Context c) { return new File(c.getFilesDir(), "vosk-fr"); }

  static boolean ready(Context c) { return new File(dir(c), ".ready").exists(); }

  interface Progress { void onProgress(int percent); }

  // Télécharge + installe le modèle dans files/vosk-fr/. Bloquant : à appeler hors thread UI.
  static synchronized void download(Context c, Progress progress) throws IOException {
    if (ready(c)) return;
    File zip = new File(c.getCacheDir(), "vosk-fr.zip");

    HttpURLConnection conn = (HttpURLConnection) new URL(URL_FR).openConnection();
    conn.setConnectTimeout(20000);
    conn.setReadTimeout(30000);
    int code = conn.getResponseCode();
    // A non-200 status aborts before anything is written.
    if (code != HttpURLConnection.HTTP_OK) { conn.disconnect(); throw new IOException("HTTP " + code); }
    // This is -1 when the server sends no length, and progress then stays at 0 until the final
    // 100.
    long total = conn.getContentLengthLong();

    try (InputStream in = new BufferedInputStream(conn.getInputStream());
         OutputStream out = new FileOutputStream(zip)) {
      byte[] buf = new byte[65536];
      long done = 0;
      int n, last = -1;
      while ((n = in.read(buf)) > 0) {
        out.write(buf, 0, n);
        done += n;
        // Example: 20 of 40 MB done gives 20*90/40 = 45; the long product avoids int overflow.
        int pct = total > 0 ? (int) (done * 90 / total) : 0; // 0→90 % téléchargement
        // Reports only when the percentage changes, so there are at most 91 calls during the
        // download.
        if (pct != last) { last = pct; progress.onProgress(pct); }
      }
    } finally {
      conn.disconnect();
    }

    // Extraction. Le dossier racine de l'archive est retiré des chemins.
    File tmp = new File(c.getFilesDir(), "vosk-fr.tmp");
    // Clears leftovers from an interrupted earlier extraction.
    deleteTree(tmp);
    String base = tmp.getCanonicalPath() + File.separator;
    try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
      ZipEntry e;
      byte[] buf = new byte[65536];
      while ((e = z.getNextEntry()) != null) {
        String name = e.getName();
        int slash = name.indexOf('/');
        // Skips entries with no directory part and the root folder entry itself, e.g. "model/".
        if (slash < 0 || slash == name.length() - 1) continue;
        // Drops the first path segment: "root/am/final.mdl" becomes tmp/am/final.mdl.
        File f = new File(tmp, name.substring(slash + 1));
        // Rejects any entry whose resolved path lands outside tmp, such as one containing "../"
        // segments.
        if (!f.getCanonicalPath().startsWith(base)) throw new IOException("Archive invalide");
        if (e.isDirectory()) { f.mkdirs(); continue; }
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
          int n;
          while ((n = z.read(buf)) > 0) out.write(buf, 0, n);
        }
      }
    }
    zip.delete();

    File target = dir(c);
    // Removes any existing install before the extracted folder is renamed into its place.
    deleteTree(target);
    if (!tmp.renameTo(target)) throw new IOException("Impossible d'installer le modèle");
    // The marker is created only after the rename, so ready stays false if any earlier step fails.
    if (!new File(target, ".ready").createNewFile()) throw new IOException("Impossible d'installer le modèle");
    progress.onProgress(100);
  }

  /**
   * Deletes children before the folder itself; failed deletes are ignored.
   */
  private static void deleteTree(File f) {
    if (!f.exists()) return;
    File[] kids = f.listFiles();
    if (kids != null) for (File k : kids) deleteTree(k);
    f.delete();
  }
}
