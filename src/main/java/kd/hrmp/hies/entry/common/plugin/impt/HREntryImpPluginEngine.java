/*
 * Delivers an import event, by its method name, to each plug-in of the import context in the order
 * they were built. A plug-in's failure stops the import with that failure as the cause.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hies.entry.core.init.EntryImportStarter;

public class HREntryImpPluginEngine {

    private static final Log LOGGER = LogFactory.getLog(HREntryImpPluginEngine.class);

    public static void fireImptPluginEvent(EntryImportStarter importStarter, String eventName, Object args) {
        firePluginEvent(importStarter.getImportContext().getUserPluginInstances(), HREntryImportPlugin.class, eventName, args);
    }

    /**
     * 调用插件接口中与事件同名、参数为该事件参数类型的方法。
     */
    public static <T> void firePluginEvent(List<T> plugins, Class<T> pluginType, String eventName, Object args) {
        if (plugins == null) {
            return;
        }
        for (T plugin : plugins) {
            try {
                pluginType.getMethod(eventName, args.getClass()).invoke(plugin, args);
            } catch (ReflectiveOperationException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                LOGGER.error("HREntryImpPluginEngine_" + eventName + "_error:" + plugin.getClass().getName(), cause);
                throw new KDBizException(new ErrorCode("hies.plugin", plugin.getClass().getName() + '.' + eventName), cause);
            }
        }
    }
}
