/*
 * Lets the user edit connection settings and feature switches, stored in the private
 * SharedPreferences file named by CONFIG_NAME. onCreate binds every widget and then calls init,
 * which copies saved values into the widgets. For protocol, host and port, init falls back to the
 * IM manager's configured server address. Every onPause writes all widget values back and commits
 * them, so the caller reads fresh values when it gets RESULT_OK. Tapping the transfer check box
 * more than five times reveals the self-order URI field.
 */
package com.quavenia.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.ui.R;
import com.quavenia.ui.utils.JXCommonUtils;

/**
 * 
 * 设置页面
 */
public class JXSettingActivity extends Activity implements View.OnClickListener{

	/**
	 * These widget fields stay null until onCreate binds them, and init writes into them, so init
	 * must never run before the findViewById calls.
	 */
	private EditText edtProtocol;
	private EditText edtHost;
	private EditText edtPort;
	private EditText edtCid;
	private EditText edtName;
	private EditText editSelfOrder;
	
	private CheckBox cbTransfer;
	private CheckBox cbEndsession;
	private CheckBox cbMessagebox;
	private CheckBox cbCommonQuestion;
	private CheckBox cbSendImg2robot;
	private CheckBox cbSendVoice2robot;
	private CheckBox cbRerequestAfterChangeChannelNo;
	private CheckBox cbSuborg;
	private CheckBox cbVideocall;
	private CheckBox cbCreateorder;
	
	/**
	 * Opened in init and reused by onPause; onCreate always calls init, so the field is set before
	 * the first pause.
	 */
	private SharedPreferences sharedPreferences;
	public static final String CONFIG_NAME = "jx_setting";
	public static final int JX_CONFIG_REQUEST_CODE = 10086;
	/**
	 * Tap counter for the transfer check box; it is never reset, so it counts across the
	 * activity's whole life.
	 */
	private int openOther = 0;
	
	/**
	 * An empty stored string counts as unset, so clearing the host field and leaving saves "" and
	 * the next open shows the configured server ip again.
	 */
	public void init(){
		sharedPreferences = getSharedPreferences(CONFIG_NAME, MODE_PRIVATE);
		String protocol = sharedPreferences.getString("protocol", "");
		if (TextUtils.isEmpty(protocol)) {
			protocol = JXImManager.Config.getInstance().getServerAddress().protocol;
		}
		String host = sharedPreferences.getString("host", "");
		if (TextUtils.isEmpty(host)) {
			host = JXImManager.Config.getInstance().getServerAddress().ip;
		}
		String port = sharedPreferences.getString("port", "");
		if (TextUtils.isEmpty(port)) {
			// Port is stored as text, so the numeric configured port is converted, e.g. 443
			// becomes "443".
			port = String.valueOf(JXImManager.Config.getInstance().getServerAddress().port);
		}
		edtProtocol.setText(protocol);
		edtHost.setText(host);
		edtPort.setText(port);
		
		String cid = sharedPreferences.getString("cid", "");
		String name = sharedPreferences.getString("name", "");
		
		edtCid.setText(cid);
		edtName.setText(name);
		
		// These defaults apply only while a key is absent; after the first onPause every key
		// exists, and the stored value always wins.
		boolean showRobotTransfer = sharedPreferences.getBoolean("showRobotTransfer",true);
		cbTransfer.setChecked(showRobotTransfer);
		boolean showEndSession = sharedPreferences.getBoolean("showEndSession",true);
		cbEndsession.setChecked(showEndSession);
		boolean messageBox = sharedPreferences.getBoolean("messageBox",true);
		cbMessagebox.setChecked(messageBox);
		boolean useCommonQuestion = sharedPreferences.getBoolean("useCommonQuestion",true);
		cbCommonQuestion.setChecked(useCommonQuestion);
		boolean sendImgToRobot = sharedPreferences.getBoolean("sendImgToRobot",false);
		cbSendImg2robot.setChecked(sendImgToRobot);
		boolean sendVoiceToRobot = sharedPreferences.getBoolean("sendVoiceToRobot",false);
		cbSendVoice2robot.setChecked(sendVoiceToRobot);
		boolean reRequest = sharedPreferences.getBoolean("reRequest",false);
		cbRerequestAfterChangeChannelNo.setChecked(reRequest);
		boolean suborg = sharedPreferences.getBoolean("suborg",false);
		cbSuborg.setChecked(suborg);
		String selfOrderUri = sharedPreferences.getString("selfOrderUri", "");
		editSelfOrder.setText(selfOrderUri);
		boolean videoCallEnable = sharedPreferences.getBoolean("videoCallEnable",false);
		cbVideocall.setChecked(videoCallEnable);
		boolean createOrder = sharedPreferences.getBoolean("createOrder",true);
		cbCreateorder.setChecked(createOrder);
		
	}

	@Override
	public void onClick(View v) {
		// 多次点击转人工选项后显示自定义订单地址输入框
		if (v.getId() == R.id.cb_transfer) {
			// The sixth tap (openOther becomes 6) is the first to pass the test, and every later
			// tap keeps the field visible.
			openOther++;
			if (openOther > 5){
				editSelfOrder.setVisibility(View.VISIBLE);
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The status bar colour is applied before super.onCreate and before any layout is set.
		JXCommonUtils.setStatusBarcolor(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jx_activity_jxsetting);
		
		edtProtocol = (EditText)findViewById(R.id.edt_prot);
		edtHost = (EditText)findViewById(R.id.edt_host);
		edtPort = (EditText)findViewById(R.id.edt_port);
		edtCid = (EditText)findViewById(R.id.edt_cid);
		edtName = (EditText)findViewById(R.id.edt_name);

		editSelfOrder = (EditText)findViewById(R.id.edt_self_order);
		
		cbTransfer = (CheckBox)findViewById(R.id.cb_transfer);
		// Only the transfer box gets a click listener; it feeds the tap counter in onClick.
		cbTransfer.setOnClickListener(this);
		cbEndsession = (CheckBox)findViewById(R.id.cb_endsession);
		cbMessagebox = (CheckBox)findViewById(R.id.cb_messagebox);
		cbCommonQuestion=(CheckBox)findViewById(R.id.cb_common_question);
		cbSendImg2robot=(CheckBox)findViewById(R.id.cb_send_img_to_robot);
		cbSendVoice2robot=(CheckBox)findViewById(R.id.cb_send_voice_to_robot);
		cbRerequestAfterChangeChannelNo=(CheckBox)findViewById(R.id.cb_re_request_after_change_channel_no);
		cbSuborg=(CheckBox)findViewById(R.id.cb_suborg);
		cbVideocall = (CheckBox)findViewById(R.id.cb_videocall);
		cbCreateorder = (CheckBox)findViewById(R.id.cb_createorder);
		
		Intent intent = getIntent();
		// The extra defaults to true, so the box is hidden only when the caller passes false; a
		// hidden box is still saved in onPause with the value init loaded.
		if (!intent.getBooleanExtra("suborg", true)){
			cbSuborg.setVisibility(View.GONE);
		}
		
		// Must follow all the findViewById calls above, since init writes into every bound widget.
		init();
		//按返回键时finish先于onPause，结果须在此之前设好
		setResult(Activity.RESULT_OK);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		
		// Every value is written on each pause, even when unchanged; commit writes synchronously,
		// so the file is updated before the activity returns.
		SharedPreferences.Editor editor = sharedPreferences.edit();
		String protocol = edtProtocol.getText().toString();
		String host = edtHost.getText().toString();
		String port = edtPort.getText().toString();
		editor.putString("protocol", protocol);
		editor.putString("host", host);
		editor.putString("port", port);
		
		String cid = edtCid.getText().toString();
		String name = edtName.getText().toString();
		editor.putString("cid", cid);
		editor.putString("name", name);
		
		String selfOrderUri = editSelfOrder.getText().toString();
		editor.putString("selfOrderUri", selfOrderUri);

		editor.putBoolean("showRobotTransfer",cbTransfer.isChecked());
		editor.putBoolean("showEndSession",cbEndsession.isChecked());
		editor.putBoolean("messageBox",cbMessagebox.isChecked());
		editor.putBoolean("useCommonQuestion", cbCommonQuestion.isChecked());
		editor.putBoolean("sendImgToRobot", cbSendImg2robot.isChecked());
		editor.putBoolean("sendVoiceToRobot", cbSendVoice2robot.isChecked());
		editor.putBoolean("reRequest",cbRerequestAfterChangeChannelNo.isChecked());
		editor.putBoolean("suborg", cbSuborg.isChecked());
		editor.putBoolean("videoCallEnable", cbVideocall.isChecked());
		editor.putBoolean("createOrder", cbCreateorder.isChecked());
		
		editor.commit();
		setResult(Activity.RESULT_OK);
		super.onPause();
	}
	
	
	
}
