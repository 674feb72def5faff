/*
 * Stand-in for the HR import library's method helpers.
 */
package kd.hr.hies.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hies.common.constant.ImportCacheKeyType;

public class MethodUtil {

    /** Runs the current thread under the request context. */
    public static void syncRequestTraceId(RequestContext requestContext) {
        RequestContext.set(requestContext);
    }

    public static List<String> arrayToList(String[] array) {
        return new ArrayList<>(Arrays.asList(array));
    }

    public static String getTaskCachePath(String taskId, ImportCacheKeyType type, String key) {
        return "hies/" + type.name().toLowerCase() + '/' + taskId + '/' + key;
    }

    /** The number and name property names of a base entity. */
    public static Map<String, Object> getHRPersonMainProp(String entityNumber) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);
        Map<String, Object> props = new HashMap<>(2);
        props.put("number", type.getNumberProperty());
        props.put("name", type.getNameProperty());
        return props;
    }

    /** The key before the first dot: "org.number" gives "org". */
    public static String getLevelOneKey(String key) {
        return key.contains(".") ? key.substring(0, key.indexOf('.')) : key;
    }

    public static IFormView initFormView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }
}
