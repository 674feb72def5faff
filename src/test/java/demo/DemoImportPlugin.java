/*
 * A user's import plug-in, outside the project, for the demo and the tests: it prints and records
 * every event it receives, switches the data-rule validator on, replaces the built-in must-fill
 * check with one that asks for an e-mail, and adds a check after the format check that refuses the
 * name "测试".
 */
package demo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.entry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.entry.common.plugin.impt.AfterBackFillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.AfterF7MatchedEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.AfterInitContextDto;
import kd.hrmp.hies.entry.common.plugin.impt.AfterParseBillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.AfterValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeBackFillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;
import kd.hrmp.hies.entry.core.validate.AbstractEntryValidateHandler;

public class DemoImportPlugin implements HREntryImportPlugin {

    /**
     * Static and shared by every instance, so entries pile up across imports until a test clears
     * it; the copy-on-write list lets handlers on other threads add while a test reads it.
     */
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    /**
     * Both records and prints, so the test can assert the sequence and a person running the demo
     * can watch it.
     */
    private void record(String event) {
        EVENTS.add(event);
        System.out.println("plugin event: " + event);
    }

    @Override
    public void afterInitContext(AfterInitContextDto args) {
        record("afterInitContext");
    }

    @Override
    public void afterParseBillData(AfterParseBillDataEventArgs args) {
        record("afterParseBillData");
    }

    @Override
    public void beforeValidate(BeforeValidateEventArgs args) {
        record("beforeValidate");
    }

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        record("beforeInitValidator");
        // Switches on the row-level data-rule check; the tests that expect data-rule refusals pass
        // this plug-in for that reason.
        args.setEnableDataRuleValidator(true);
        // Takes over the must-fill slot, so the built-in name check no longer runs and a row
        // without a name but with an e-mail is imported, while a row without femail is refused.
        args.setValidator(EntryValidatorEnum.MUST_FILL_IN_VALIDATOR, handler(ValidatorOrderEnum.REPLACE, "femail", "插件：邮箱必须填写"));
        // AFTER adds this check behind the built-in format check instead of replacing it, so both
        // run.
        args.setValidator(EntryValidatorEnum.FORMAT_VALIDATOR, handler(ValidatorOrderEnum.AFTER, "ftext", "插件：姓名不能为“测试”"));
    }

    @Override
    public void afterF7Matched(AfterF7MatchedEventArgs args) {
        record("afterF7Matched");
    }

    @Override
    public void afterValidate(AfterValidateEventArgs args) {
        record("afterValidate");
    }

    @Override
    public void beforeBackFillData(BeforeBackFillDataEventArgs args) {
        record("beforeBackFillData");
    }

    @Override
    public void afterBackFillData(AfterBackFillDataEventArgs args) {
        record("afterBackFillData");
    }

    /**
     * For REPLACE a row without the field fails; otherwise a row whose field is "测试" fails.
     */
    private static AbstractEntryValidateHandler handler(ValidatorOrderEnum order, String field, String message) {
        // Each call builds a fresh handler that closes over its order, field and message.
        return new AbstractEntryValidateHandler() {
            @Override
            public ValidatorOrderEnum setValidatorRole() {
                return order;
            }

            @Override
            public void validate(List<ImportBillData> billDataList, ImportLog errorLog) {
                for (ImportBillData billData : billDataList) {
                    // Reads only the row of the entity named "entryentity".
                    Object value = billData.getData().getJSONObject("entryentity").get(field);
                    // For REPLACE a missing value fails, e.g. the row "无邮箱" with no femail; for
                    // any other order only the exact text "测试" fails.
                    if (order == ValidatorOrderEnum.REPLACE ? value == null : "测试".equals(value)) {
                        // The message is written as given, against the bill's sheet and its start
                        // and end rows.
                        errorLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), message);
                    }
                }
            }
        };
    }
}
