/*
 * Event argument raised before import validators are initialized. It lets handlers register extra
 * validator handlers per validator kind, switch the data-rule permission validator on or off, and
 * name one validator kind to disable. Registered handlers gather in a LinkedMultiValueMap, so one
 * kind can hold several handlers in insertion order.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;

import kd.hrmp.hies.entry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.hrmp.hies.entry.core.validate.AbstractEntryValidateHandler;
import kd.sdk.annotation.SdkPublic;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * 初始化校验器前事件参数
 */
@SdkPublic(scriptName = "初始化校验器前事件参数")
public class BeforeInitValidatorEventArgs extends EntryImportBaseEventArgs {

    /**
     * Fixed serial version, so the serialized form does not depend on a computed default.
     */
    private static final long serialVersionUID = -7617956887517860555L;
    /**
     * 校验器
     */
    private MultiValueMap<EntryValidatorEnum, AbstractEntryValidateHandler> abstractValidateHandler = new LinkedMultiValueMap<>();

    /**
     * 是否启用数据规则权限校验器
     */
    private boolean isEnableDataRuleValidator;

    /**
     * 不启用的校验器
     */
    private EntryValidatorEnum disableNextValidator;

    /**
     * The handler map starts empty and the data-rule flag starts false; only the context is taken
     * here.
     */
    public BeforeInitValidatorEventArgs(EntryImportContext entryImportContext) {
        super(entryImportContext);
    }

    /**
     * 设置当前校验器
     */
    public void setValidator(EntryValidatorEnum entryValidatorEnum,
                             AbstractEntryValidateHandler validateHandler) {
        // add appends rather than replaces, so calling it twice for one kind keeps both handlers,
        // even when they are the same object.
        this.abstractValidateHandler.add(entryValidatorEnum, validateHandler);
    }

    /**
     * 获取指定类型的校验器Handler
     */
    public List<AbstractEntryValidateHandler> getAbstractValidateHandler(EntryValidatorEnum entryValidatorEnum) {
        // For a kind with no registered handler this gives null rather than an empty list,
        // following MultiValueMap.get.
        return this.abstractValidateHandler.get(entryValidatorEnum);
    }

    /**
     * 获取全部校验器
     */
    public MultiValueMap<EntryValidatorEnum, AbstractEntryValidateHandler> getAbstractValidateHandler() {
        // Returns the live map itself, so changes made through it change what this event carries.
        return this.abstractValidateHandler;
    }

    public boolean isEnableDataRuleValidator() {
        return isEnableDataRuleValidator;
    }

    public void setEnableDataRuleValidator(boolean enableDataRuleValidator) {
        isEnableDataRuleValidator = enableDataRuleValidator;
    }

    /**
     * Holds a single kind only; it is null when never set.
     */
    public EntryValidatorEnum getDisableNextValidator() {
        return disableNextValidator;
    }

    public void setDisableNextValidator(EntryValidatorEnum disableNextValidator) {
        this.disableNextValidator = disableNextValidator;
    }
}
