package com.quavenia.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The SDK's screens open from their intents and hand back what they are for. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static void assertLocation(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals("30.25", data.getStringExtra("lat"));
        assertEquals("120.16", data.getStringExtra("log"));
        assertEquals("西湖", data.getStringExtra("label"));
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
        setting.pause();
        SharedPreferences saved = activity.getSharedPreferences("jx_setting", 0);
        assertEquals("10.0.2.2", saved.getString("host", null));
        assertEquals("8080", saved.getString("port", null));
        assertEquals(address.protocol, saved.getString("protocol", null));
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
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        ((JXWebViewActivity.Amap) shadowOf(webView).getJavascriptInterface("amap")).sendLoaction("30.25", "120.16", "西湖");
        assertLocation(activity);
    }

    @Test
    public void x5PageShowsItsTitleLoadsAndReturnsTheLocation() {
        String url = "https://uri.amap.com/navigation?to=120.16,30.25";
        JxX5WebViewActivity activity = Robolectric.buildActivity(JxX5WebViewActivity.class,
                new Intent().putExtra("EXTRA_WEBVIEW_URL", url).putExtra("EXTRA_AMAP_URL", true)).setup().get();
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
        assertEquals("http://robot-assets.example/emoji/smile.gif", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void videoScreenOffersToSendAndReturnsItsPath() {
        String path = "/sdcard/DCIM/clip.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ActivityController<JxVideoViewActivity> video = Robolectric.buildActivity(JxVideoViewActivity.class,
                new Intent().putExtra("videoUrl", path).putExtra("isSend", true)).setup();
        Activity activity = video.get();
        View send = activity.findViewById(R.id.btn_video_send);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(path, shadowOf(activity).getResultIntent().getStringExtra("localPath"));
        video.pause().stop().destroy();
    }
}
