/*
 * Posts a JSON body to the order check path of the configured SDK server with OkHttp, then hands
 * the outcome to an observer on the main thread. The URL is rebuilt from SdkConstants.sdkServerUrl
 * on every call, so a changed address takes effect on the next check. Both network failures and
 * error statuses end in onError; a success delivers an in-memory copy of the body, followed by
 * onComplete.
 */
package com.lorlenix.wygamesdk.utils;

import android.os.Handler;
import android.os.Looper;

import com.lorlenix.io.reactivex.Observer;

import core.app.config.constants.SdkConstants;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Description :SDK服务器请求
 * PackageName : com.lorlenix.wygamesdk.utils
 */
public class RetrofitUtils {

    private static final String CHECK_ORDER_PATH = "/order/check";
    private static RetrofitUtils instance;
    private final OkHttpClient client = new OkHttpClient();

    public static synchronized RetrofitUtils getInstance() {
        if (instance == null) {
            instance = new RetrofitUtils();
        }
        return instance;
    }

    /**
     * 查询订单状态。The observer hears onNext and onComplete, or onError for an HTTP or network
     * failure, on the main thread, with the body already read off the network.
     */
    public void checkOrderState(RequestBody body, final Observer<ResponseBody> observer) {
        Request request = new Request.Builder().url(SdkConstants.sdkServerUrl + CHECK_ORDER_PATH).post(body).build();
        // Bound to the main looper, so observer callbacks run there rather than on OkHttp's worker
        // thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(() -> observer.onError(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the network body on every path, including after the
                // throw below.
                try (ResponseBody responseBody = response.body()) {
                    // A non-2xx answer becomes an IOException such as "HTTP 404" and takes the
                    // same route as a network failure.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // Copies the bytes into a new body so the value stays readable after the
                    // network body closes; the copy keeps the content type.
                    final ResponseBody value = ResponseBody.create(responseBody.contentType(), responseBody.bytes());
                    // onNext and onComplete are posted as one task, so they run back to back in
                    // that order.
                    mainHandler.post(() -> {
                        observer.onNext(value);
                        observer.onComplete();
                    });
                } catch (IOException e) {
                    // Also catches a failure while reading the bytes, and reports it through
                    // onError on the main thread.
                    onFailure(call, e);
                }
            }
        });
    }
}
