/*
 * Builds an error report for an HTTP call and posts it to a log server as soon as it is
 * constructed. The request parameters are folded into apiPath or apiParams depending on the method
 * code, and device and app fields are added. A token is then computed from the sorted field
 * values, before the result text joins the report.
 */
package com.ed.mvc.controller;

import android.os.Build;
import android.support.v4.util.ArrayMap;

import com.galsarex.config.AppConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.obj_class.IpartHttpResult;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

public class LogCollector {
    String ServerAPI="https://logs.example/raph.php?";
    String appProject = AppConfig.SIDE;
    String deviceVer = "Android";

    ArrayMap<String,String> data=new ArrayMap<String, String>();
    String tokenString="";
    String warnLevel="1";

    /**
     * Reports for paths containing "/gt3/user?" that ended with status 403 are dropped. The loader
     * gets no handler, so the reply is not processed here.
     */
    public LogCollector(String apiPath, Byte httper, List<org.apache.http.NameValuePair> keyAndData, IpartHttpResult http_result, String extra){

        RareFunction.debug("LogCollector","new LogCollector");
        if(apiPath.contains("/gt3/user?")){
            if(http_result.getState_code()==403){
                return;
            }
        }
        HttpLoader loader=new HttpLoader(ServerAPI,null,1);

        StringBuilder sb=new StringBuilder();
        // Code 1 appends each parameter to apiPath as "&name=value". Codes 2, 4 and 8 send the
        // path unchanged and put the parameters in apiParams as a JSON object. Any other code
        // sends an empty path.
        switch (httper){
            case 1:

                String append="";
                if(keyAndData.size()>0) {
                    for (org.apache.http.NameValuePair pair : keyAndData) {
                        sb.append("&");
                        sb.append(pair.getName());
                        sb.append("=");
                        sb.append(pair.getValue());
                    }
                    append = sb.toString();
                }
                String __apiPath=apiPath+append;
                data.put("apiPath", __apiPath);
                break;
            case 2:
            case 4:
            case 8:
                try {
                    JSONObject jsonObject=new JSONObject();
                    if(keyAndData.size()>0) {
                        for (org.apache.http.NameValuePair pair : keyAndData) {
                            jsonObject.put(pair.getName(),pair.getValue());
                        }
                    }
                    data.put("apiPath",apiPath);
                    data.put("apiParams",jsonObject.toString());
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            default:
                data.put("apiPath","");
                break;
        }

        data.put("appProject",appProject);
        data.put("warnLevel",warnLevel);
        data.put("deviceVer",deviceVer);
        data.put("appVer",Integer.toString(AppConfig.VerNum));
        data.put("osVer", Build.VERSION.RELEASE);
        data.put("mobileVer",Build.MODEL);
        if(extra==null || "".equals(extra)) {
            data.put("extra", "State_code:" + http_result.getState_code());
        }else{
            data.put("extra", "State_code:" + http_result.getState_code()+", "+extra);
        }


        // Sorting makes the order independent of ArrayMap's order. apiResult and token are added
        // after this loop, so neither is part of the token. Example with code 2: apiParams,
        // apiPath, appProject, appVer, deviceVer, extra, mobileVer, osVer, warnLevel.
        TreeMap<String, String> treeMap = new TreeMap<String, String>();
        treeMap.putAll(data);
        Set<String> set= treeMap.keySet();


        // token source: values concatenated in key order
        for (String key : set) {
            RareFunction.debug("LogCollector",key+":"+treeMap.get(key));
            tokenString+=treeMap.get(key);
        }
        RareFunction.debug("LogCollector","tokenString:"+tokenString);

        if(http_result==null) {
            data.put("apiResult", "");
        }else {
            data.put("apiResult", http_result.getResult_str());
        }

        // The input is ServerAPI with "raph.php?" removed, followed by tokenString. The token
        // therefore depends on every field except apiResult.
        data.put("token", RareFunction.encrypt(ServerAPI.replace("raph.php?","")+tokenString).toLowerCase());


        // Every field, the token included, is sent as a POST parameter.
        Iterator<String> it=data.keySet().iterator();
        while (it.hasNext()) {
            String key=it.next();
            loader.set_paraData(key,data.get(key));
        }

        loader.setPost().start();
    }


}
