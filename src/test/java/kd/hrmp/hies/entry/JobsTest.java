/*
 * One test a job, each started as the host starts it through the demo's host example.
 */
package kd.hrmp.hies.entry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.hrmp.hies.entry.common.plugin.expt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.HREntryExportPlugin;

import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import demo.DemoImportPlugin;
import demo.HostExample;
import demo.Sheets;

class JobsTest {

    private FormView view;

    @BeforeEach
    void setUp() {
        view = HostExample.registerDemo();
        // EVENTS is static, so it is emptied here to keep the order check limited to the current
        // test's import.
        DemoImportPlugin.EVENTS.clear();
    }

    private List<DynamicObject> rows() {
        return view.getModel().getEntryEntity(HostExample.ENTRY);
    }

    private static Path exported(String tplpkid) throws Exception {
        // A null template id exports the form's current layout; the result map carries the written
        // file's path under "url".
        return Path.of((String) HostExample.runExport(tplpkid).get("url"));
    }

    private String importFile(Path file, String tplpkid, String plugin) throws Exception {
        // The boolean is false here; the stop test passes true and then expects userHasTerminator
        // in the task result; the returned task id keys the cache reads.
        return HostExample.runImport(view, file.toString(), tplpkid, false, plugin);
    }

    @Test
    void importUpdatesMatchedRowsAndAddsNewOnes() throws Exception {
        // In the exported sheet rows 0 to 4 are headers and the data starts at row 5 (张三) and row
        // 6 (李四); writing only column 1 keeps row 5's id in column 0, so that existing row is
        // matched and renamed.
        Path file = Sheets.edit(exported(null), sheet -> {
            Sheets.row(sheet, 5, "|张三丰");
            // Appended rows leave column 0 (the id) empty, so both become new entries, taking the
            // count from 2 to 4.
            Sheets.append("|王五|2024-02-01|2024-03-01|88.8|高级|D02", "|赵六|2024-05-05|2024-05-06|7|初级|D01").accept(sheet);
        });
        String taskId = importFile(file, null, null);

        assertEquals(4, rows().size());
        assertEquals("张三丰", rows().get(0).getString("ftext"));
        DynamicObject added = rows().get(2);
        assertEquals("王五", added.getString("ftext"));
        assertEquals(new BigDecimal("88.8"), added.get("famount"));
        assertEquals(Timestamp.valueOf("2024-02-01 00:00:00"), added.get("fstartdate"));
        // The combo caption 高级 in the file is stored as its value "3".
        assertEquals("3", added.get("flevel"));
        assertEquals("D02", ((DynamicObject) added.get("fdept")).getString("number"));
        Map<?, ?> result = (Map<?, ?>) Sheets.cache(taskId, "result");
        assertEquals(4, result.get("successedBillCount"));
        assertEquals(4, result.get("totalBillCount"));
        assertEquals(false, result.get("needReport"));
        // the read upload is closed
        for (String fd : new File("/proc/self/fd").list()) {
            Path link = Path.of("/proc/self/fd", fd);
            assertFalse(Files.isSymbolicLink(link) && Files.readSymbolicLink(link).toString().contains("hies_upload"));
        }
    }

    @Test
    void badRowsAreLeftOutAndReportedAndTheReportImportsAgain() throws Exception {
        Path file = Sheets.edit(exported(null), sheet -> {
            // These eight rows land at indices 7 to 14, each hitting one check: empty name,
            // over-long name, bad date, unknown combo item, start after end, a valid 钱四, a repeat
            // of it, and an unknown department.
            Sheets.append("||2024-01-01|2024-01-02|1|初级|D01", "|这个名字非常非常非常非常非常非常长超过二十个字|2024-01-01|2024-01-02|1|初级|D01",
                    "|钱一|2024-13-45|2024-01-02|1|初级|D01", "|钱二|2024-01-01|2024-01-02|1|特级|D01",
                    "|钱三|2024-05-01|2024-01-02|1|初级|D01", "|钱四|2024-01-01|2024-01-02|1|初级|D01",
                    "|钱四|2024-01-01|2024-01-02|1|初级|D01", "|钱五|2024-01-01|2024-01-02|1|初级|D99").accept(sheet);
            // Merges A3:B3 in the source so the report's copy of merged regions can be checked.
            sheet.addMergedRegion(CellRangeAddress.valueOf("A3:B3"));
        });
        String taskId = importFile(file, null, null);

        // Only the first 钱四 passes, so the two existing rows plus one make 3.
        assertEquals(3, rows().size());
        assertEquals(3, ((Map<?, ?>) Sheets.cache(taskId, "result")).get("successedBillCount"));
        Map<Integer, Map<Integer, String>> report = Sheets.report(taskId);
        // The report keeps each row at its source index and writes the message into column 0,
        // pushing the file's cells one column right.
        assertEquals("C列（姓名）必须填写", report.get(7).get(0));
        assertTrue(report.get(8).get(0).startsWith("C列（姓名）长度须在[0,20]之间"));
        assertEquals("D列（开始日期）格式不正确：2024-13-45", report.get(9).get(0));
        assertEquals("G列（级别）下拉项不存在：特级", report.get(10).get(0));
        assertEquals("D列开始日期不能晚于E列结束日期", report.get(11).get(0));
        assertFalse(report.get(12).containsKey(0));
        // The repeat at index 13 names the first 钱四, index 12, as the 1-based row 13.
        assertEquals("该行与第13行数据重复", report.get(13).get(0));
        assertEquals("H列（部门）基础资料不存在：D99", report.get(14).get(0));
        // The shift is visible here: the name typed in column 1 of the source reads back from
        // column 2.
        assertEquals("钱一", report.get(9).get(2));
        assertFalse(report.get(0).containsKey(0));
        try (var workbook = WorkbookFactory.create(Path.of((String) Sheets.cache(taskId, "reportUrl")).toFile(), null, true)) {
            // The merged region shifts with the cells, from A3:B3 to B3:C3.
            assertEquals("B3:C3", workbook.getSheetAt(0).getMergedRegion(0).formatAsString());
        }

        // Writing column 2 of row 7 fills the name of the first failed row in the report's own
        // layout, and the report is imported as it is.
        Path corrected = Sheets.edit(Path.of((String) Sheets.cache(taskId, "reportUrl")), sheet -> Sheets.row(sheet, 7, "||钱零"));
        String again = importFile(corrected, null, null);
        assertTrue(rows().stream().anyMatch(row -> "钱零".equals(row.getString("ftext"))));
        // Rows left uncorrected fail again with the same message at the same index.
        assertEquals("D列（开始日期）格式不正确：2024-13-45", Sheets.report(again).get(9).get(0));
    }

    @Test
    void templateImportMatchesOnItsUniqueFieldAndAppliesItsSettings() throws Exception {
        // The template's layout has no id column, so values start at column 0 and the department
        // is given by name; the three rows land at indices 7 to 9.
        Path file = Sheets.edit(exported(HostExample.TEMPLATE_ID), Sheets.append("李四|2024-03-01|2024-06-30|3000|高级|销售部",
                "孙七|2024-04-01|2024-04-30|50|中级|研发部", "周八|2024-04-01|2024-04-30||中级|研发部"));
        String taskId = importFile(file, HostExample.TEMPLATE_ID, null);

        // 李四 is matched on the template's unique field and updated rather than added, and 周八 is
        // refused, leaving 3 rows.
        assertEquals(3, rows().size());
        assertEquals(new BigDecimal("3000"), rows().get(1).get("famount"));
        DynamicObject added = rows().get(2);
        assertEquals("孙七", added.getString("ftext"));
        assertEquals("D01", ((DynamicObject) added.get("fdept")).getString("number"));
        // 孙七 has no remark column, yet gets the template's default remark.
        assertEquals("模板默认备注", added.getString("fremark"));
        // 周八 at index 9 has no amount, which this template makes required.
        assertEquals("E列（金额）必须填写", Sheets.report(taskId).get(9).get(0));
    }

    @Test
    void stopLeavesTheRemainingRowsUnwritten() throws Exception {
        Path file = Sheets.edit(exported(null), sheet -> {
            // 2000 rows give the stop request, made by passing true below, time to act before any
            // new row is written.
            for (int i = 0; i < 2000; i++) {
                Sheets.row(sheet, 7 + i, "|批量" + i + "|2024-01-01|2024-01-02|1|初级|D01");
            }
        });
        String taskId = HostExample.runImport(view, file.toString(), null, true, null);

        assertEquals("true", ((Map<?, ?>) Sheets.cache(taskId, "result")).get("userHasTerminator"));
        // Still only the two original rows: none of the 2000 were written.
        assertEquals(2, rows().size());
    }

    @Test
    void pluginGetsEveryEventAndItsValidatorsReplaceOrFollowTheBuiltIn() throws Exception {
        // Three rows at indices 7 to 9: no name but an e-mail, a name but no e-mail, and the
        // refused name 测试.
        Path file = Sheets.edit(exported(null), Sheets.append("||2024-01-01|2024-01-02|1|初级|D01|a@b.com",
                "|无邮箱|2024-01-01|2024-01-02|1|初级|D01", "|测试|2024-01-01|2024-01-02|1|初级|D01|c@d.com"));
        String taskId = importFile(file, null, DemoImportPlugin.class.getName());

        // distinct() collapses repeats, so this checks only the order in which each event first
        // arrived.
        assertEquals(List.of("afterInitContext", "afterParseBillData", "beforeValidate", "beforeInitValidator", "afterF7Matched",
                "afterValidate", "beforeBackFillData", "afterBackFillData"), DemoImportPlugin.EVENTS.stream().distinct().collect(Collectors.toList()));
        // With the built-in must-fill replaced, the nameless row is imported.
        assertTrue(rows().stream().anyMatch(row -> row.get("ftext") == null && "a@b.com".equals(row.get("femail"))));
        assertEquals("插件：邮箱必须填写", Sheets.report(taskId).get(8).get(0));
        assertEquals("插件：姓名不能为“测试”", Sheets.report(taskId).get(9).get(0));
    }

    @Test
    void rowsOutsideThePermissionsAreRefused() throws Exception {
        // Rows 7 to 11 test the department's usable organisation range, its data rule, a no-edit
        // bonus column at index 9, a row-level data rule hit by the large amount, and one row that
        // should pass.
        Path file = Sheets.edit(exported(null), Sheets.append("|受控|2024-01-01|2024-01-02|1|初级|D03|a@b.com",
                "|规则|2024-01-01|2024-01-02|1|初级|D04|a@b.com", "|奖金|2024-01-01|2024-01-02|1|初级|D01|a@b.com|500",
                "|大额|2024-01-01|2024-01-02|60000|初级|D01|a@b.com", "|干净|2024-01-01|2024-01-02|1|初级|D02|a@b.com"));
        // The demo plug-in is needed here because it is what switches on the data-rule validator.
        String taskId = importFile(file, null, DemoImportPlugin.class.getName());

        // Only the clean row joins the two existing ones.
        assertEquals(List.of("张三", "李四", "干净"), rows().stream().map(row -> row.getString("ftext")).collect(Collectors.toList()));
        Map<Integer, Map<Integer, String>> report = Sheets.report(taskId);
        assertEquals("H列（部门）基础资料不在使用组织的可用范围内：D03", report.get(7).get(0));
        assertEquals("H列（部门）基础资料不符合数据规则：D04", report.get(8).get(0));
        // This is the message from the field-control check, raised because the protected bonus
        // column holds a value.
        assertEquals("J列（奖金）无该字段的修改权限", report.get(9).get(0));
        assertEquals("该行数据不符合数据规则，无权导入", report.get(10).get(0));
    }

    public static class CaptionPlugin implements HREntryExportPlugin {
        @Override
        public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
            // Index 1 is the name column's caption; the exported header then reads "员工姓名".
            KeyValue caption = args.getFieldCaptions().get(1);
            caption.setValue("员工" + caption.getValue());
        }
    }

    @Test
    void exportWritesTheCurrentLayoutThatImportsBack() throws Exception {
        // The export reads its plug-in from this system property; clearing it in finally keeps
        // other tests' exports unchanged even when the export fails.
        System.setProperty("exportPlugin", CaptionPlugin.class.getName());
        Path file;
        try {
            file = exported(null);
        } finally {
            System.clearProperty("exportPlugin");
        }
        Map<Integer, Map<Integer, String>> sheet = Sheets.read(file);
        assertEquals("员工姓名", sheet.get(0).get(1));
        // Header row 1 marks the entity as caption##key, and row 3 holds field keys, with the
        // department exported by number.
        assertEquals("明细##entryentity", sheet.get(1).get(0));
        assertEquals("fdept.number", sheet.get(3).get(6));
        assertEquals(List.of("10001", "张三", "2024-01-01", "2024-12-31", "100.50", "初级", "D01", "zhangsan@example.com"),
                List.copyOf(sheet.get(5).values()));

        // Column 4 of row 6 is 李四's amount; the edited export imports back as an update, not an
        // addition.
        importFile(Sheets.edit(file, s -> Sheets.row(s, 6, "||||2500")), null, null);
        assertEquals(2, rows().size());
        assertEquals(new BigDecimal("2500"), rows().get(1).get("famount"));
    }

    @Test
    void exportThroughTemplateWritesItsColumnsAndImportsBack() throws Exception {
        Map<String, Object> result = HostExample.runExport(HostExample.TEMPLATE_ID);
        Path file = Path.of((String) result.get("url"));
        LocalDate today = LocalDate.now();
        // The file name ends with the template name and the month and day, both zero-padded.
        assertTrue(file.getFileName().toString().endsWith(String.format("明细导入模板_%02d%02d.xlsx", today.getMonthValue(), today.getDayOfMonth())));
        assertEquals(2, result.get("total"));
        Map<Integer, Map<Integer, String>> sheet = Sheets.read(file);
        // The template's key row has no id column and takes the department by name.
        assertEquals(List.of("ftext", "fstartdate", "fenddate", "famount", "flevel", "fdept.name"), List.copyOf(sheet.get(3).values()));
        // 张三's department D01 is exported as its name 研发部.
        assertEquals("研发部", sheet.get(5).get(5));

        String taskId = importFile(file, HostExample.TEMPLATE_ID, null);
        // Re-importing the template export matches both rows on the unique field and adds nothing,
        // so no report is needed.
        assertEquals(false, ((Map<?, ?>) Sheets.cache(taskId, "result")).get("needReport"));
        assertEquals(2, rows().size());
    }

    @Test
    void templatePageOpensEachListOnceInItsTabAndRefreshesIt() {
        Tab tab = HostExample.runTplPage().getControl("tabap");

        // The first tab page holds the single-entry template list, the second the multi-entry one.
        TabPage single = (TabPage) tab.getItems().get(0);
        TabPage multi = (TabPage) tab.getItems().get(1);
        assertEquals("单据体多分录导入模板配置", multi.getText().getLocaleValue());
        // Each page holds exactly one container, so opening a list again does not add a second
        // copy.
        assertEquals(1, single.getItems().size());
        assertEquals(1, multi.getItems().size());
        BillList list = (BillList) ((Container) single.getItems().get(0)).getItems().get(0);
        assertEquals("hies_entry_tpl", list.getBillFormId());
        // The list's records include the template added through the host demo, which is what
        // showing the refreshed list means here.
        assertTrue(List.of(list.getRecords()).stream().anyMatch(tpl -> "新增的模板".equals(tpl.getString("name"))));
        assertEquals("hies_multientry_tpl", ((BillList) ((Container) multi.getItems().get(0)).getItems().get(0)).getBillFormId());
    }
}
