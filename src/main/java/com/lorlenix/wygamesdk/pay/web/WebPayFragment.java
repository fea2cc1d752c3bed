/*
 * Shows a web payment page in a WebView and hands off to wallet apps when the page navigates to
 * their URL schemes. The arguments give the order id, the pay URL and a flag for whether the page
 * is shown. When the page is hidden, a spinner dialog is shown instead, and a timer hides it after
 * a delay set in resources. finishActivity acts once: it opens CheckPayStatusFragment when the
 * page was shown and an order id is set, and otherwise closes the pay page. In hidden mode,
 * onResume closes the flow once a third-party payment has been started.
 */
package com.lorlenix.wygamesdk.pay.web;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lorlenix.wygamesdk.base.BaseFragment;
import com.lorlenix.wygamesdk.common.WyGameHandler;
import com.lorlenix.wygamesdk.utils.FragmentUtil;
import com.lorlenix.wygamesdk.utils.ToastUtil;
import com.lorlenix.wygamesdk.utils.ResourceUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Description :H5调用第三方支付页面
 * PackageName : com.lorlenix.wygamesdk.pay.web
 */
public class WebPayFragment extends BaseFragment implements View.OnClickListener {


    private String payUrl;
    private RelativeLayout webLayout;
    private WebView webView;
    private Button closeButton;
    private ProgressDialog loadingDialog;
    /**
     * Non-null only while an automatic hide of the dialog is pending.
     */
    private Timer loadingTimer;
    //是否显示支付窗口
    private boolean showWebPay = false;

    //支付结束标志
    private boolean payFinished = false;

    /**
     * Bound to the main looper when the fragment is constructed. The timer thread posts message 99
     * here, so the dialog is dismissed on the UI thread.
     */
    private Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 99) {
                hideLoadingDialog();
            }
        }
    };

    private void initViews(View view) {

        webLayout = view.findViewById(ResourceUtil.getResourceId("wy_h5_pay_ll", "id"));
        webView = view.findViewById(ResourceUtil.getResourceId("wy_pay_wv", "id"));
        closeButton = view.findViewById(ResourceUtil.getResourceId("wy_close_btn", "id"));
        closeButton.setOnClickListener(this);
        // In hidden mode only the layout is hidden. initWebView still loads the pay URL.
        if (!showWebPay) {
            webLayout.setVisibility(View.GONE);
            String message = "正在等待支付中...";
            showLoadingDialog(getActivity(), message);
        }

    }

    private void finishActivity() {

        // payFinished makes the navigation happen once, even if the close button, the return URL
        // and onResume all fire. The dialog is still hidden on every call.
        if (!payFinished) {
            // The failed-launch path clears the order id first, so a launch error closes the page
            // instead of opening the check screen.
            if (showWebPay && !TextUtils.isEmpty(WyGameHandler.currentOrderId)) {
                openCheckPayStatus();
            } else {
                WyGameHandler.closePayPage();
            }

            payFinished = true;
        }
        hideLoadingDialog();
    }

    private void initWebView() {
        // Lets the pay page run scripts, open windows and use DOM storage.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.requestFocus(View.FOCUS_DOWN);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            // HTTP and load errors only hide the spinner. The page stays open.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                hideLoadingDialog();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                hideLoadingDialog();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Tests whether the resource text ends with the whole URL. A URL equal to that
                // text counts as a return to the game and closes the flow.
                if (ResourceUtil.getString(ResourceUtil.getResourceId("wy_return_game", "string")).endsWith(url)) {
                    finishActivity();
                    return true;
                } else if (url.startsWith("weixin:") || url.startsWith("alipays:") || url.startsWith("alipay")) {
                    //唤起微信或支付宝支付
                    try {
                        WyGameHandler.isThirdPartyPaying = true;
                        // Started from the context returned by ResourceUtil.getContext.
                        // FLAG_ACTIVITY_NEW_TASK lets an activity start from a context that may
                        // not be an activity.
                        ResourceUtil.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        hideLoadingDialog();
                    } catch (Exception e) {
                        WyGameHandler.currentOrderId = "";
                        String toastText = ResourceUtil.getString(ResourceUtil.getResourceId("wy_check_client_install", "string"));
                        ToastUtil.show(toastText);
                        WyGameHandler.isThirdPartyPaying = false;
                        e.printStackTrace();
                        hideLoadingDialog();
                        finishActivity();
                    }
                    return true;
                } else if (url.startsWith("http://") || url.startsWith("https://")) {
                    // http and https pages load inside the WebView. Any other scheme is swallowed
                    // by returning true.
                    return super.shouldOverrideUrlLoading(view, url);
                } else {
                    return true;
                }
            }
        });
        webView.loadUrl(payUrl);
    }

    public static WebPayFragment newInstance() {
        return new WebPayFragment();
    }

    /**
     * Passes the order id under the same resource key the check screen reads. The check screen
     * replaces the content of wy_content_fl.
     */
    private void openCheckPayStatus() {
        Fragment fragment = new CheckPayStatusFragment();
        Bundle bd = new Bundle();
        bd.putString(ResourceUtil.getString(ResourceUtil.getResourceId("wy_order_id", "string")), WyGameHandler.currentOrderId);
        fragment.setArguments(bd);
        FragmentUtil.showFragment(getFragmentManager(), fragment, ResourceUtil.getResourceId("wy_content_fl", "id"));
    }

    /**
     * Reuses one dialog. startHideTimer does nothing while a hide is pending, so showing the
     * dialog again does not extend the delay.
     */
    public void showLoadingDialog(Context context, String message) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(context);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        loadingDialog.setMessage(message);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        startHideTimer();
    }

    /**
     * Repeated calls do nothing after the first, because both fields are checked and then set to
     * null.
     */
    public void hideLoadingDialog() {
        if (loadingTimer != null) {
            loadingTimer.cancel();
            loadingTimer = null;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads the page after the activity exists, once onCreateView has already found the views.
        initWebView();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceUtil.getResourceId("wy_close_btn", "id")) {
            finishActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bd = getArguments();
        if (bd != null) {
            // Publishes the order id globally. finishActivity and the failed-launch path read and
            // clear it.
            WyGameHandler.currentOrderId = bd.getString(ResourceUtil.getString(ResourceUtil.getResourceId("wy_order_id", "string")));
            payUrl = bd.getString(ResourceUtil.getString(ResourceUtil.getResourceId("wy_key_pay_url", "string")));
            showWebPay = bd.getBoolean("is_show_web_pay");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResourceUtil.getResourceId("wy_fragment_web_pay", "layout"), container, false);
        rootView.setOnTouchListener(this);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // In hidden mode, returning here after a wallet app was launched closes the pay page
        // directly. No check screen opens, because showWebPay is false.
        if (!showWebPay && WyGameHandler.isThirdPartyPaying) {
            finishActivity();
        }
    }


    /**
     * 延时后会自动隐藏dialog
     */
    public void startHideTimer() {
        if (loadingTimer == null) {
            loadingTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 99;
                    hideHandler.sendMessage(message);
                }

            };
            // A one-shot delay in milliseconds from an integer resource. Timer() here is not a
            // daemon thread.
            loadingTimer.schedule(task, ResourceUtil.getInteger(ResourceUtil.getResourceId("wy_delayed_pay_duration", "integer")));
        }

    }
}
