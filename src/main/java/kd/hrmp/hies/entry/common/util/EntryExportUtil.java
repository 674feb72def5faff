/*
 * Export helpers that choose the display format of an F7 field and build the download file name.
 * Both branch on the template type, where "config" marks a configured template whose per-field
 * settings are read from the context.
 */
package kd.hrmp.hies.entry.common.util;

import java.time.LocalDate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.constant.HIESConstant;
import kd.hrmp.hies.entry.business.templateConf.EntryTemplateConfService;
import kd.hrmp.hies.entry.common.HiesEntryRes;
import kd.hrmp.hies.entry.core.init.EntryExportContext;

public class EntryExportUtil {


    /**
     * For config templates the field's imptattr wins and a blank value falls back to number;
     * otherwise the per-key F7 format map is used, and a key it lacks falls back to the context
     * default.
     */
    public static String getF7ExptBaseDataFormat(EntryExportContext exportContext,String key) {

        String baseDataFormat = exportContext.getDefaultBaseinfoformat();

        //如果是模板导出需要单独处理
        if (exportContext.getTplType().equals("config")) {
            // Callers must pass a key present in the template field config, since a missing key
            // yields a null fieldDy here, unlike the import variant.
            DynamicObject fieldDy = exportContext.getTplFieldConfig().get(key);
            baseDataFormat = HRStringUtils.isBlank(fieldDy.getString("imptattr")) ?
                    "number" : fieldDy.getString("imptattr");
        } else {
            baseDataFormat = exportContext.getF7formatCfg().getOrDefault(key, exportContext.getDefaultBaseinfoformat());
        }

        return baseDataFormat;
    }

    /**
     * @param tplType     模板类型
     * @param sheetName   sheet名称
     * @param entityName  实体名称
     * @param tplName     导入模板名称
     * @param tplpkid     导入模板id
     * @param isTpldown   是否是模板下载，模板下载和数据导出文件名称不同
     */
    public static String getExptFileName(String tplType, String sheetName, String entityName, String tplName, String tplpkid, boolean isTpldown) {
        String downLoadFileName = "";
        // The prefix differs between template download and data export, so the two files get
        // different names.
        if (isTpldown){
            downLoadFileName = ResManager.loadKDString("数据模板_", HiesEntryRes.EntryExcelCfgTplGenerator_2.resId(),"hrmp-hies-entry");
        } else{
            downLoadFileName = ResManager.loadKDString("导出数据_", HiesEntryRes.EntryExcelCfgTplGenerator_1.resId(),"hrmp-hies-entry");
        }

        //如果是模板导出需要单独处理
        if (tplType.equals("config")) {
            // The date part uses the server's default time zone.
            LocalDate now = LocalDate.now();
            // When no template name is given it is loaded by tplpkid, which must then identify an
            // existing template.
            if (HRStringUtils.isEmpty(tplName)) {
                DynamicObject templateData = EntryTemplateConfService.load(tplpkid);
                tplName = templateData.getString("name");
            }

            // Example: a tplName of Staff on 5 March gives the prefix plus Staff_0305; month and
            // day are zero-padded to two digits and no year is added.
            downLoadFileName = downLoadFileName + tplName.concat("_").concat(String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth()));
            // 去除文件名中的特殊字符
            downLoadFileName = HIESConstant.SpecCharPattern.matcher(downLoadFileName).replaceAll("");

        } else {
            // Non-config exports join the entity and sheet names, for example the prefix plus
            // Employee_Sheet1, and skip the special-character cleanup applied to config names.
            downLoadFileName = downLoadFileName + entityName + "_" + sheetName;
        }

        return downLoadFileName;
    }
}
