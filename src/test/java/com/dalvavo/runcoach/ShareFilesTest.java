/*
 * Runs the app's share and file plugins under Robolectric through a Session. Each test calls a
 * plugin method by name with a JSON argument, checks the reply, and inspects the Intents the app
 * started. For picker flows the reply comes later: answer() supplies the picker's result, and
 * last() lets the session settle before it reads the newest line emitted. JUnit builds a new
 * instance for each test, so every test gets its own session, which is closed afterwards.
 */
package com.dalvavo.runcoach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** "RecordShare" and "RunFiles", with the share target, the document picker and the browser answering as they would. */
@RunWith(RobolectricTestRunner.class)
public class ShareFilesTest {
    private final Session app = Session.launch(line -> {});

    @After
    public void close() {
        app.close();
    }

    /**
     * settle() runs first so that the line produced by an answer is in place; if no line has
     * arrived, get(-1) throws.
     */
    private JSONObject last() {
        app.settle();
        return app.lines.get(app.lines.size() - 1);
    }

    /**
     * Stands in for an activity result as a single key: file with a path for a picked document, or
     * cancel with true for a dismissed picker.
     */
    private void answer(String key, Object value) throws Exception {
        app.answer(new JSONObject().put(key, value));
    }

    @Test
    public void shareOffersThePngThroughTheFileProvider() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        File shares = new File(RuntimeEnvironment.getApplication().getCacheDir(), "run-shares");
        shares.mkdirs();
        File old = new File(shares, "run-old.png");
        Files.write(old.toPath(), png.toByteArray());
        // Backdated by 8 × 24 × 3600 × 1000 = 691,200,000 ms; the share call must delete it, as
        // the check after the call asserts.
        old.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
        JSONObject shared = app.call("RecordShare", "share", new JSONObject().put("png",
                "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)));
        assertTrue(shared.getJSONObject("resolved").getBoolean("chooserOpened"));
        assertFalse(old.exists());
        Intent chooser = app.started.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The SEND intent travels inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.dalvavo.runcoach.fileprovider", uri.getAuthority());
        // Robolectric does not start content providers by itself, so a FileProvider is built for
        // the URI's authority; the resolver can then open the URI, and its bytes must equal the
        // PNG.
        Robolectric.buildContentProvider(FileProvider.class)
                .create(RuntimeEnvironment.getApplication().getPackageManager().resolveContentProvider(uri.getAuthority(), 0));
        try (InputStream opened = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            assertArrayEquals(png.toByteArray(), opened.readAllBytes());
        }

        String message = "공유 이미지가 너무 크거나 형식이 잘못되었습니다.";
        // A data URL whose type is not image/png gets the same refusal as an oversized one.
        assertEquals(message, app.call("RecordShare", "share", new JSONObject().put("png", "data:image/jpeg;base64,AAAA")).getString("rejected"));
        // 12,000,000 base64 characters decode to 9,000,000 bytes, and this is refused as too
        // large.
        assertEquals(message, app.call("RecordShare", "share", new JSONObject().put("png", "data:image/png;base64," + "A".repeat(12_000_000))).getString("rejected"));
        // Valid base64 behind the PNG prefix gets past that check; bytes that are not a PNG then
        // fail with the storage message instead.
        assertEquals("공유 이미지를 준비하지 못했습니다. 저장 공간을 확인하세요.", app.call("RecordShare", "share",
                new JSONObject().put("png", "data:image/png;base64," + Base64.encodeToString("not a png".getBytes(), Base64.NO_WRAP))).getString("rejected"));
    }

    @Test
    public void exportWritesTheBackupWherePicked() throws Exception {
        File picked = File.createTempFile("backup", ".json");
        // The longer old content lets the final read prove that export replaces the whole file
        // rather than writing over its start.
        Files.writeString(picked.toPath(), "{\"an older and much longer backup\":[1,2,3,4,5,6,7,8,9]}");
        // An empty json string is refused with the 20 MB message, not only an oversized one.
        assertEquals("백업 크기 제한 20MB를 초과했습니다.", app.call("RunFiles", "exportBackup", new JSONObject().put("json", "")).getString("rejected"));
        // An accepted export returns null at once; its result arrives only after the picker is
        // answered.
        assertNull(app.call("RunFiles", "exportBackup", new JSONObject().put("json", "{\"runs\":[]}")));
        // While the export's picker is pending, an import is refused.
        assertEquals("파일 선택을 먼저 마쳐 주세요.", app.call("RunFiles", "importBackup", null).getString("rejected"));
        Intent asked = app.started.get(0);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.getAction());
        // The suggested name has eight digits, a dash and six digits between the fixed prefix and
        // .json.
        assertTrue(asked.getStringExtra(Intent.EXTRA_TITLE).matches("런-기록백업-\\d{8}-\\d{6}\\.json"));
        answer("file", picked.getPath());
        assertTrue(last().getJSONObject("resolved").getBoolean("saved"));
        assertEquals("{\"runs\":[]}", Files.readString(picked.toPath()));

        // A second export, dismissed this time, resolves with cancelled true instead of saved.
        app.call("RunFiles", "exportBackup", new JSONObject().put("json", "{}"));
        answer("cancel", true);
        assertTrue(last().getJSONObject("resolved").getBoolean("cancelled"));
    }

    @Test
    public void importReadsThePickedBackup() throws Exception {
        File picked = File.createTempFile("backup", ".json");
        Files.writeString(picked.toPath(), "{\"runs\":[1]}");
        app.call("RunFiles", "importBackup", null);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, app.started.get(0).getAction());
        answer("file", picked.getPath());
        // The chosen file's text comes back unchanged under json.
        assertEquals("{\"runs\":[1]}", last().getJSONObject("resolved").getString("json"));

        String message = "파일을 읽지 못했습니다. 20MB 이하의 런 백업 JSON을 선택하세요.";
        // 20,000,001 bytes is one over 20,000,000, and it gets the same refusal as a path that
        // does not exist.
        Files.write(picked.toPath(), new byte[20_000_001]);
        app.call("RunFiles", "importBackup", null);
        answer("file", picked.getPath());
        assertEquals(message, last().getString("rejected"));
        app.call("RunFiles", "importBackup", null);
        // A path under a directory that does not exist.
        answer("file", new File(picked.getParentFile(), "nowhere/backup.json").getPath());
        assertEquals(message, last().getString("rejected"));
    }

    @Test
    public void openDownloadsStartsTheBrowser() throws Exception {
        // openDownloads resolves at once; the effect checked is a VIEW intent for a fixed web
        // page.
        assertTrue(app.call("RunFiles", "openDownloads", null).has("resolved"));
        assertEquals(Intent.ACTION_VIEW, app.started.get(0).getAction());
        assertEquals("https://maker.example/downloads/run", app.started.get(0).getDataString());
    }
}
