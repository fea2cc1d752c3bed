/*
 * A lazily created singleton that holds the channel number read from the wy_channel_num string
 * resource. The first getInstance call must come after ResourceUtil.init, because the field
 * initializer reads resources through that context.
 */
package com.lorlenix.wygamesdk.fusion;

import com.lorlenix.wygamesdk.utils.ResourceUtil;

/**
 * Description :渠道配置
 * PackageName : com.lorlenix.wygamesdk.fusion
 */
public class FusionUtil {

    private static FusionUtil instance;

    //渠道号，"0" 为SDK自有渠道
    public String channelNum = ResourceUtil.getString(ResourceUtil.getResourceId("wy_channel_num", "string"));

    public static synchronized FusionUtil getInstance() {
        if (instance == null) {
            instance = new FusionUtil();
        }
        return instance;
    }
}
