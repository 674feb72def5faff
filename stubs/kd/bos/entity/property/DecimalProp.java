/*
 * Stand-in for the host platform's decimal property: precision, scale and a value range written
 * "[min,max]" with either bound left empty.
 */
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {

    private int precision = 23;
    private int scale = 10;
    private String dataScope;

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public void setPrecision(int precision, int scale) {
        this.precision = precision;
        this.scale = scale;
    }

    public String getDataScope() {
        return dataScope;
    }

    public void setDataScope(String dataScope) {
        this.dataScope = dataScope;
    }

    public boolean checkScope(Object value) {
        if (dataScope == null) {
            return true;
        }
        String[] bounds = dataScope.substring(1, dataScope.length() - 1).split(",", -1);
        BigDecimal number = new BigDecimal(value.toString());
        return (bounds[0].trim().isEmpty() || number.compareTo(new BigDecimal(bounds[0].trim())) >= 0)
                && (bounds[1].trim().isEmpty() || number.compareTo(new BigDecimal(bounds[1].trim())) <= 0);
    }
}
