/*
 * Delivers an export event, by its method name, to each plug-in of the export context.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import kd.hrmp.hies.entry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.entry.core.init.EntryExportContext;

public class UserEntryExportPluginEngine {

    public static void fireUserPluginEvent(EntryExportContext exportContext, String eventName, Object args) {
        HREntryImpPluginEngine.firePluginEvent(exportContext.getUserPluginInstances(), HREntryExportPlugin.class, eventName, args);
    }
}
