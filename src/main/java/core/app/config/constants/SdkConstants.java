package core.app.config.constants;

/**
 * Description :SDK配置
 * PackageName : core.app.config.constants
 */
public class SdkConstants {

    //客服QQ，由游戏设置，为空时不显示
    public static String customerQq = "";

    //SDK服务器地址，由游戏设置
    public static String sdkServerUrl = "http://localhost:8080";
}
