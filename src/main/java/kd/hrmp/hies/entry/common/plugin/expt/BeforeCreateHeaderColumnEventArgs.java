/*
 * Argument of beforeCreateHeaderColumn: the column captions (column key and caption) the workbook
 * is about to be written with; a plug-in's changes to them change the written header.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.KeyValue;
import kd.hrmp.hies.entry.core.init.EntryExportContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "创建表头列前事件参数")
public class BeforeCreateHeaderColumnEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private transient List<KeyValue> fieldCaptions;

    private String entryKey;

    public BeforeCreateHeaderColumnEventArgs(EntryExportContext exportContext) {
        super(exportContext);
    }

    public EntryExportContext getExportContext() {
        return (EntryExportContext) getSource();
    }

    public List<KeyValue> getFieldCaptions() {
        return fieldCaptions;
    }

    public void setFieldCaptions(List<KeyValue> fieldCaptions) {
        this.fieldCaptions = fieldCaptions;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }
}
