/*
 * Resource ids of the texts this plug-in loads through ResManager; each id is the constant's name.
 */
package kd.hrmp.hies.entry.common;

public enum HiesEntryRes {

    EntryTplMgrPlugin_0,
    EntryExcelCfgTplGenerator_1,
    EntryExcelCfgTplGenerator_2;

    public String resId() {
        return name();
    }
}
