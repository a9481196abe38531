/*
 * Shows a web page in a Tencent X5 WebView. In one mode the page picks a location to send back; in
 * map mode, navigation is handed to a native map app. onCreate builds the views, asks for storage
 * and location permissions and reads the intent extras. It finishes if no URL was given; otherwise
 * it sets up the web clients and JavaScript bridges and loads the page, and a grant reported to
 * onGranted runs that setup again. The page reports through two bridges: "amap" returns latitude,
 * longitude and label as the activity result, and "finish" closes the screen.
 */
package com.quavenia.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavenia.im.util.log.JXLog;
import com.quavenia.ui.JXUiHelper;
import com.quavenia.ui.R;
import com.quavenia.ui.utils.JXCommonUtils;
import com.quavenia.ui.utils.JXMapUtil;
import com.quavenia.ui.utils.JXPermissionUtil;
import com.quavenia.ui.widget.JxX5webview;
import com.tencent.smtt.export.external.interfaces.PermissionRequest;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class JxX5WebViewActivity extends Activity implements View.OnClickListener, JXPermissionUtil.OnPermissionCallback {
    private JXPermissionUtil permissionUtil;
    private Handler handler;
    private JxX5webview x5webview;
    private ImageView ivFinish;
    private TextView tvTitle;
    private String url = "";
    private String latitude = "";
    private String longitude = "";
    private String locationLabel = "";
    /**
     * In map mode, a requested URL containing either of these marker strings opens native
     * navigation instead of loading.
     */
    private final String loadingMapUrl = "https://wap.amap.com/?from=m&type=m";
    private final String rongyaoGdUrl = "pkgname=com.autonavi.minimap";

    /**
     * Set from "EXTRA_AMAP_URL". True turns on navigation interception and the navigation title;
     * false means location-sending mode.
     */
    private boolean isAmap;
    private String[] permissions = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        JXCommonUtils.setStatusBarcolor(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jx_activity_x5webview);
        initView();
        initData();
        if (TextUtils.isEmpty(url)) {
            JXLog.e("x5webview url is null ");
            finish();
        }
        initHardwareAccelerate();
        initWeb();
    }

    private void initData() {
        permissionUtil = new JXPermissionUtil();
        handler = new Handler();
        permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
        // This request is made before the extras below are read. A grant reported through
        // onGranted calls initWeb, which loads url in addition to onCreate's own call.
        permissionUtil.requestPermissions(this, 1, permissions, this);
        url = getIntent().getStringExtra("EXTRA_WEBVIEW_URL");
        isAmap = getIntent().getBooleanExtra("EXTRA_AMAP_URL", false);
        latitude = getIntent().getStringExtra("EXTRA_AMAP_LAT");
        longitude = getIntent().getStringExtra("EXTRA_AMAP_LOG");
        locationLabel = getIntent().getStringExtra("EXTRA_AMAP_LABEL");
        tvTitle.setText(isAmap ? getString(R.string.jx_location_navigation) : getString(R.string.jx_send_location));
    }

    private void initHardwareAccelerate() {
        //开启硬件加速
        try {
            // Build.VERSION.SDK holds the API level as a string. A parse failure is caught and
            // logged, and the window flags are left unchanged.
            if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        } catch (Exception e) {
            JXLog.e("JxX5WebViewActivity initHardwareAccelerate error = " + e.toString());
        }
    }

    private void initView() {
        x5webview = findViewById(R.id.x5wv);
        x5webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ivFinish = findViewById(R.id.iv_left);
        ivFinish.setOnClickListener(this);
        tvTitle = findViewById(R.id.tv_actionTitle);
        // A value of -1 from JXUiHelper means no custom theme value, so the layout keeps its own
        // title colours and back icon.
        if (JXUiHelper.getInstance().getmTitleBgColorId() != -1) {
            findViewById(R.id.rl_root).setBackgroundColor(JXUiHelper.getInstance().getmTitleBgColorId());
        }
        if (JXUiHelper.getInstance().getmTitleTextColorResId() != -1) {
            tvTitle.setTextColor(JXUiHelper.getInstance().getmTitleTextColorResId());
        }
        if (JXUiHelper.getInstance().getmTitleLeftImgResId() != -1) {
            ImageView ivIcon = findViewById(R.id.iv_left);
            ivIcon.setImageResource(JXUiHelper.getInstance().getmTitleLeftImgResId());
        }
    }

    private void initWeb() {
        x5webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                //只授予本应用已获得对应系统权限（相机、麦克风）的资源
                request.grant(JXPermissionUtil.heldWebResources(JxX5WebViewActivity.this, request.getResources()));
            }
        });
        x5webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String overrideUrl) {
                JXLog.e("[JxX5WebViewActivity.shouldOverrideUrlLoading] overrideurl = " + overrideUrl);
                try {
                    // startsWith("http") already matches https URLs. Any other scheme returns
                    // false and is left to the WebView.
                    if (overrideUrl.startsWith("http") || overrideUrl.startsWith("https")) {
                        // Interception applies only in map mode with latitude, longitude and label
                        // all non-empty; otherwise the WebView loads the URL itself.
                        if (isAmap && !TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(locationLabel)) {
                            // A marker hit reloads the starting page and opens native navigation,
                            // or shows a toast when no map app is found. Returning true stops the
                            // marker page from loading.
                            if (overrideUrl.contains(loadingMapUrl) || overrideUrl.contains(rongyaoGdUrl)) {
                                x5webview.loadUrl(url);
                                if (JXMapUtil.is30HasMap(JxX5WebViewActivity.this)) {
                                    JXMapUtil.openMapNavi(JxX5WebViewActivity.this, latitude, longitude, locationLabel);
                                } else {
                                    JXCommonUtils.showToast(JxX5WebViewActivity.this, getString(R.string.jx_no_mapapp));
                                }
                                return true;
                            }
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    JXLog.e("[JxX5WebViewActivity.shouldOverrideUrlLoading] over ride exception", e);
                    // Any exception cancels the navigation by reporting it as handled.
                    return true;
                }
                // Reached only in map mode, for URLs without a marker. They are loaded explicitly
                // and reported as handled.
                x5webview.loadUrl(overrideUrl);
                return true;
            }
        });
        // Pages reach these bridge objects under the names amap and finish.
        x5webview.addJavascriptInterface(new Amap(), "amap");
        x5webview.addJavascriptInterface(new Finish(), "finish");
        x5webview.loadUrl(url);
    }

    @Override
    public void onGranted() {
        JXLog.e("[JxX5WebViewActivity.onGranted] succeses initWeb");
        initWeb();
    }

    @Override
    public void onDenied() {
        JXLog.e("[JxX5WebViewActivity.onDenied] fail ");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Forwards the system result so that JXPermissionUtil can report back through the callback
     * passed in initData. permissionUtil stays null until initData runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionUtil != null) {
            permissionUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * JavaScript bridge that sets RESULT_OK with "lat", "log" and "label" only when all three are
     * non-empty. It finishes in every case, so incomplete data leaves the result as it was.
     */
    public class Amap {
        @JavascriptInterface
        public void sendLoaction(String lat, String log, String label) {
            JXLog.d("[JxX5WebViewActivity.sendLoaction] sendloaction ," + "lat = " + lat + " , log = " + log + " , label = " + label);
            if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(log) && !TextUtils.isEmpty(label)) {
                Intent intent = new Intent();
                intent.putExtra("lat", lat);
                intent.putExtra("log", log);
                intent.putExtra("label", label);
                setResult(Activity.RESULT_OK, intent);
            }
            finish();
        }
    }

    /**
     * Bridge that lets the page close the screen. The WebView is torn down right after finish() is
     * requested.
     */
    public class Finish {

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void close() {
            //js桥接线程调用，WebView只能在UI线程操作
            runOnUiThread(() -> {
                finish();
                if (x5webview != null) {
                    x5webview.removeAllViews();
                    x5webview.destroy();
                }
            });
        }
    }


    @Override
    public void onClick(View v) {
        // The back icon destroys the WebView before finishing; onDestroy also runs destroyWebView.
        if (v.getId() == R.id.iv_left) {
            destroyWebView();
            finish();
        }
    }

    private void destroyWebView() {
        if (x5webview != null) {
            x5webview.destroy();
        }
        if (handler != null) {
            // Passing null removes every pending callback and message on this handler.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyWebView();
    }
}
