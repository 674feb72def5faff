/*
 * Stand-in for the HR import library's parsed bill: its data by entity key and the sheet rows it
 * came from.
 */
package kd.hr.impt.common.dto;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {

    private final String mainEntityId;
    private final JSONObject data;
    private final String sheetName;
    private final int billIndex;
    private final int startIndex;
    private final int endIndex;
    private final String billNo;
    private String opType;

    public ImportBillData(String mainEntityId, JSONObject data, String sheetName, int billIndex, int startIndex,
                          int endIndex, String billNo) {
        this.mainEntityId = mainEntityId;
        this.data = data;
        this.sheetName = sheetName;
        this.billIndex = billIndex;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.billNo = billNo;
    }

    public String getMainEntityId() {
        return mainEntityId;
    }

    public JSONObject getData() {
        return data;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }
}
