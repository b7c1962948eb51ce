/*
 * Endpoint paths for login, ID check and registration, each ending in "?" so query parameters can
 * follow. Also holds two complete upload URLs, one built from AppConfig's protocol and host.
 */
package com.valvavia;

import com.galsarex.config.AppConfig;

public class ED_Api   {



    public static final String ED_LOGIN=  "/user/app_user_login.php?";
    public static final String  ED_CHECK_ID = "/user/app_userid_check.php?";
    public static final String URL_UploadImagePath = AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN+"/user/app_user_mod_photo.php";
    public static final String URL_UploadImageCloud =  "https://upload.example/binary-upload";


    public static final String ED_REG= "/user/app_user_reg.php?";

}
