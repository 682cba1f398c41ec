/*
 * Static forwarding helpers that each make one Android framework or java.nio.file call and return
 * its result unchanged, so callers reach these APIs through a single overloaded name m. The
 * overload used is chosen only by argument types. The helpers share no state and need no call
 * order.
 */
package androidx.tracing;

import android.app.Notification;
import android.app.job.JobInfo;
import android.net.Uri;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import androidx.work.impl.foreground.SystemForegroundService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/** Helper for gated API calls. */
public final class Trace$$ExternalSyntheticApiModelOutline0 {
  /**
   * Creates a {@code TriggerContentUri} with the provided {@code TRIGGER_TYPE_* flags}.
   *
   * <p class="note">If one of the flags is {@code TRIGGER_TYPE_DESCENDANTS}, then all {@code Uri}
   * paths under the specified {@link Uri} will trigger this job; otherwise, just changes to the
   * exact {@link Uri} are observed.
   */
  public static JobInfo.TriggerContentUri m(
      Uri uri, /* @JobInfo.TriggerContentUri.Flags */ int flags) {
    return new JobInfo.TriggerContentUri(uri, flags);
  }

  /** Creates a {@code TouchDelegateInfo} from the given map. */
  public static AccessibilityNodeInfo.TouchDelegateInfo m(Map targetMap) {
    return new AccessibilityNodeInfo.TouchDelegateInfo(targetMap);
  }

  /** Copies all bytes from an {@link InputStream} to a {@link Path}. */
  public static long m(
      InputStream inputStream,
      Path target,
      CopyOption[] options)
      throws IOException {
    // Files.copy returns the byte count copied and fails if the target exists, unless
    // REPLACE_EXISTING is among the options.
    return Files.copy(inputStream, target, options);
  }

  /**
   * Assigns the display cutout mode directly on the given params; it has no effect until the
   * params are applied to a window.
   */
  public static void m(WindowManager.LayoutParams layoutParams, int layoutInDisplayCutoutMode) {
    layoutParams.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
  }

  /**
   * Forwards to the three-argument startForeground, which takes the foreground service type
   * alongside the notification id and notification.
   */
  public static void m(
      SystemForegroundService systemForegroundService,
      int notificationId,
      Notification notification,
      /* @ForegroundServiceType */ int foregroundServiceType) {
    systemForegroundService.startForeground(notificationId, notification, foregroundServiceType);
  }

  /**
   * Stores the array reference on the editor info, marking the MIME types the editor accepts.
   */
  public static void m(EditorInfo editorInfo, String[] contentMimeTypes) {
    editorInfo.contentMimeTypes = contentMimeTypes;
  }

  /** Does nothing. */
  public static void m() {}

  /** Converts to a {@link File} from a {@link Path}. */
  public static File m(Path path) {
    // Path.toFile throws UnsupportedOperationException for paths outside the default filesystem
    // provider.
    return path.toFile();
  }

  /** Opens a {@link Path} which returns an {@link InputStream}. */
  public static InputStream m(Path path, OpenOption[] options) throws IOException {
    // With an empty options array the file is opened for reading.
    return Files.newInputStream(path, options);
  }

  /** Opens a {@link Path} to a {@link DirectoryStream}. */
  public static DirectoryStream m(Path path, String glob) throws IOException {
    // The glob filters entry names only; the returned stream must be closed by the caller.
    return Files.newDirectoryStream(path, glob);
  }

  /** Write lines of text to a {@link Path}. */
  public static Path m(Path path, Iterable lines, Charset cs, OpenOption[] options)
      throws IOException {
    // With no options the file is created or truncated, and each line is followed by the platform
    // line separator.
    return Files.write(path, lines, cs, options);
  }

  /** Walks a {@link Path}. */
  public static Path m(Path path, FileVisitor fileVisitor) throws IOException {
    return Files.walkFileTree(path, fileVisitor);
  }

  /** Read all lines from a {@link Path}. */
  public static List m(Path path, Charset cs) throws IOException {
    // Loads the whole file into memory; bytes invalid for the charset raise an IOException.
    return Files.readAllLines(path, cs);
  }
}
