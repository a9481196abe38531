/*
 * Opens the SDK's screens from their intents under Robolectric and checks what they hand back. The
 * settings screen must save what was typed and answer RESULT_OK, the web screens must load their
 * URL, return a location from the amap bridge and handle file choosing and other URL schemes. Web
 * permission requests may be granted only for permissions the app holds, and the page's close must
 * work from a background thread. The gif page must build its URL, and the video screen must return
 * the path it was sent. Helpers build both web screens and reach the platform WebView inside
 * either, plain or wrapped by JxX5webview.
 */
package com.quavenia.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.ui.R;
import com.quavenia.ui.widget.JxX5webview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The SDK's screens open from their intents and hand back what they are for. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static void assertLocation(Activity activity) {
        // The values passed to sendLoaction come back unchanged as the string extras lat, log and
        // label, with RESULT_OK and the screen finishing.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals("30.25", data.getStringExtra("lat"));
        assertEquals("120.16", data.getStringExtra("log"));
        assertEquals("西湖", data.getStringExtra("label"));
    }

    /** A leave-message page, after the user answers the permission request. */
    private static JXWebViewActivity page() {
        JXWebViewActivity activity = Robolectric.buildActivity(JXWebViewActivity.class,
                new Intent().putExtra("EXTRA_WEBVIEW_URL", "http://127.0.0.1/leave.html")).setup().get();
        // The storage request is answered as denied so the page carries on as it would after the
        // user's choice.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        return activity;
    }

    private static JxX5WebViewActivity x5Page() {
        return Robolectric.buildActivity(JxX5WebViewActivity.class,
                new Intent().putExtra("EXTRA_WEBVIEW_URL", "https://127.0.0.1/map.html")).setup().get();
    }

    private static WebView webView(Activity activity) {
        // The plain screen keeps its WebView under webView and the x5 screen a JxX5webview under
        // x5wv, whose getView gives the platform WebView; its shadow holds the clients the tests
        // call.
        View view = activity.findViewById(activity instanceof JXWebViewActivity ? R.id.webView : R.id.x5wv);
        return view instanceof JxX5webview ? (WebView) ((JxX5webview) view).getView() : (WebView) view;
    }

    /** The page asks for the camera; what it is granted. */
    private static List<String> askCamera(Activity activity) {
        List<String> granted = new ArrayList<>();
        // Hands the page's WebChromeClient a request for video capture whose grant records what
        // was granted; deny does nothing, so an empty list means nothing was granted.
        shadowOf(webView(activity)).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() {
                return Uri.parse("https://127.0.0.1/");
            }

            public String[] getResources() {
                return new String[]{RESOURCE_VIDEO_CAPTURE};
            }

            public void grant(String[] resources) {
                granted.addAll(Arrays.asList(resources));
            }

            public void deny() {
            }
        });
        return granted;
    }

    @Test
    public void settingShowsTheServerAddressAndSavesWhatIsTyped() {
        JXConfigManager.ServerAddress address = JXImManager.Config.getInstance().getServerAddress();
        ActivityController<JXSettingActivity> setting = Robolectric.buildActivity(JXSettingActivity.class,
                new Intent().putExtra("suborg", false)).setup();
        Activity activity = setting.get();
        assertEquals(address.protocol, ((EditText) activity.findViewById(R.id.edt_prot)).getText().toString());
        assertEquals(address.ip, ((EditText) activity.findViewById(R.id.edt_host)).getText().toString());
        assertEquals(String.valueOf(address.port), ((EditText) activity.findViewById(R.id.edt_port)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.cb_suborg).getVisibility());

        ((EditText) activity.findViewById(R.id.edt_host)).setText("10.0.2.2");
        ((EditText) activity.findViewById(R.id.edt_port)).setText("8080");
        // Pausing saves the fields to the jx_setting preferences; the port is stored as text, and
        // the protocol, left untouched, keeps its value.
        setting.pause();
        SharedPreferences saved = activity.getSharedPreferences("jx_setting", 0);
        assertEquals("10.0.2.2", saved.getString("host", null));
        assertEquals("8080", saved.getString("port", null));
        assertEquals(address.protocol, saved.getString("protocol", null));
    }

    @Test
    public void settingLeftWithBackAnswersOk() {
        Activity activity = Robolectric.buildActivity(JXSettingActivity.class).setup().get();
        // Leaving with back answers RESULT_OK even when nothing was changed.
        activity.onBackPressed();
        // finish hands the caller the result set by then, before onPause runs
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void webViewLoadsItsUrlAndReturnsTheLocationFromItsBridge() {
        String url = "http://127.0.0.1/amap/location.html";
        JXWebViewActivity activity = Robolectric.buildActivity(JXWebViewActivity.class,
                new Intent().putExtra("EXTRA_WEBVIEW_URL", url).putExtra("EXTRA_GET_LOCATION", true)).setup().get();
        // the user answers the permission request
        activity.onRequestPermissionsResult(1, new String[]{"android.permission.ACCESS_FINE_LOCATION"},
                new int[]{PackageManager.PERMISSION_DENIED});
        WebView webView = activity.findViewById(R.id.webView);
        // With EXTRA_GET_LOCATION the screen loads the URL as given and exposes the amap bridge to
        // the page.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        ((JXWebViewActivity.Amap) shadowOf(webView).getJavascriptInterface("amap")).sendLoaction("30.25", "120.16", "西湖");
        assertLocation(activity);
    }

    @Test
    public void pagesGetOnlyTheWebPermissionsTheAppHolds() {
        // Both screens grant nothing while the app lacks CAMERA and exactly the video-capture
        // resource once it holds it, asked on the same pages so only the permission changes.
        JXWebViewActivity page = page();
        JxX5WebViewActivity x5 = x5Page();
        assertEquals(Collections.emptyList(), askCamera(page));
        assertEquals(Collections.emptyList(), askCamera(x5));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(Collections.singletonList(PermissionRequest.RESOURCE_VIDEO_CAPTURE), askCamera(page));
        assertEquals(Collections.singletonList(PermissionRequest.RESOURCE_VIDEO_CAPTURE), askCamera(x5));
    }

    @Test
    public void webViewOpensTheFileChooserAndHandsOtherSchemesToTheirApp() {
        JXWebViewActivity activity = page();
        WebView webView = webView(activity);
        List<Uri> chosen = new ArrayList<>();
        // The chooser is handled, so the call returns true and starts a chooser wrapping
        // GET_CONTENT; the result fed back reaches the callback as a one-element list.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView,
                uris -> chosen.addAll(Arrays.asList(uris)), null));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertEquals(Collections.singletonList(Uri.parse("content://media/1")), chosen);

        // A tel link is taken over by the client, which returns true, and opened with ACTION_VIEW
        // on the same URI.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:10086"));
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals(Uri.parse("tel:10086"), app.getData());
    }

    @Test
    public void closeFromThePageScriptRunsOnTheUiThread() throws Exception {
        JXWebViewActivity page = page();
        JxX5WebViewActivity x5 = x5Page();
        Runnable[] closes = {((JXWebViewActivity.Finish) shadowOf(webView(page)).getJavascriptInterface("finish"))::close,
                ((JxX5WebViewActivity.Finish) shadowOf(webView(x5)).getJavascriptInterface("finish"))::close};
        for (Runnable close : closes) {
            AtomicReference<Throwable> error = new AtomicReference<>();
            Thread bridge = new Thread(close); // the script bridge's own thread
            // An exception on the bridge thread would otherwise be lost, so it is caught here;
            // none may occur.
            bridge.setUncaughtExceptionHandler((thread, e) -> error.set(e));
            bridge.start();
            bridge.join();
            assertNull(error.get());
        }
        // The screens finish only when the main looper runs, showing that close posted its work to
        // the UI thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        assertTrue(x5.isFinishing());
    }

    @Test
    public void x5PageShowsItsTitleLoadsAndReturnsTheLocation() {
        String url = "https://uri.amap.com/navigation?to=120.16,30.25";
        JxX5WebViewActivity activity = Robolectric.buildActivity(JxX5WebViewActivity.class,
                new Intent().putExtra("EXTRA_WEBVIEW_URL", url).putExtra("EXTRA_AMAP_URL", true)).setup().get();
        // EXTRA_AMAP_URL gives the screen its navigation title, and the URL is loaded into the
        // WebView inside JxX5webview.
        assertEquals("位置导航", ((TextView) activity.findViewById(R.id.tv_actionTitle)).getText().toString());
        WebView inner = (WebView) ((JxX5webview) activity.findViewById(R.id.x5wv)).getView();
        assertEquals(url, shadowOf(inner).getLastLoadedUrl());
        ((JxX5WebViewActivity.Amap) shadowOf(inner).getJavascriptInterface("amap")).sendLoaction("30.25", "120.16", "西湖");
        assertLocation(activity);
    }

    @Test
    public void gifPageLoadsTheRobotAsset() {
        JXGifWebViewActivity activity = Robolectric.buildActivity(JXGifWebViewActivity.class,
                new Intent().putExtra("gifUrl", "/emoji/smile.gif")).setup().get();
        // A relative gif path is prefixed with the robot asset host; the next test shows an https
        // address is loaded unchanged.
        assertEquals("http://robot-assets.example/emoji/smile.gif", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void gifPageKeepsASecureAddress() {
        String url = "https://127.0.0.1/emoji/smile.gif";
        JXGifWebViewActivity activity = Robolectric.buildActivity(JXGifWebViewActivity.class,
                new Intent().putExtra("gifUrl", url)).setup().get();
        assertEquals(url, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void videoScreenOffersToSendAndReturnsItsPath() {
        String path = "/sdcard/DCIM/clip.mp4";
        // ShadowMediaPlayer needs media info registered for the path, here a 5000 ms duration,
        // before the player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ActivityController<JxVideoViewActivity> video = Robolectric.buildActivity(JxVideoViewActivity.class,
                new Intent().putExtra("videoUrl", path).putExtra("isSend", true)).setup();
        Activity activity = video.get();
        View send = activity.findViewById(R.id.btn_video_send);
        assertEquals(View.VISIBLE, send.getVisibility());
        // isSend shows the send button, and clicking it finishes with RESULT_OK and the path as
        // localPath.
        send.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(path, shadowOf(activity).getResultIntent().getStringExtra("localPath"));
        video.pause().stop().destroy();
    }
}
