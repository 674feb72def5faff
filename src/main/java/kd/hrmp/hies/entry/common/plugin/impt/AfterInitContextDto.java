/*
 * Argument of the plug-in event of the same name; it carries the import context only.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "初始化导入上下文后事件参数")
public class AfterInitContextDto extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = 1L;

    public AfterInitContextDto(EntryImportContext entryImportContext) {
        super(entryImportContext);
    }
}
