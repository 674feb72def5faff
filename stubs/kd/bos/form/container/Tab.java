/*
 * Stand-in for the host platform's tab container: it keeps the active page and tells its
 * listeners when the user selects a page.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {

    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public Tab(String key, Control... pages) {
        super(key, pages);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /**
     * What the form engine does when the user picks a page.
     */
    public void selectTab(String tabKey) {
        currentTab = tabKey;
        listeners.forEach(listener -> listener.tabSelected(new TabSelectEvent(this, tabKey)));
    }
}
