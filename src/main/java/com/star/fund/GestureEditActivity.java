/*
 * Screen for setting a new unlock gesture in two passes. The first valid gesture is stored and
 * shown on the lock indicator, and the next valid gesture must match it. On a match the activity
 * returns a JSON string in the "result" extra, holding code "0000", the "time" extra from launch
 * and the gesture path. A gesture that is too short is rejected on either pass. A mismatch keeps
 * the first gesture for another try, and the reset controls return to the first pass. A first back
 * press is swallowed.
 */
package com.star.fund;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.star.fund.widget.GestureEvents;
import com.star.fund.widget.GestureView;
import com.star.fund.widget.LockIndicator;
import com.star.lockpattern.R;
import com.star.lockpattern.statusbarutil.StatusBarUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置解锁图案界面
 *
 */
public class GestureEditActivity extends Activity implements View.OnClickListener {

    // 取消
    private TextView cancelText;
    // 重置
    private TextView resetText;
    // 标题
    private TextView titleText;
    // 手势面板
    private GestureView gestureView;
    // 手势指示器
    private LockIndicator lockIndicator;
    // 提示文字
    private TextView tipText;
    private FrameLayout gestureContainer;

    private String initialCode = null;
    // 是否第一次输入手势密码
    private boolean isFirstInput = true;

    // 第一次输入的手势密码
    private String firstGesture = null;
    // 保存的手势密码
    private String savedCode = null;

    /**
     * 设置手势面板上指示器上的手势密码
     *
     * @param pathStr
     */
    private void setIndicatorPath(String pathStr) {
        // Called with an empty path at startup and on every reset.
        lockIndicator.setPath(pathStr);
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.text_title);
        cancelText = (TextView) findViewById(R.id.text_cancel);

        resetText = (TextView) findViewById(R.id.text_reset);
        resetText.setClickable(false);

        lockIndicator = (LockIndicator) findViewById(R.id.lock_indicator);
        tipText = (TextView) findViewById(R.id.text_tip);

        gestureContainer = (FrameLayout) findViewById(R.id.gesture_container);

        // This button does the same three steps as the text_reset branch of onClick.
        resetButton = (Button) findViewById(R.id.resetBtn);
        resetButton.setOnClickListener(new ResetClickListener());

        // Only onGestureComplete does work here; the success and error callbacks are left empty.
        gestureView = new GestureView(this, false, "",
                new GestureEvents.GestureListener() {
                    @Override
                    public void onGestureComplete(String path) {
                        // 手势密码长度不小于4位
                        if (!isValidGesture(path)) {
                            tipText.setText(Html
                                    .fromHtml("<font color='#FF0000'>最少链接4个点, " + "" +
                                            "请重新输入</font>"));
                            gestureView.resetAfter(0);
                            return;
                        }
                        if (isFirstInput) {
                            // 第一次录入密码
                            // 记录第一次设置的手势密码
                            firstGesture = path;

                            // 在指示器上绘图
                            setIndicatorPath(path);
                            gestureView.resetAfter(0);

                            resetText.setClickable(true);
                            resetText.setText(getString(R.string.reset_gesture_code));

                        } else {
                            // 确认密码
                            if (path.equals(firstGesture)) {
                                // 第二次输入的密码跟第一次一样

                                gestureView.resetAfter(0);

                                finishWithResult();
                            } else {
                                // 第二次输入的密码跟第一次不一样
                                tipText.setText(Html
                                        .fromHtml("<font color='#FF0000'>与上一次绘制不一致，请重新绘制</font>"));
                                // 左右移动动画
                                Animation shakeAnimation = AnimationUtils
                                        .loadAnimation(GestureEditActivity.this,
                                                R.anim.shake);
                                tipText.startAnimation(shakeAnimation);
                                // 保持绘制的线,1.3秒后清除
                                gestureView.resetAfter(1300);
                            }
                        }
                        // Reached after either branch for a valid gesture. Every later gesture is
                        // a confirmation until a reset sets the flag back to true, and a mismatch
                        // does not return to the first pass.
                        isFirstInput = false;

                    }

                    @Override
                    public void onGestureSuccess() {
                    }

                    @Override
                    public void onGestureError() {

                    }
                });
        gestureView.setParentView(gestureContainer);

        setIndicatorPath("");

    }

    /**
     * TextUtils.isEmpty covers both null and "", so the length call never sees null. For example,
     * "0124" passes and "012" fails.
     */
    private boolean isValidGesture(String path) {
        return !TextUtils.isEmpty(path) && path.length() >= 4;
    }

    private void setListeners() {
        cancelText.setOnClickListener(this);
        resetText.setOnClickListener(this);
    }


    Button resetButton;

    /**
     * firstGesture is not cleared; the next valid gesture on the first pass overwrites it.
     */
    class ResetClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            isFirstInput = true;
            setIndicatorPath("");
            tipText.setText(getString(R.string.set_gesture_pattern));
        }

    }

    private JSONObject resultJson;
    //时间
    String timeExtra = "";

    /**
     * On a JSONException the error is only printed, and the partly filled object is still returned
     * with RESULT_OK.
     */
    public void finishWithResult() {

        try {
            resultJson = new JSONObject();
            resultJson.put("respDesc", "登陆手势成功");
            resultJson.put("resultcode", "0000");
            resultJson.put("time", timeExtra);
            resultJson.put("gestureStr", firstGesture);


        } catch (JSONException e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        Intent intent = new Intent();
        intent.putExtra("result", resultJson.toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Cancel finishes without setResult, so the caller gets the default canceled result and no
        // JSON.
        int id = v.getId();
        if (id == R.id.text_cancel) {
            finish();

        } else if (id == R.id.text_reset) {
            isFirstInput = true;
            setIndicatorPath("");
            tipText.setText(getString(R.string.set_gesture_pattern));

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_edit);
        initViews();
        setListeners();
        // Read after the views are built; it is only used in finishWithResult, which echoes it
        // back as "time".
        timeExtra = getIntent().getStringExtra("time");

        StatusBarUtil.setImmersiveStatusBar(this, true);
    }


    /**
     * 屏蔽返回键
     *
     * @param keyCode
     * @param event
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning before super.onKeyDown skips the default back handling, so a single back press
        // does not close the screen. Repeated key events with a repeat count above zero still
        // reach super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

}
