/*
 * Stand-in for the HR import library's EasyExcel converter: number cells read as text through
 * CusNumberDataFormatterUtils.
 */
package kd.hr.impt.core.parse;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.GlobalConfiguration;
import com.alibaba.excel.metadata.data.DataFormatData;
import com.alibaba.excel.metadata.data.ReadCellData;
import com.alibaba.excel.metadata.property.ExcelContentProperty;

public class ExcelCusConverter implements Converter<String> {

    @Override
    public Class<?> supportJavaTypeKey() {
        return String.class;
    }

    @Override
    public CellDataTypeEnum supportExcelTypeKey() {
        return CellDataTypeEnum.NUMBER;
    }

    @Override
    public String convertToJavaData(ReadCellData<?> cellData, ExcelContentProperty contentProperty,
                                    GlobalConfiguration globalConfiguration) {
        DataFormatData format = cellData.getDataFormatData();
        return CusNumberDataFormatterUtils.format(cellData.getNumberValue(),
                format == null ? null : format.getIndex(), format == null ? null : format.getFormat());
    }
}
