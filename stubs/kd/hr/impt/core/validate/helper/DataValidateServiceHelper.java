/*
 * Stand-in for the HR import library's validation service: the message of each row error code,
 * and the form's data rule from the host's permission answers.
 */
package kd.hr.impt.core.validate.helper;

import java.text.MessageFormat;
import java.util.Map;

import kd.bos.entity.formula.BOSExpression;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.impt.common.dto.ImportLog;

public class DataValidateServiceHelper {

    private static final Map<Integer, String> MESSAGES = Map.ofEntries(
            Map.entry(0, "{0}列（{1}）必须填写"),
            Map.entry(1, "{0}列电话号码格式不正确：{1}"),
            Map.entry(2, "{0}列（{1}）邮箱格式不正确：{2}"),
            Map.entry(3, "{0}列（{1}）格式不正确：{2}"),
            Map.entry(4, "{0}列（{1}）基础资料不存在：{2}"),
            Map.entry(5, "{0}列（{1}）引用单据不存在：{2}"),
            Map.entry(6, "{0}列（{1}）无该字段的修改权限"),
            Map.entry(7, "{0}列（{1}）基础资料不在使用组织的可用范围内：{2}"),
            Map.entry(11, "该行数据不符合数据规则，无权导入"),
            Map.entry(12, "{0}列（{1}）结束日期必须填写"),
            Map.entry(13, "{0}列（{1}）开始日期必须填写"),
            Map.entry(14, "{0}列开始日期不能晚于{1}列结束日期"),
            Map.entry(15, "{0}列（{1}）结束时间必须填写"),
            Map.entry(16, "{0}列（{1}）开始时间必须填写"),
            Map.entry(17, "{0}列开始时间不能晚于{1}列结束时间"),
            Map.entry(21, "{0}列（{1}）长度须在{3}之间：{2}"),
            Map.entry(24, "{0}列（{1}）基础资料不符合数据规则：{2}"),
            Map.entry(25, "{0}列（{1}）数值须在{3}之间：{2}"),
            Map.entry(28, "{0}列（{1}）数值最多{3}位整数、{4}位小数：{2}"),
            Map.entry(36, "{0}列（{1}）日期须早于3000-01-01：{2}"),
            Map.entry(37, "{0}列（{1}）下拉项不存在：{2}"),
            Map.entry(38, "该行与第{0}行数据重复"));

    public static void writeRowErrorLog(int code, ImportLog importLog, String sheetName, int startIndex, int endIndex,
                                        int rowIndex, Object[] args) {
        Object[] texts = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            texts[i] = String.valueOf(args[i]);
        }
        importLog.writeRowLog(sheetName, startIndex, endIndex, MessageFormat.format(MESSAGES.get(code), texts));
    }

    /** The application that holds the form's permission items; here the application itself. */
    public static String getPermAppIdPkid(String appId, String formId, boolean isBizApp) {
        return appId;
    }

    public static BOSExpression getDataRuleScript(String permItemId, String formId, String bizAppId) {
        return new BOSExpression(PermissionServiceHelper.getDataRule(formId));
    }
}
