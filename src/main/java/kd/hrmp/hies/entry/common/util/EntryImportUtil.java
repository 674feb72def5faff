/*
 * Import helpers that signal a running import task to stop through the shared hies app cache and
 * collect the keys of base data, multi-select base data and bill reference fields from entity
 * properties. They also choose the import format of an F7 field and drop bills whose start row
 * already has an error. All are static and keep no state of their own; they read and write only
 * the passed arguments, the context or the cache.
 */
package kd.hrmp.hies.entry.common.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

/**
 * 数据分录工具类
 */
public class EntryImportUtil {

    private static Log LOGGER = LogFactory.getLog(EntryImportUtil.class);

    /**
     *  触发导入任务停止，将任务缓存状态置为stop。
     */
    public static void triggerTerminate(String taskId) {
        LOGGER.info("EntryImportUtil_triggerTerminate() taskId:{},thread name:{}", taskId, Thread.currentThread().getName());
        IHRAppCache cache = HRAppCache.get("hies");
        // Only writes a stop status under the task's import cache path; it neither waits for the
        // task nor confirms that it stopped.
        cache.put(MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.IMPORT, "status"), "stop");
    }

    /**
     * 递归获取所有的基础资料、多选基础资料及单据引用字段key
     * @param properties properties
     * @param allKeys allKeys
     * @param allMulKeys allMulKeys
     * @param allRefBillFieldKeys allRefBillFieldKeys
     */
    public static void getAllBDFieldKeys(Collection<IDataEntityProperty> properties,
                                         Set<String> allKeys, Set<String> allMulKeys, Set<String> allRefBillFieldKeys) {
        // Each property lands in at most one set, tested as BasedataProp, MulBasedataProp,
        // RefBillProp, then EntryProp; other property types are skipped. The sets are filled in
        // place, and a name met twice, for example in the header and in an entry, is kept once.
        for (IDataEntityProperty property : properties) {
            if (property instanceof BasedataProp) {
                allKeys.add(property.getName());
            } else if (property instanceof MulBasedataProp) {
                allMulKeys.add(property.getName());
            } else if (property instanceof RefBillProp) {
                allRefBillFieldKeys.add(property.getName());
            } else if (property instanceof EntryProp) {
                // Entry properties recurse into the row type's properties, so nested entries at
                // any depth add their field keys to the same sets.
                DataEntityPropertyCollection entryProperties = ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties();
                getAllBDFieldKeys(entryProperties, allKeys, allMulKeys, allRefBillFieldKeys);
            }
        }
    }

    /**
     * Same rule as the export variant, except that a key missing from the template field config
     * yields number instead of failing.
     */
    public static String getF7ImptBaseDataFormat(EntryImportContext importContext, String key) {

        String baseDataFormat = importContext.getDefaultBaseinfoformat();

        //如果是模板导入需要单独处理
        if (importContext.getTplType().equals("config")) {
            DynamicObject fieldDy = importContext.getTplFieldConfig().get(key);
            // A field absent from the template config defaults to number, not to the context
            // default.
            if (fieldDy == null) {
               return  "number";
            }
            baseDataFormat = HRStringUtils.isBlank(fieldDy.getString("imptattr")) ?
                    "number" : fieldDy.getString("imptattr");
        } else {
            baseDataFormat = importContext.getF7formatCfg().getOrDefault(key, importContext.getDefaultBaseinfoformat());
        }

        return baseDataFormat;
    }

    /**
     * 将传入的impBillData集合中没有导入失败的值返回
     */
    public static List<ImportBillData> getPassedBillData(List<ImportBillData> tempBillDataList, EntryImportContext importContext) {
        // Errors are grouped by sheet name and then keyed by row index; a sheet with no errors
        // gives null, and then every bill passes.
        Map<Integer, ImportRowErrorLog> errorMap = importContext.getImportLog().getRowErrors().get(importContext.getSheetName());
        Iterator<ImportBillData> iterator = tempBillDataList.iterator();
        while (iterator.hasNext()){
            ImportBillData next = iterator.next();
            // A bill is removed only when an error is logged for its start row; errors logged
            // against its later rows are not checked here.
            if (errorMap != null && errorMap.containsKey(next.getStartIndex())){
                iterator.remove();
            }
        }
        // The input list is changed in place and returned itself, so the caller's list loses the
        // failed bills too; it must support Iterator.remove.
        return tempBillDataList;
    }
}
