/*
 * Lists chat conversations, each row showing a logo, a subject, an unread badge, a one-line
 * preview of the last message and a readable time. getView reuses rows through a Viewholder stored
 * as the view's tag and hands the holder and the item to initView, which sets every field. The
 * preview depends on the message type. Text bodies pass through delHmltTag, which strips markup
 * and all whitespace with the regexes below, and then get emoticon spans. Other types show a fixed
 * string resource or the raw body.
 */
package com.quavenia.ui.view.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.ui.R;
import com.quavenia.ui.utils.JXCommonUtils;
import com.quavenia.ui.utils.JXSmileUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JXConversationAdatpter extends JXBasicAdapter<JXConversation, ListView> {
	/**
	 * Script and style blocks are removed together with their contents, and the lazy quantifier
	 * stops each match at the first closing tag.
	 */
	private static final String REGEX_SCRIPT = "<script[^>]*?>[\\s\\S]*?<\\/script>";
	private static final String REGEX_STYLE = "<style[^>]*?>[\\s\\S]*?<\\/style>";
	private static final String REGEX_HTML = "<[^>]+>"; // 定义HTML标签的正则表达式
	/**
	 * Matches any whitespace run as well as empty positions, so every space, tab and line break is
	 * dropped rather than collapsed.
	 */
	private static final String REGEX_SPACE = "\\s*|\t|\r|\n";
	/**
	 * Removes w-prefixed element pairs with their contents before the generic tag pass runs.
	 */
	private static final String REGEX_W = "<w[^>]*?>[\\s\\S]*?<\\/w[^>]*?>";

    private LayoutInflater layoutInflater;
    private Context context;


    public JXConversationAdatpter(Context context, List<JXConversation> objects) {
        super(context, objects);
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * 删除HTML标签
     */
    public static String delHmltTag(String htmlStr) {
        // 过滤word中状态属性标签
        htmlStr=detHtmlTagByRegex(htmlStr,REGEX_W);
        // 过滤script标签
        htmlStr = detHtmlTagByRegex(htmlStr,REGEX_SCRIPT);
        // 过滤style标签
        htmlStr = detHtmlTagByRegex(htmlStr,REGEX_STYLE);
        // 过滤html标签
        htmlStr = detHtmlTagByRegex(htmlStr,REGEX_HTML);
        // 过滤空格回车标签
        htmlStr = detHtmlTagByRegex(htmlStr,REGEX_SPACE);
        // Script and style are stripped before the generic tag pass so that whole blocks, text
        // included, disappear; in the reverse order only their tags would go. Example: "<p>Hi
        // <b>there</b></p>\n" becomes "Hithere". This last step then drops any remaining space
        // characters and trims the result.
        return htmlStr.replaceAll(" ","").trim();
    }
    /**
     * Compiles the pattern on each call, case-insensitive so that upper-case tags match too, and
     * deletes every match.
     */
    private static String detHtmlTagByRegex(String htmlStr,String regex){
        Pattern pattern = Pattern.compile(regex,Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(htmlStr);
        // 过滤匹配内容
        return matcher.replaceAll("");
    }


    /**
     * Writes every field of the holder from the conversation, resetting the ones a recycled row
     * may carry over.
     */
    private void initView(Viewholder holder, JXConversation bean) {
        int unreadMsgCount = bean.getUnreadCount();
        // Hidden by default so that a row reused from an unread conversation does not keep its
        // badge.
        holder.unReadImageView.setVisibility(View.INVISIBLE);
        holder.unReadCountTextView.setVisibility(View.INVISIBLE);

        if (unreadMsgCount > 0) {
        	holder.unReadImageView.setVisibility(View.VISIBLE);
        	holder.unReadCountTextView.setVisibility(View.VISIBLE);
        	holder.unReadCountTextView.setText(unreadMsgCount+"");
        }

		// A missing logo URL sets the default drawable directly; otherwise Glide shows that
		// drawable as a placeholder until the image loads.
		if(TextUtils.isEmpty(bean.getLogoUrl())) {
            holder.headImageView.setImageResource(R.drawable.jx_ic_chat_customer);
        } else {
            Glide.with(context)
                    .load(bean.getLogoUrl())
                    .apply(new RequestOptions().placeholder(R.drawable.jx_ic_chat_customer))
                    .into(holder.headImageView);
        }
		holder.titleView.setText(bean.getSubject());
		// Stays empty for a null type and for types without a case, which leaves the preview
		// blank.
		String summary = "";
		if (bean.getMessageType()!=null) {
			switch (bean.getMessageType()) {
			case TEXT:
				
				// Markup is stripped before emoticon parsing so that tags never reach the preview.
				String content = delHmltTag(bean.getBody());
				Spannable span = JXSmileUtils.getSmiledText(context, content);
				// 设置内容
				holder.lastMsgView.setText(span, TextView.BufferType.SPANNABLE);
				break;
			case IMAGE:
				holder.lastMsgView.setText(context.getResources().getString(R.string.jx_image_message));
				break;
			case VOICE:
				holder.lastMsgView.setText(context.getResources().getString(R.string.jx_voice_message));
				break;
			case VIDEO:
				holder.lastMsgView.setText(context.getResources().getString(R.string.jx_video_message));
				break;
			case NOTIFICATION:
				// Notification bodies are shown as they are, without tag stripping.
				summary = bean.getBody();
				holder.lastMsgView.setText(summary);
				break;
			case FILE:
				summary = context.getString(R.string.jx_file_message);
				holder.lastMsgView.setText(summary);
				break;
			case LOCATION:
				summary = context.getString(R.string.jx_location_message);
				holder.lastMsgView.setText(summary);
				break;
			case RICHTEXT:
				holder.lastMsgView.setText(context.getResources().getString(R.string.jx_rich_message));
				break;	
			default:
				holder.lastMsgView.setText(summary);
				break;
			}
		} else {
			holder.lastMsgView.setText(summary);
		}

		String timestamp = JXCommonUtils.readableTimeDifferenceFull(context,bean.getDate());
		holder.timeStampView.setText(timestamp);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Viewholder viewholder;
		if(convertView==null){
			viewholder = new Viewholder();
			// Inflates against the parent without attaching, so the row gets its layout params
			// from the list.
			convertView = layoutInflater.inflate(R.layout.jx_conversation_item, parent, false);
			viewholder.headImageView = (ImageView) convertView.findViewById(R.id.iv_headimg);
			viewholder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
			viewholder.lastMsgView = (TextView) convertView.findViewById(R.id.tv_lastmessage);
			viewholder.timeStampView = (TextView) convertView.findViewById(R.id.tv_timestamp);
			viewholder.unReadCountTextView = (TextView) convertView.findViewById(R.id.tv_unreadcount);
			viewholder.unReadImageView = (ImageView) convertView.findViewById(R.id.iv_unreadmsg);
			// The tag holds the holder so that later binds skip the findViewById lookups.
			convertView.setTag(viewholder);
		}else{
			viewholder= (Viewholder) convertView.getTag();
		}
		initView(viewholder, list.get(position));

        return convertView;
    }

    /**
     * Caches the child views of one conversation row.
     */
    static class Viewholder{
    	ImageView headImageView;
    	TextView titleView;
    	TextView lastMsgView;
    	TextView timeStampView;
    	TextView unReadCountTextView;
    	ImageView unReadImageView;
    }

}
