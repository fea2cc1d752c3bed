/*
 * Sends an order check for a channel order through RetrofitUtils and only logs the outcome: either
 * the answer body as text or the error. Nothing is reported to the game or returned to the caller.
 */
package com.lorlenix.wygamesdk.fusion;

import android.util.Log;

import com.lorlenix.io.reactivex.Observer;
import com.lorlenix.io.reactivex.disposables.Disposable;
import com.lorlenix.wygamesdk.utils.LogUtil;
import com.lorlenix.wygamesdk.utils.RequestBodyUtil;
import com.lorlenix.wygamesdk.utils.ResponseUtil;
import com.lorlenix.wygamesdk.utils.RetrofitUtils;

import java.io.IOException;

import okhttp3.ResponseBody;

/**
 * Description :渠道相关的操作
 * PackageName : com.lorlenix.wygamesdk.fusion
 */
public class OtherUtils {

    private static OtherUtils instance;

    public static synchronized OtherUtils getInstance() {
        if (instance == null) {
            instance = new OtherUtils();
        }
        return instance;
    }

    /**
     * 向SDK服务器查询该渠道的订单状态
     */
    public void checkOrderStateForChannel(final String orderId) {
        // The body carries the order id and the current channel number; per RetrofitUtils, these
        // observer methods run on the main thread.
        RetrofitUtils.getInstance().checkOrderState(RequestBodyUtil.getInstance().buildCheckOrderBody(orderId), new Observer<ResponseBody>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(ResponseBody value) {
                try {
                    // The body was already buffered in memory by RetrofitUtils, so reading it here
                    // does no network I/O; a read failure is routed into onError so it is logged
                    // the same way as a network failure.
                    Log.i("WyGameSdk", "渠道订单查询 " + orderId + ": " + ResponseUtil.bodyToString(value));
                } catch (IOException e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Throwable e) {
                // The throwable's text includes its class and message, e.g. "java.io.IOException:
                // HTTP 404" for a server error.
                LogUtil.logError("渠道订单查询 " + orderId + ": " + e);
            }

            @Override
            public void onComplete() {

            }
        });
    }
}
