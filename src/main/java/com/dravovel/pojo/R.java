package com.dravovel.pojo;

import com.dravovel.enums.ResultCodeEnum;

import lombok.Data;

/**
 * 统一响应结果
 */
@Data
public class R {

    int code;

    String message;

    Object data;

    public static R success() {
        return success(null);
    }

    public static R success(Object data) {
        R r = new R();
        r.setCode(ResultCodeEnum.SUCCESS.getCode());
        r.setMessage(ResultCodeEnum.SUCCESS.getMessage());
        r.setData(data);
        return r;
    }

    public static R error(ResultCodeEnum resultCode) {
        return error(resultCode.getCode(), resultCode.getMessage());
    }

    public static R error(String message) {
        return error(ResultCodeEnum.SYSTEM_ERROR.getCode(), message);
    }

    public static R error(int code, String message) {
        R r = new R();
        r.setCode(code);
        r.setMessage(message);
        return r;
    }
}
