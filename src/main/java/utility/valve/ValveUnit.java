/*
 * Defines the unit enums used in valve calculations and static converters between them. Pressure
 * and flow values are first normalised to kPa or m³/s and then converted to the target unit.
 */
package utility.valve;

/**
 * 阀门计算单位及换算
 */
public class ValveUnit {
    //压力：米水柱、千帕
    public enum PUnit {
        mH2O, kPa
    }

    //流量：立方米/小时、立方米/秒
    public enum QUnit {
        m3h, m3s
    }

    //流速：米/秒
    public enum VUnit {
        ms
    }

    //1米水柱 = 9.80665千帕
    public static double getPUnitValue(PUnit from, double value, PUnit to) {
        double kpa = from == PUnit.mH2O ? value * 9.80665 : value;
        return to == PUnit.mH2O ? kpa / 9.80665 : kpa;
    }

    public static double getQUnitValue(QUnit from, double value, QUnit to) {
        // Example: 36 m3h becomes 36 / 3600 = 0.01 m3s, then back to 36 if the target is m3h.
        double m3s = from == QUnit.m3h ? value / 3600 : value;
        return to == QUnit.m3h ? m3s * 3600 : m3s;
    }

    /**
     * With a single velocity unit, there is nothing to convert.
     */
    public static double getVUnitValue(VUnit from, double value, VUnit to) {
        return value;
    }
}
