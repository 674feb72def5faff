/*
 * The rules the jobs rest on: the set-null marker, the format checks, a data rule read row by row,
 * the repeat check across batches, the order of custom validators, a failing parser, and the
 * base-data formats and file names of import and export.
 */
package kd.hrmp.hies.entry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDException;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.entry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.entry.common.plugin.impt.AfterParseBillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;
import kd.hrmp.hies.entry.common.util.EntryExportUtil;
import kd.hrmp.hies.entry.common.util.EntryImportUtil;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.hrmp.hies.entry.core.validate.AbstractEntryValidateHandler;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import demo.DemoImportPlugin;
import demo.HostExample;
import demo.Sheets;

class RulesTest {

    private FormView view;

    @BeforeEach
    void setUp() {
        view = HostExample.registerDemo();
    }

    private List<DynamicObject> rows() {
        return view.getModel().getEntryEntity(HostExample.ENTRY);
    }

    private static Path exported() throws Exception {
        return Path.of((String) HostExample.runExport(null).get("url"));
    }

    @Test
    void setNullMarkerClearsAFieldAndAnEmptyCellLeavesIt() throws Exception {
        Path file = Sheets.edit(exported(), sheet -> {
            // Column 7 of row 5 is 张三's e-mail; "#null" clears the stored value.
            Sheets.row(sheet, 5, "|||||||#null");
            // Removing 李四's e-mail cell leaves an empty cell, which keeps the stored e-mail.
            sheet.getRow(6).removeCell(sheet.getRow(6).getCell(7));
            // Adds a key at column 10 so the department can also be given by name.
            Sheets.row(sheet, 3, "||||||||||fdept.name");
            // "#null" in the department number column is looked up as the text null and refused,
            // so this row is not imported, as the report line confirms.
            Sheets.row(sheet, 7, "|新人|2024-01-01|2024-01-02|1|初级|#null||||研发部");
        });
        String taskId = HostExample.runImport(view, file.toString(), null, false, null);

        assertNull(rows().get(0).get("femail"));
        assertEquals("lisi@example.com", rows().get(1).get("femail"));
        assertEquals(2, rows().size());
        assertEquals("H列（部门）基础资料不存在：null", Sheets.report(taskId).get(7).get(0));
    }

    @Test
    void formatChecksCountIntegerDigitsAndPassNonTextTagFields() throws Exception {
        // Precision 6 with scale 2 leaves 4 integer digits for the amount.
        EntityType entry = EntityMetadataCache.getDataEntityType(HostExample.FORM).getAllEntities().get(HostExample.ENTRY);
        ((DecimalProp) entry.getProperty("famount")).setPrecision(6, 2);
        // A decimal field whose name ends in "tag" is added to the entity; its value 5 in column
        // 10 passes the format check.
        DecimalProp tag = new DecimalProp();
        tag.setName("fscoretag");
        entry.getProperties().add(tag);
        Path file = Sheets.edit(exported(), sheet -> {
            Sheets.row(sheet, 3, "||||||||||fscoretag");
            Sheets.append("|标签|2024-01-01|2024-01-02|1|初级|D01||||5", "|大数|2024-01-01|2024-01-02|12345.5|初级|D01").accept(sheet);
        });
        String taskId = HostExample.runImport(view, file.toString(), null, false, null);

        assertEquals(3, rows().size());
        assertEquals("标签", rows().get(2).getString("ftext"));
        // 12345.5 has 5 integer digits, one more than the 4 allowed, so row 8 is refused.
        assertEquals("F列（金额）数值最多4位整数、2位小数：12345.5", Sheets.report(taskId).get(8).get(0));
    }

    @Test
    void dataRuleReadsEachRowsOwnValues() throws Exception {
        // The rule refuses D02; the 甲 rows use D02 and the 乙 rows leave the department empty,
        // alternating so that each row must be judged on its own values.
        PermissionServiceHelper.setDataRule(HostExample.FORM, "fdept.number != 'D02'");
        Path file = Sheets.edit(exported(), Sheets.append("|甲1|2024-01-01|2024-01-02|1|初级|D02|a@b.com", "|乙1|2024-01-01|2024-01-02|1|初级||a@b.com",
                "|甲2|2024-01-01|2024-01-02|1|初级|D02|a@b.com", "|乙2|2024-01-01|2024-01-02|1|初级||a@b.com",
                "|甲3|2024-01-01|2024-01-02|1|初级|D02|a@b.com", "|乙3|2024-01-01|2024-01-02|1|初级||a@b.com"));
        // The demo plug-in switches the data-rule validator on; without it this rule would not be
        // applied.
        HostExample.runImport(view, file.toString(), null, false, DemoImportPlugin.class.getName());

        assertEquals(List.of("张三", "李四", "乙1", "乙2", "乙3"), rows().stream().map(row -> row.getString("ftext")).collect(Collectors.toList()));
    }

    @Test
    void repeatCheckComparesRowsOfDifferentBatches() throws Exception {
        Path file = Sheets.edit(exported(), sheet -> {
            // i runs from 0 to 1100, filling indices 7 to 1107; i=1100 gives 批量0 again, a repeat
            // of index 7 more than a thousand rows earlier.
            for (int i = 0; i <= 1100; i++) {
                Sheets.row(sheet, 7 + i, "|批量" + i % 1100 + "|2024-01-01|2024-01-02|1|初级|D01");
            }
        });
        String taskId = HostExample.runImport(view, file.toString(), null, false, null);

        // 1100 distinct new rows plus the 2 existing make 1102.
        assertEquals(1102, rows().size());
        Map<Integer, Map<Integer, String>> report = Sheets.report(taskId);
        assertEquals("该行与第8行数据重复", report.get(1107).get(0));
    }

    /**
     * Filled by OrderPlugin's handlers and cleared at the start of the test that reads it.
     */
    static final List<String> CALLS = new CopyOnWriteArrayList<>();

    public static class OrderPlugin implements HREntryImportPlugin {
        @Override
        public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
            // IGNORE drops the built-in must-fill check and this handler is never called, so the
            // nameless row is imported.
            args.setValidator(EntryValidatorEnum.MUST_FILL_IN_VALIDATOR, handler(ValidatorOrderEnum.IGNORE, "ignored"));
            // BEFORE runs ahead of the built-in format check, so it sees dates still as text.
            args.setValidator(EntryValidatorEnum.FORMAT_VALIDATOR, handler(ValidatorOrderEnum.BEFORE, "before"));
            args.setValidator(EntryValidatorEnum.CUSTOM_VALIDATOR, handler(ValidatorOrderEnum.AFTER, "custom"));
            // Rows failing the exists check are held back from later validators, so 坏部门 (D99)
            // never reaches the custom handler.
            args.setDisableNextValidator(EntryValidatorEnum.EXISTS_VALIDATOR);
        }

        private static AbstractEntryValidateHandler handler(ValidatorOrderEnum order, String label) {
            return new AbstractEntryValidateHandler() {
                @Override
                public ValidatorOrderEnum setValidatorRole() {
                    return order;
                }

                @Override
                public void validate(List<ImportBillData> billDataList, ImportLog errorLog) {
                    // BEFORE sees the date text that the built-in format check, run later, turns into a Timestamp
                    billDataList.forEach(bill -> CALLS.add(label + ':' + bill.getData().getJSONObject("entryentity").getString("ftext")
                            + ':' + bill.getData().getJSONObject("entryentity").get("fstartdate").getClass().getSimpleName()));
                }
            };
        }
    }

    @Test
    void customHandlersRunByTheirOrderAndDisableNextDropsFailedRows() throws Exception {
        CALLS.clear();
        Path file = Sheets.edit(exported(), Sheets.append("|坏部门|2024-01-01|2024-01-02|1|初级|D99", "||2024-01-01|2024-01-02|1|初级|D01"));
        HostExample.runImport(view, file.toString(), null, false, OrderPlugin.class.getName());

        assertFalse(CALLS.stream().anyMatch(call -> call.startsWith("ignored")));
        // 张三's start date is still a String when the BEFORE handler runs.
        assertTrue(CALLS.contains("before:张三:String"));
        assertTrue(CALLS.stream().filter(call -> call.startsWith("before")).allMatch(call -> call.endsWith(":String")));
        // By the time the AFTER handler runs, the format check has turned the date into a
        // Timestamp; 坏部门 is absent and the nameless row shows as null.
        assertEquals(Set.of("custom:张三:Timestamp", "custom:李四:Timestamp", "custom:null:Timestamp"),
                Set.copyOf(CALLS.stream().filter(call -> call.startsWith("custom")).collect(Collectors.toList())));
        // The nameless row joins the two existing ones.
        assertEquals(3, rows().size());
    }

    public static class FailingPlugin implements HREntryImportPlugin {
        @Override
        public void afterParseBillData(AfterParseBillDataEventArgs args) {
            throw new IllegalStateException("解析失败");
        }
    }

    @Test
    void aFailingParserEndsTheImportWithTheFailureOnItsRow() throws Exception {
        Path file = exported();
        RequestContext requestContext = RequestContext.get();
        // assertTimeoutPreemptively runs the block on another thread, so the thread-bound
        // RequestContext is set again inside it; the timeout fails the test if a failing parser
        // hangs the import.
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
            RequestContext.set(requestContext);
            // The plug-in's IllegalStateException reaches the caller as a KDException.
            assertThrows(KDException.class, () -> HostExample.runImport(view, file.toString(), null, false, FailingPlugin.class.getName()));
        });

        // No rows are written when parsing fails.
        assertEquals(2, rows().size());
    }

    @Test
    void baseDataFormatsAndExportFileNames() {
        EntryImportContext context = new EntryImportContext();
        context.setDefaultBaseinfoformat("name");
        context.getF7formatCfg().put("fdept", "id");
        // A per-field setting overrides the default format, and fields without one take the
        // default.
        assertEquals("id", EntryImportUtil.getF7ImptBaseDataFormat(context, "fdept"));
        assertEquals("name", EntryImportUtil.getF7ImptBaseDataFormat(context, "fother"));
        context.setTplType("config");
        context.setTplFieldConfig(Map.of("fdept", new DynamicObject(null)));
        // With the "config" template type and a field configuration present, both fields resolve
        // to "number", the per-field and default settings having no effect.
        assertEquals("number", EntryImportUtil.getF7ImptBaseDataFormat(context, "fdept"));
        assertEquals("number", EntryImportUtil.getF7ImptBaseDataFormat(context, "fother"));

        LocalDate today = LocalDate.now();
        // For a config template the slash is dropped from its name and the month and day are
        // appended.
        assertEquals(String.format("导出数据_a模板_%02d%02d", today.getMonthValue(), today.getDayOfMonth()),
                EntryExportUtil.getExptFileName("config", "明细", "演示", "a/模板", null, false));
        // For the current layout with true, the name is built from form and entity captions with
        // no date.
        assertEquals("数据模板_演示_明细", EntryExportUtil.getExptFileName("current", "明细", "演示", null, null, true));
    }
}
