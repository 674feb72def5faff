/*
 * Hosts two embedded list pages in a tab container, one for single-entry import templates and one
 * for multi-entry templates, and opens or refreshes each when its tab is chosen. The page cache
 * links each tab to the page id of its embedded list. tabSelected looks that id up. If there is
 * none, showForm opens the list inside the tab and stores the id; later selections only refresh
 * the existing list. registerListener has to run for selections to reach tabSelected.
 */
package kd.hrmp.hies.entry.common.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hies.entry.common.HiesEntryRes;

/**
 * @desc: 数据分录导入模板配置管理入口
 */
@ExcludeFromJacocoGeneratedReport
public class EntryTplMgrPlugin extends HRDataBaseEdit implements TabSelectListener {

    private static final Log LOGGER = LogFactory.getLog(EntryTplMgrPlugin.class);

    /**
     * Key of the tab page for single-entry templates; it is also the container target when that
     * tab's list is opened.
     */
    private static final String CTL_TAB_SINGLE = "tabsingle";

    private static final String CTL_TAB_MULTI = "tabmulti";

    /**
     * Page cache keys holding the page id of the list embedded in each tab; each stays absent
     * until that tab's list is first opened.
     */
    private static final String TAB_CHILD_PAGEID = "childpageid";

    private static final String TAB_MULTI_CHILD_PAGEID = "multichildpageid";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public void registerListener(EventObject eventObject) {
        // Subscribes this plugin to selection on the tabap container; without it tabSelected is
        // never called.
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Tab tab = this.getView().getControl("tabap");
        List<Control> items = tab.getItems();
        // Assumes the container has at least two pages and gives the second one, the multi-entry
        // tab, a localized caption.
        TabPage tabPage = (TabPage) items.get(1);
        tabPage.setText(new LocaleString(ResManager.loadKDString("单据体多分录导入模板配置",
                HiesEntryRes.EntryTplMgrPlugin_0.resId(), "hrmp-hies-entry")));
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if (CTL_TAB_SINGLE.equals(tabKey)) {
            IPageCache pageCache = this.getView().getPageCache();
            String childPageId = pageCache.get(TAB_CHILD_PAGEID);
            // A missing page id means the list was never opened in this view, so it is opened
            // once; after that the cached id is reused and only refreshed.
            if (Objects.isNull(childPageId)) {
                showForm(CTL_TAB_SINGLE, "hies_entry_tpl");
            } else {
                refreshChildPage(childPageId);
            }
        } else if (CTL_TAB_MULTI.equals(tabKey)) {
            IPageCache pageCache = this.getView().getPageCache();
            String childPageId = pageCache.get(TAB_MULTI_CHILD_PAGEID);
            if (Objects.isNull(childPageId)) {
                showForm(CTL_TAB_MULTI, "hies_multientry_tpl");
            } else {
                refreshChildPage(childPageId);
            }
        }
    }

    /**
     * Finds the embedded view by its page id, reloads its billlistap list, then sends that child
     * view's pending actions so the reload reaches the client.
     */
    private void refreshChildPage(String childPageId) {
        IFormView childView = this.getView().getView(childPageId);
        BillList billlist = childView.getControl("billlistap");
        billlist.refresh();
        this.getView().sendFormAction(childView);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        Tab tab = this.getView().getControl("tabap");
        // Makes the single-entry tab the active one each time data is bound.
        tab.activeTab(CTL_TAB_SINGLE);
    }

    private void showForm(String controlKey, String page) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(page);
        // The template entity is passed as bill form id and shown through the bos_treelist list
        // form; lookup is off, so it opens as a plain list rather than a picker.
        listShowParameter.setFormId("bos_treelist");
        listShowParameter.setLookUp(false);
        OpenStyle openStyle = listShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.InContainer);
        // Showing in the container named by controlKey places the list inside that tab page.
        openStyle.setTargetKey(controlKey);
        //开始显示界面
        getView().showForm(listShowParameter);
        // The page id is cached only after showForm, under the key of the tab it was shown in, so
        // the next selection of that tab refreshes it instead of opening a second list.
        if (CTL_TAB_MULTI.equals(controlKey)) {
            getPageCache().put(TAB_MULTI_CHILD_PAGEID, listShowParameter.getPageId());
        } else {
            getPageCache().put(TAB_CHILD_PAGEID, listShowParameter.getPageId());
        }
    }

}
