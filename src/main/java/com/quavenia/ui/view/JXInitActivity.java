/*
 * Runs entry to customer service as background work with UI steps in between. onCreate resolves
 * the sub-org id and starts loginAndLoad on a new thread. That thread derives the visitor
 * username, logs in, caches the account in preferences and fetches service types and workgroups.
 * With several types the user picks one, and onchoose resumes on another thread; otherwise the
 * flow goes straight to request. request and fail post their outcome with runOnUiThread and end by
 * finishing the activity.
 */
package com.quavenia.ui.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavenia.im.chat.common.entity.JXCustomerConfig;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.chat.manager.JXMcsUserManager;
import com.quavenia.im.chat.mcs.entity.JXCustomerServiceEntity;
import com.quavenia.im.chat.mcs.entity.JXServiceType;
import com.quavenia.im.chat.mcs.entity.JXWorkgroup;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.util.MD5;
import com.quavenia.jivesoftware.smack.util.stringencoder.Base64;
import com.quavenia.ui.JXAccountHelper;
import com.quavenia.ui.JXConstants;
import com.quavenia.ui.R;
import com.quavenia.ui.service.JXNotifyManager;
import com.quavenia.ui.utils.JXCommonUtils;
import com.quavenia.ui.utils.JxSpUtils;
import com.quavenia.ui.view.adapter.JXServiceTypeAdapter;

import java.util.List;

/**
 * 进入客服：登录访客，取分组织的服务类型和客服组（多个服务类型时由用户选择），请求客服，
 * 然后打开会话列表（或给以 startActivityForResult 启动它的页面返回 RESULT_OK）。
 * 分组织取 EXTRA_SUBORG_ID_KEY，没有时取SDK当前的分组织，再没有时取机构名。
 */
public class JXInitActivity extends JXBaseActivity implements JXServiceTypeAdapter.OnChooseServiceTypeListener {

    /**
     * Log tag for this page's mcs log lines.
     */
    private static final String TAG = "JXInitActivity";
    private ListView mServiceTypeLv;
    private ProgressBar mLoadingPb;
    private TextView mHintTv;
    /**
     * Resolved once in onCreate and read later on background threads; it is passed on as is, even
     * if every source left it empty.
     */
    private String suborgId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences get their context before any background work, because loginAndLoad reads
        // them on its own thread.
        JxSpUtils.init(this);
        JXNotifyManager.getInstance().setApplicationContext(getApplicationContext());
        JXCommonUtils.setStatusBarcolor(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jx_activity_init);
        mServiceTypeLv = (ListView) findViewById(R.id.lv_service_types);
        mLoadingPb = (ProgressBar) findViewById(R.id.pb_loading);
        mHintTv = (TextView) findViewById(R.id.tv_hint);

        suborgId = getIntent().getStringExtra(JXConstants.EXTRA_SUBORG_ID_KEY);
        // Null and empty both fall through to the next source.
        if (TextUtils.isEmpty(suborgId)) {
            suborgId = JXConfigManager.getInstance().getSuborgId();
        }
        if (TextUtils.isEmpty(suborgId)) {
            suborgId = JXConfigManager.getInstance().getOrgName();
        }
        // Login and loading run off the main thread; every UI change they make goes through
        // runOnUiThread.
        new Thread(this::loginAndLoad).start();
    }

    /** 访客用户名：有 cid 时为 MD5(cid)，否则为 JXUI_SP 中缓存的账号；都没有时为 null */
    private String getUsername() {
        String cid = JXAccountHelper.getCustomerConfigCid();
        // A config cid takes priority over the cached account; the login name is its MD5 hex, not
        // the cid itself.
        if (cid != null) {
            return MD5.hex(cid);
        }
        // Without the stored login flag there is no cached account, and null makes loginAndLoad
        // fail with the no-account message.
        if (!JxSpUtils.getInstance().getBoolean(JXCommonUtils.getSpKey(JXConstants.SP_LOGIN_FLAG), false)) {
            return null;
        }
        // Reverses what loginAndLoad stores: with app key k1 and username abc, the stored text
        // decodes to k1_abc, which goes to JIDUtil.getUsernameFromPrefixName.
        return JIDUtil.getUsernameFromPrefixName(Base64.decodeToString(
                JxSpUtils.getInstance().getString(JXCommonUtils.getSpKey(JXConstants.SP_USERNAMAE), "")));
    }

    /** 后台线程：登录（同时打开访客数据库）、缓存账号、取服务类型和客服组 */
    private void loginAndLoad() {
        String username = getUsername();
        // TextUtils.isEmpty also catches an empty decoded name.
        if (TextUtils.isEmpty(username)) {
            fail(getString(R.string.jx_init_no_account));
            return;
        }
        try {
            // Throws JXException on failure, caught below; the flag and name are saved only after
            // a successful login.
            JXImManager.Login.getInstance().login(username);
            JxSpUtils.getInstance().putBoolean(JXCommonUtils.getSpKey(JXConstants.SP_LOGIN_FLAG), true);
            JxSpUtils.getInstance().putString(JXCommonUtils.getSpKey(JXConstants.SP_USERNAMAE),
                    Base64.encode(JXConfigManager.getInstance().getAppKey() + "_" + username));
            if (JXAccountHelper.getCustomerConfigCid() != null) {
                JxSpUtils.getInstance().putString(JXCommonUtils.getSpKey(JXConstants.SP_CID), JXAccountHelper.getCustomerConfigCid());
            }

            // Called synchronously on this worker thread; it returns the service types and,
            // separately, the workgroups of the sub-org.
            JXCustomerServiceEntity entity = JXMcsUserManager.getInstance().getCustomerServicesWithServiceType(suborgId);
            final List<JXServiceType> serviceTypes = entity.getServerTypes();
            JXLog.d(JXLog.Module.mcs, TAG, "loginAndLoad", "suborgId = " + suborgId + ", serviceTypes = "
                    + (serviceTypes == null ? null : serviceTypes.size()) + ", workgroups = " + entity.getWorkgroupList().size());
            // With more than one type the user chooses and this thread ends with the list shown;
            // with exactly one, its workgroups are used without asking; with none or null, the
            // sub-org's own workgroups are used.
            if (serviceTypes != null && serviceTypes.size() > 1) {
                runOnUiThread(() -> showServiceTypes(serviceTypes));
            } else if (serviceTypes != null && serviceTypes.size() == 1) {
                request(serviceTypes.get(0).getWorkgroupList());
            } else {
                request(entity.getWorkgroupList());
            }
        } catch (JXException e) {
            JXLog.e(JXLog.Module.mcs, TAG, "loginAndLoad", "enter customer service failed", e);
            // An exception without a message shows the generic failure text instead.
            fail(TextUtils.isEmpty(e.getMessage()) ? getString(R.string.jx_init_failed) : e.getMessage());
        }
    }

    /**
     * Runs on the UI thread; it hides the spinner and leaves the list as the only step until a
     * type is chosen.
     */
    private void showServiceTypes(List<JXServiceType> serviceTypes) {
        mLoadingPb.setVisibility(View.GONE);
        mHintTv.setText(R.string.jx_init_choose_service_type);
        JXServiceTypeAdapter adapter = new JXServiceTypeAdapter(this, serviceTypes);
        adapter.setOnChooseServiceTypeListener(this);
        mServiceTypeLv.setAdapter(adapter);
        mServiceTypeLv.setVisibility(View.VISIBLE);
    }

    @Override
    public void onchoose(final JXServiceType choosedServiceType) {
        // The list is hidden at once, so no further choice can be tapped while the request runs.
        mServiceTypeLv.setVisibility(View.GONE);
        mLoadingPb.setVisibility(View.VISIBLE);
        mHintTv.setText(R.string.jx_init_connecting);
        // request calls the SDK synchronously, so it runs on a new thread like loginAndLoad.
        new Thread(() -> {
            try {
                request(choosedServiceType.getWorkgroupList());
            } catch (JXException e) {
                JXLog.e(JXLog.Module.mcs, TAG, "onchoose", "request customer service failed", e);
                fail(TextUtils.isEmpty(e.getMessage()) ? getString(R.string.jx_init_failed) : e.getMessage());
            }
        }).start();
    }

    /** 后台线程：向第一个客服组请求客服，扩展数据为客户配置的备注，成功后进入会话列表 */
    private void request(List<JXWorkgroup> workgroups) throws JXException {
        // Without a workgroup there is nothing to request; the user sees a toast and the page
        // closes.
        if (workgroups == null || workgroups.isEmpty()) {
            fail(getString(R.string.jx_init_no_workgroup));
            return;
        }
        JXCustomerConfig config = JXImManager.Config.getInstance().getCustomerConfig();
        // Only the first workgroup is used: with groups A and B, the request goes to A's mcs id.
        String skillsId = workgroups.get(0).getMcsId();
        JXLog.d(JXLog.Module.mcs, TAG, "request", "skillsId = " + skillsId);
        // The remark is null when no customer config exists.
        JXMcsUserManager.getInstance().requestCustomerServiceWithSkills(skillsId, config == null ? null : config.getRemark());
        runOnUiThread(() -> {
            // getCallingActivity is non-null only when this page was started with
            // startActivityForResult.
            if (getCallingActivity() != null) {
                setResult(RESULT_OK);
            } else {
                startActivity(new Intent(JXInitActivity.this, JXConversationActivity.class));
            }
            // Finished in both cases, so the loading page leaves the back stack.
            finish();
        });
    }

    private void fail(final String message) {
        // Callable from any thread; the toast and finish always run on the UI thread.
        runOnUiThread(() -> {
            JXCommonUtils.showToast(JXInitActivity.this, message);
            finish();
        });
    }
}
