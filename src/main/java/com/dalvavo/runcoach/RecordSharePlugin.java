/*
 * Turns a PNG data URL from the web layer into a cached file and offers it to other apps through
 * the system share chooser. share checks the text, decodes it, checks the image header, prunes old
 * cached shares and writes a uniquely named file. It then exposes the file through a FileProvider
 * URI with a read grant, and resolves only once the chooser has been started on the UI thread.
 */
package com.dalvavo.runcoach;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

@CapacitorPlugin(name = "RecordShare")
public class RecordSharePlugin extends Plugin {
    @PluginMethod
    public void share(PluginCall call) {
        String data = call.getString("png", "");
        // The accepted prefix is exactly 22 characters, which is why the payload is cut at index
        // 22 below; the 12,000,000-character cap bounds the text before any decoding.
        if (!data.startsWith("data:image/png;base64,") || data.length() > 12_000_000) {
            call.reject("공유 이미지가 너무 크거나 형식이 잘못되었습니다.");
            return;
        }
        byte[] bytes;
        File file;
        try {
            bytes = Base64.decode(data.substring(22), Base64.DEFAULT);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            // Only the header is decoded, so no pixels are allocated; the long multiply avoids int
            // overflow, and 4000 by 4000 (16,000,000 pixels) passes while 4001 by 4000 is refused.
            if (!"image/png".equals(bounds.outMimeType) || bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth * (long) bounds.outHeight > 16_000_000L) throw new IOException("image bounds");
            File directory = new File(getContext().getCacheDir(), "run-shares");
            if (!directory.exists() && !directory.mkdirs()) throw new IOException("cache");
            // Drop shared images older than a week
            File[] old = directory.listFiles();
            if (old != null) for (File item : old) if (item.isFile() && item.getName().endsWith(".png") && item.lastModified() < System.currentTimeMillis() - 604_800_000L) item.delete();
            file = new File(directory, "run-" + UUID.randomUUID() + ".png");
            try (FileOutputStream stream = new FileOutputStream(file)) {
                stream.write(bytes);
            }
        } catch (Exception error) {
            call.reject("공유 이미지를 준비하지 못했습니다. 저장 공간을 확인하세요.");
            return;
        }
        try {
            Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
            Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Setting ClipData lets the read grant carry through to the app picked in the chooser.
            send.setClipData(ClipData.newRawUri("러닝 기록", uri));
            getActivity().runOnUiThread(() -> {
                try {
                    getActivity().startActivity(Intent.createChooser(send, "러닝 기록 이미지 공유"));
                    call.resolve(new JSObject().put("chooserOpened", true));
                } catch (Exception error) {
                    call.reject("공유할 앱을 열지 못했습니다.");
                }
            });
        } catch (Exception error) {
            call.reject("공유 이미지를 준비하지 못했습니다. 저장 공간을 확인하세요.");
        }
    }
}
