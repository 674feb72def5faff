/*
 * What an entry export plug-in implements: one method per export event, each empty by default.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "分录导出插件")
public interface HREntryExportPlugin {

    default void afterInitContext(AfterInitContextDto args) {
    }

    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
    }
}
