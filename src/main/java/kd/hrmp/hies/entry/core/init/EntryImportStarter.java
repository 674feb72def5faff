/*
 * Imports spreadsheet rows into one entry grid of an open form. start marks the task as running in
 * the "hies" app cache, submits an EntryParser and an EntryDataValidateManager to a two-thread
 * pool, and blocks on a latch until both have called notifyWhenEnd. Rows handed to
 * putToSuccessDataList are then merged into the form's entry model on the calling thread. Existing
 * rows are matched by a key built from the unique fields; matched rows are updated and unmatched
 * rows are added. end then closes the pool, writes a result map under the task's cache path, and
 * either generates the error report or deletes the local temp file.
 */
package kd.hrmp.hies.entry.core.init;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hrmp.hies.entry.business.ImportService;
import kd.hrmp.hies.entry.common.plugin.impt.AfterBackFillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeBackFillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.entry.common.util.EntryImportUtil;
import kd.hrmp.hies.entry.core.parse.EntryParser;
import kd.hrmp.hies.entry.core.parse.EntryReporter;
import kd.hrmp.hies.entry.core.validate.EntryDataValidateManager;

import org.apache.commons.lang3.ObjectUtils;

public class EntryImportStarter {

    /**
     * Shared with the worker tasks, which receive this starter and can reach the context through
     * getImportContext.
     */
    private EntryImportContext importContext;

    /**
     * Holds exactly two threads, one for the parser and one for the validator; end closes it.
     */
    private ThreadPool pool;
    // 前端上传模板解析好并暂存队列
    private LinkedBlockingQueue<ImportBillData> parserQueue;
    /**
     * 批次号，用来标识导入是第几批次的数据。每次从小队列取出来1000数据，就算一批。
     */
    private AtomicInteger batchIndex = new AtomicInteger(0);

    /**
     * Not synchronized; backFillData reads it only after the latch has been released.
     */
    private List<ImportBillData> successRowData = new LinkedList<>();
    /**
     * 导入是否已停止；任务结束时置为true，回填数据前会检查该值。
     */
    private volatile boolean isStoped = false;

    /**
     * 该字段标识本次处理已经结束，该结束可能是正常结束，也可能是被手工终止。
     */
    private volatile boolean isEnd = false;

    /**
     * 等待导入读取线程和校验线程，都退出：
     * <li>1、读取线程退出指，已全部读取Excel文件行数据至暂存队列中了；</li>
     * <li>2、校验线程退出指，已将存入暂存队列的数据全部校验完毕；</li>
     */
    private CountDownLatch latch = new CountDownLatch(2);
    private static final Log LOGGER = LogFactory.getLog(EntryImportStarter.class);

    public EntryImportStarter() {

    }

    /**
     * Needs a RequestContext on the current thread for the trace id. The queue is bounded by the
     * configured size, so a producer putting into a full queue blocks until rows are drained.
     */
    public EntryImportStarter(EntryImportContext importContext) {
        this.importContext = importContext;
        this.parserQueue = new LinkedBlockingQueue<>(MCConfigConstant.getQueueSize());
        // The pool name combines the trace id and the current millisecond, so each import gets its
        // own name.
        this.pool = ThreadPools.newFixedThreadPool(
                EntryImportStarter.class.getSimpleName() + '_' + RequestContext.get().getTraceId() + '_' + System.currentTimeMillis(), 2);
    }

    public LinkedBlockingQueue<ImportBillData> getParserQueue() {
        return parserQueue;
    }

    public EntryImportContext getImportContext() {
        return importContext;
    }

    public void setImportContext(EntryImportContext importContext) {
        this.importContext = importContext;
    }

    public boolean isStoped() {
        return isStoped;
    }

    public void setStoped(boolean stoped) {
        isStoped = stoped;
    }

    public boolean isEnd() {
        return isEnd;
    }

    public void setEnd(boolean end) {
        isEnd = end;
    }

    /**
     * Moves up to 1000 queued rows into the given list without blocking and returns the next batch
     * index, starting at 0. It returns -1 when nothing was available, and that call does not use
     * up an index. For example, with 2500 rows queued, successive calls give batches 0, 1 and 2 of
     * 1000, 1000 and 500 rows, and a fourth call returns -1.
     */
    public int drainDataFromParseQueue(List<ImportBillData> tempBillDataList) {
        int count = this.parserQueue.drainTo(tempBillDataList, 1000);
        if (count == 0) {
            return -1;
        }
        return batchIndex.getAndIncrement();
    }

    public void putToSuccessDataList(List<ImportBillData> tempBillDataList) {
        // The whole batch counts as finished before filtering, so the finished count includes rows
        // that then fail validation.
        this.importContext.getFinishedBillCount().getAndAdd(tempBillDataList.size());
        // Only the rows that EntryImportUtil.getPassedBillData keeps are added to the list used
        // for back-filling.
        tempBillDataList = EntryImportUtil.getPassedBillData(tempBillDataList, importContext);
        this.successRowData.addAll(tempBillDataList);
    }


    /**
     * Runs synchronously on the caller's thread. If anything before end throws, end is not reached
     * here and the exception goes to the caller.
     */
    public void start() throws Exception {
        this.importContext.setMainThread(Thread.currentThread());
        LOGGER.info("ImportStart_start.");
        // 1. 初始化用户导入任务状态。
        initImportStatus();
        LOGGER.info("EntryImportStarter initImportStatus:2");
        // 2. 启动异步任务，业务数据校验，且导入分离；
        pool.submit(new EntryParser(this));
        pool.submit(new EntryDataValidateManager(this, "1"));
        // 3.同步执行：
        // 3.1.等待异步校验全部结束；
        this.wait2End();
        LOGGER.info("EntryImportStarter wait2End:3");
        // 3.2.回填分录数据；
        this.backFillData();
        LOGGER.info("EntryImportStarter fillBackData:4");
        // 4.结束任务，并收集后台任务相关的执行和/或过程数据；
        boolean needReport = needReport();
        this.end(needReport, false, null);
        LOGGER.info("ImportStart_end.");
    }

    private boolean needReport() {
        ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors = this.importContext.getImportLog().getRowErrors();
        return !CollectionUtils.isEmpty(rowErrors);
    }

    private void backFillData() {
        // isStoped is set to true only by end, setStoped or an interrupted wait2End. Because start
        // calls this method before end, the flag is true here only if one of them has run.
        if (this.isStoped()) {
            LOGGER.info("EntryImportStarter fillBackData(task={}) has been suspended by user", this.importContext.getTaskid());
            return;
        }
        if (this.successRowData.size() == 0) {
            LOGGER.info("EntryImportStarter fillBackData(task={}) storeQueue is empty", this.importContext.getTaskid());
            return;
        }
        // Nothing is written when the entry key does not name one of the form entity's entities.
        EntityType entityType = importContext.getEntityType().getAllEntities().get(this.importContext.getEntryKey());
        if (entityType == null) {
            LOGGER.info("EntryImportStarter fillBackData(task={}) entity type is null", this.importContext.getTaskid());
            return;
        }
        LOGGER.info("EntryImportStarter.backFillData,successRowData size:{}", this.successRowData.size());
        // handle import maindata.
        BeforeBackFillDataEventArgs beforeArgs = new BeforeBackFillDataEventArgs(importContext);
        beforeArgs.setRowData(this.successRowData);
        // Fired before the model is touched.
        HREntryImpPluginEngine.fireImptPluginEvent(this, "beforeBackFillData", beforeArgs);
        IDataModel model = this.importContext.getFormView()
                .getModel();
        // All row updates and additions happen between beginInit and endInit, which runs even
        // when one fails, and the entry's view is refreshed once afterwards.
        model.beginInit();
        try {
            this.updateEntryModel(entityType, model);
        } finally {
            model.endInit();
        }
        this.importContext.getFormView()
                .updateView(this.importContext.getEntryKey());
        AfterBackFillDataEventArgs afterArgs = new AfterBackFillDataEventArgs(this.importContext);
        HREntryImpPluginEngine.fireImptPluginEvent(this, "afterBackFillData", afterArgs);
    }

    /**
     * Indexes the current entry rows by a composite key built from the unique fields. Each passed
     * import row then gets a key built the same way and is either applied to the matching rows or
     * appended as a new row. Every import row is checked against the user's stop flag in the
     * cache.
     */
    private void updateEntryModel(EntityType entityType, IDataModel model) {
        IHRAppCache cache = HRAppCache.get("hies");
        String entryKey = this.importContext.getEntryKey();
        DynamicObjectCollection currDataCollection = model.getEntryEntity(entryKey);
        Map<String, Map<String, Object>> comboItems = new HashMap<>();
        // Maps each combo field name to a map from each item's localized display name to its
        // stored value. For example, an item displayed as A with value 1 gives {A=1}.
        this.importContext.getEntryAllFields().values().forEach(prop -> {
            if (prop instanceof ComboProp) {
                Map<String, Object> items = new HashMap<>(16);
                comboItems.put(prop.getName(), items);
                ComboProp comboProp = (ComboProp) prop;
                for (ValueMapItem item : comboProp.getComboItems()) {
                    items.put(item.getName().getLocaleValue(), item.getValue());
                }
            }
        });
        // Key pieces are joined in this list's order, each followed by '&', so both key builders
        // below must walk the fields in the same order.
        List<String> uniqueFields = importContext.getUniqueFields();
        Map<String, List<DynamicObject>> currDataMap = Maps.newHashMapWithExpectedSize(currDataCollection.size());
        // For example, unique fields [code, date] with code E01 and a date of 1000 epoch millis
        // give the key "E01&1000&". Empty plain values add nothing. A row whose pieces are all
        // empty is never indexed, and rows that share a key share one list.
        currDataCollection.forEach(row -> {
            StringBuilder keyBuilder = new StringBuilder();
            uniqueFields.forEach(field -> {
                String tmpField = field;
                // If the row lacks the property, "id" is retried as entryKey + ".id", and a name
                // ending in ".id" is retried as plain "id". If the property is still missing, the
                // return skips only this field.
                if (!row.containsProperty(tmpField)) {
                    if (field.equals("id")) {
                        tmpField = entryKey + '.' + "id";
                    } else if (field.endsWith(".id")) {
                        tmpField = "id";
                    }
                }
                if (!row.containsProperty(tmpField)) {
                    LOGGER.error("uniqueFields_not_exist_tmpField:{}", tmpField);
                    return;
                }
                Object val = row.get(tmpField);
                if (val instanceof DynamicObject) {
                    DynamicObject obj = (DynamicObject) val;
                    IDataEntityProperty property = importContext.getEntryAllFields().get(tmpField);
                    String baseEntityNumber = obj.getDataEntityType().getName();
                    String bdformat = EntryImportUtil.getF7ImptBaseDataFormat(this.importContext, tmpField);
                    // IQueryProp基础资料
                    String nameField;
                    String numberField;
                    // IQueryProp fields take their name and number properties from the base
                    // entity's HR person main props. Other fields look them up in
                    // bdFieldMainPropName by the original field name, not by the retried one.
                    if (property instanceof IQueryProp) {
                        Map<String, Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(baseEntityNumber);
                        nameField = (String) hrPersonMainProp.get("name");
                        numberField = (String) hrPersonMainProp.get("number");
                    } else {
                        Map<String, Object> map = this.importContext.bdFieldMainPropName.get(field);
                        numberField = (String) map.get("number");
                        nameField = (String) map.get("name");
                    }
                    // The F7 import format decides which pieces form the key: number, name, both
                    // for number_name, or the id. Any other format adds nothing for this field.
                    if ("number".equalsIgnoreCase(bdformat) && HRStringUtils.isNotEmpty(numberField)) {
                        keyBuilder.append(obj.getString(numberField)).append("&");
                    } else if ("name".equalsIgnoreCase(bdformat) && HRStringUtils.isNotEmpty(nameField)) {
                        keyBuilder.append(obj.getString(nameField)).append("&");
                    } else if ("number_name".equalsIgnoreCase(bdformat) && HRStringUtils.isNotEmpty(numberField) && HRStringUtils.isNotEmpty(nameField)) {
                        keyBuilder.append(obj.getString(numberField)).append("&");
                        keyBuilder.append(obj.getString(nameField)).append("&");
                    } else if ("id".equalsIgnoreCase(bdformat)) {
                        keyBuilder.append(obj.getString("id")).append("&");
                    }
                } else if (val instanceof Date) {
                    // Dates are keyed by epoch millis so they compare equal to the Timestamp
                    // values read from the import data.
                    keyBuilder.append(((Date) val).getTime()).append("&");
                } else {
                    String text = row.getString(tmpField);
                    if (HRStringUtils.isNotEmpty(text)) {
                        keyBuilder.append(text).append("&");
                    }
                }
            });
            String key = keyBuilder.toString();
            if (HRStringUtils.isNotEmpty(key)) {
                List<DynamicObject> entries = currDataMap.computeIfAbsent(key, val -> new LinkedList<DynamicObject>());
                entries.add(row);
            }
        });
        LOGGER.info("EntryImportStarter.updateEntryModel,successRowData size:{}", successRowData.size());
        // The stop status is re-read for every row, so a user stop takes effect between rows. Rows
        // already written stay in the model, and the remaining rows are skipped.
        for (ImportBillData billData : successRowData) {
            // 用户已终止导入时，记录结果后退出。
            String status = cache.get(MethodUtil.getTaskCachePath(this.importContext.getTaskid(), ImportCacheKeyType.IMPORT, "status"), String.class);
            if (HRStringUtils.equals("stop", status)) {
                Map<String, Object> result = Maps.newHashMapWithExpectedSize(6);
                result.put("userHasTerminator", "true");
                // In this branch both the successed and the finished counts come from the finished
                // import count at the moment of stopping.
                result.put("successedBillCount", this.importContext.getFinishedImportCount());
                result.put("totalBillCount", this.importContext.getTotalBillCount());
                result.put("finishedBillCount", this.importContext.getFinishedImportCount());
                result.put("needReport", false);
                result.put("userEndTime", String.valueOf(System.currentTimeMillis()));
                cache.put(MethodUtil.getTaskCachePath(this.importContext.getTaskid(), ImportCacheKeyType.IMPORT, "result"), result);
                return;
            }
            // Rows with no data under the entry key are skipped and are not counted toward
            // progress or success.
            JSONObject importData = (JSONObject) billData.getData().get(entryKey);
            if (importData == null) {
                LOGGER.info("EntryImportStarter handleAllData billDataList data null");
                continue;
            }
            StringBuilder keyBuilder = new StringBuilder();
            uniqueFields.forEach(field -> {
                // On the import side, id fields are read under entryKey + "_id" with an
                // underscore. For entry key "entry" this is "entry_id".
                if ("id".equalsIgnoreCase(field) || field.endsWith(".id")) {
                    field = entryKey + '_' + "id";
                }
                Object val = importData.get(field);
                // A JSON object with a base-data mapping is keyed like the existing rows. Without
                // a mapping it is treated as multilingual text, and the value for the current
                // request language is used.
                if (val instanceof JSONObject) {
                    JSONObject obj = (JSONObject) val;
                    Map<String, Object> map = this.importContext.bdFieldMainPropName.get(field);
                    if (ObjectUtils.isNotEmpty(map)) {
                        String numberField = (String) map.get("number");
                        String nameField = (String) map.get("name");
                        String bdformat = EntryImportUtil.getF7ImptBaseDataFormat(this.importContext, field);
                        if ("number".equalsIgnoreCase(bdformat) && HRStringUtils.isNotEmpty(numberField)) {
                            keyBuilder.append(obj.getString(numberField)).append("&");
                        } else if ("name".equalsIgnoreCase(bdformat) && HRStringUtils.isNotEmpty(nameField)) {
                            keyBuilder.append(obj.getString(nameField)).append("&");
                        } else if ("number_name".equalsIgnoreCase(bdformat) && HRStringUtils.isNotEmpty(numberField) && HRStringUtils.isNotEmpty(nameField)) {
                            keyBuilder.append(obj.getString(numberField)).append("&");
                            keyBuilder.append(obj.getString(nameField)).append("&");
                        } else if ("id".equalsIgnoreCase(bdformat)) {
                            keyBuilder.append(obj.getString("id")).append("&");
                        }
                    } else {
                        String langVal = obj.getString(RequestContext.get().getLang().toString());
                        keyBuilder.append(langVal).append("&");
                    }
                } else if (val instanceof Timestamp) {
                    keyBuilder.append(((Timestamp) val).getTime()).append("&");
                } else {
                    String text = importData.getString(field);
                    if (HRStringUtils.isNotEmpty(text)) {
                        keyBuilder.append(text).append("&");
                    }
                }
            });
            // A key that matches several existing rows updates all of them. An empty key is never
            // in the map, so such a row is always added.
            List<DynamicObject> updateDynObjs = currDataMap.get(keyBuilder.toString());
            // The count is raised before countProgress, so the progress check already includes
            // this row.
            this.importContext.addImportCount();
            this.countProgress(cache);
            if (!CollectionUtils.isEmpty(updateDynObjs)) {
                ImportService.updateRow(updateDynObjs, importData, this.importContext, billData, comboItems);
            } else {
                ImportService.addRow(importData, billData, comboItems, this.importContext);
            }
            this.importContext.getSuccessBillCount().getAndIncrement();
        }
    }

    /**
     * Publishes progress only on every tenth imported row. The percentage uses integer division of
     * finished times 100 by total rows; for example, 30 of 120 gives 25.
     */
    private void countProgress(IHRAppCache cache) {
        int finishedImportCount = this.importContext.getFinishedImportCount();
        if (finishedImportCount % 10 == 0) {
            Map<String, Object> data = Maps.newHashMapWithExpectedSize(1);
            int total = this.importContext.getTotalRowCount();
            int progress = finishedImportCount * 100 / total;
            data.put("progress", progress);
            cache.put(MethodUtil.getTaskCachePath(this.importContext.getTaskid(), ImportCacheKeyType.IMPORT, "processing"), data);
        }
    }

    /**
     * An interrupt is logged and kept on the thread, and marks the import stopped, so backFillData
     * writes nothing while the workers may not have finished.
     */
    private void wait2End() {
        try {
            this.latch.await();
        } catch (InterruptedException e) {
            LOGGER.error("wait2End interrupted by something.", e);
            this.isStoped = true;
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Each of the two worker tasks must call this once; start does not proceed until both have.
     */
    public void notifyWhenEnd() {
        latch.countDown();
    }

    /**
     * 导入任务结束，返回结果。<br>
     *
     * @param needReport 是否需要生成校验错误日志Excel文件。
     */
    public void end(boolean needReport, boolean sysTerminator, Throwable ee) {

        // Set before the pool closes, so any later backFillData call returns without changing the
        // model.
        this.isStoped = true;
        this.pool.close();

        // The result is written to the cache before the report is generated or the temp file is
        // deleted.
        collectAppCacheData(needReport, sysTerminator, ee);

        if (needReport) {
            // 生成校验错误日志Excel文件。
            new EntryReporter(this).genReport();
        } else {
            // 如果进入导入流程后，没有生成错误日志文件，则直接删除导入过程产生的临时文件；
            try {
                // 删除导入临时文件；
                ImportFileUtil.deleteLocalTempFile(this.importContext.getFileLocalPath());
            } catch (Throwable ex) {
                LOGGER.error(ex);
            }
        }
        LOGGER.info("ImportStart_normally_finished!");
    }

    /**
     * Returns without writing when the user has stopped the task, so the result stored by the stop
     * branch is not overwritten. Otherwise the finished count comes from the finished row count,
     * not from the import count.
     */
    private void collectAppCacheData(boolean needReport, boolean sysTerminator, Throwable ee) {

        IHRAppCache cache = HRAppCache.get("hies");

        // 用户已终止导入时不再记录结果。
        String status =
                cache.get(MethodUtil.getTaskCachePath(this.importContext.getTaskid(), ImportCacheKeyType.IMPORT, "status"), String.class);
        if (HRStringUtils.equals("stop", status)) {
            return;
        }

        // 记录后台任务结果。
        String key = MethodUtil.getTaskCachePath(this.importContext.getTaskid(), ImportCacheKeyType.IMPORT, "result");
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(4);
        result.put("successedBillCount", this.importContext.getSuccessBillCount().get());
        result.put("totalBillCount", this.importContext.getTotalBillCount());
        result.put("finishedBillCount", this.importContext.getFinishedRowCount());
        result.put("needReport", needReport);
        result.put("userEndTime", String.valueOf(System.currentTimeMillis()));
        result.put("entryKey", this.importContext.getEntryKey());
        result.put("sysTerminator", sysTerminator);
        cache.put(key, result);
        // 记录导入因系统不可用或其他异常中断时，中断时正在处理的行日志信息（只记录首行信息）。
        if (sysTerminator) {
            // Only one log line is written, for the row after the context's start row number,
            // which is given as both its start and its end row. Failures while writing it are only
            // logged.
            try {
                String errMsg = HIESUtil.formatException(ee);
                int row = this.importContext.getStartRowNum() + 1;
                String entryName = this.importContext.getEntryName();
                this.importContext.getImportLog()
                        .writeRowLog(entryName, row, row, errMsg);
            } catch (Exception ex) {
                LOGGER.error(ex);
            }
        }
    }

    /**
     * Writes "run" under the task's status key; updateEntryModel and collectAppCacheData compare
     * this same key against "stop".
     */
    private void initImportStatus() throws Exception {
        IHRAppCache cache = HRAppCache.get("hies");

        // 标记导入任务为运行状态。
        cache.put(MethodUtil.getTaskCachePath(this.importContext.getTaskid(), ImportCacheKeyType.IMPORT, "status"), "run");
    }
}
