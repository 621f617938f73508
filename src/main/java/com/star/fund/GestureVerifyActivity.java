/*
 * Screen that checks a drawn gesture against the code passed in the "gesture" extra. It reports
 * the outcome as a JSON string in the "result" extra. GestureView is given that code and calls
 * back onGestureSuccess or onGestureError. Success returns code "0000" with the first value from
 * Util.get_login as "data". Each error raises failCount and shows the tries left; from the fourth
 * error on, the screen calls Util.save_login with empty values and returns "0001". The forget
 * button does the same save_login call and returns "0004". Every outcome uses RESULT_OK, so
 * callers tell them apart by resultcode.
 */
package com.star.fund;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.star.fund.widget.GestureEvents;
import com.star.fund.widget.GestureView;
import com.star.lockpattern.R;
import com.star.lockpattern.statusbarutil.StatusBarUtil;
import com.star.lockpattern.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手势密码验证界面
 *
 */
public class GestureVerifyActivity extends Activity implements View.OnClickListener {
    // 顶部显示的提示文字
    private TextView tipText;
    // 取消按钮
    private TextView cancelText;
    // 顶部logo下显示的用户手机号
    private TextView phoneNumberText;
    // 手势面板等容器布局
    private FrameLayout gestureContainer;
    // 手势面板
    private GestureView gestureView;
    // 忘记手势密码
    private TextView forgetText;
    // 其他账号
    private TextView otherAccountText;
    // 界面布局中用户头像logo
    private ImageView userLogo;
    // 界面布局中，标题
    private TextView titleText;
    // 上次尝试输入密码的时间
    private long lastAttemptTime = 0;
    // 保存的用户手机号
    private String phoneNumber = null;
    // 传入的意图代码
    private int intentCode = 0;
    // 密码输错的次数
    private int failCount = 0;
    //最外层
    private RelativeLayout topLayout;

    /**
     * Must be read before initViews, which passes it to the GestureView; otherwise the view would
     * get null.
     */
    String gestureCode;

    /**
     * Missing extras leave phoneNumber null and intentCode 0.
     */
    private void readIntentExtras() {
        phoneNumber = getIntent().getStringExtra(
                "PARAM_PHONE_NUMBER");
        intentCode = getIntent().getIntExtra(
                "PARAM_INTENT_CODE", 0);

    }

    private void initViews() {
        topLayout = (RelativeLayout) findViewById(R.id.top_layout);
        titleText = (TextView) findViewById(R.id.text_title);
        cancelText = (TextView) findViewById(R.id.text_cancel);
        userLogo = (ImageView) findViewById(R.id.user_logo);
        phoneNumberText = (TextView) findViewById(R.id.text_phone_number);
        tipText = (TextView) findViewById(R.id.text_tip);
        gestureContainer = (FrameLayout) findViewById(R.id.gesture_container);
        // 忘记手势密码
        forgetText = (TextView) findViewById(R.id.text_forget_gesture);
        // 切换账号
        otherAccountText = (TextView) findViewById(R.id.text_other_account);

        tipText.setVisibility(View.VISIBLE);

        tipText.setText(Html.fromHtml("<font color='#FF0000'>请绘制手势密码</font>"));

        // gestureCode was set in onCreate just before this call.
        gestureView = new GestureView(this, true, gestureCode,
                new GestureEvents.GestureListener() {

                    @Override
                    public void onGestureComplete(String pathString) {
                    }

                    @Override
                    public void onGestureSuccess() {
                        // 不保持绘制的线
                        gestureView.resetAfter(0);
                        // 解锁成功后，清空密码输入错误的次数
                        failCount = 0;
                        // 关闭界面
                        finishWithSuccess();
                    }

                    @Override
                    public void onGestureError() {
                        // 密码错误
                        failCount++;
                        // 保持绘制的线，1.3秒后清除
                        gestureView.resetAfter(1300);
                        // 提示用户密码错误
                        tipText.setVisibility(View.VISIBLE);

                        // The count comes from failCount after the increment above.
                        String tipString = String.format(
                                "密码错误，还剩%d次机会",
                                getRemainingAttempts());
                        tipText.setText(tipString);

                        // Acts only once failCount reaches 4. finish() does not return from this
                        // callback, so the shake animation below still starts.
                        finishAsLocked();
                        // 左右移动动画
                        Animation shakeAnimation = AnimationUtils
                                .loadAnimation(GestureVerifyActivity.this,
                                        R.anim.shake);
                        tipText.startAnimation(shakeAnimation);
                    }
                });
        gestureView.setParentView(gestureContainer);
    }

    /**
     * Gives the tries left out of four: failCount 0 gives 4, 1 gives 3, 4 gives 0, and 5 or more
     * gives 0. With the lock at 4 in finishAsLocked, the fourth error shows zero chances and
     * closes the screen.
     */
    private int getRemainingAttempts() {
        return failCount < 5 ? 4 - failCount : 0;
    }



    private void setListeners() {
        cancelText.setOnClickListener(this);
        forgetText.setOnClickListener(this);
        otherAccountText.setOnClickListener(this);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gesture_verify);
        gestureCode = getIntent().getStringExtra("gesture");
        readIntentExtras();
        initViews();
        setListeners();

        StatusBarUtil.setImmersiveStatusBar(this, true);

        // Wired after initViews, so the layout is already set when the button is looked up.
        forgetGestureButton = (Button) findViewById(R.id.forgetGestureBtn);
        forgetGestureButton.setOnClickListener(new ForgetClickListener());
    }

    Button forgetGestureButton;

    class ForgetClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            finishForgotPassword();
        }
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    /**
     * Threshold of 4 matches getRemainingAttempts reaching 0. Below it, nothing happens and the
     * user can draw again.
     */
    public void finishAsLocked() {
        if (failCount >= 4) {
            Util.save_login(getApplication(),"","");
            try {
                // 构造返回对象
                resultJson = new JSONObject();
                resultJson.put("respDesc", "返回失败");
                resultJson.put("resultcode", "0001");

            } catch (JSONException e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
            Intent intent = new Intent();
            intent.putExtra("result", resultJson.toString());
            setResult(RESULT_OK, intent);

            finish();
        }
    }

    /**
     * Runs without checking failCount, so it can be used at any time before the lock.
     */
    void finishForgotPassword() {
        Util.save_login(getApplication(),"","");
        try {
            // 构造返回对象
            resultJson = new JSONObject();
            resultJson.put("respDesc", "忘记密码");
            resultJson.put("resultcode", "0004");

        } catch (JSONException e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        Intent intent = new Intent();
        intent.putExtra("result", resultJson.toString());
        setResult(RESULT_OK, intent);

        finish();
    }

    private JSONObject resultJson;

    /**
     * get_login's array must have at least one element, since index 0 is read unconditionally.
     */
    public void finishWithSuccess() {

        try {
            resultJson = new JSONObject();
            resultJson.put("respDesc", "返回成功");
            resultJson.put("resultcode", "0000");//执行成功的 返回数据

            resultJson.put("data", Util.get_login(getApplication())[0]);

        } catch (JSONException e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        Intent intent = new Intent();
        intent.putExtra("result", resultJson.toString());
        setResult(RESULT_OK, intent);

        finish();
    }

    /**
     * 屏蔽返回键
     *
     * @param keyCode
     * @param event
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Skipping super.onKeyDown here keeps a single back press from closing the screen;
        // repeated key events still reach super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

}
