/*
 * Stand-in for the HR import library's sheet style and control metadata helpers.
 */
package kd.hr.hies.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;

public class ExcelStyleUtil {

    /** The registered controls of a form by key, containers included. */
    public static Map<String, ControlAp<?>> getFieldControlApMap(String entityId) {
        Map<String, ControlAp<?>> map = new HashMap<>();
        collect(ControlAp.getControls(entityId), map);
        return map;
    }

    private static void collect(List<Control> controls, Map<String, ControlAp<?>> map) {
        for (Control control : controls) {
            map.put(control.getKey(), new ControlAp<>(control));
            if (control instanceof Container) {
                collect(((Container) control).getItems(), map);
            }
        }
    }

    /** The style of the head rows of the entities' sheets. */
    public static CellStyle getGlobalSheetStyle(Set<String> entityIds, Workbook workbook) {
        CellStyle style = workbook.createCellStyle();
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return style;
    }
}
