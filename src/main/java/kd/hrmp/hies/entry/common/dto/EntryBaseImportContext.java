/*
 * State of one entry import shared by the task, the starter, the parser, the validators and the
 * plug-ins: the task and request, the file, the form, the template and the running counters. The
 * counters are atomic because the parser, the validation thread and the starter update them.
 */
package kd.hrmp.hies.entry.common.dto;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.dto.BaseDataContainer;

public abstract class EntryBaseImportContext {

    private String taskid;
    @JsonIgnore
    @JSONField(serialize = false)
    private RequestContext rc;
    private ImportLog importLog;
    /**
     * Starts as an empty map; setExtOption replaces it rather than merging.
     */
    private Map<String, Object> extOption = new HashMap<>();
    /**
     * Has no setter, so callers put their values into the map returned by getCustomParams.
     */
    private Map<String, Object> customParams = new HashMap<>();
    @JsonIgnore
    @JSONField(serialize = false)
    private DynamicObject tpl;
    /**
     * Unlike tpl, the id is serialized, so a deserialized context still knows which template to
     * reload; it is 0 until set.
     */
    private long tplPkid;
    private Map<String, Object> orgMap;
    private String appId;
    private String serviceAppId;
    private String mainFormId;
    private String pageId;
    private long fileSize;
    private String filePath;
    private String fileLocalPath;
    private String fileName;
    private String fileType;
    /**
     * A plain int, not atomic like the counters below, so it has no safe concurrent update.
     */
    private int totalRowCount;
    // 基础资料默认导入格式
    private String defaultBaseinfoformat;
    // 字段置空标记符
    private String setNullIdentify;
    private List<String> effectSheetNames;
    @JsonIgnore
    @JSONField(serialize = false)
    private MainEntityType entityType;
    @JsonIgnore
    @JSONField(serialize = false)
    private AbstractTask task;
    @JsonIgnore
    @JSONField(serialize = false)
    private IFormView formView;
    @JsonIgnore
    @JSONField(serialize = false)
    private Thread mainThread;

    // 解析的数据行数
    private final AtomicInteger parserCount = new AtomicInteger();
    // 放入解析队列的单据数
    private final AtomicInteger totalBillCount = new AtomicInteger();
    // 校验完成的单据数
    private final AtomicInteger finishedBillCount = new AtomicInteger();
    // 回填成功的单据数
    private final AtomicInteger successBillCount = new AtomicInteger();
    // 已回填的单据数
    private final AtomicInteger finishedImportCount = new AtomicInteger();

    /**
     * Abstract so each context subclass keeps the container in its own field.
     */
    public abstract BaseDataContainer getBaseDataContainer();

    public abstract void setBaseDataContainer(BaseDataContainer baseDataContainer);

    public String getTaskid() {
        return taskid;
    }

    public void setTaskid(String taskid) {
        this.taskid = taskid;
    }

    public RequestContext getRc() {
        return rc;
    }

    public void setRc(RequestContext rc) {
        this.rc = rc;
    }

    public ImportLog getImportLog() {
        return importLog;
    }

    public void setImportLog(ImportLog importLog) {
        this.importLog = importLog;
    }

    public Map<String, Object> getExtOption() {
        return extOption;
    }

    public void setExtOption(Map<String, Object> extOption) {
        this.extOption = extOption;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public DynamicObject getTpl() {
        return tpl;
    }

    public void setTpl(DynamicObject tpl) {
        this.tpl = tpl;
    }

    public long getTplPkid() {
        return tplPkid;
    }

    public void setTplPkid(long tplPkid) {
        this.tplPkid = tplPkid;
    }

    public Map<String, Object> getOrgMap() {
        return orgMap;
    }

    public void setOrgMap(Map<String, Object> orgMap) {
        this.orgMap = orgMap;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    public String getMainFormId() {
        return mainFormId;
    }

    public void setMainFormId(String mainFormId) {
        this.mainFormId = mainFormId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileLocalPath() {
        return fileLocalPath;
    }

    public void setFileLocalPath(String fileLocalPath) {
        this.fileLocalPath = fileLocalPath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public int getTotalRowCount() {
        return totalRowCount;
    }

    public void setTotalRowCount(int totalRowCount) {
        this.totalRowCount = totalRowCount;
    }

    public String getDefaultBaseinfoformat() {
        return defaultBaseinfoformat;
    }

    public void setDefaultBaseinfoformat(String defaultBaseinfoformat) {
        this.defaultBaseinfoformat = defaultBaseinfoformat;
    }

    public String getSetNullIdentify() {
        return setNullIdentify;
    }

    public void setSetNullIdentify(String setNullIdentify) {
        this.setNullIdentify = setNullIdentify;
    }

    public List<String> getEffectSheetNames() {
        return effectSheetNames;
    }

    public void setEffectSheetNames(List<String> effectSheetNames) {
        this.effectSheetNames = effectSheetNames;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public void setTask(AbstractTask task) {
        this.task = task;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public void setMainThread(Thread mainThread) {
        this.mainThread = mainThread;
    }

    /**
     * Called once per parsed data row; getFinishedRowCount reads the same counter.
     */
    public void addParserCount() {
        parserCount.incrementAndGet();
    }

    /**
     * 已处理的数据行数，即解析完成的行数。
     */
    public int getFinishedRowCount() {
        // "Finished" here means parsed, not validated or written back.
        return parserCount.get();
    }

    /**
     * Adds a whole batch at once, so the total grows by the number of bills queued in each call.
     */
    public void addTotalBillCount(int count) {
        totalBillCount.addAndGet(count);
    }

    public int getTotalBillCount() {
        return totalBillCount.get();
    }

    /**
     * Returns the counter itself; there is no add method, so callers increment it directly.
     */
    public AtomicInteger getFinishedBillCount() {
        return finishedBillCount;
    }

    /**
     * Returned as the live counter, the same way as getFinishedBillCount.
     */
    public AtomicInteger getSuccessBillCount() {
        return successBillCount;
    }

    /**
     * One increment per bill written back, whether or not it succeeded; successes are counted
     * separately in successBillCount.
     */
    public void addImportCount() {
        finishedImportCount.incrementAndGet();
    }

    public int getFinishedImportCount() {
        return finishedImportCount.get();
    }
}
