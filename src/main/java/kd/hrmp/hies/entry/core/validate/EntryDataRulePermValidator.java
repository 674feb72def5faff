/*
 * Applies the data rule of the main form's permission to each imported row and logs a row error
 * (code 11) for rows that fail it. validate fetches the rule expression and resolves its variables
 * first from the form model, then from each row's data through putRowVarValues. It then evaluates
 * the expression with FormulaEngine once per row.
 */
package kd.hrmp.hies.entry.core.validate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

public class EntryDataRulePermValidator extends InnerEntryValidateHandler {

    private static final Log LOGGER = LogFactory.getLog(EntryDataRulePermValidator.class);

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        EntryImportContext importContext = getDataValidateParams().getImportStarter().getImportContext();
        IDataModel model = importContext.getFormView().getModel();
        String mainFormId = importContext.getMainFormId();


        // 获取数据规则
        String bizAppId = DataValidateServiceHelper.getPermAppIdPkid(importContext.getAppId(), mainFormId, true);
        // One of two permission item ids is chosen by whether the model's id equals 0; the value
        // must be a non-null Long for the unboxing to succeed.
        BOSExpression bosExpression = DataValidateServiceHelper.getDataRuleScript(
                (Long) model.getValue("id") == 0L ? "47156aff000000ac" : "4715a0df000000ac", mainFormId, bizAppId);

        // 无数据规则
        if ("1=1".equals(bosExpression.getExpression())) {
            // An expression of 1=1 means no restriction, so no row is checked.
            return;
        }

        String dataRuleScript = bosExpression.getExpression();
        LOGGER.info("EntryDataRulePermValidator.validate_dataRuleScript:{}", dataRuleScript);
        // 1!=1 rejects everything, so every row gets the error without any evaluation.
        if ("1!=1".equals(dataRuleScript)) {
            // 全都进入错误列表
            billDataList.forEach(billData -> DataValidateServiceHelper.writeRowErrorLog(11, importLog,
                    billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), new Object[0]));
        } else {
            //存在数据规则
            Set<String> vars = bosExpression.getVars();
            Map<String, Object> varValues =  new HashMap<>(vars.size());
            LOGGER.info("EntryDataRulePermValidator_validate(),entityId:{},isError:{},bosExpression：{}", mainFormId, bosExpression.isError(), bosExpression.toString());
            // A parse error or a blank expression skips validation entirely, so no rows are
            // logged.
            if (bosExpression.isError() || HRStringUtils.isBlank(bosExpression.toString())) {
                return;
            }
            // Variables the model cannot supply go into nonVars, to be looked up in the row data
            // later.
            Set<String> nonVars = Sets.newHashSetWithExpectedSize(vars.size());
            vars.forEach(varName -> {
                // 三级变量处理 bd.base.number
                if (varName.contains(".")) {
                    Object value = model.getValue(varName.split("\\.")[0]);
                    if (value instanceof DynamicObject) {
                        varValues.put(varName, ((DynamicObject) value).get(varName.split("\\.")[1]));
                    } else {
                        nonVars.add(varName);
                    }
                } else {
                    Object value = model.getValue(varName);
                    if (value != null) {
                        varValues.put(varName, value);
                    } else {
                        nonVars.add(varName);
                    }
                }
            });
            LOGGER.info("EntryDataRulePermValidator.validate_varValues:{}", varValues);
            // 判断当前合并行的一级字段
            billDataList.forEach(billData -> {
                // varValues is shared by all rows, so the nonVars entries of an earlier row are
                // removed first; each row then supplies the ones it matches.
                varValues.keySet().removeAll(nonVars);
                billData.getData().entrySet().forEach(entry -> putRowVarValues(nonVars, varValues, entry));
                // The formula result is unboxed as a Boolean; false logs the row's error.
                if (!(Boolean) FormulaEngine.execExcelFormula(bosExpression.getExpr(), varValues)) {
                    DataValidateServiceHelper.writeRowErrorLog(11, importLog,
                            billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), new Object[0]);
                }
            });
        }
    }

    private void putRowVarValues(Set<String> vars, Map<String, Object> varValues, Map.Entry<String, Object> entry) {
        // Names match row keys case-insensitively. For bd.number, a row key bd supplies its number
        // child; otherwise the row value is searched for a child object bd, and if there is none
        // the variable is skipped for that entry.
        vars.forEach(varName -> {
            if (varName.equalsIgnoreCase(entry.getKey())) {
                varValues.put(varName, entry.getValue());
            } else if (varName.contains(".")) {
                String[] split = varName.split("\\.");
                if (split[0].equalsIgnoreCase(entry.getKey())) {
                    varValues.put(varName, ((JSONObject)entry.getValue()).get(split[1]));
                }else{
                    // 目前值是一级父字段中的三级字段 bd.base.number 但是未要求设置
                    JSONObject jsonObject = ((JSONObject)entry.getValue()).getJSONObject(split[0]);
                    if(jsonObject == null){
                        return;
                    }
                    varValues.put(varName, jsonObject.get(split[1]));
                }
            }
        });
    }
}
