/*
 * Stand-in for the HR import library's validation helpers: which controls are telephone, e-mail or
 * range editors, and the format checks that turn cell text into typed values in place.
 */
package kd.hr.impt.core.validate.util;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.form.ControlAp;

public class ValidatorUtils {

    private static final Pattern TEL = Pattern.compile("^(?:\\+(\\d{1,4})-)?[\\d-]{5,20}$");
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};

    public static void getControlsFromContains(List<Control> contains, List<String> telephones, List<String> emails,
                                               Map<String, String> dateRanges, Map<String, String> timeRanges,
                                               Map<String, ControlAp<?>> fieldApMap, Map<String, String> marks) {
        for (Control control : contains) {
            if (control instanceof Container) {
                getControlsFromContains(((Container) control).getItems(), telephones, emails, dateRanges, timeRanges, fieldApMap, marks);
            } else if (control instanceof FieldEdit && fieldApMap.containsKey(control.getKey())) {
                String editType = ((FieldEdit) control).getEditType();
                if ("telephone".equals(editType)) {
                    telephones.add(control.getKey());
                } else if ("email".equals(editType)) {
                    emails.add(control.getKey());
                }
            } else if (control instanceof DateRangeEdit) {
                DateRangeEdit range = (DateRangeEdit) control;
                (range.isTime() ? timeRanges : dateRanges).put(range.getStartKey(), range.getEndKey());
            }
        }
    }

    /** "+86-13800000000" or plain digits; an area code must be a known country's. */
    public static void checkTelFormat(String value, List<String> errors, Map<String, String> countryToAreaCode) {
        Matcher matcher = TEL.matcher(value);
        if (!matcher.matches()) {
            errors.add("电话号码只能由数字和“-”组成，可带“+区号-”前缀");
        } else if (matcher.group(1) != null && !countryToAreaCode.containsKey(matcher.group(1))) {
            errors.add("区号不存在：" + matcher.group(1));
        }
    }

    public static void checkEmailFormat(String value, List<String> errors) {
        if (!EMAIL.matcher(value).matches()) {
            errors.add("邮箱格式不正确");
        }
    }

    public static boolean checkComboValue(Map<String, Object> items, String value, String separator) {
        return Arrays.stream(value.split(separator)).allMatch(name -> items.get(name.trim()) != null);
    }

    /**
     * Converts the property's cell text in place: dates to Timestamp, numbers to BigDecimal,
     * Integer or Long, times to "HH:mm:ss". Text that does not convert adds an error.
     */
    public void formatValidate(JSONObject data, List<String> errors, IDataEntityProperty property, Map<String, String> marks) {
        String key = property.getName();
        Object value = data.get(key);
        if (!(value instanceof String)) {
            return;
        }
        String text = ((String) value).trim();
        try {
            if (property instanceof DateTimeProp) {
                data.put(key, parseDate(text));
            } else if (property instanceof TimeProp) {
                data.put(key, LocalTime.parse(text.length() == 5 ? text + ":00" : text).toString());
            } else if (property instanceof DecimalProp) {
                data.put(key, new BigDecimal(text));
            } else if (property instanceof IntegerProp) {
                data.put(key, Integer.valueOf(text));
            } else if (property instanceof LongProp || property instanceof BigIntProp) {
                data.put(key, Long.valueOf(text));
            }
        } catch (RuntimeException | ParseException e) {
            errors.add(text);
        }
    }

    private static Timestamp parseDate(String text) throws ParseException {
        for (String format : DATE_FORMATS) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            dateFormat.setLenient(false);
            try {
                if (text.length() == format.length()) {
                    return new Timestamp(dateFormat.parse(text).getTime());
                }
            } catch (ParseException e) {
                // try the next format
            }
        }
        throw new ParseException(text, 0);
    }
}
