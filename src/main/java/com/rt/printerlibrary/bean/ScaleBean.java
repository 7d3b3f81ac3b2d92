/*
 * Holds one reading from a scale: the sign of the weight, the weight, the tare weight and its
 * type, the unit, load and status flags, a count of digits after the decimal point, and a version
 * string. Callers fill it through setters and read it through getters. The nested ProgramBean
 * separately holds a length and a CRC string.
 */
package com.rt.printerlibrary.bean;

public class ScaleBean {
    private boolean isPlus = true;
    private int weight = 0;
    private int tareWeight = 0;
    /**
     * Stays kg until setWeightUnit is called.
     */
    private WeightUnit weightUnit = WeightUnit.kg;
    private int underLoad = 0;
    private int overLoad = 0;
    private int stableSign = 0;
    private int zeroSign = 0;
    private int dotNumbers =0;
    private int tareweitype = 0; //0:tareWeight,1 patela tareWeight,2 bag tareWeight
    private String version = "";
    public enum WeightUnit{
        kg, Lb;
    }
    public int getDotNumbers() {
        return dotNumbers;
    }

    public int getOverLoad() {
        return overLoad;
    }

    public int getStableSign() {
        return stableSign;
    }

    public int getTareWeight() {
        return tareWeight;
    }

    public int getTareweitype() {
        return tareweitype;
    }

    public int getUnderLoad() {
        return underLoad;
    }

    public String getVersion() {
        return version;
    }

    public int getWeight() {
        return weight;
    }

    public WeightUnit getWeightUnit() {
        return weightUnit;
    }

    public int getZeroSign() {
        return zeroSign;
    }

    public boolean isPlus() {
        return isPlus;
    }

    public void setDotNumbers(int dotNumbers) {
        this.dotNumbers = dotNumbers;
    }

    public void setOverLoad(int overLoad) {
        this.overLoad = overLoad;
    }
    public void setPlus(boolean plus) {
        isPlus = plus;
    }

    public void setStableSign(int stableSign) {
        this.stableSign = stableSign;
    }

    public void setTareWeight(int tareWeight) {
        this.tareWeight = tareWeight;
    }

    /**
     * Bit 7 takes priority; otherwise all three low bits must be set to give type 2.
     */
    public void setTareWeightType(byte datas) {
        // Example: 0x87 gives 1, 0x07 or 0x0F gives 2, and 0x05 gives 0 because bit 1 is clear.
        if((datas & 0x80) == 0x80 ){
            tareweitype =1;
        }else {
            if((datas & 0x07) == 0x07){
                tareweitype =2;
            }else {
                tareweitype =0;
            }
        }
    }

    public void setUnderLoad(int underLoad) {
        this.underLoad = underLoad;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setWeightUnit(WeightUnit weightUnit) {
        this.weightUnit = weightUnit;
    }

    public void setZeroSign(int zeroSign) {
        this.zeroSign = zeroSign;
    }


    /**
     * Independent of the reading fields; until they are set, length is 0 and crc is null.
     */
    public static class ProgramBean {
        private long length;
        private String crc;

        public String getCrc() {
            return crc;
        }

        public long getLength() {
            return length;
        }

        public void setCrc(String crc) {
            this.crc = crc;
        }

        public void setLenght(long length) {
            this.length = length;
        }
    }

}
