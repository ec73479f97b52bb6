/*
 * Height and weight, each paired with an int unit code such as LengthUnit.CM or
 * WeightUnit.KILOGRAM (both 1); setters only, no getters.
 */
package cn.belvatix.be.model.bodystatus;

public class Growth {
    private double height;
    private int lengthUnit;
    private double weight;
    private int weightUnit;

    public void setHeight(double height) {
        this.height = height;
    }

    public void setLengthUnit(int lengthUnit) {
        this.lengthUnit = lengthUnit;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setWeightUnit(int weightUnit) {
        this.weightUnit = weightUnit;
    }
}
