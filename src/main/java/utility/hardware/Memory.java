/*
 * Captures heap usage once, when the object is built, and reports it in MB. The percentage methods
 * work from the same snapshot. Physical memory size is queried from the operating-system bean at
 * the time of the call.
 */
package utility.hardware;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

/**
 * 内存占用（MB）
 */
public class Memory {
    /**
     * Fixed at construction, so current figures need a new get().
     */
    private final MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();

    public static Memory get() {
        return new Memory();
    }

    public long getHeapUsedMemory() {
        // Integer division truncates, so 1.9 MB of bytes reports as 1.
        return heap.getUsed() / 1048576;
    }

    public long getHeapCommittedMemory() {
        return heap.getCommitted() / 1048576;
    }

    public long getHeapMaxMemory() {
        // MemoryUsage gives -1 when no maximum is defined, and integer division turns that into 0.
        return heap.getMax() / 1048576;
    }

    //物理内存总量
    public long getTotalMemory() {
        // This cast needs the JVM's operating-system bean to implement the com.sun.management
        // interface; otherwise it throws ClassCastException.
        return ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize() / 1048576;
    }

    //已用堆内存占最大堆内存的百分比
    public double getHeapUsedMemoryUsagePercent() {
        // 512 MB used of a 2048 MB maximum gives 25.0, rounded half-up to two decimals.
        return utility.tools.Math.div(heap.getUsed() * 100.0, heap.getMax(), 2);
    }

    public double getHeapCommittedMemoryUsagePercent() {
        return utility.tools.Math.div(heap.getCommitted() * 100.0, heap.getMax(), 2);
    }
}
