// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.coderule.api;

/** A code rule (a `bos_coderule` row). */
public class CodeRuleInfo {
    private final Long id;
    private final String number;
    private final String name;
    private final String bizObjectId;
    private final String targetField;
    private final String billType;
    private final String prefix;

    public CodeRuleInfo(Long id, String number, String name, String bizObjectId, String targetField, String billType,
                        String prefix) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.bizObjectId = bizObjectId;
        this.targetField = targetField;
        this.billType = billType;
        this.prefix = prefix;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** Entity number the rule numbers. */
    public String getBizObjectId() {
        return bizObjectId;
    }

    /** Field the number goes into (empty = the entity's number field). */
    public String getTargetField() {
        return targetField;
    }

    /** Bill type number the rule is limited to (empty = any). */
    public String getBillType() {
        return billType;
    }

    public String getPrefix() {
        return prefix;
    }

    @Override
    public String toString() {
        return "CodeRuleInfo[" + name + " " + bizObjectId + "]";
    }
}
