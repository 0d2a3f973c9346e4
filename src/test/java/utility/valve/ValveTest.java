/*
 * Tests Valve's calculations through what they print to System.err: printed() captures that text
 * and figure() reads the first number after a label. One test checks that Valve.main prints finite
 * figures, with known values for KV and flow velocity. Another checks that calulateByLi reports
 * the opening it was given. A third checks that calcP2 and calcP1 give the same pressure in mH2O
 * and kPa pots, up to the factor 9.80665.
 */
package utility.valve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ValveTest {
    private String printed(Runnable runnable) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true, "UTF-8"));
        try {
            runnable.run();
        } finally {
            System.setErr(err);
        }
        return out.toString("UTF-8");
    }

    private double figure(String text, String label) {
        String line = text.substring(text.indexOf(label) + label.length());
        // Cuts the text at the end of the label's line, trims it and keeps what comes before the
        // first space, so a trailing unit is dropped; "KV：646 x" gives 646.
        return Double.parseDouble(line.substring(0, line.indexOf('\n')).trim().split(" ")[0]);
    }

    @Test
    public void mainPrintsRealFigures() throws Exception {
        String text = printed(() -> Valve.main(new String[0]));
        for (String label : new String[]{"流速：", "开度：", "KV：", "气蚀系数：", "临界阀后压力：", "临界压差：", "临界气蚀系数：", "fkv："}) {
            double value = figure(text, label);
            assertFalse(label, Double.isNaN(value) || Double.isInfinite(value));
        }
        //Kv = 10*Q*sqrt(ρ/Δp)，Δp = 30 mH2O = 294.2 kPa
        assertEquals(646, figure(text, "KV："), 0);
        assertEquals(0.2721, figure(text, "流速："), 0.0001);
    }

    @Test
    public void openingGivesBackItsFlow() throws Exception {
        String text = printed(() -> Valve.calulateByLi("半开", 565, 535, 0.5));
        assertEquals(0.5, figure(text, "开度："), 0.001);
        assertTrue(figure(text, "流量：") > 38000);
    }

    @Test
    public void pressuresComeBackInThePotsUnit() {
        Valve mH2O = new Valve(1, new ValvePot(ValveUnit.PUnit.mH2O, ValveUnit.QUnit.m3h, ValveUnit.VUnit.ms));
        Valve kPa = new Valve(1, new ValvePot(ValveUnit.PUnit.kPa, ValveUnit.QUnit.m3h, ValveUnit.VUnit.ms));
        // Since 1 mH2O = 9.80665 kPa, the input pressure and the result are both scaled by that
        // factor between the two pots, while flow and opening stay the same.
        assertEquals(mH2O.calcP2(565, 0.27, 0.4) * 9.80665, kPa.calcP2(565 * 9.80665, 0.27, 0.4), 1e-6);
        assertEquals(mH2O.calcP1(535, 1108, 0.4) * 9.80665, kPa.calcP1(535 * 9.80665, 1108, 0.4), 1e-6);
    }
}
