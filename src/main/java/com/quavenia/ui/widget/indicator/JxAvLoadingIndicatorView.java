/*
 * A View whose show and hide only switch between VISIBLE and GONE. It draws only what a plain View
 * draws, such as its background.
 */
package com.quavenia.ui.widget.indicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 加载指示：通话接通前显示，接通后隐藏（占位，外观取背景）
 */
public class JxAvLoadingIndicatorView extends View {

    public JxAvLoadingIndicatorView(Context context) {
        super(context);
    }

    public JxAvLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
