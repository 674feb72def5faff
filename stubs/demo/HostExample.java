/*
 * The host's part of the demo, and nothing more: it registers in the stand-in a demo form
 * (hies_demo, entry "entryentity"), a department base entity, one import template, the permission
 * answers and an open view of the form with two entry rows, then does what the host does for a job:
 *   import FILE [tplpkid=ID] [stop] [plugin=CLASS]   runs EntryExcelImportTask on FILE
 *   export [tplpkid=ID]                             runs EntryExportStarter on the open view
 *   tplpage                                         drives EntryTplMgrPlugin through the form engine
 * and prints what a user would see.
 */
package demo;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.BillList;
import kd.bos.metadata.form.ControlAp;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.DataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.MethodUtil;
import kd.hrmp.hies.entry.business.ExportEntryDataHelper;
import kd.hrmp.hies.entry.common.plugin.EntryTplMgrPlugin;
import kd.hrmp.hies.entry.common.util.EntryImportUtil;
import kd.hrmp.hies.entry.core.init.EntryExcelImportTask;
import kd.hrmp.hies.entry.core.init.EntryExportContext;
import kd.hrmp.hies.entry.core.init.EntryExportStarter;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class HostExample {

    public static final String FORM = "hies_demo";
    public static final String ENTRY = "entryentity";
    public static final String PAGE = "demo-page";
    public static final String TEMPLATE_ID = "900001";

    public static void main(String[] args) throws Exception {
        FormView view = registerDemo();
        Map<String, String> options = new HashMap<>();
        for (String arg : args) {
            options.put(arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg, arg.substring(arg.indexOf('=') + 1));
        }
        if (args.length > 1 && "import".equals(args[0])) {
            runImport(view, args[1], options.get("tplpkid"), options.containsKey("stop"), options.get("plugin"));
        } else if (args.length > 0 && "export".equals(args[0])) {
            Map<String, Object> result = runExport(options.get("tplpkid"));
            System.out.println("export result: " + result);
        } else if (args.length > 0 && "tplpage".equals(args[0])) {
            runTplPage();
        } else {
            System.out.println("usage: import FILE [tplpkid=ID] [stop] [plugin=CLASS] | export [tplpkid=ID] | tplpage");
        }
    }

    /**
     * Registers the demo form, its base data, template, permission answers and open view.
     */
    public static FormView registerDemo() {
        RequestContext rc = new RequestContext();
        rc.setTraceId("demo-trace");
        rc.setCurrUserId(1L);
        RequestContext.set(rc);

        MainEntityType dept = new MainEntityType("bd_demodept", "部门", prop(new TextProp(), "number", "编码"), prop(new TextProp(), "name", "名称"));
        EntityMetadataCache.register(dept);
        String[][] depts = {{"1001", "D01", "研发部"}, {"1002", "D02", "销售部"}, {"1003", "D03", "财务部"}, {"1004", "D04", "行政部"}};
        for (String[] d : depts) {
            BusinessDataServiceHelper.save(record(dept, "id", Long.valueOf(d[0]), "number", d[1], "name", d[2]));
        }
        TextProp text = prop(new TextProp(), "ftext", "姓名");
        text.setMaxLenth(20);
        text.setMustInput(true);
        DecimalProp amount = prop(new DecimalProp(), "famount", "金额");
        amount.setPrecision(10, 2);
        amount.setDataScope("[0,100000]");
        ComboProp level = prop(new ComboProp(), "flevel", "级别");
        level.getComboItems().addAll(List.of(new ValueMapItem("1", "初级"), new ValueMapItem("2", "中级"), new ValueMapItem("3", "高级")));
        BasedataProp deptField = prop(new BasedataProp(), "fdept", "部门");
        deptField.setBaseEntityId("bd_demodept");
        EntityType entry = new EntityType(ENTRY, "明细", prop(new LongProp(), "id", "分录ID"), text,
                prop(new DateTimeProp(), "fstartdate", "开始日期"), prop(new DateTimeProp(), "fenddate", "结束日期"), amount, level,
                deptField, prop(new TextProp(), "femail", "邮箱"), prop(new DecimalProp(), "fbonus", "奖金"), prop(new TextProp(), "fremark", "备注"));
        EntityMetadataCache.register(new MainEntityType(FORM, "分录导入演示", prop(new LongProp(), "id", "ID")).addEntry(entry));
        ControlAp.register(FORM, new Container("entryap", new FieldEdit("ftext", "text"), new FieldEdit("femail", "email"),
                new DateRangeEdit("fdaterange", "fstartdate", "fenddate", false)));
        BusinessDataServiceHelper.save(record(new MainEntityType("hies_diaesysparam", "系统参数"), "id", 1L, "setnullparam", "#null"));

        MainEntityType tplType = new MainEntityType("hies_entry_tpl", "分录导入模板");
        DynamicObject tpl = record(tplType, "id", Long.valueOf(TEMPLATE_ID), "name", "明细导入模板", "mainentityuniqueval", "ftext",
                "plugin", "", "entity", record(new MainEntityType("bos_entityobject", "实体"), "number", FORM));
        tpl.getDynamicObjectCollection("tpltreeentryentity").addAll(List.of(
                record(null, "id", 1L, "pid", 0L, "isfield", false, "fieldnumber", ENTRY, "childentity", ENTRY),
                tplField(2L, "ftext", "姓名", true, true, null), tplField(3L, "fstartdate", "开始日期", true, false, null),
                tplField(8L, "fenddate", "结束日期", true, false, null),
                tplField(4L, "famount", "金额", true, true, null), tplField(5L, "flevel", "级别", true, false, null),
                tplField(6L, "fdept", "部门", true, false, null), tplField(7L, "fremark", "备注", false, false, "模板默认备注")));
        tpl.getDynamicObjectCollection("tpltreeentryentity").get(6).set("imptattr", "name");
        BusinessDataServiceHelper.save(tpl, record(new MainEntityType("hies_multientry_tpl", "多分录导入模板"), "id", 900101L, "name", "多分录模板"));

        // Permission answers: organisation 100 may not use D03, the data rule on fdept excludes D04,
        // fbonus may not be changed, and the form's data rule refuses amounts of 50000 and more.
        PermissionServiceHelper.setControlledIds("bd_demodept", 100L, List.of(1001L, 1002L, 1004L));
        PermissionServiceHelper.setBaseDataRuleIds(FORM, "bd_demodept", "fdept", Set.of(1001L, 1002L, 1003L));
        PermissionServiceHelper.setNoEditFields(FORM, "fbonus");
        PermissionServiceHelper.setDataRule(FORM, "entryentity.famount == null || entryentity.famount < 50000");

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM);
        parameter.setPageId(PAGE);
        parameter.setAppId("hrmp");
        FormView view = new FormView(parameter, new DataModel(EntityMetadataCache.getDataEntityType(FORM)));
        addRow(view, "张三", "2024-01-01 00:00:00", "2024-12-31 00:00:00", "100.50", "1", 1001L, "zhangsan@example.com");
        addRow(view, "李四", "2024-03-01 00:00:00", "2024-06-30 00:00:00", "2000", "2", 1002L, "lisi@example.com");
        SessionManager.getCurrent().put(view);
        return view;
    }

    /**
     * Runs the import task on a copy of the file and returns the task id.
     */
    public static String runImport(FormView view, String file, String tplpkid, boolean stop, String plugin) throws Exception {
        // the host keeps the upload in a temp file, which the import removes when done
        Path local = Files.createTempFile("hies_upload", ".xlsx");
        Files.copy(Path.of(file), local, StandardCopyOption.REPLACE_EXISTING);
        String sheetName;
        int totalRow;
        try (Workbook workbook = WorkbookFactory.create(new File(file))) {
            sheetName = workbook.getSheetName(0);
            totalRow = Math.max(1, workbook.getSheetAt(0).getLastRowNum() - 4);
        }
        String taskId = "task-" + System.currentTimeMillis();
        Map<String, Object> map = new HashMap<>();
        map.put("requestContext", RequestContext.get());
        map.put("entryKey", ENTRY);
        map.put("formId", FORM);
        map.put("pageId", PAGE);
        map.put("appId", "hrmp");
        map.put("fileUrl", file);
        map.put("fileLocalUrl", local.toString());
        map.put("fileName", new File(file).getName());
        map.put("fileSize", new File(file).length());
        map.put("totalRow", totalRow);
        map.put("startRowNum", 5);
        map.put("entryName", "明细");
        map.put("entryHeader", ExportEntryDataHelper.getExpHeader(Map.of("entryKey", ENTRY), view, "number", Map.of()));
        map.put("effectSheetNames", "[\"" + sheetName + "\"]");
        map.put("defaultBaseinfoFormat", "number");
        map.put("orgMap", new HashMap<>(Map.of("bd_demodept", 100L)));
        map.put("importPlugin", plugin);
        map.put("extParam", "");
        map.put("userStartTime", System.currentTimeMillis());
        map.put("tplpkid", tplpkid);
        IHRAppCache cache = HRAppCache.get("hies");
        if (stop) {
            Thread stopper = new Thread(() -> {
                while (!"run".equals(cache.get(MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.IMPORT, "status"), String.class))) {
                    Thread.onSpinWait();
                }
                EntryImportUtil.triggerTerminate(taskId);
            });
            stopper.setDaemon(true);
            stopper.start();
        }
        EntryExcelImportTask task = new EntryExcelImportTask();
        task.setTaskId(taskId);
        task.execute(RequestContext.get(), map);

        System.out.println("entry rows after import:");
        for (DynamicObject row : view.getModel().getEntryEntity(ENTRY)) {
            System.out.println("  " + row);
        }
        for (String key : new String[]{"result", "processing", "reportUrl"}) {
            System.out.println(key + ": " + cache.get(MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.IMPORT, key), Object.class));
        }
        return taskId;
    }

    public static Map<String, Object> runExport(String tplpkid) throws Exception {
        JSONObject customParams = new JSONObject();
        customParams.put("formId", FORM);
        customParams.put("ServiceAppId", "hrmp");
        customParams.put("entryKey", ENTRY);
        customParams.put("pageId", PAGE);
        customParams.put("exportPlugin", System.getProperty("exportPlugin"));
        Map<String, Object> params = new HashMap<>();
        params.put("requestContext", RequestContext.get());
        params.put("totalRow", SessionManager.getCurrent().getView(PAGE).getModel().getEntryEntity(ENTRY).size());
        params.put("pageId", PAGE);
        params.put("entryKey", ENTRY);
        params.put("sheetName", "明细");
        params.put("customParams", customParams.toJSONString());
        params.put("tplpkid", tplpkid);
        EntryExportStarter starter = new EntryExportStarter(new EntryExportContext());
        starter.initContext(params);
        Map<String, Object> result = new HashMap<>();
        if (tplpkid == null) {
            starter.startCurrentTpl(result);
        } else {
            starter.startConfigTpl(result);
        }
        return result;
    }

    public static FormView runTplPage() {
        ControlAp.register("hies_entrytplmgr", new Tab("tabap", new TabPage("tabsingle"), new TabPage("tabmulti")));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hies_entrytplmgr");
        FormView page = new FormView(parameter, null);
        page.addPlugin(new EntryTplMgrPlugin());
        page.open();
        Tab tab = page.getControl("tabap");
        System.out.println("active tab: " + tab.getCurrentTab() + ", second tab: " + ((TabPage) tab.getItems().get(1)).getText());
        tab.selectTab("tabsingle");
        tab.selectTab("tabmulti");
        printTabs(tab);
        BusinessDataServiceHelper.save(record(new MainEntityType("hies_entry_tpl", "分录导入模板"), "id", 900002L, "name", "新增的模板"));
        tab.selectTab("tabsingle");
        printTabs(tab);
        return page;
    }

    private static void printTabs(Tab tab) {
        for (Object page : tab.getItems()) {
            for (Object list : ((TabPage) page).getItems()) {
                BillList billList = (BillList) ((Container) list).getItems().get(0);
                StringBuilder names = new StringBuilder();
                for (DynamicObject tpl : billList.getRecords()) {
                    names.append(' ').append(tpl.getString("name"));
                }
                System.out.println(((TabPage) page).getKey() + ": list of " + billList.getBillFormId() + ":" + names);
            }
        }
    }

    private static void addRow(FormView view, String name, String start, String end, String amount, String level, long dept,
                               String email) {
        int row = view.getModel().createNewEntryRow(ENTRY);
        DynamicObject entryRow = view.getModel().getEntryRowEntity(ENTRY, row);
        entryRow.set("id", 10001L + row);
        entryRow.set("ftext", name);
        entryRow.set("fstartdate", Timestamp.valueOf(start));
        entryRow.set("fenddate", Timestamp.valueOf(end));
        entryRow.set("famount", new BigDecimal(amount));
        entryRow.set("flevel", level);
        entryRow.set("fdept", BusinessDataServiceHelper.loadSingle(dept, "bd_demodept"));
        entryRow.set("femail", email);
    }

    private static DynamicObject tplField(long id, String number, String name, boolean imported, boolean mustInput, String defValue) {
        return record(null, "id", id, "pid", 1L, "isfield", true, "isimport", imported, "ismustinput", mustInput,
                "iscusfield", false, "fieldnumber", number, "fieldname", name, "childentity", ENTRY, "defvalprop", defValue);
    }

    private static DynamicObject record(EntityType type, Object... keyValues) {
        DynamicObject record = new DynamicObject(type);
        for (int i = 0; i < keyValues.length; i += 2) {
            record.set((String) keyValues[i], keyValues[i + 1]);
        }
        return record;
    }

    private static <T extends FieldProp> T prop(T prop, String name, String caption) {
        prop.setName(name);
        prop.setDisplayName(new LocaleString(caption));
        return prop;
    }
}
