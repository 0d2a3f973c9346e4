/*
 * Models one valve through index-aligned tables of opening, flow coefficient Kv and cavitation
 * coefficient dc, and converts between opening, Kv, flow, velocity and pressure. ValveUnit
 * converts each input to and from the units held in the ValvePot. Table lookups interpolate
 * linearly between neighbouring entries and return -1 outside the table. caculate chains these
 * steps and prints a report to standard error.
 */
package utility.valve;

import common.BaseClass;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.math3.fitting.PolynomialCurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoint;

public class Valve extends BaseClass {

    // pot
    private ValvePot valvePot;

    // value
    private long itemid=0;
    /**
     * calcV divides by D squared with a factor of 1,000,000, so D is read as millimetres when the
     * result is in m/s.
     */
    private double D;
    private double kvmax=0;

    /**
     * Entry i of the three arrays gives the Kv and dc at opening LiArray[i]; openings rise from 0
     * to 1, and Kv stays at 30960 from 0.7 upward.
     */
    private double[] LiArray;
    private double[] KvArray;
    private double[] DcArray;

    public Valve(long itemid, ValvePot valvePot){
        this.itemid=itemid;

        this.D=1200;
        this.kvmax=30960;

        this.LiArray= new double[]{0, 0.05, 0.1, 0.15, 0.18, 0.2, 0.22, 0.25, 0.28, 0.3, 0.32, 0.35, 0.4, 0.45, 0.5, 0.55, 0.6, 0.65, 0.7, 0.75, 0.8, 0.85, 0.9,0.95, 1.0};
        this.KvArray= new double[]{0, 1265, 2668, 4063, 4894, 5450, 6000, 6810, 7630, 8160, 8960, 10150, 14650, 18720, 22310, 25420, 28090, 30350, 30960, 30960, 30960, 30960, 30960,30960, 30960};
        this.DcArray= new double[]{0, 0.1082, 0.2151, 0.3022, 0.348, 0.3758, 0.3996, 0.4338, 0.4625, 0.4797, 0.5051, 0.7, 1.1035, 1.1553, 1.1977, 1.2289, 1.2537, 1.2714, 1.275, 1.275, 1.275, 1.275, 1.275,1.275, 1.275};

        this.valvePot=valvePot;
    }


    /**
     * 根据开度计算KV
     */
    public double getItemKV(double li){
        // Returns the table Kv for an exact opening, a linear interpolation inside a segment, or
        // -1 when li is below 0 or above 1; e.g. 0.46 lies between 0.45 and 0.5 and gives 18720 +
        // 0.2 × 3590 = 19438.
        double kv=-1;

        for (int i = 0; i < this.LiArray.length-1; i++) {
            if(this.LiArray[i]==li) {
                kv = this.KvArray[i];
                break;
            }else if(this.LiArray[i+1]==li){
                kv = this.KvArray[i+1];
                break;
            }else if((li-this.LiArray[i])*(li-this.LiArray[i+1])<0){
                kv=getPointY(this.LiArray[i], this.KvArray[i], this.LiArray[i+1], this.KvArray[i+1], li);
                break;
            }
        }

        return kv;
    }


    /**
     * 根据开度计算气蚀系数dc
     */
    public double getItemDc(double li){
        // Same lookup as getItemKV but over DcArray; e.g. 0.46 gives 1.1553 + 0.2 × 0.0424 ≈
        // 1.1638.
        double dc=-1;

        for (int i = 0; i < this.LiArray.length-1; i++) {
            if(this.LiArray[i]==li) {
                dc = this.DcArray[i];
                break;
            }else if(this.LiArray[i+1]==li){
                dc = this.DcArray[i+1];
                break;
            }else if((li-this.LiArray[i])*(li-this.LiArray[i+1])<0){
                dc=getPointY(this.LiArray[i], this.DcArray[i], this.LiArray[i+1], this.DcArray[i+1], li);
                break;
            }
        }

        return dc;
    }


    /**
     * 根据kv计算开度
     */
    public double calcLi(double kv){
        // Inverse lookup over KvArray: kv 20000 falls between 18720 and 22310 and gives 0.45 +
        // 1280/3590 × 0.05 ≈ 0.4678; 30960 returns 0.7 through the exact-match check, and anything
        // above it returns -1.
        double li = -1;

        for (int i = 0; i < this.LiArray.length-1; i++) {
            if (this.KvArray[i] == kv) {
                li = this.LiArray[i];
                break;
            }else if(this.KvArray[i+1] == kv){
                li = this.LiArray[i+1];
                break;
            }else if((kv- this.KvArray[i])*(kv- this.KvArray[i+1])<0){
                // Flat segments give a zero product and are skipped, so getPointX never receives
                // two equal Kv values from this loop.
                li = getPointX(this.LiArray[i], this.KvArray[i], this.LiArray[i+1], this.KvArray[i+1], kv);
                break;
            }
        }

        return li;
    }


    /**
     * 计算流速V
     * @param q 流量
     */
    public double calcV(double q){

        // The flow is converted to m3/s, giving v = 4q / (πD²) in m/s, which is then converted to
        // the pot's velocity unit.
        q= ValveUnit.getQUnitValue(valvePot.getQ_unit(), q, ValveUnit.QUnit.m3s);

        double v=4*q*1000000/(Math.PI*Math.pow(this.D,2));

        return ValveUnit.getVUnitValue(ValveUnit.VUnit.ms, v, valvePot.getV_unit());
    }


    /**
     * 根据给定压差及KV计算流量
     * @param p 压差
     * @param Kv KV
     */
    public double calcQ(double p, double Kv){

        p= ValveUnit.getPUnitValue(valvePot.getP_unit(), p, ValveUnit.PUnit.kPa);

        double ρ=valvePot.getρ();

        // Inverse of calcKV: q = Kv / (10√(ρ/p)) with p in kPa, and the result is taken as m3/h
        // before it is converted to the pot's flow unit.
        double q=Kv/(Math.sqrt(ρ/p)*10);

        return ValveUnit.getQUnitValue(ValveUnit.QUnit.m3h, q, valvePot.getQ_unit());
    }


    /**
     * 计算KV
     * @param p 压差
     * @param q 流量
     */
    public int calcKV(double p, double q){
        p= ValveUnit.getPUnitValue(valvePot.getP_unit(), p, ValveUnit.PUnit.kPa);

        double ρ=valvePot.getρ();

        q=ValveUnit.getQUnitValue(valvePot.getQ_unit(), q, ValveUnit.QUnit.m3h);

        // Kv = 10q√(ρ/p) with q in m3/h and p in kPa; the result is rounded up to a whole number,
        // e.g. 19437.2 becomes 19438.
        double kv= (10*q*Math.sqrt(ρ/p));

        return (int) Math.ceil(kv);
    }



    /**
     * 气蚀系数计算
     *
     * P1:阀前压力
     * P2:阀后压力
     * V: 流速
     */
    public double calcDc(double p1, double p2, double v){
        p1= ValveUnit.getPUnitValue(valvePot.getP_unit(), p1, ValveUnit.PUnit.mH2O);
        p2= ValveUnit.getPUnitValue(valvePot.getP_unit(), p2, ValveUnit.PUnit.mH2O);

        double Pa=valvePot.getPa(ValveUnit.PUnit.mH2O);
        double Pv=valvePot.getPv(ValveUnit.PUnit.mH2O);
        double g=valvePot.getG();

        double V2= ValveUnit.getVUnitValue(valvePot.getV_unit(), v, ValveUnit.VUnit.ms);

        // dc = (p2 + Pa − Pv) / (p1 − p2 + 10V²/2g), with pressures in mH2O and V in m/s; the
        // numerator is also printed to standard error.
        double dc=(p2+Pa-Pv)/(p1-p2+Math.pow(V2,2)*10/(2*g));

        System.err.println(p2+Pa-Pv);

        return dc;
    }


    /**
     * 阀后压力计算
     */
    public double calcP2(double p1, double v, double dc){
        p1=ValveUnit.getPUnitValue(valvePot.getP_unit(), p1, ValveUnit.PUnit.mH2O);

        double Pa=valvePot.getPa(ValveUnit.PUnit.mH2O);
        double Pv=valvePot.getPv(ValveUnit.PUnit.mH2O);
        double g=valvePot.getG();

        double V2= ValveUnit.getVUnitValue(valvePot.getV_unit(), v, ValveUnit.VUnit.ms);

        // Solves the calcDc formula for the drop pc = p1 − p2 with dc given, then returns p1 − pc
        // in the pot's pressure unit.
        double pc=(p1+Pa-Pv-Math.pow(V2,2)*dc*10/(2*g))/(1+dc);

        return ValveUnit.getPUnitValue(ValveUnit.PUnit.mH2O, p1-pc, valvePot.getP_unit());
    }


    /**
     * 阀前压力计算
     */
    public double calcP1(double p2, double q, double dc){
        p2=ValveUnit.getPUnitValue(valvePot.getP_unit(), p2, ValveUnit.PUnit.mH2O);

        double Pa=valvePot.getPa(ValveUnit.PUnit.mH2O);
        double Pv=valvePot.getPv(ValveUnit.PUnit.mH2O);
        double g=valvePot.getG();

        double V2= ValveUnit.getVUnitValue(valvePot.getV_unit(), calcV(q), ValveUnit.VUnit.ms);

        // Solves the same formula for the drop given p2 and dc, and returns p2 plus that drop as
        // p1; unlike calcP2, this method takes a flow and gets the velocity from calcV.
        double pc=(p2+Pa-Pv)/dc-Math.pow(V2,2)*10/(2*g);

        return ValveUnit.getPUnitValue(ValveUnit.PUnit.mH2O, p2+pc, valvePot.getP_unit());
    }



    /**
     *
     * @param p1  阀前压力
     * @param p2  阀后压力
     * @param q   流量
     */
    public static void caculate(String name, double p1, double p2, double q){
        // Units are fixed to mH2O, m3/h and m/s here, so p1, p2 and q are read in those units.
        ValvePot valvePot=new ValvePot(ValveUnit.PUnit.mH2O, ValveUnit.QUnit.m3h, ValveUnit.VUnit.ms);

        Valve valve=new Valve(1, valvePot);

        double kv=valve.calcKV(p1-p2,q);

        double v=valve.calcV(q);

        double dc=valve.calcDc(p1, p2, v);

        // The opening is looked up from the rounded-up Kv, and it comes out as -1 if that Kv
        // exceeds 30960.
        double li=valve.calcLi(kv);

        double p=p1-p2;

        double l_dc=valve.getItemDc(li);

        // The critical downstream pressure is the p2 at which the actual velocity would give the
        // table's dc for this opening; fkv is √(p / l_p), comparing the actual drop with the
        // critical drop.
        double l_p2=valve.calcP2(p1, v, l_dc);

        double l_p=p1-l_p2;

        double fkv=Math.sqrt(p/l_p);


        System.err.println(name+":");

        System.err.println("    阀前压力："+p1 + " " + valvePot.getP_unit());
        System.err.println("    阀后压力："+p2 + " " + valvePot.getP_unit());
        System.err.println("    压差："+p + " " + valvePot.getP_unit());
        System.err.println("    流量："+q + " " + valvePot.getQ_unit());
        System.err.println("    流速："+v + " " + valvePot.getV_unit());
        System.err.println("    开度："+li);
        System.err.println("    KV："+kv);
        System.err.println("    气蚀系数："+dc);
        System.err.println("    临界阀后压力："+l_p2 + " " + valvePot.getP_unit());
        System.err.println("    临界压差："+l_p + " " + valvePot.getP_unit());
        System.err.println("    临界气蚀系数："+l_dc);
        System.err.println("    fkv："+fkv);

    }

    public static void calulateByLi(String name, double p1, double p2, double li){
        ValvePot valvePot=new ValvePot(ValveUnit.PUnit.mH2O, ValveUnit.QUnit.m3h, ValveUnit.VUnit.ms);

        Valve valve=new Valve(1, valvePot);

        // Runs the chain from an opening: the table Kv, then the flow that Kv passes at the given
        // drop, then the full report for that flow.
        double kv=valve.getItemKV(li);

        double q=valve.calcQ(p1-p2,kv);

        caculate(name, p1, p2, q);
    }


    public static void main(String[] args) {
        caculate("小压差，小流量", 565, 535, 1108);
    }




    //用于获取前两个点的割线之后的点的y坐标
    private double getPointY(double x1, double y1, double x2, double y2, double pointx) {
        // A degree-1 least-squares fit through exactly two points is the line through them, so
        // this is linear interpolation: coefficients[0] is the intercept and coefficients[1] the
        // slope.
        double x[] = {x1, x2};
        double y[] = {y1, y2};

        //WeightedObservedPoint用于对样本点进行详细描述
        //一个WeightedObservedPoint对象包含样本点的x坐标,y坐标, 以及该点的权重
        // 这里我们假定所有的点的权重均为1(传递参数不等权重的情况一样)
        Collection<WeightedObservedPoint> obs = new ArrayList<>();
        for (int n = 0; n < x.length; n++) {
            obs.add(new WeightedObservedPoint(1, x[n], y[n]));
        }

        //创建最小二乘法拟合对象
        //要拟合出二维曲线的方程我们使用PolynomialCurveFitter类
        //并为其指定我们希望创建的最高阶的阶数
        PolynomialCurveFitter fitter = PolynomialCurveFitter.create(1);

        //PolynomialCurveFitter有create方法可以创建PolynomialCurveFitter
        //使用成员fitter的fit方法进行曲线拟合, fit返回一数组,即所拟合出曲线的系数
        double coefficients[] = fitter.fit(obs);
        double value = coefficients[0] + coefficients[1] * pointx;
        return value;
    }

    //用于获取前两个点的割线之后的点的x坐标
    private double getPointX(double x1, double y1, double x2, double y2,
                             double pointy) {
        double x[] = {x1, x2};
        double y[] = {y1, y2};

        //WeightedObservedPoint用于对样本点进行详细描述
        //一个WeightedObservedPoint对象包含样本点的x坐标,y坐标, 以及该点的权重
        // 这里我们假定所有的点的权重均为1(传递参数不等权重的情况一样)
        Collection<WeightedObservedPoint> obs = new ArrayList<>();
        for (int n = 0; n < x.length; n++) {
            obs.add(new WeightedObservedPoint(1, x[n], y[n]));
        }

        //创建最小二乘法拟合对象
        //要拟合出二维曲线的方程我们使用PolynomialCurveFitter类
        //并为其指定我们希望创建的最高阶的阶数
        PolynomialCurveFitter fitter = PolynomialCurveFitter.create(1);

        //PolynomialCurveFitter有create方法可以创建PolynomialCurveFitter
        //使用成员fitter的fit方法进行曲线拟合, fit返回一数组,即所拟合出曲线的系数
        double coefficients[] = fitter.fit(obs);
        // Inverts the fitted line as x = (y − intercept) / slope.
        double value = (pointy - coefficients[0]) / coefficients[1];
        return value;
    }


}
