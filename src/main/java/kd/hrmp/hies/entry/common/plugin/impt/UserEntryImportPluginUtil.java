/*
 * Builds the import plug-ins named by the import's importPlugin setting and the template's plugin
 * setting (class names separated by commas, each with a public no-argument constructor) and hands
 * each what the call passes.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;

public class UserEntryImportPluginUtil {

    /**
     * Builds the plug-ins through newPlugins and then calls initialize on each one, in list order,
     * with the same arguments. If any class name fails, the exception is thrown before any plug-in
     * is initialized.
     */
    public static List<HREntryImportPlugin> getHREntryImportPlugin(String oPlugins, String tplPlugins, String extParam,
                                                                   Map<String, Object> customParams, String entityName,
                                                                   String entryKey, IFormView view, IDataModel model,
                                                                   String tplType) {
        List<HREntryImportPlugin> plugins = newPlugins(HREntryImportPlugin.class, oPlugins, tplPlugins);
        plugins.forEach(plugin -> plugin.initialize(extParam, customParams, entityName, entryKey, view, model, tplType));
        return plugins;
    }

    /**
     * 按类名创建插件实例，先页面配置的，再模板配置的。
     */
    public static <T> List<T> newPlugins(Class<T> pluginType, String... classNameLists) {
        List<T> plugins = new ArrayList<>();
        // The name lists are handled in argument order, so page plug-ins come before template
        // plug-ins. A class named in both lists yields two separate instances.
        for (String classNames : classNameLists) {
            for (String className : HRStringUtils.split(classNames, true, ',')) {
                try {
                    // The class must implement pluginType and have a no-argument constructor that
                    // can be reached. Otherwise the cast or the reflective call fails here.
                    plugins.add(pluginType.cast(Class.forName(className).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException | ClassCastException e) {
                    // A failure on one name ends the whole build, and no partial list is returned.
                    // The error code carries the class name that failed.
                    throw new KDBizException(new ErrorCode("hies.plugin", className), e);
                }
            }
        }
        return plugins;
    }
}
