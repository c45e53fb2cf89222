package com.talvifen.doorapp.http;

/**
 * 请求错误：HTTP 状态码(网络异常为 -1)与服务器的 message
 */
public class EbeiErrorCode {

    private int code;
    private String errorMsg;

    public EbeiErrorCode(int code, String errorMsg) {
        this.code = code;
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
