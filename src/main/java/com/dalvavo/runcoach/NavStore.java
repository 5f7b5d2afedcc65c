/*
 * Keeps small JSON documents in the app's private files directory, one file per key, written
 * through AtomicFile so a failed write leaves the last good contents. Every method locks on the
 * class, so history can read, rebuild and write its list without another call interleaving.
 */
package com.dalvavo.runcoach;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class NavStore {

    static synchronized void write(Context context, String name, JSONObject value) throws IOException {
        AtomicFile file = new AtomicFile(new File(context.getFilesDir(), "nav-" + name + ".json"));
        FileOutputStream stream = null;
        try {
            stream = file.startWrite();
            stream.write(value.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(stream);
        } catch (IOException error) {
            // failWrite discards the partial temporary file so the previous copy stays readable;
            // the error still reaches the caller.
            if (stream != null) file.failWrite(stream);
            throw error;
        }
    }

    /**
     * Any failure, including a missing file or text that is not a JSON object, yields an empty
     * object, so absent and corrupt data look the same to callers.
     */
    static synchronized JSONObject read(Context context, String name) {
        try {
            return new JSONObject(new String(new AtomicFile(new File(context.getFilesDir(), "nav-" + name + ".json")).readFully(), StandardCharsets.UTF_8));
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    static synchronized void history(Context context, JSONObject route) throws Exception {
        JSONObject current = read(context, "history");
        JSONArray old = current.optJSONArray("items");
        JSONArray items = new JSONArray().put(route);
        if (old != null) {
            // The new route goes first, then the first 49 stored entries minus any with the same
            // id; 60 stored with no match gives 50 items, a match at index 3 gives 49.
            for (int i = 0; i < Math.min(49, old.length()); i++) {
                JSONObject item = old.getJSONObject(i);
                if (!item.optString("id").equals(route.optString("id"))) items.put(item);
            }
        }
        write(context, "history", new JSONObject().put("items", items));
    }
}
