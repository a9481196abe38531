/*
 * Shows the URL passed in the EXTRA_WEBVIEW_URL extra inside a WebView. On API 23 and later,
 * runtime permissions are requested first, and the page loads whether they are granted or denied.
 * The page can call two JavaScript objects: "finish" closes the screen, and "amap" returns a
 * picked location as the activity result. Links that are not http go to external apps; in map mode
 * they instead reload the start URL and open navigation with the coordinates from the intent. File
 * inputs open the system content picker, and onActivityResult hands the chosen URIs back through
 * the stored callback.
 */
package com.quavenia.ui.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavenia.im.util.log.JXLog;
import com.quavenia.ui.JXUiHelper;
import com.quavenia.ui.R;
import com.quavenia.ui.utils.JXCommonUtils;
import com.quavenia.ui.utils.JXMapUtil;
import com.quavenia.ui.utils.JXPermissionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 加载url的webview界面
 */
public class JXWebViewActivity extends JXBaseActivity implements View.OnClickListener,JXPermissionUtil.OnPermissionCallback{
	/**
	 * Callback from the older single-file chooser path; cleared after use, so each callback is
	 * answered once.
	 */
	private ValueCallback<Uri> uploadMessage;
	/**
	 * Callback from onShowFileChooser (API 21+); answered and cleared in onActivityResultAboveL.
	 */
	private ValueCallback<Uri[]> uploadMessageAboveL;
	private static final int FILE_CHOOSER_RESULT_CODE = 1001;
	private ImageView backView;
	private TextView titleText;
	private WebView webView;
	private Handler handler;
	private ProgressBar web_pb;//进度条
	private LinearLayout rootView;
	private String url;
	private boolean isAmap = false;
	private boolean isLocation = false;
	private JXPermissionUtil mJXPermissionUtil;
	private int permissRequestCode = 1;
	/**
	 * Filled from intent extras in onCreate; getStringExtra gives null when an extra is absent,
	 * which TextUtils.isEmpty also treats as empty.
	 */
	private String latitude = "";
	private String longitude = "";
	private String locationLabel = "";
	private List<String> mListPermissions = new ArrayList<>();
	private String strPermissions[] = null;

	@SuppressLint("SetJavaScriptEnabled")
	private void init(String url) {
		// Runs from onCreate below API 23, otherwise from onGranted or onDenied, always after
		// setContentView.
		webView = (WebView) findViewById(R.id.webView);
		// 设置支持js
		webView.getSettings().setJavaScriptEnabled(true);

		// 让html页面自适应屏幕尺寸
		webView.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.getSettings().setLoadWithOverviewMode(true);

		webView.getSettings().setDomStorageEnabled(true);
		//指定地图定位需要缓存目录
		String path = getApplicationContext().getDir("database", MODE_PRIVATE).getPath();
		webView.getSettings().setGeolocationDatabasePath(path);
		//允许地图定位
		webView.getSettings().setGeolocationEnabled(true);

		
		// 这里finish是H5页面里被js调用的方法存放的对象名，比如close函数，那么js就要这样调：javascript:finish.close()；被调用的方法有一个@JavascriptInterface注解
		webView.addJavascriptInterface(new Finish() , "finish");
		// Methods of Finish and Amap are invoked by the page on the JavaScript bridge thread, not
		// the UI thread.
		webView.addJavascriptInterface(new Amap(), "amap");

		//开启调试
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		
		webView.loadUrl(url);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) { 
				super.onPageFinished(view, url);
				String title =	view.getTitle();
				JXLog.d("[JXWebViewActivity.onPageFinished] title ="+title);
				// With no page title, the title view stays hidden, as set in onCreate.
				if(!TextUtils.isEmpty(title)){
					titleText.setVisibility(View.VISIBLE);
					titleText.setText(title);
				}
				
			}
			
			/**
			 * 加载各种scheme  点击webview内的链接触发
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String overrideurl){
				 JXLog.e("[JXWebViewActivity.shouldOverrideUrlLoading] overrideurl = "+overrideurl);
				 try { 
					 if (!overrideurl.startsWith("http") && !overrideurl.startsWith("https")) {//加载其他scheme  启动第三方app
						 if (isAmap) {
							 // Reloads the activity's starting URL (JXWebViewActivity.this.url),
							 // not the clicked link, posting it to the main thread's queue.
							 handler.post(new Runnable() {

								@Override
								public void run() {
									JXLog.e("[JXWebViewActivity.shouldOverrideUrlLoading] goBack");
									webView.loadUrl(JXWebViewActivity.this.url);
								}
							 });
							 //获取位置信息
							 if (JXMapUtil.is30HasMap(JXWebViewActivity.this)) {
								if(!TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(locationLabel)){
									JXMapUtil.openMapNavi(JXWebViewActivity.this,latitude,longitude,locationLabel);
								}
							 }else {
								 JXCommonUtils.showToast(JXWebViewActivity.this,getString(R.string.jx_no_mapapp));
							 }
						 } else {
							 // If no app handles the scheme, startActivity throws; the catch below
							 // returns true so the WebView doesn't try to load it.
							 startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(overrideurl)));
							 return true;
						 }
						 return false;
					 }
				 } catch (Exception e) {
					 JXLog.e("[JXWebViewActivity.shouldOverrideUrlLoading] over ride exception",e);
					 return true;
				 }
				
				 // http(s) links are loaded into this same WebView, and true tells the WebView the
				 // load is already handled.
				 view.loadUrl(overrideurl);//加载网络和https
				 return true;
			}
		});
		
		
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onReceivedIcon (WebView view, Bitmap icon){
				super.onReceivedIcon(view,icon);
				
			}
			
			@Override
			public void onCloseWindow(WebView window) {
				JXLog.d("[JXWebViewActivity.shouldOverrideUrlLoading] on close window event");
				 // Finishing is delayed 500 ms on the handler; onDestroy clears the handler's
				 // pending callbacks.
				 handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 500);
				super.onCloseWindow(window);
			}
			//覆盖 WebChromeClient的onProgress方法  监听页面加载进度
			@Override
		    public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the bar is hidden; any lower value shows it again if INVISIBLE and
				// updates its progress.
				if (newProgress == 100) {
	                web_pb.setVisibility(View.GONE);//加载完网页进度条消失  
	            } else {   
	                if (View.INVISIBLE == web_pb.getVisibility()) {     //开始加载网页时显示进度条  
	                	web_pb.setVisibility(View.VISIBLE);  
	                }     
	                web_pb.setProgress(newProgress);//更新进度  
	            }     
				super.onProgressChanged(view, newProgress);
		    }

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());
				dialog.setMessage(message).setPositiveButton(getString(R.string.jx_confirm), null);
				dialog.setCancelable(false);
				dialog.create().show();
				// Confirmed at once, so the page's script continues without waiting for the
				// dialog's button.
				result.confirm();
				return true;
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				JXLog.d("[JXWebViewActivity.setWebChromeClient] onGeolocationPermissionsShowPrompt");
				// Grants geolocation to any requesting origin; false means the grant isn't
				// retained.
				callback.invoke(origin, true, false);
				super.onGeolocationPermissionsShowPrompt(origin, callback);
			}
		});
		
		final WebChromeClient fileChooserClient = new WebChromeClient(){
			//覆盖 WebChromeClient的onProgress方法  监听页面加载进度
			@Override
		    public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
		    }
			
			@TargetApi(value =21)
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				// Kept until onActivityResult delivers the picked files for
				// FILE_CHOOSER_RESULT_CODE.
				uploadMessageAboveL =  filePathCallback;
				openFileChooserActivity();
				return true;
			}
			
			@SuppressWarnings("unused")
		    public void openFileChooser(ValueCallback<Uri> uploadFile) {
				uploadMessage = uploadFile;
				openFileChooserActivity();
		    }

			@SuppressWarnings("unused")
		    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
				uploadMessage = uploadFile;
				openFileChooserActivity();
		    }
		};
		webView.setWebChromeClient(fileChooserClient);
		
		webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }

			//此client替换了上面的client，选择文件仍交给它处理
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				// Reuses the file-chooser client's handling so uploadMessageAboveL is stored the
				// same way.
				return fileChooserClient.onShowFileChooser(webView, filePathCallback, fileChooserParams);
			}

            @Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Unlike the client above, this alert shows no dialog and simply confirms.
                result.confirm();
                return true;
            }

			@Override
			public void onPermissionRequest(PermissionRequest request) {
				if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP) {
					//只授予本应用已获得对应系统权限（相机、麦克风）的资源
					request.grant(JXPermissionUtil.heldWebResources(JXWebViewActivity.this, request.getResources()));
					// The returned origin is not used.
					request.getOrigin();
				}
			}
		});


	}

    /**
     * Android 5.0及以上使用
     */
    @TargetApi(value =21)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        // Ignores other request codes and the case where no API 21+ callback is waiting.
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
            return;

        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK && intent != null) {
            String dataString = intent.getDataString();
            ClipData clipData = intent.getClipData();
            // A multi-select of three files with no data string yields three URIs.
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];

                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    results[i] = item.getUri();
                }
            }

            // When a data string is present, it replaces any clip-data list with a single URI.
            if (dataString != null){
                results = new Uri[]{Uri.parse(dataString)};
            }
        }
        
        // Delivers null when the picker was cancelled or returned no intent.
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }
    
    private void openFileChooserActivity() {
    	Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("*/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // The request code matches the check in onActivityResult, which routes the result back to
        // the page.
        startActivityForResult(Intent.createChooser(i, "Select a File to Upload"), FILE_CHOOSER_RESULT_CODE);
    }

	/**
	 * Scans every installed package for an exact name match; any exception, or a null list, gives
	 * false.
	 */
	public boolean appIsInstalled(Context context, String packageName) {
		try {
			PackageManager packageManager = context.getPackageManager ();
			List<PackageInfo> info = packageManager.getInstalledPackages(0);
			if(info == null) return false;
			for(int i=0; i<info.size(); i++){
				if(info.get(i).packageName.equals(packageName)){
					return true;
				}
			}
		} catch (Exception e) {
			JXLog.e("[JXWebViewActivity.appIsInstalled] check app installed exception",e);
			return false;
		}
		return false;
	}


	 @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode != FILE_CHOOSER_RESULT_CODE) {
			return;
		}
		
		// Both callbacks are null when the picker was opened by neither chooser path, so there is
		// nothing to answer.
		if (uploadMessage == null&&uploadMessageAboveL ==null) {
			return;
		}
		
		Uri result = null;
		if (intent != null && resultCode == Activity.RESULT_OK) {
			result = intent.getData();
		}
		
		// The API 21+ callback takes priority; it re-reads the intent itself, so the single result
		// computed above is used only on the older path.
		if (uploadMessageAboveL != null) {
			onActivityResultAboveL(requestCode, resultCode, intent);
		}else if(uploadMessage != null){
			uploadMessage.onReceiveValue(result);
			uploadMessage = null;
		}
	}
	
	
	@Override
	public void onClick(View v) {
		// Finishes first, then tears down the WebView; onDestroy tears it down again, guarded by a
		// null check.
		if (v.getId() == R.id.iv_left) {
			finish();
			if (webView != null) {
				webView.removeAllViews();
				webView.destroy();
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//改变状态栏的颜色
		JXCommonUtils.setStatusBarcolor(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jx_activity_leave_msg);
		rootView = (LinearLayout)findViewById(R.id.ll_container);
		
		//进度条
		web_pb = (ProgressBar)findViewById(R.id.web_pb);
		backView = (ImageView) findViewById(R.id.iv_left);
		titleText = (TextView) findViewById(R.id.tv_actionTitle);
		titleText.setVisibility(View.GONE);
		backView.setOnClickListener(this);
		mJXPermissionUtil = new JXPermissionUtil();
		handler = new Handler();
		
		// -1 means no custom colour or image is configured in JXUiHelper, so the layout's own
		// values stay.
		if (JXUiHelper.getInstance().getmTitleBgColorId() != -1) {
			findViewById(R.id.rl_root).setBackgroundColor(JXUiHelper.getInstance().getmTitleBgColorId());
		}
		if (JXUiHelper.getInstance().getmTitleTextColorResId() != -1) {
			TextView tvActionTitle = (TextView)findViewById(R.id.tv_actionTitle);
			tvActionTitle.setTextColor(JXUiHelper.getInstance().getmTitleTextColorResId());
		}
		if (JXUiHelper.getInstance().getmTitleLeftImgResId() != -1) {
			ImageView ivLeft = (ImageView)findViewById(R.id.iv_left);
			ivLeft.setImageResource(JXUiHelper.getInstance().getmTitleLeftImgResId());
		}

		url = getIntent().getStringExtra("EXTRA_WEBVIEW_URL");
		isAmap = getIntent().getBooleanExtra("EXTRA_AMAP_URL",false);
		isLocation = getIntent().getBooleanExtra("EXTRA_GET_LOCATION", false);
		latitude = getIntent().getStringExtra("EXTRA_AMAP_LAT");
		longitude = getIntent().getStringExtra("EXTRA_AMAP_LOG");
		locationLabel = getIntent().getStringExtra("EXTRA_AMAP_LABEL");

		if (!TextUtils.isEmpty(url)) {
			JXLog.d("[JXWebViewActivity.oncreate] open url = "+url);

			//6.0获取存储空间的读写权限读写权限
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Permissions by case: map mode with "navigation" and no "from" in the URL asks
				// for coarse and fine location; otherwise, when not locating,
				// MOUNT_UNMOUNT_FILESYSTEMS; otherwise fine location. Both storage permissions are
				// always added, giving four, three or three entries.
				if (isAmap && url.contains("navigation") && !url.contains("from")) {
					mListPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
					mListPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
				}else if (!isLocation) {
					mListPermissions.add(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);
				}else {
					mListPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
				}
				mListPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				mListPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
				strPermissions = mListPermissions.toArray(new String[0]);
				// init is deferred until the permission callback calls onGranted or onDenied.
				mJXPermissionUtil.requestPermissions(this, permissRequestCode, strPermissions, this);
			} else{
				init(url);
			}
		}else {
			JXLog.d("[JXWebViewActivity.oncreate] open url is null ");
			// An empty or missing URL closes the screen without loading anything.
			finish();
		}
	}

	@Override
	public void onDenied() {
		// A denial still loads the page, only without the requested permissions.
		init(url);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing pending handler work stops the delayed finish from onCloseWindow from running
		// after destruction.
		if (rootView != null) {
			rootView.removeAllViews();
		}

		if (webView != null) {
			webView.removeAllViews();
			webView.destroy();
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onGranted() {
		init(url);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards the grant results to the permission helper, which was given this activity as
		// its callback in onCreate.
		mJXPermissionUtil.onRequestPermissionsResult(requestCode,permissions,grantResults);
	}


	public class Finish {
		@JavascriptInterface
		@SuppressLint({ "JavascriptInterface" })
		public void close() {
			//js桥接线程调用，WebView只能在UI线程操作
			runOnUiThread(() -> {
				finish();
				if (webView != null) {
					webView.removeAllViews();
					webView.destroy();
				}
			});
		}
	}

	/**
	 * 获取位置信息
	 */
	public class Amap{

		@JavascriptInterface
		public void sendLoaction(String lat, String log, String label) {
			JXLog.d("[JXWebViewActivity.sendLoaction] sendloaction ,lat = "+lat+" , log = "+log+" , label = "+label);
			if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(log) && !TextUtils.isEmpty(label)){
				Intent intent = new Intent();
				intent.putExtra("lat",lat);
				intent.putExtra("log",log);
				intent.putExtra("label",label);
				setResult(RESULT_OK,intent);
			}
			finish();
		}
	}

	/**
	 * Asks the user first; OK opens the given URL with ACTION_VIEW, and cancel or a tap outside
	 * just closes the dialog.
	 */
	public void showAmapAlert(final String url){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("是否打开高德地图？");
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
		});
		builder.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setCancelable(true);
		builder.show();
	}
}
