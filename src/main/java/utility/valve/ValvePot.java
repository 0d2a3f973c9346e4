/*
 * Holds the pressure, flow and velocity units chosen for one valve calculation, together with
 * fixed water properties. These are relative density 1, atmospheric pressure, saturation vapour
 * pressure at 20 °C, and g. The pressures are stored in kPa and converted through ValveUnit into
 * whatever unit the caller passes.
 */
package utility.valve;

/**
 * 阀门计算工况：单位及介质（水）参数
 */
public class ValvePot {
    private final ValveUnit.PUnit p_unit;
    private final ValveUnit.QUnit q_unit;
    private final ValveUnit.VUnit v_unit;

    //相对密度
    private final double ρ = 1;
    //大气压力（千帕）
    private final double pa = 101.325;
    //水的饱和蒸汽压力，20℃（千帕）
    private final double pv = 2.34;
    //重力加速度
    private final double g = 9.81;

    public ValvePot(ValveUnit.PUnit p_unit, ValveUnit.QUnit q_unit, ValveUnit.VUnit v_unit) {
        this.p_unit = p_unit;
        this.q_unit = q_unit;
        this.v_unit = v_unit;
    }

    public ValveUnit.PUnit getP_unit() {
        return p_unit;
    }

    public ValveUnit.QUnit getQ_unit() {
        return q_unit;
    }

    public ValveUnit.VUnit getV_unit() {
        return v_unit;
    }

    public double getρ() {
        return ρ;
    }

    /**
     * Example: getPa(mH2O) gives 101.325 / 9.80665 ≈ 10.33 metres of water, and getPa(kPa) returns
     * 101.325 as stored.
     */
    public double getPa(ValveUnit.PUnit unit) {
        return ValveUnit.getPUnitValue(ValveUnit.PUnit.kPa, pa, unit);
    }

    /**
     * Example: getPv(mH2O) gives 2.34 / 9.80665 ≈ 0.239 metres of water.
     */
    public double getPv(ValveUnit.PUnit unit) {
        return ValveUnit.getPUnitValue(ValveUnit.PUnit.kPa, pv, unit);
    }

    public double getG() {
        return g;
    }
}
