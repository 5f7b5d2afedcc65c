/*
 * Moves backup JSON between the web layer and user-chosen documents through the system document
 * picker. Export and import each launch a picker and finish in an activity callback; busy lets
 * only one picker run at a time, and pending holds the export text between exportBackup and
 * exportResult. Both callbacks clear that state in finally, so it is reset on success, cancel,
 * error or a null call.
 */
package com.dalvavo.runcoach;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@CapacitorPlugin(name = "RunFiles")
public class RunFilesPlugin extends Plugin {
    private static final int MAX = 20_000_000;
    /**
     * Set before a picker is launched and cleared by the launch error path or the callback; while
     * true, both entry points reject.
     */
    private boolean busy = false;
    private String pending = "";

    @PluginMethod
    public void openDownloads(PluginCall call) {
        try {
            // Hands the link to whatever app handles it; a missing handler or launch error rejects
            // the call.
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://maker.example/downloads/run")));
            call.resolve();
        } catch (Exception error) {
            call.reject("자료실을 열지 못했습니다. 인터넷 연결과 브라우저를 확인해 주세요.");
        }
    }

    @PluginMethod
    public void exportBackup(PluginCall call) {
        if (busy) {
            call.reject("파일 선택을 먼저 마쳐 주세요.");
            return;
        }
        String json = call.getString("json", "");
        // The limit counts UTF-8 bytes, not characters, so text with multibyte characters reaches
        // MAX sooner than its length suggests; empty text is refused too.
        if (json.isEmpty() || json.getBytes(StandardCharsets.UTF_8).length > MAX) {
            call.reject("백업 크기 제한 20MB를 초과했습니다.");
            return;
        }
        busy = true;
        pending = json;
        try {
            startActivityForResult(call, new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json").addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_TITLE, "런-기록백업-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.KOREAN).format(new Date()) + ".json"), "exportResult");
        } catch (Exception error) {
            busy = false;
            pending = "";
            call.reject("저장 위치를 열지 못했습니다.");
        }
    }

    @ActivityCallback
    private void exportResult(PluginCall call, ActivityResult result) {
        try {
            if (call == null) return;
            // Backing out of the picker resolves with cancelled rather than rejecting.
            if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
                call.resolve(new JSObject().put("cancelled", true));
                return;
            }
            // Mode "wt" truncates the chosen document, so an overwritten file keeps no bytes from
            // its earlier contents.
            try (OutputStream stream = getContext().getContentResolver().openOutputStream(result.getData().getData(), "wt")) {
                // An empty pending means no export text is held, and is treated as a write
                // failure.
                if (stream == null || pending.isEmpty()) throw new IOException();
                stream.write(pending.getBytes(StandardCharsets.UTF_8));
                stream.flush();
            }
            call.resolve(new JSObject().put("saved", true));
        } catch (Exception error) {
            if (call != null) call.reject("파일 저장 실패. 저장 공간과 위치를 확인하세요.");
        } finally {
            pending = "";
            busy = false;
        }
    }

    @PluginMethod
    public void importBackup(PluginCall call) {
        if (busy) {
            call.reject("파일 선택을 먼저 마쳐 주세요.");
            return;
        }
        busy = true;
        try {
            startActivityForResult(call, new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), "importResult");
        } catch (Exception error) {
            busy = false;
            call.reject("파일을 열지 못했습니다.");
        }
    }

    @ActivityCallback
    private void importResult(PluginCall call, ActivityResult result) {
        try {
            if (call == null) return;
            if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
                call.resolve(new JSObject().put("cancelled", true));
                return;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream stream = getContext().getContentResolver().openInputStream(result.getData().getData())) {
                if (stream == null) throw new IOException();
                byte[] data = new byte[8192];
                int count;
                while ((count = stream.read(data)) != -1) {
                    // Checked before each append, so a file of exactly 20,000,000 bytes is
                    // accepted and one byte more fails with the size message.
                    if (buffer.size() + count > MAX) throw new IOException();
                    buffer.write(data, 0, count);
                }
            }
            call.resolve(new JSObject().put("json", buffer.toString("UTF-8")));
        } catch (Exception error) {
            if (call != null) call.reject("파일을 읽지 못했습니다. 20MB 이하의 런 백업 JSON을 선택하세요.");
        } finally {
            busy = false;
        }
    }
}
