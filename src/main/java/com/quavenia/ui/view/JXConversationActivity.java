/*
 * Lists customer-service conversations and refreshes them when messages arrive, an opened
 * conversation returns, or JXUiHelper reports a change. onCreate builds the views and registers
 * for message events, resolves a user id from stored preferences, opens that user's database and
 * loads conversations, then binds them to the adapter. Loading and refreshing both keep only
 * CUSTOMER_SERVICE conversations and drop duplicates in order, and refresh reuses the list the
 * adapter was given. Listeners set in initView and onCreate are removed in onDestroy, while
 * onResume and onStop mark whether the list page is showing.
 */
package com.quavenia.ui.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.chat.common.entity.JXTraderConfig;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageAttribute;
import com.quavenia.im.chat.manager.JXEventNotifier;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.util.MD5;
import com.quavenia.jivesoftware.smack.util.stringencoder.Base64;
import com.quavenia.ui.JXAccountHelper;
import com.quavenia.ui.JXUiHelper;
import com.quavenia.ui.R;
import com.quavenia.ui.utils.JXCommonUtils;
import com.quavenia.ui.utils.JxSpUtils;
import com.quavenia.ui.view.adapter.JXConversationAdatpter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * 会话列表.
 */
public class JXConversationActivity extends JXBaseActivity implements View.OnClickListener, JXEventListner, JXUiHelper.OnConversationListener {

    private static final String TAG = "JXConversationActivity";
    private ImageView mbackImg;
    private ListView mConversationLv;
    private JXConversationAdatpter mConversationAdatpter;
    private List<JXConversation> conversations;
    private ProgressBar mLoadingPb;

    /**
     * The user id comes from one of three sources: with a configured cid and a stored short token
     * saved for that same cid, the decoded short token; with a cid but no matching token, the MD5
     * hex of the cid; without a cid, the decoded stored username, or nothing if the account flag
     * is unset.
     */
    public void initConversation() {
        String userId = null;
        if(JXAccountHelper.getCustomerConfigCid() != null) {
            JXLog.d(JXLog.Module.mcs, TAG, "initConversation", "cid not null , init by cid");
            boolean hasShortToken = JxSpUtils.getInstance().getBoolean(JXCommonUtils.getSpKey("hasShortToken"), false);
            // A missing stored cid falls back to a fixed default, so the comparison never sees
            // null.
            boolean sameCid = JxSpUtils.getInstance().getString(JXCommonUtils.getSpKey("mcs_cid"), "jxtest123").equals(JXAccountHelper.getCustomerConfigCid());
            if(hasShortToken && sameCid) {
                userId = JIDUtil.getUsernameFromPrefixName(Base64.decodeToString(
                        JxSpUtils.getInstance().getString(JXCommonUtils.getSpKey("mcs_short_token") , "")));
            } else {
               userId = MD5.hex(JXAccountHelper.getCustomerConfigCid());
            }
        } else {
            JXLog.d(JXLog.Module.mcs,TAG , "initConversation" , "cid is null , init normal");
            // Without the hasAccount flag the database is not opened and no conversations are
            // loaded here.
            if(!JxSpUtils.getInstance().getBoolean(JXCommonUtils.getSpKey("hasAccount") , false)) {
                return;
            }
            userId = JIDUtil.getUsernameFromPrefixName(Base64.decodeToString(
                    JxSpUtils.getInstance().getString(JXCommonUtils.getSpKey("mcs_username"), "")));
        }
        // An empty decoded id also skips setup; loading runs only after the database has been
        // initialized for that id.
        if (!TextUtils.isEmpty(userId)) {
            JXImManager.McsUser.getInstance().initDbWithUsername(
                    userId);
            JXImManager.Conversation.getInstance().loadAllConversations();
        }
    }

    public void initView() {
        setContentView(R.layout.jx_activity_conversation);
        mbackImg = (ImageView) findViewById(R.id.iv_left);
        mConversationLv = (ListView) findViewById(R.id.lv_conversations);
        mLoadingPb = (ProgressBar) findViewById(R.id.pb_loading);
        mbackImg.setOnClickListener(this);
        // Registered here and removed in onDestroy; events arrive in onEvent.
        JXImManager.Message.getInstance().registerEventListener(this);

        // A value of -1 means the option is not set, and the layout's own color or image stays.
        if (JXUiHelper.getInstance().getmTitleBgColorId() != -1) {
            findViewById(R.id.rl_root).setBackgroundColor(JXUiHelper.getInstance().getmTitleBgColorId());
        }

        if(JXUiHelper.getInstance().getmTitleTextColorResId() != -1){
            ((TextView) findViewById(R.id.tv_actionTitle)).setTextColor(JXUiHelper.getInstance().getmTitleTextColorResId());
        }

        if(JXUiHelper.getInstance().getmTitleLeftImgResId() != -1){
            ((ImageView) findViewById(R.id.iv_left)).setImageResource(JXUiHelper.getInstance().getmTitleLeftImgResId());
        }
    }

    /**
     * Must run after initView, since it uses mConversationLv.
     */
    public void loadingConversations() {
        List<JXConversation> allConversations = JXImManager.Conversation.getInstance().getAllConversations();
        JXLog.d(JXLog.Module.mcs, TAG, "loadingConversations", "conversation = " + allConversations);
        conversations = new ArrayList<JXConversation>();
        // Filtering a toArray copy means the loop works on a snapshot of the manager's list.
        Object[] conversationArr = allConversations.toArray();
        List<JXConversation> conversationArrayList = new ArrayList<>();
        for(Object o : conversationArr) {
            JXConversation conversation = (JXConversation) o;
            if(conversation.getChatType() == JXMessage.ChatType.CUSTOMER_SERVICE) {
                conversationArrayList.add(conversation);
            }
        }

        // The LinkedHashSet drops repeats by the conversations' equals and hashCode while keeping
        // first-seen order; for example A, B, A becomes A, B.
        LinkedHashSet<JXConversation> set = new LinkedHashSet<>(conversationArrayList.size());
        set.addAll(conversationArrayList);
        conversationArrayList.clear();
        conversationArrayList.addAll(set);

        conversations.addAll(conversationArrayList);
        // conversations is the list passed to the adapter, and refreshConversationList clears and
        // refills this same list before notifying it.
        mConversationAdatpter = new JXConversationAdatpter(this, conversations);
        mConversationLv.setAdapter(mConversationAdatpter);
        mConversationLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JXConversation conversation = conversations.get(position);
                JXTraderConfig config = new JXTraderConfig();
                config.setName(conversation.getSubject());
                config.setPid(conversation.getPid());
                config.setLogoUrl(conversation.getLogoUrl());
                config.setSuborgId(conversation.getSuborgId());
                // The chosen conversation's name, pid, logo and suborg id become the global trader
                // config before JXInitActivity starts; its result, whatever the code, triggers a
                // refresh in onActivityResult.
                JXImManager.Config.getInstance().setTraderConfig(config);
                Intent intent = new Intent(JXConversationActivity.this, JXInitActivity.class);
                intent.putExtra("EXTRA_SUBORG_ID_KEY", conversation.getSuborgId());
                startActivityForResult(intent, 101);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_left) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result refreshes, regardless of request or result code.
        refreshConversationList();
    }
    
    @Override
    public void onConversationChanged() {
        refreshConversationList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        JXCommonUtils.setStatusBarcolor(this);
        super.onCreate(savedInstanceState);
        initView();
        initConversation();
        loadingConversations();
        // The JXUiHelper listener is set after the list exists, since onConversationChanged
        // refreshes through the adapter.
        JXUiHelper.getInstance().setConversationListListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        JXImManager.Message.getInstance().removeEventListener(this);
        JXUiHelper.getInstance().setConversationListListener(null);
    }

    @Override
    public void onEvent(JXEventNotifier notifier) {
        switch (notifier.getEvent()) {
            case MESSAGE_NEW:
                final JXMessage msg = (JXMessage) notifier.getData();
                String value = (String) msg.getAttributes().get(JXMessageAttribute.TYPE.value());
                // When the helper is set to notify end messages, or the message has no type
                // attribute, the list refreshes at once; otherwise only types K, E, ACFA, ACFV or
                // evaluation messages refresh it, 100 ms later, and any other typed message leaves
                // it untouched.
                if (JXUiHelper.getInstance().isNotifyEndMsg() || TextUtils.isEmpty(value)) {
                    refreshConversationList();
                } else if(value.equals("K") || value.equals("E") || value.equals("ACFA") || value.equals("ACFV") || msg.getType() == JXMessage.Type.EVALUATION) {
                    mConversationLv.postDelayed(() -> refreshConversationList() , 100);
                }
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        JXUiHelper.getInstance().setConversationPage(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        JXUiHelper.getInstance().setConversationPage(false);
    }

    /**
     * 刷新会话列表
     */
    public void refreshConversationList(){
        // Posted to the UI thread so the list and the adapter change there, whichever thread calls
        // this method.
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                List<JXConversation> allConversations = JXImManager.Conversation.getInstance().getAllConversations();
                List<JXConversation> conversationArrayList = new ArrayList<>();
                for(Object o : allConversations.toArray()) {
                    JXConversation conversation = (JXConversation) o;
                    if(conversation.getChatType() == JXMessage.ChatType.CUSTOMER_SERVICE) {
                        conversationArrayList.add(conversation);
                    }
                }
                
                LinkedHashSet<JXConversation> set = new LinkedHashSet<>(conversationArrayList.size());
                set.addAll(conversationArrayList);
                conversationArrayList.clear();
                conversationArrayList.addAll(set);
                
                // Clearing and refilling the same list, rather than assigning a new one, keeps the
                // adapter and the click handler pointing at the current data.
                conversations.clear();
                conversations.addAll(conversationArrayList);
                mConversationAdatpter.notifyDataSetChanged();
			}
		});
    }
}
