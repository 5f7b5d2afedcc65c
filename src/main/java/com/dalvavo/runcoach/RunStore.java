/*
 * Persists the current run summary as JSON in one app-private file and reloads it after a restart
 * as an inactive, possibly interrupted run. acknowledge deletes the file once the matching run id
 * is handled. All three methods lock on the class, so a write, read or delete does not interleave
 * with another inside the process.
 */
package com.dalvavo.runcoach;

import android.content.Context;
import android.util.AtomicFile;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Cold-start persistence so a process death cannot lose the active summary. */
final class RunStore {
  private static AtomicFile file(Context context) {
    return new AtomicFile(new File(context.getFilesDir(), "active-run.json"));
  }

  /**
   * startWrite writes to a side file. On failure, failWrite discards it and the error is rethrown,
   * so the previously stored file stays intact.
   */
  static synchronized void write(Context context, JSObject state) throws IOException {
    AtomicFile stored = file(context);
    FileOutputStream output = null;
    try {
      output = stored.startWrite();
      output.write(state.toString().getBytes(StandardCharsets.UTF_8));
      stored.finishWrite(output); // makes the file atomically visible
    } catch (IOException failure) {
      if (output != null) stored.failWrite(output);
      throw failure;
    }
  }

  /**
   * A missing file, an unreadable file or bad JSON all return an empty object instead of throwing.
   */
  static synchronized JSObject read(Context context) {
    try {
      JSObject run = new JSObject(new String(file(context).readFully(), StandardCharsets.UTF_8));
      run.put("active", false); // A persisted file is never a live foreground session.
      // A stored run counts as interrupted unless it was saved with finishedByUser true.
      run.put("interrupted", !run.optBoolean("finishedByUser", false));
      run.put("pace", 0);
      return run;
    } catch (Exception ignored) {
      return new JSObject();
    }
  }

  static synchronized void acknowledge(Context context, String id) {
    // An empty id never deletes. Calling read here is allowed because the class lock is reentrant.
    if (!id.isEmpty() && id.equals(read(context).optString("runId"))) file(context).delete();
  }
}
