/*
 * Argument of the export plug-in event afterInitContext: the export context, ready to run.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.EventObject;

import kd.hrmp.hies.entry.core.init.EntryExportContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "初始化导出上下文后事件参数")
public class AfterInitContextDto extends EventObject {

    private static final long serialVersionUID = 1L;

    public AfterInitContextDto(EntryExportContext exportContext) {
        super(exportContext);
    }

    public EntryExportContext getExportContext() {
        return (EntryExportContext) getSource();
    }
}
