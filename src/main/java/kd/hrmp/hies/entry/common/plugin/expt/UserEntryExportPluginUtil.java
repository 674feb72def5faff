/*
 * Builds the export plug-ins named by the page's exportPlugin setting and the template's plugin
 * setting (class names separated by commas).
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.List;

import kd.hrmp.hies.entry.common.plugin.impt.UserEntryImportPluginUtil;
import kd.hrmp.hies.entry.core.init.EntryExportContext;

public class UserEntryExportPluginUtil {

    public static List<HREntryExportPlugin> getHREntryExportPlugin(String oPlugins, String tplPlugins,
                                                                   EntryExportContext exportContext) {
        return UserEntryImportPluginUtil.newPlugins(HREntryExportPlugin.class, oPlugins, tplPlugins);
    }
}
