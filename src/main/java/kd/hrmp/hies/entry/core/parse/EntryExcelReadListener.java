/*
 * Turns one Excel sheet into bill JSON for the entry import. The rows are laid out in a fixed
 * order: row index 1 names the entity that owns each column, row 3 holds field keys, the row just
 * before the start row holds field names, and every later row is one bill. invokeHeadMap must run
 * first, because it sets the sheet name, the main entity and the base-data key sets. Each data row
 * is kept in data and is only flushed when the next row arrives or when doAfterAllAnalysed runs. A
 * flush fires the afterParseBillData plugin event and offers the bill to the starter's parser
 * queue.
 */
package kd.hrmp.hies.entry.core.parse;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.enums.CellExtraTypeEnum;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.metadata.CellExtra;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hrmp.hies.entry.common.plugin.impt.AfterParseBillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.entry.common.util.EntryImportUtil;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.hrmp.hies.entry.core.init.EntryImportStarter;

/**
 * @description Entry解析器，用来解析excel文件
 */
public class EntryExcelReadListener extends AnalysisEventListener<Map<Integer, String>> {

    private static final Log LOGGER = LogFactory.getLog(EntryExcelReadListener.class);
    private static final String BASEDATA_SPLIT = "##";
    private static final String BASEDATA_SPLIT_FLAG = "$bdSplit";
    private static final String IMPTATTR = "$imptattr";
    //导入服务对象
    private EntryImportStarter entryImportStarter;
    /**
     * Entity key mapped to every column index it owns, built from the entity row and read for each
     * data cell.
     */
    private final Map<String, Set<Integer>> entryToColNum = new HashMap<>();//entity-colNum对
    private String curMainEntityNum;
    private String currentSheetName;
    /**
     * Set from row index 3 with null cells already removed, so data columns that have no key are
     * skipped.
     */
    private Map<Integer, String> fieldNumRow;//列号-字段key
    private Set<String> allBaseDataFieldKeys = new HashSet<>();
    private Set<String> allMulBaseDataFieldKeys = new HashSet<>();
    private Set<String> allRefBillFieldKeys = new HashSet<>();
    /**
     * Cells whose text equals this marker are stored as null. The context value replaces the
     * default only when it is non-empty.
     */
    private String setNullIdentify = "";//初始为空串
    /**
     * Advanced only after a bill is successfully queued, so it numbers the bills that were
     * accepted.
     */
    private int billIndex = 1;//单据行从1开始
    private int startIndex = 0;//从excel中获取，在excel中的开始行数
    private int endIndex = 0;//endIndex永远等于startIndex
    private int curExcelIndex = 0;//当前在excel中的行数
    private JSONObject data;// 单据数据（[实体number-数据对象] 一一对应）

    /**
     * Only reads the null marker from the context; nothing is parsed here.
     */
    public EntryExcelReadListener(EntryImportStarter entryImportStarter) {
        // 获取导入服务对象
        this.entryImportStarter = entryImportStarter;
        // 获取空值赋值标识
        String setNullIdentify = entryImportStarter.getImportContext().getSetNullIdentify();
        if (StringUtils.isNotEmpty(setNullIdentify)) {
            this.setNullIdentify = setNullIdentify;
        }
    }

    /**
     * EasyExcel calls this for the head row before invoke sees row index 1. The base-data,
     * multi-select and bill-reference key sets are filled here and used later by rowConvertJson.
     */
    public void invokeHeadMap(Map<Integer, String> headMap, AnalysisContext analysisContext) {
        currentSheetName = analysisContext.readSheetHolder().getSheetName();
        // 获取主实体的number=对应mode对象的名称
        curMainEntityNum = entryImportStarter.getImportContext().getMainFormId();
        EntryImportUtil.getAllBDFieldKeys(entryImportStarter.getImportContext().getEntryAllFields().values(), allBaseDataFieldKeys, allMulBaseDataFieldKeys, allRefBillFieldKeys);

        //判断是否有错误列，有则错误列放到excel第一sheet的第一列
        if (StringUtils.isEmpty(HIESUtil.getSplitValue(headMap.get(0)))) {
            // The offset used in invoke depends on this flag: 1 when it is set, 2 otherwise.
            entryImportStarter.getImportContext().setHasErrorRow(true);
        }
    }


    @Override
    public void invoke(Map<Integer, String> rowData, AnalysisContext analysisContext) {
        // Zero-based, so Excel row 1 is index 0.
        int currRowNum = analysisContext.readRowHolder().getRowIndex();// 从头开始计数
        // 把row中空的元素删除
        rowData.values().removeIf(Objects::isNull);
        // 当前在excel中的行数 = 当前行数组索引 + 1
        curExcelIndex = currRowNum + 1;
        // Branch order matters: if the start row makes dataIndex equal 1 or 3, the entity-row or
        // key-row branch wins. For example, a start row of 5 gives dataIndex 4, so index 4 is the
        // name row and indices from 5 on are data.
        try {
            int dataIndex = entryImportStarter.getImportContext().getStartRowNum() - 1;
            //实体行
            if (currRowNum == 1) {
                //记录每个实体所占的列
                handleEntityRow(rowData);
            }
            //字段标识行
            else if (currRowNum == 3) {
                // Removing nulls above means only columns that have a field key remain in this
                // map.
                fieldNumRow = rowData;
                //判断是否有错误行
                int offSet = entryImportStarter.getImportContext().isHasErrorRow() ? 1 : 2;
                // Maps each field key to its column letter. A duplicate key keeps the later
                // column. Example: key index 0 with offset 2 gives the letter for column 2.
                Map<String, String> map = Maps.newHashMapWithExpectedSize(fieldNumRow.size());
                fieldNumRow.forEach((key, value) -> {
                    //把字段num给字段key
                    map.put(value, HIESUtil.tranDecimalToBase26(key + offSet));
                });
                //最终该字段所在的列，对应excel的列字母集合
                entryImportStarter.getImportContext().setCellIndexOfEntities(map);
            }
            //字段名称行
            else if (currRowNum == dataIndex) {
                //判断是否有错误行
                int offSet = entryImportStarter.getImportContext().isHasErrorRow() ? 1 : 2;
                // The reverse mapping: column letter to displayed field name, using the same
                // offset rule as the key row.
                Map<String, String> map = Maps.newHashMapWithExpectedSize(rowData.size());
                rowData.forEach((key, value) -> {
                    map.put(HIESUtil.tranDecimalToBase26(key + offSet), value);
                });
                //字段名称集合容器
                entryImportStarter.getImportContext().setCellNameIndexOfEntities(map);
            }
            //实际数据行
            else if (currRowNum > dataIndex) {
                handleDataRow(rowData);
                entryImportStarter.getImportContext().addParserCount();
            }
        } catch (Exception exception) {
            // Logged and rethrown, so the exception still reaches EasyExcel and the read stops.
            LOGGER.error("EntryImptSheetHandler.handleRow() error:", exception);
            throw exception;
        }
    }

    /**
     * @description: excel所有合并单元格信息
     */
    @Override
    public void extra(CellExtra extra, AnalysisContext context) {
        CellExtraTypeEnum type = extra.getType();
        if (CellExtraTypeEnum.MERGE.equals(type)) {
            // Ranges are grouped per sheet. currentSheetName comes from invokeHeadMap. The list is
            // put back so that a newly created list gets stored.
            Map<String, List<String>> mergeCellList = entryImportStarter.getImportContext().getMergeCellList();
            List<String> cellList = mergeCellList.getOrDefault(currentSheetName, new ArrayList<>());
            int firstRowIdx = extra.getFirstRowIndex();
            String firstColumn = HIESUtil.tranDecimalToBase26(extra.getFirstColumnIndex() + 1);
            String lastColumn = HIESUtil.tranDecimalToBase26(extra.getLastColumnIndex() + 1);
            int lastRowIdx = extra.getLastRowIndex();
            // EasyExcel indexes are zero-based, so one is added to both rows and columns. Rows 0–1
            // and columns 0–1 become the letters for columns 1 and 2 with rows 1 and 2, such as
            // A1:B2.
            cellList.add(firstColumn + (firstRowIdx + 1) + ":" + lastColumn + (lastRowIdx + 1));
            mergeCellList.put(currentSheetName, cellList);
        }
    }

    /**
     * @description: 实体行解析，记录每个实体所占的列号
     */
    private void handleEntityRow(Map<Integer, String> entityRowData) {
        //转换为单列单单元格集合
        Map<Integer, Set<Integer>> int2Range = getIntegerSetMap(entityRowData);
        // If an entity name appears twice, the column ranges of both cells are merged into one
        // set.
        entityRowData.forEach((key, value) -> {
            String splitValue = HIESUtil.getSplitValue(value);
            Set<Integer> integers = int2Range.get(key);
            if (entryToColNum.get(splitValue) != null) {
                integers.addAll(entryToColNum.get(splitValue));
            }
            entryToColNum.put(splitValue, integers);
        });
    }

    /**
     * @description: 实际数据行数据解析，先提交上一行的单据数据，再按实体解析当前行
     */
    private void handleDataRow(Map<Integer, String> rowData) {
        // The row collected before this one becomes a bill now, because a row is only known to be
        // finished when the next one starts.
        if (data != null && data.size() > 0) {
            ImportBillData importBillData = new ImportBillData(this.curMainEntityNum, data, currentSheetName, billIndex, startIndex, endIndex, null);
            importBillData.setOpType("updateandnew");
            AfterParseBillDataEventArgs args = new AfterParseBillDataEventArgs(entryImportStarter.getImportContext());
            args.setData(importBillData);
            HREntryImpPluginEngine.fireImptPluginEvent(entryImportStarter, "afterParseBillData", args);
            this.putToOutQueue(importBillData);
        }
        // Every data row starts a new bill; rows are never combined.
        data = new JSONObject();

        for (Map.Entry<Integer, String> entry : rowData.entrySet()) {
            Integer index = entry.getKey();
            // Column 0 holds the error text when the sheet has an error column, so it is not data.
            if (entryImportStarter.getImportContext().isHasErrorRow() && index == 0) {
                continue;
            }

            //找到针对这列的entityCode
            Optional<Map.Entry<String, Set<Integer>>> optional = entryToColNum.entrySet().stream().filter(key -> key.getValue().contains(index)).findFirst();
            String entityKey = optional.isPresent() ? optional.get().getKey() : "";
            JSONObject fieldLevelMap = (JSONObject) data.computeIfAbsent(entityKey, key -> new JSONObject());
            String fieldKey = fieldNumRow.get(index);
            if (StringUtils.isBlank(fieldKey)) {
                continue;
            }
            // Empty cells were removed earlier, so they add no key at all. Only the marker text
            // gives an explicit null.
            String rowValue = entry.getValue().equals(setNullIdentify) ? null : entry.getValue();
            this.rowConvertJson(fieldLevelMap, fieldKey, rowValue);

        }
        //一行结束
        startIndex = curExcelIndex;
        endIndex = startIndex;
    }

    /**
     * @description: 解析BillData行数据，对每个字段单独处理
     */
    private void rowConvertJson(JSONObject curItemJson, String fieldKey, String rowValue) {
        // The import format is looked up by the field's level-one key. The base-data branches only
        // run when it equals number_name, ignoring case; otherwise the raw text falls through to
        // the later branches.
        EntryImportContext importContext = entryImportStarter.getImportContext();
        String baseDataFormat = EntryImportUtil.getF7ImptBaseDataFormat(importContext,
                MethodUtil.getLevelOneKey(fieldKey));
        //step1、多级对象时，放到上一级下面
        if (fieldKey.contains(".")) {
            // Keys containing a dot are merged into their parent object or array, whatever the
            // format.
            putMulLevelDataMap(fieldKey, rowValue, curItemJson, baseDataFormat);
        }
        //step2、如果是单级基础资料（已在单据实体中，非引用实体）
        else if (allBaseDataFieldKeys.contains(MethodUtil.getLevelOneKey(fieldKey)) && "number_name".equalsIgnoreCase(baseDataFormat)
                && rowValue != null) {
            Map<String, Map<String, Object>> fieldMainProNameMap = importContext.getBdFieldMainPropName();
            putBaseDataMap(rowValue, fieldKey, curItemJson, fieldMainProNameMap, baseDataFormat);
        }
        //step3、单级多选基础资料
        else if (allMulBaseDataFieldKeys.contains(MethodUtil.getLevelOneKey(fieldKey)) &&
                "number_name".equalsIgnoreCase(baseDataFormat)
                && rowValue != null) {
            // Example: "A01##X,B02" gives
            // [{number:A01,name:X,flag},{number:B02,name:"",flag},{$imptattr:format}]. Here number
            // and name stand for the real property names. The ## flag is tested on the whole cell,
            // so one ## marks every item.
            String[] splits = rowValue.split(",");//这里逗号固定所以先识别分开，每个再找##取值
            Map<String, Map<String, Object>> fieldMainProNameMap = importContext.getBdFieldMainPropName();
            Map<String, Object> fieldProName = fieldMainProNameMap.get(MethodUtil.getLevelOneKey(fieldKey));
            String realName = (String) fieldProName.get("name");
            String realNumber = (String) fieldProName.get("number");
            JSONArray tempArray = new JSONArray();
            for (String split : splits) {
                String[] temp = split.split(BASEDATA_SPLIT);
                JSONObject tempJson = new JSONObject();
                tempJson.put(realNumber, temp[0]);
                //可能有name为空
                tempJson.put(realName, temp.length > 1 ? temp[1] : "");
                if(rowValue.contains(BASEDATA_SPLIT)){
                    tempJson.put(BASEDATA_SPLIT_FLAG,BASEDATA_SPLIT);
                }
                tempArray.add(tempJson);
            }
            // The format marker is always added as the last array element, after the values.
            JSONObject lastItem = new JSONObject();
            lastItem.put(IMPTATTR, baseDataFormat);
            tempArray.add(lastItem);
            curItemJson.put(fieldKey, tempArray);
        }
        //step4、如果是Bill引用实体，excel对应的是单据编号
        else if (allRefBillFieldKeys.contains(fieldKey) && rowValue != null) {
            JSONObject tempJson = new JSONObject();
            tempJson.put("billno", rowValue);
            curItemJson.put(fieldKey, tempJson);
        }
        //step5、如果是普通字段
        else {
            curItemJson.put(fieldKey, rowValue);
        }
    }

    /**
     * Example: "A01##Sales" gives {number:A01, name:Sales, $bdSplit:"##", $imptattr:format}. "A01"
     * alone gives an empty name and no $bdSplit. The real property names come from the context's
     * "number" and "name" entries.
     */
    private void putBaseDataMap(String rowValue, String fieldKey, JSONObject curItemJson, Map<String, Map<String, Object>> entityFieldProName, String baseDataFormat) {
        if (rowValue == null) {
            curItemJson.put(fieldKey, null);
        } else {
            Map<String, Object> fieldProName = entityFieldProName.get(MethodUtil.getLevelOneKey(fieldKey));
            String realName = (String) fieldProName.get("name");
            String realNumber = (String) fieldProName.get("number");
            String[] split = rowValue.split(BASEDATA_SPLIT);
            JSONObject tempJson = new JSONObject();
            tempJson.put(realNumber, split[0]);
            //可能没有name
            tempJson.put(realName, split.length > 1 ? split[1] : "");
            if(rowValue.contains(BASEDATA_SPLIT)){
                tempJson.put(BASEDATA_SPLIT_FLAG,BASEDATA_SPLIT);
            }
            tempJson.put(IMPTATTR, baseDataFormat);
            curItemJson.put(fieldKey, tempJson);
        }
    }

    /**
     * @description: 把多级字段放到上一级对象下，基础资料级注明导入格式
     */
    private void putMulLevelDataMap(String fieldKey, String rowValue,
                                    JSONObject curItemJson, String baseDataFormat) {
        // Only the first two segments are used, so "a.b.c" is stored as child b of a.
        String[] split = fieldKey.split("\\.");
        //上一级
        String splitFirst = split[0];
        String splitSecond = split[1];
        //step1、如果上级字段是多选基础资料
        if (allMulBaseDataFieldKeys.contains(splitFirst)) {
            if (rowValue == null) {
                curItemJson.put(splitFirst, null);
            } else {
                // Example for "a.number" with "X,Y": [{number:X},{number:Y},{$imptattr:format}].
                JSONArray items = new JSONArray();
                Arrays.stream(rowValue.split(",")).forEach(value -> {
                    JSONObject item = new JSONObject();
                    item.put(splitSecond, value);
                    items.add(item);
                });
                JSONObject lastItem = new JSONObject();
                lastItem.put(IMPTATTR, baseDataFormat);
                items.add(lastItem);
                JSONArray jobjs = (JSONArray) curItemJson.get(splitFirst);
                if (jobjs == null) {
                    curItemJson.put(splitFirst, items);
                } else {
                    //已有该字段数据时，把整个值放到最后一项里
                    JSONObject nameItem = jobjs.getJSONObject(jobjs.size()-1);
                    nameItem.put(splitSecond, rowValue);
                }
            }

        }
        //step2、其他上级字段（单选基础资料等）
        else {
            //基础资料的值为空
            if (allBaseDataFieldKeys.contains(MethodUtil.getLevelOneKey(fieldKey))
                    && rowValue == null) {
                curItemJson.put(splitFirst, null);
                return;
            }
            JSONObject map;
            // Subfields of one parent, such as a.number and a.name, end up merged into the same
            // object.
            if (curItemJson.get(splitFirst) != null) {
                map = curItemJson.getJSONObject(splitFirst);
            } else {
                map = new JSONObject();
            }
            map.put(splitSecond, rowValue);
            // Only base-data parents get the format marker; other parents keep plain child values.
            if (allBaseDataFieldKeys.contains(MethodUtil.getLevelOneKey(fieldKey))) {
                map.put(IMPTATTR, baseDataFormat);
            }
            curItemJson.put(split[0], map);
        }
    }

    /**
     * @description: 对应excel的sheet的末尾，最后一个单据数据插入
     */
    @Override
    public void doAfterAllAnalysed(AnalysisContext analysisContext) {
        // Flushes the last row, which handleDataRow never sees followed by another row. Setting data
        // to null stops a repeated call from queueing it again.
        if (data != null && data.size() > 0) {
            ImportBillData importBillData = new ImportBillData(this.curMainEntityNum, data, currentSheetName, billIndex, startIndex, endIndex, null);
            importBillData.setOpType("updateandnew");
            AfterParseBillDataEventArgs args = new AfterParseBillDataEventArgs(entryImportStarter.getImportContext());
            args.setData(importBillData);
            HREntryImpPluginEngine.fireImptPluginEvent(entryImportStarter, "afterParseBillData", args);
            this.putToOutQueue(importBillData);
            data = null;
        }
    }

    /**
     * @description: 数据放入解析队列
     */
    private void putToOutQueue(ImportBillData data) {
        try {
            // Waits up to 500 seconds for queue space. A failed or interrupted offer throws, which
            // stops the read. Neither billIndex nor the total count advances in that case.
            boolean result = entryImportStarter.getParserQueue().offer(data, 500, TimeUnit.SECONDS);
            if (!result) {
                throw new KDBizException(new ErrorCode("906",
                        this.getClass().getSimpleName() + "'s outQueue has full.and no retry times"));
            }
            ++billIndex;
            entryImportStarter.getImportContext().addTotalBillCount(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new KDBizException(new ErrorCode("906",
                    this.getClass().getSimpleName() + "'s outQueue offer is interrupted."));
        }
    }

    //每个实体列占据从其列号到下一个实体列号之前的所有列，最后一个实体到第500列为止
    protected Map<Integer, Set<Integer>> getIntegerSetMap(Map<Integer, String> rowData) {
        // Example: entity cells at columns {2,5,9} give 2→{2,3,4}, 5→{5..8} and 9→{9..499}. Keys
        // are sorted first because HashMap key order is not guaranteed.
        Map<Integer, Set<Integer>> int2Range = new HashMap<>(rowData.size());
        Integer[] integers = rowData.keySet().toArray(new Integer[0]);
        Arrays.sort(integers);
        for (int index = 0; index < integers.length; index++) {
            int end = index + 1 < integers.length ? integers[index + 1] : 500;
            Set<Integer> range = new HashSet<>(rowData.size());
            for (int count = integers[index]; count < end; count++) {
                range.add(count);
            }
            int2Range.put(integers[index], range);

        }
        return int2Range;
    }
}
