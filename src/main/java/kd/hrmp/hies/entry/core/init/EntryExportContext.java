/*
 * State of one entry export, filled by EntryExportStarter.initContext and read by the generators
 * and plug-ins: the request, the page and its parameters, the entry, the optional template and the
 * user plug-ins. The page's parameters are the custom parameters of the export. Base data is
 * exported by number unless the template says otherwise.
 */
package kd.hrmp.hies.entry.core.init;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.hrmp.hies.entry.common.plugin.expt.HREntryExportPlugin;

public class EntryExportContext {

    private RequestContext rc;
    private int totalRow;
    /**
     * The same map object is also returned by getCustomParams. A change made through either getter
     * is therefore seen through the other.
     */
    private Map<String, Object> pageParams;
    private String entityId;
    private String entryKey;
    private IFormView formView;
    private String appId;
    private String serviceAppId;
    private String taskId;
    private String sheetName;
    private String downLoadFileName;
    private long tplPkid;
    /**
     * This stays null when the export runs without a template. Callers reading template settings
     * must allow for that.
     */
    private DynamicObject tpl;
    private Map<String, DynamicObject> tplFieldConfig;
    // 模板类型：current 当前布局，config 配置模板
    private String tplType = "current";
    /**
     * This list is read by UserEntryExportPluginEngine.fireUserPluginEvent. When it is null,
     * firePluginEvent returns at once, so export events reach no plug-in.
     */
    private List<HREntryExportPlugin> userPluginInstances;
    // 基础资料默认导出格式
    private String defaultBaseinfoformat = "number";
    // 字段 -> 基础资料导出格式
    private Map<String, String> f7formatCfg = new HashMap<>();

    public void setRc(RequestContext rc) {
        this.rc = rc;
    }

    public void setTotalRow(int totalRow) {
        this.totalRow = totalRow;
    }

    public Map<String, Object> getPageParams() {
        return pageParams;
    }

    public void setPageParams(Map<String, Object> pageParams) {
        this.pageParams = pageParams;
    }

    /**
     * 页面的自定义参数，即页面参数。
     */
    public Map<String, Object> getCustomParams() {
        return pageParams;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getDownLoadFileName() {
        return downLoadFileName;
    }

    public void setDownLoadFileName(String downLoadFileName) {
        this.downLoadFileName = downLoadFileName;
    }

    public void setTplPkid(long tplPkid) {
        this.tplPkid = tplPkid;
    }

    public DynamicObject getTpl() {
        return tpl;
    }

    public void setTpl(DynamicObject tpl) {
        this.tpl = tpl;
    }

    public Map<String, DynamicObject> getTplFieldConfig() {
        return tplFieldConfig;
    }

    public void setTplFieldConfig(Map<String, DynamicObject> tplFieldConfig) {
        this.tplFieldConfig = tplFieldConfig;
    }

    public String getTplType() {
        return tplType;
    }

    public void setTplType(String tplType) {
        this.tplType = tplType;
    }

    /**
     * Plug-ins are delivered events in the order of this list, and the first one that fails stops
     * the rest.
     */
    public List<HREntryExportPlugin> getUserPluginInstances() {
        return userPluginInstances;
    }

    public void setUserPluginInstances(List<HREntryExportPlugin> userPluginInstances) {
        this.userPluginInstances = userPluginInstances;
    }

    public String getDefaultBaseinfoformat() {
        return defaultBaseinfoformat;
    }

    /**
     * Callers add a field's format by putting into the returned map, because it is the context's
     * own instance.
     */
    public Map<String, String> getF7formatCfg() {
        return f7formatCfg;
    }
}
