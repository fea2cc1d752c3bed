/*
 * Shows the screen where the player says whether a third-party payment went through, then confirms
 * the order with the server. Tapping "complete" starts a visible countdown and a timer. Every two
 * seconds the timer calls checkOrderState2 to ask the server for the order's pay status. A status
 * of "1" reports success. A failed request, an unreadable reply or the sixth check ends the flow
 * through onPayFinished, which reports failure unless success was seen. Every exit goes through
 * finishActivity, and the timer and check counter are static, so all instances share them.
 */
package com.lorlenix.wygamesdk.pay.web;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import core.app.config.constants.SdkConstants;

import com.lorlenix.io.reactivex.disposables.Disposable;
import com.lorlenix.io.reactivex.Observer;
import com.lorlenix.wygamesdk.base.BaseFragment;
import com.lorlenix.wygamesdk.bean.result.ResultCheckOrder.ResultCheckOrderBody;
import com.lorlenix.wygamesdk.common.WyGameHandler;
import com.lorlenix.wygamesdk.fusion.FusionUtil;
import com.lorlenix.wygamesdk.fusion.OtherUtils;
import com.lorlenix.wygamesdk.utils.RetrofitUtils;
import com.lorlenix.wygamesdk.utils.ResponseUtil;
import com.lorlenix.wygamesdk.utils.JsonUtil;
import com.lorlenix.wygamesdk.utils.LogUtil;
import com.lorlenix.wygamesdk.utils.RequestBodyUtil;
import com.lorlenix.wygamesdk.utils.ToastUtil;
import com.lorlenix.wygamesdk.utils.ResourceUtil;
import com.lorlenix.wygamesdk.utils.ScreenAdaptUtil;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * Description :订单状态验证页面
 * PackageName : com.lorlenix.wygamesdk.pay.web
 */
public class CheckPayStatusFragment extends BaseFragment implements View.OnClickListener {

    private TextView cancelPayView, completePayView, countDownView, callCustomerView;
    private RelativeLayout payStatusLayout;
    private LinearLayout adkPayLayout, countDownLayout;
    /**
     * Read from the fragment arguments in onCreateView. Polling starts only when this value is
     * non-null and non-empty.
     */
    private String orderId = "";
    /**
     * Static, so one polling timer is shared by all instances. startPolling does nothing while it
     * is non-null, and onPayFinished cancels it and sets it back to null.
     */
    private static Timer checkTimer;
    private static TimerTask checkTask;
    /**
     * Set only when a server reply shows pay status "1". onPayFinished reads it to skip the
     * failure callback.
     */
    private boolean paySucceeded = false;
    // Set once the check has ended, so an answer that arrives later is not reported again.
    private boolean checkFinished = false;

    //检查总和
    private static int checkCount = 0;

    /**
     * Looks up each view by resource name through ResourceUtil and routes the three clickable
     * texts to onClick.
     */
    private void initViews(View view) {
        payStatusLayout = view.findViewById(ResourceUtil.getResourceId("wy_pay_status_ly", "id"));

        adkPayLayout = view.findViewById(ResourceUtil.getResourceId("wy_adk_pay_ly", "id"));
        countDownLayout = view.findViewById(ResourceUtil.getResourceId("wy_count_down_pb_ly", "id"));

        cancelPayView = view.findViewById(ResourceUtil.getResourceId("wy_already_cancel_pay_tv", "id"));
        completePayView = view.findViewById(ResourceUtil.getResourceId("wy_already_complete_pay_tv", "id"));
        countDownView = view.findViewById(ResourceUtil.getResourceId("wy_count_down_tv", "id"));
        callCustomerView = view.findViewById(ResourceUtil.getResourceId("wy_please_call_customer_q_tv", "id"));
        callCustomerView.setOnClickListener(this);
        cancelPayView.setOnClickListener(this);
        completePayView.setOnClickListener(this);

        // The contact line is a localized label followed by the configured QQ number. With no
        // number configured the line is hidden, so the QQ branch of onClick cannot be reached.
        if (!TextUtils.isEmpty(SdkConstants.customerQq)) {
            callCustomerView.setText(ResourceUtil.getString(ResourceUtil.getResourceId("wy_contact_customer_q", "string")) + SdkConstants.customerQq);
        } else {
            callCustomerView.setVisibility(View.GONE);
        }

        ScreenAdaptUtil.adaptView(payStatusLayout);
        ScreenAdaptUtil.adaptView(adkPayLayout);
        ScreenAdaptUtil.adaptView(countDownLayout);
        ScreenAdaptUtil.adaptText(completePayView);
        ScreenAdaptUtil.adaptText(cancelPayView);
        ScreenAdaptUtil.adaptView(callCustomerView);

    }

    /**
     * Shared exit for the cancel, finish and contact paths. It clears the global third-party
     * paying flag before closing the pay page.
     */
    private void finishActivity() {
        WyGameHandler.isThirdPartyPaying = false;
        WyGameHandler.closePayPage();
        // For any channel number other than "0", the channel is also asked to check this order.
        if (!FusionUtil.getInstance().channelNum.equals("0")) {
            OtherUtils.getInstance().checkOrderStateForChannel(orderId);
        }
    }

    /**
     * 每两秒检查一次订单状态
     *
     * @param orderId
     */
    private void startPolling(final String orderId) {
        // A Handler built without a Looper binds to the calling thread's looper, which is the
        // click thread here. The order check therefore runs there, not on the Timer thread.
        Handler mHandle = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    //开始请求订单结果
                    checkOrderState2(orderId);
                    // The count rises after the request is sent. The sixth tick comes at about
                    // 10.5 s (0.5 s plus 5 × 2 s), and its request is still in flight when
                    // onPayFinished runs. That reply cannot report success, because checkFinished
                    // is already true.
                    checkCount += 1;
                    //计数器达到6次，直接结束
                    if (checkCount == 6) {
                        onPayFinished();
                        checkCount = 0;
                    }
                }
                super.handleMessage(msg);
            }
        };

        // This guard keeps a single schedule. A second call while the timer is running neither
        // restarts it nor resets the count.
        if (checkTimer == null) {
            checkTask = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    mHandle.sendMessage(message);
                }
            };
            // A daemon timer thread does not keep the process alive.
            checkTimer = new Timer(true);
            //延迟500毫秒执行，每隔2秒重复一次
            checkTimer.schedule(checkTask, 500, 2000);
        }
    }

    /**
     * Reports failure with the "already cancelled" text, then closes.
     */
    private void cancelPay() {
        if (WyGameHandler.payCallBack != null) {
            WyGameHandler.payCallBack.onFail(ResourceUtil.getString(ResourceUtil.getResourceId("wy_already_cancel_pay", "string")));
        }
        finishActivity();
    }

    private void startCountDown() {
        adkPayLayout.setVisibility(View.GONE);
        countDownLayout.setVisibility(View.VISIBLE);
        // The countdown length is an integer resource in seconds, converted to milliseconds. Each
        // tick shows the whole seconds left, so 29999 ms shows 29. onFinish is empty: closing is
        // driven by polling, not by the countdown.
        new CountDownTimer(ResourceUtil.getInteger(ResourceUtil.getResourceId("wy_check_order_count_down", "integer")) * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countDownView.setText("" + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
            }
        }.start();
        if (orderId != null && !orderId.equals("")) {
            startPolling(orderId);
        }
    }

    /**
     * 订单查询结束，关闭页面
     */
    private void onPayFinished() {
        // This makes onPayFinished act once per instance. Later replies, errors or the sixth tick
        // return here.
        if (checkFinished) {
            return;
        }
        // Set before the timer is cancelled and callbacks run, so a reply arriving during this
        // step is ignored.
        checkFinished = true;
        if (checkTimer != null) {
            checkTimer.cancel();
            checkTimer = null;
        }
        // Polling has ended, so the next order gets its full count of checks.
        checkCount = 0;
        if (!paySucceeded && WyGameHandler.payCallBack != null) {
            WyGameHandler.payCallBack.onFail(ResourceUtil.getString(ResourceUtil.getResourceId("wy_pay_fail", "string")));
        }
        finishActivity();
    }


    /**
     * description ：查询订单支付结果
     */
    public void checkOrderState2(String orderId) {
        // Each tick sends its own request with its own observer, so replies from several ticks can
        // overlap.
        RequestBody orderStatus = RequestBodyUtil.getInstance().buildCheckOrderBody(orderId);
        RetrofitUtils.getInstance().checkOrderState(orderStatus, new Observer<ResponseBody>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(ResponseBody value) {
                try {
                    String backMsg = ResponseUtil.bodyToString(value);
                    ResultCheckOrderBody resultCheckOrderBody = JsonUtil.fromJson(backMsg, ResultCheckOrderBody.class);
                    if (resultCheckOrderBody != null) {
                        // Only an "ok" status carries an order. Any other status is logged and
                        // polling continues.
                        if (resultCheckOrderBody.getStatus().equals("ok")) {
                            String payStatus = resultCheckOrderBody.getOrder().getPay_status();
                            // Status "1" reports success once and ends polling. Status "0" means
                            // not yet paid, and the next tick asks again.
                            if (payStatus.equals("1") && !checkFinished) {//="支付成功，正在为您到账"
                                paySucceeded = true;
                                if (WyGameHandler.payCallBack != null) {
                                    WyGameHandler.payCallBack.onSuccess(ResourceUtil.getString(ResourceUtil.getResourceId("wy_pay_success", "string")));
                                }
                                onPayFinished();

                            } else if (payStatus.equals("0")) {

                            }
                        } else {
                            LogUtil.logError(resultCheckOrderBody.getErrmsg());
                        }
                    } else {
                        // A reply that does not parse ends the flow with a failure.
                        onPayFinished();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onPayFinished();
                }

            }

            @Override
            public void onError(Throwable e) {
                Log.e("DDDD", "订单查询错误，请检查");
                // A request error ends the flow at once, with no retry.
                onPayFinished();
            }

            @Override
            public void onComplete() {

            }
        });


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceUtil.getResourceId("wy_already_cancel_pay_tv", "id")) {
            cancelPay();
        } else if (v.getId() == ResourceUtil.getResourceId("wy_already_complete_pay_tv", "id")) {
            startCountDown();
        } else if (v.getId() == ResourceUtil.getResourceId("wy_please_call_customer_q_tv", "id")) {
            try {
                // Opens a QQ chat with the configured number through its URL scheme. The page
                // closes whether or not the chat opens.
                String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + SdkConstants.customerQq + "&version=1";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                finishActivity();
            } catch (ActivityNotFoundException e) {
                String toastText = ResourceUtil.getString(ResourceUtil.getResourceId("wy_check_client_install", "string"));
                ToastUtil.show(toastText);
                finishActivity();
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResourceUtil.getResourceId("wy_fragment_check_order", "layout"), container, false);
        rootView.setOnTouchListener(this);


        Bundle bd = getArguments();
        if (bd != null) {
            // The key is a string resource, the same one WebPayFragment writes under. Clearing the
            // global order id makes a later WebPayFragment.finishActivity close the page instead
            // of opening this screen again.
            orderId = bd.getString(ResourceUtil.getString(ResourceUtil.getResourceId("wy_order_id", "string")));
            WyGameHandler.currentOrderId = "";
        }
        initViews(rootView);

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Focus lets the root view's key listener receive keys. Consuming the back key's release
        // keeps the player here until a button or polling closes the screen.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.ACTION_UP == event.getAction() && KeyEvent.KEYCODE_BACK == keyCode) {
                    return true;
                }
                return false;
            }
        });
    }
}
