/*
 * Downloads an update APK over https into the app's cache, checks its SHA-256, and hands it to the
 * system package installer. download runs downloadTo on a worker thread, which streams into
 * App.apk.part, hashes the bytes as they are written, and renames the file to App.apk only when
 * the hash matches, sending "progress" events along the way. install accepts only that cached
 * App.apk, checks the same install permission that canInstall reports, and opens the installer
 * through a FileProvider URI. The web side is expected to call download first and then install
 * with the returned path.
 */
package com.jalnorex.teleyou;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {

  private static final String UPDATES_DIR = "updates";
  private static final String APK_NAME = "App.apk";
  /**
   * 256 KiB is 262,144 bytes, so a 1 MiB download fires four events in the loop and one more after
   * it with the same count.
   */
  private static final long PROGRESS_STEP_BYTES = 256 * 1024;
  private static final int CONNECT_TIMEOUT_MS = 15_000;
  private static final int READ_TIMEOUT_MS = 30_000;

  @PluginMethod
  public void canInstall(PluginCall call) {
    JSObject result = new JSObject();
    result.put("allowed", mayInstall());
    call.resolve(result);
  }

  @PluginMethod
  public void openInstallSettings(PluginCall call) {
    var context = getContext();
    var intent =
        new Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + context.getPackageName()));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // With no activity able to handle the intent, startActivity would throw, so the call is
    // rejected here instead.
    if (intent.resolveActivity(context.getPackageManager()) == null) {
      call.reject(
          "This device has no settings screen for installing apps. "
              + "Install App.apk from updates.example instead.");
      return;
    }
    context.startActivity(intent);
    call.resolve();
  }

  @PluginMethod
  public void download(PluginCall call) {
    String url = call.getString("url");
    String sha256 = call.getString("sha256");
    // The checksum is lowercased before comparison because hex() produces lowercase digits, so an
    // upper-case sha256 still matches.
    if (url == null || !url.startsWith("https://") || sha256 == null) {
      call.reject("An https url and a sha256 are required");
      return;
    }
    // Network I/O is not allowed on Android's main thread, so the download runs on its own thread,
    // and the call is resolved or rejected from there.
    new Thread(
            () -> {
              try {
                File apk = downloadTo(url, sha256.toLowerCase(Locale.ROOT));
                JSObject result = new JSObject();
                result.put("path", apk.getAbsolutePath());
                call.resolve(result);
              } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : "Download failed");
              }
            },
            "app-update-download")
        .start();
  }

  @PluginMethod
  public void install(PluginCall call) {
    String path = call.getString("path");
    if (path == null) {
      call.reject("A path is required");
      return;
    }
    File apk = new File(path);
    File expected = new File(new File(getContext().getCacheDir(), UPDATES_DIR), APK_NAME);
    // Only the app's own download may ever be handed to the installer.
    try {
      // Canonical paths resolve ".." and symlinks, so a path such as
      // cache/updates/../updates/App.apk still matches while any other file is refused. isFile
      // also rules out a missing file or a directory.
      if (!apk.getCanonicalPath().equals(expected.getCanonicalPath()) || !apk.isFile()) {
        call.reject("There is no downloaded update to install");
        return;
      }
    } catch (IOException e) {
      call.reject("There is no downloaded update to install");
      return;
    }
    if (!mayInstall()) {
      call.reject("Installing apps is not allowed for TeleYou yet");
      return;
    }
    var context = getContext();
    Uri uri =
        FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
    var intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, "application/vnd.android.package-archive");
    // The read grant lets the installer open the content URI. NEW_TASK allows the start from a
    // context that is not an activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try {
      context.startActivity(intent);
    } catch (RuntimeException e) {
      call.reject(
          "This device could not open the installer. "
              + "Install App.apk from updates.example instead.");
      return;
    }
    call.resolve();
  }

  private boolean mayInstall() {
    // Before Android 8 there is no per-app install permission, and canRequestPackageInstalls only
    // exists from that version on.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return true;
    }
    return getContext().getPackageManager().canRequestPackageInstalls();
  }

  // Streams the APK to a cache file, hashing it as the bytes pass so the
  // file on disk is never read back. The file is considered downloaded only
  // once its checksum matches the expected one. Synchronized, so two downloads never write the
  // same part file at once.
  private synchronized File downloadTo(String url, String expectedSha256) throws Exception {
    var context = getContext();
    File dir = new File(context.getCacheDir(), UPDATES_DIR);
    // The isDirectory check comes first because mkdirs returns false when the folder already
    // exists.
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("Could not create the download folder");
    }
    File target = new File(dir, APK_NAME);
    File partial = new File(dir, APK_NAME + ".part");

    var connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
    connection.setReadTimeout(READ_TIMEOUT_MS);
    connection.setInstanceFollowRedirects(true);
    try {
      int status = connection.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK) {
        throw new IOException("The update server answered " + status);
      }
      // This is -1 when the server sends no length, and it is passed on unchanged in the progress
      // events.
      long total = connection.getContentLengthLong();
      var digest = MessageDigest.getInstance("SHA-256");
      long received = 0;
      long lastReported = 0;
      try (var in = connection.getInputStream();
          var out = new FileOutputStream(partial)) {
        var buffer = new byte[65_536];
        int read;
        while ((read = in.read(buffer)) != -1) {
          out.write(buffer, 0, read);
          // Hashing exactly the bytes just written keeps the digest equal to the file's content
          // without reading it back.
          digest.update(buffer, 0, read);
          received += read;
          if (received - lastReported >= PROGRESS_STEP_BYTES) {
            lastReported = received;
            reportProgress(received, total);
          }
        }
      }
      // Reports the final count even when the last step was under 256 KiB.
      reportProgress(received, total);

      String actual = hex(digest.digest());
      if (!actual.equals(expectedSha256)) {
        //noinspection ResultOfMethodCallIgnored
        partial.delete();
        throw new IOException("Checksum does not match: the download is corrupt");
      }

      // The old App.apk is removed first because renameTo can fail when the target already exists.
      if (target.exists() && !target.delete()) {
        throw new IOException("Could not replace the previous download");
      }
      if (!partial.renameTo(target)) {
        throw new IOException("Could not store the download");
      }
      return target;
    } finally {
      connection.disconnect();
    }
  }

  private void reportProgress(long received, long total) {
    JSObject progress = new JSObject();
    progress.put("received", received);
    progress.put("total", total);
    notifyListeners("progress", progress);
  }

  private static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      // Formatter treats a negative byte with %x as unsigned, so -1 becomes "ff" and every byte
      // gives exactly two digits, 64 in all for SHA-256.
      out.append(String.format(Locale.ROOT, "%02x", b));
    }
    return out.toString();
  }
}
