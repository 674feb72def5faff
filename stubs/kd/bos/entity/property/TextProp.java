/*
 * Stand-in for the host platform's text property with its length bounds.
 */
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    private int maxLenth = 255;
    private int minLenth;

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }

    public int getMinLenth() {
        return minLenth;
    }
}
