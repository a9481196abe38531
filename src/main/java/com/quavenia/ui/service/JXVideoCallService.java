/*
 * Service that shows a small floating window above other apps for as long as the service exists.
 * onCreate first adds an inflated layout to the WindowManager near the top-right corner, then
 * wires its expand button to open JXCallActivity, and onDestroy removes the window again. Bound
 * clients reach the running instance through MyBinder. The drag handler moves the window by
 * changing its layout offsets and passing them back to the WindowManager.
 */
package com.quavenia.ui.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.quavenia.ui.R;
import com.quavenia.ui.view.JXCallActivity;

public class JXVideoCallService extends Service {
    private LayoutInflater inflater;
    private View mFloatingLayout;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams wmParams;

    private ImageView spreadBtn;
    private int mTouchCurrentX;
    private int mTouchCurrentY;
    private int mStartX;
    private int mStartY;
    private int mStopX;
    private int mStopY;
    private boolean clickflag;
    private int mTouchStartX;
    private int mTouchStartY;

    /**
     * 获取LayoutParams对象
     *
     * @return LayoutParams
     */
    private WindowManager.LayoutParams getWindowParams() {
        // From API 26 the overlay type TYPE_APPLICATION_OVERLAY is required, and older versions
        // use TYPE_PHONE. The flags stop the window from taking focus and let touches outside it
        // reach whatever lies beneath.
        wmParams = new WindowManager.LayoutParams();
        //总是出现在应用程序窗口之上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE // 不能抢占聚焦点
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL //排除式触摸事件，触摸事件传递给底层
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN // 布局全屏
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        return wmParams;
    }

    /**
     * 初始化悬浮窗
     */
    private void initFloating() {
        // This needs mFloatingLayout, which initWindow sets, so initWindow must run first, as it
        // does in onCreate.
        spreadBtn = mFloatingLayout.findViewById(R.id.iv_spread);
        spreadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(JXVideoCallService.this, JXCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
    }

    /**
     * 初始化悬浮窗口
     */
    private void initWindow() {
        // 设置LayoutParams(全局变量）相关参数
        mWindowManager = (WindowManager) getApplicationContext().getSystemService(
                Service.WINDOW_SERVICE);
        wmParams = getWindowParams();
        // 调整悬浮窗显示的停靠位置为右侧置顶
        wmParams.gravity = Gravity.TOP | Gravity.RIGHT;
        // 设置x、y初始值，相对于gravity
        wmParams.x = 35;
        // With TOP and RIGHT gravity these offsets count from the screen's right and top edges, so
        // the window starts 35 pixels in from the right and 85 pixels down from the top.
        wmParams.y = 85;
        // 设置悬浮窗布局属性
        inflater = LayoutInflater.from(getApplicationContext());
        // The layout is inflated without a parent, so its window layout comes only from wmParams
        // when the view is added.
        mFloatingLayout = inflater.inflate(R.layout.jx_video_call_float_window, null);
        // 显示myFloatingLayout
        mWindowManager.addView(mFloatingLayout, wmParams);

    }

    /**
     * 拖动屏幕，移动位置
     */
    private class FloatingListener implements View.OnTouchListener {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 获取相对屏幕的坐标，即以屏幕左上角为原点
                        mTouchStartX = (int) event.getRawX();
                        mTouchStartY = (int) event.getRawY();
                        mStartX = (int) event.getX();
                        mStartY = (int) event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mTouchCurrentX = (int) event.getRawX();
                        mTouchCurrentY = (int) event.getRawY();
                        // Because x counts from the right edge, dragging right must lower x. A
                        // drag from rawX 500 to 520 adds 500 - 520 = -20 and moves the window 20
                        // pixels right. y counts from the top, so its difference keeps the usual
                        // sign.
                        wmParams.x += mTouchStartX - mTouchCurrentX;
                        wmParams.y += mTouchCurrentY - mTouchStartY;
                        mWindowManager.updateViewLayout(mFloatingLayout, wmParams);

                        // 刷新开始坐标
                        mTouchStartX = mTouchCurrentX;
                        // Moving both start coordinates to the current point makes each move apply
                        // only the distance since the previous event, not the distance since the
                        // press.
                        mTouchStartY = mTouchCurrentY;
                        break;
                    case MotionEvent.ACTION_UP:
                        mStopX = (int) event.getX();
                        mStopY = (int) event.getY();
                        break;
                }
                // Returning true consumes every event, so the view keeps receiving the rest of the
                // gesture.
                return true;
            }
        }

    public class MyBinder extends Binder {

        public JXVideoCallService getService() {

            return JXVideoCallService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        // A new binder is returned on each bind, and each one returns this same service instance.
        return new MyBinder();
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // 创建悬浮窗
        initWindow();

        // 初始化控件
        initFloating();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // 移除悬浮窗
        if (mFloatingLayout != null && mFloatingLayout.getParent() != null) {
            // The parent check skips removal when the view was never attached, since removeView
            // rejects a view the WindowManager does not hold.
            mWindowManager.removeView(mFloatingLayout);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
}
}
