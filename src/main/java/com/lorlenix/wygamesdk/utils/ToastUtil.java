/*
 * Shows a short toast through ResourceUtil's stored context, so ResourceUtil.init must have run
 * first.
 */
package com.lorlenix.wygamesdk.utils;

import android.widget.Toast;

public class ToastUtil {

    public static void show(String text) {
        Toast.makeText(ResourceUtil.getContext(), text, Toast.LENGTH_SHORT).show();
    }
}
