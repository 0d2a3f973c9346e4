/*
 * Checks that CacheMonitoring warns about memory only when heap use is high. Each case runs main
 * below in a fresh JVM with the given maximum heap and collects its combined output from a temp
 * file. In fill mode, main first allocates 1 MB arrays until used heap reaches 80% of the maximum;
 * in idle mode it allocates nothing. It then runs serviceRun once.
 */
package service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import common.parameter.properties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.apache.log4j.PropertyConfigurator;
import org.junit.Test;

public class CacheMonitoringTest {
    @Test
    public void warnsAtThreeQuartersOfTheHeapOnly() throws Exception {
        String high = run("-Xmx64m", "fill");
        assertTrue(high, high.contains("内存占用预警"));
        assertTrue(high, high.contains("JAVA堆内存USED："));
        assertTrue(high, high.contains("JAVA内存分配总量："));
        String low = run("-Xmx512m", "idle");
        assertFalse(low, low.contains("内存占用预警"));
    }

    //在指定最大堆的新进程中运行CacheMonitoring，返回输出
    private String run(String xmx, String mode) throws Exception {
        File out = File.createTempFile("cachemonitoring", ".log");
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Xms8m", xmx, "-cp", System.getProperty("java.class.path"),
                CacheMonitoringTest.class.getName(), mode).redirectErrorStream(true).redirectOutput(out).start();
        // waitFor blocks until the child exits, so the log file is complete before it is read.
        process.waitFor();
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        PropertyConfigurator.configure(properties.getLog4jProperties());
        ArrayList<byte[]> held = new ArrayList<>();
        // With -Xmx64m, for example, the loop stops once used heap reaches about 0.8 × 64 = 51 MB,
        // depending on what maxMemory reports.
        while (args[0].equals("fill") && Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() < Runtime.getRuntime().maxMemory() * 0.8) {
            held.add(new byte[1024 * 1024]);
        }
        new CacheMonitoring().serviceRun();
        // Printing held.size() keeps the arrays reachable until after serviceRun has measured the
        // heap.
        System.out.println(held.size());
    }
}
