package kd.data.rsa.enums;

/**
 * 风险预警状态, 取值即 rsa_riskevent.status 下拉项的值
 */
public enum RiskEventStatusEnum {

    /** 未处理 */
    UNPROCESSED("0"),
    /** 已处理 */
    PROCESSED("1"),
    /** 处理中 (名称沿用原拼写) */
    PROCESSIND("2"),
    /** 已关闭 */
    CLOSE("3");

    /**
     * Constants match stored status values by their code, not by name or order.
     */
    private final String code;

    RiskEventStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
