/*
 * Reads a response body fully as a string; OkHttp allows this only once per body.
 */
package com.lorlenix.wygamesdk.utils;

import java.io.IOException;

import okhttp3.ResponseBody;

public class ResponseUtil {

    public static String bodyToString(ResponseBody body) throws IOException {
        return body.string();
    }
}
