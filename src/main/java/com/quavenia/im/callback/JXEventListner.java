/*
 * One callback that receives each SDK event wrapped in a JXEventNotifier.
 */
package com.quavenia.im.callback;

import com.quavenia.im.chat.manager.JXEventNotifier;

/** SDK事件监听，在主线程回调 */
public interface JXEventListner {

    void onEvent(JXEventNotifier eventNotifier);
}
