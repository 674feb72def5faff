/*
 * Base of the import plug-in event arguments: the event's source is the import context, which a
 * plug-in may read and change.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.EventObject;

import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "分录导入插件事件参数基类")
public class EntryImportBaseEventArgs extends EventObject {

    private static final long serialVersionUID = 2086421843905521745L;

    public EntryImportBaseEventArgs(EntryImportContext entryImportContext) {
        super(entryImportContext);
    }

    public EntryImportContext getImportContext() {
        return (EntryImportContext) getSource();
    }
}
