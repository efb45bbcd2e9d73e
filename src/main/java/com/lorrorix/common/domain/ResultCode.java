package com.lorrorix.common.domain;

/**
 * 业务结果码
 * <p>
 * Each constant has the code text carried by a BizException (and matched by a tryCatch
 * catchCode) and the response status used when the exception sets none.
 */
public enum ResultCode {
    /**
     * 系统异常
     */
    SYSTEM_ERROR("SYSTEM_ERROR", 500),
    /**
     * 配置错误
     */
    CONF_ERROR("CONF_ERROR", 500),
    /**
     * 参数错误
     */
    PARAM_IS_ERROR("PARAM_IS_ERROR", 400),
    /**
     * 业务异常
     */
    BIZ_ERROR("BIZ_ERROR", 500),
    /**
     * 请求方式不允许
     */
    METHOD_NOT_ALLOWED("METHOD_NOT_ALLOWED", 405),
    /**
     * 返回结果为空
     */
    RESULT_IS_NULL("RESULT_IS_NULL", 500);

    /**
     * Status of a code that no constant has.
     */
    private static final Integer DEFAULT_STATUS = 500;

    private final String code;

    private final Integer status;

    ResultCode(String code, Integer status) {
        this.code = code;
        this.status = status;
    }

    public String getCode() {
        return code;
    }

    public Integer getStatus() {
        return status;
    }

    /**
     * 是否存在该结果码
     */
    public static Boolean exist(String code) {
        return getResultCode(code) != null;
    }

    /**
     * 由结果码文本获取结果码，不存在时为null
     */
    public static ResultCode getResultCode(String code) {
        for (ResultCode resultCode : values()) {
            if (resultCode.code.equals(code)) {
                return resultCode;
            }
        }
        return null;
    }

    /**
     * 获取结果码对应的响应状态，未知的结果码为500
     * <p>
     * The sub code does not change the status.
     */
    public static Integer getStatus(String code, String subCode) {
        ResultCode resultCode = getResultCode(code);
        return resultCode == null ? DEFAULT_STATUS : resultCode.status;
    }
}
