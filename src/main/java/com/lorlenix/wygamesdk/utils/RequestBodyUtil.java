/*
 * Builds the JSON request body for the order check that RetrofitUtils posts.
 */
package com.lorlenix.wygamesdk.utils;

import com.google.gson.JsonObject;
import com.lorlenix.wygamesdk.fusion.FusionUtil;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Description :请求体
 * PackageName : com.lorlenix.wygamesdk.utils
 */
public class RequestBodyUtil {

    /**
     * Declares UTF-8, so order ids that are not ASCII are sent as UTF-8.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static RequestBodyUtil instance;

    public static synchronized RequestBodyUtil getInstance() {
        if (instance == null) {
            instance = new RequestBodyUtil();
        }
        return instance;
    }

    /**
     * 订单查询：订单号和渠道号
     */
    public RequestBody buildCheckOrderBody(String orderId) {
        // For example, order-1 on channel 7 gives {"order_id":"order-1","channel_num":"7"}, the
        // keys SdkServerStandIn reads.
        JsonObject body = new JsonObject();
        body.addProperty("order_id", orderId);
        body.addProperty("channel_num", FusionUtil.getInstance().channelNum);
        return RequestBody.create(JSON, body.toString());
    }
}
