/*
 * Hosts the Capacitor web app. It registers the native plugins, draws edge to edge and pads the
 * content root for system bars, display cutouts and the keyboard. Back presses go through the page
 * first and then to an exit dialog. It also handles an intent extra asking to confirm finishing a
 * run. A layout listener re-requests insets whenever the root's height changes, so the padding
 * tracks resizes.
 */
package com.dalvavo.runcoach;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private AlertDialog exitDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which creates the bridge that loads them.
        registerPlugin(SensorsPlugin.class);
        registerPlugin(RunFriendsPlugin.class);
        registerPlugin(NavPlugin.class);
        registerPlugin(RecordSharePlugin.class);
        registerPlugin(RunFilesPlugin.class);
        registerPlugin(WatchLinkPlugin.class);
        super.onCreate(savedInstanceState);
        // 시스템 글자 크기 설정과 관계없이 WebView 글자 크기를 100%로 고정한다.
        getBridge().getWebView().getSettings().setTextZoom(100);

        // 가장자리까지 그리므로 시스템 바와 키보드 여백을 직접 계산한다.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        View root = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            // Cutouts are combined with the bars so the side and top padding also clear notches.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            int keyboard = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            int windowHeight;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Full window height including system bars: from current window metrics on R and
                // later, otherwise from the display's real metrics.
                windowHeight = getWindowManager().getCurrentWindowMetrics().getBounds().height();
            } else {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                windowHeight = dm.heightPixels;
            }
            int[] location = new int[2];
            v.getLocationInWindow(location);
            // Bottom edge of the root in window coordinates; InsetsMath uses it to tell how much
            // of the keyboard still overlaps the root.
            int visibleRootBottom = location[1] + v.getHeight();
            int keyboardBottom = InsetsMath.bottom(
                    bars.bottom, keyboard, windowHeight, visibleRootBottom);
            // 시스템 바를 피하고, 키보드가 올라오면 키보드에 가린 만큼 하단을 띄운다.
            v.setPadding(bars.left, bars.top, bars.right, keyboardBottom);
            // Consumed here so child views get no further insets; this padding is the only
            // adjustment.
            return WindowInsetsCompat.CONSUMED;
        });

        // visibleRootBottom depends on layout, so a height change re-requests insets, posted to
        // run after the current layout pass.
        root.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (bottom - top != oldBottom - oldTop) v.post(() -> ViewCompat.requestApplyInsets(v));
        });
        ViewCompat.requestApplyInsets(root);

        // 시스템 뒤로 가기를 즉시 종료가 아닌 확인 절차로 처리한다(JS 확장지도 선처리).
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // The page gets the first chance. The script yields true only if closeExpandedMap
                // exists and returns truthy, and evaluateJavascript hands back that result as JSON
                // text, so only "true" suppresses the exit dialog.
                getBridge().getWebView().evaluateJavascript(
                        "Boolean(window.closeExpandedMap && window.closeExpandedMap())",
                        value -> {
                            if (!"true".equals(value)) askExit();
                        });
            }
        });

        // confirmRunFinish 인텐트로 열린 경우, 확인 질문 후 러닝을 종료한다.
        checkFinishIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see it.
        setIntent(intent);
        checkFinishIntent(intent);
    }

    private void checkFinishIntent(Intent intent) {
        if (!intent.getBooleanExtra("confirmRunFinish", false)) return;
        // The extra is removed so the same intent object does not raise the dialog a second time.
        intent.removeExtra("confirmRunFinish");
        if (RunService.instance == null) return;
        new AlertDialog.Builder(this)
                .setTitle("러닝을 종료하고 저장할까요?")
                .setNegativeButton("아니요", (d, w) -> d.dismiss())
                .setPositiveButton("네", (d, w) -> {
                    // Re-checked at tap time because the service may have ended while the dialog
                    // was open.
                    if (RunService.instance != null) RunService.instance.finishRun();
                })
                .show();
    }

    private void askExit() {
        // Repeated back presses do not stack dialogs.
        if (exitDialog != null && exitDialog.isShowing()) return;
        final String message;
        // The message depends on the active service, with navigation checked before the run.
        if (NavService.instance != null) {
            message = "길 안내를 종료하고 이동 기록을 저장합니다.";
        } else if (RunService.instance != null) {
            message = "앱 화면을 종료합니다. 진행 중인 러닝 측정은 계속됩니다.";
        } else {
            message = "런을 종료합니다.";
        }
        exitDialog = new AlertDialog.Builder(this)
                .setTitle("종료하시겠습니까?")
                .setMessage(message)
                .setNegativeButton("아니요", (d, w) -> d.dismiss())
                .setPositiveButton("네", (d, w) -> {
                    // Confirming ends navigation and closes the activity; a running RunService is
                    // not stopped here.
                    if (NavService.instance != null) NavService.instance.finish(false);
                    finish();
                })
                .create();
        exitDialog.setCanceledOnTouchOutside(false);
        exitDialog.show();
    }
}
