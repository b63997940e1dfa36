package kd.data.rsa.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 编码规则取号
 */
public final class CodeRuleHelper {

    private CodeRuleHelper() {
    }

    /**
     * 按编码规则生成编号
     *
     * @param entityNumber 实体编码
     * @param dataEntity 取号的数据, 按其单据类型匹配规则
     * @param orgId 组织id (规则不区分组织, 可为空)
     * @param codeRuleName 规则名称, 为空时取与数据匹配的规则
     * @return 编号, 没有可用规则时为null
     */
    public static String generateNumber(String entityNumber, DynamicObject dataEntity, String orgId, String codeRuleName) {
        // The result is passed straight through from the platform service, including null when no
        // rule applies.
        return CodeRuleServiceHelper.nextNumber(entityNumber, dataEntity, codeRuleName);
    }
}
