/*
 * Lists the validator kinds used for data-entry imports, each paired with an integer order and the
 * fully qualified name of its handler class. The names come from Class.getName(), so they follow
 * the handler classes when those are renamed or moved.
 */
package kd.hrmp.hies.entry.common.enu;

import kd.hrmp.hies.entry.core.validate.EntryControlledBDValidator;
import kd.hrmp.hies.entry.core.validate.EntryDataRuleBDPermValidator;
import kd.hrmp.hies.entry.core.validate.EntryDataRulePermValidator;
import kd.hrmp.hies.entry.core.validate.EntryExistsValidator;
import kd.hrmp.hies.entry.core.validate.EntryFieldControlValidator;
import kd.hrmp.hies.entry.core.validate.EntryFormatValidator;
import kd.hrmp.hies.entry.core.validate.EntryMustFillInValidator;
import kd.hrmp.hies.entry.core.validate.EntryRepeatDataValidator;

/**
 * 数据分录模板 导入校验器枚举类
 */
public enum EntryValidatorEnum {


    /**
     * 数据重复校验器
     */
    REPEAT_VALIDATOT(0, EntryRepeatDataValidator.class.getName()),
    /**
     * 必填校验器
     */
    MUST_FILL_IN_VALIDATOR(1, EntryMustFillInValidator.class.getName()),
    /**
     * 数据存在性校验器
     */
    EXISTS_VALIDATOR(2, EntryExistsValidator.class.getName()),
    /**
     * 格式校验器
     */
    FORMAT_VALIDATOR(3, EntryFormatValidator.class.getName()),
    /**
     * 数据规则权限校验器
     */
    DATA_RULE_PERM_VALIDATOR(4, EntryDataRulePermValidator.class.getName()),

    /**
     * 受控于基础资料的值校验器
     */
    CONTROLLED_BD_PERM_VALIDATOR(5, EntryControlledBDValidator.class.getName()),
    /**
     * 字段控制权限校验器
     */
    FIELD_CONTROL_PERM_VALIDATOR(6, EntryFieldControlValidator.class.getName()),

    /**
     * 基础资料数据规则权限校验器
     */
    DATA_RULE_BD_PERM_VALIDATOR(7, EntryDataRuleBDPermValidator.class.getName()),
    /**
     * 自定义校验器
     */
    CUSTOM_VALIDATOR(8, "");


    /**
     * Sequence position of the validator, 0 through 8 as declared; it is set explicitly and
     * happens to equal the declaration order.
     */
    private int order;
    /**
     * Binary class name as returned by getName(), nested classes included, not a simple name.
     */
    private String className;

    EntryValidatorEnum(int order, String className) {
        this.order = order;
        this.className = className;
    }

    public int getOrder() {
        return order;
    }

    public String getClassName() {
        return className;
    }
}
