/*
 * What an entry import plug-in implements: one method per import event, each empty by default, and
 * initialize, which hands the plug-in the import's surroundings once it is built.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "分录导入插件")
public interface HREntryImportPlugin {

    /**
     * 插件创建后调用，传入扩展参数、自定义参数、实体标识、分录标识、视图、模型和模板类型。
     */
    default void initialize(String extParam, Map<String, Object> customParams, String entityName, String entryKey,
                            IFormView view, IDataModel model, String tplType) {
    }

    default void afterInitContext(AfterInitContextDto args) {
    }

    default void afterParseBillData(AfterParseBillDataEventArgs args) {
    }

    default void beforeValidate(BeforeValidateEventArgs args) {
    }

    default void beforeInitValidator(BeforeInitValidatorEventArgs args) {
    }

    default void afterF7Matched(AfterF7MatchedEventArgs args) {
    }

    default void afterValidate(AfterValidateEventArgs args) {
    }

    default void beforeBackFillData(BeforeBackFillDataEventArgs args) {
    }

    default void afterBackFillData(AfterBackFillDataEventArgs args) {
    }
}
