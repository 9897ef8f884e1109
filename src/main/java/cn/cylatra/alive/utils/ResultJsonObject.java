/*
 * Builds each reply as a JSON object with code, msg and data. The success variants use code 0, and
 * the failure variants take the enum's code, -1 by default.
 */
package cn.cylatra.alive.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * Builds the reply the callback hands to the script: code (0 on success), msg and data.
 */
public class ResultJsonObject {
    public JSONObject returnSuccess(Map data, String msg) {
        return result(0, data, msg);
    }

    public JSONObject returnSuccess(String msg) {
        return result(0, null, msg);
    }

    public JSONObject returnFailed(ErrorEnum code, Map data, String msg) {
        return result(code.getCode(), data, msg);
    }

    public JSONObject returnFailed(String msg) {
        return result(ErrorEnum.DEFAULT_ERROR.getCode(), null, msg);
    }

    private JSONObject result(int code, Map data, String msg) {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("msg", msg);
        // A null map becomes an empty object, so data is always an object and reaches the script
        // as {}.
        json.put("data", data == null ? new JSONObject() : data);
        return json;
    }
}
