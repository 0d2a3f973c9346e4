/*
 * Takes one memory snapshot per run and, when the heap's used or committed share reaches 75
 * percent, sends a four-line alert through MessageMonitoringStation with used, committed and
 * maximum heap plus total memory; if both shares are below 75, nothing is sent.
 */
package service;

import common.ServiceController;

import utility.hardware.Memory;
import utility.tools.MessageMonitoringStation;

public class CacheMonitoring extends ServiceController {

    @Override
    public void serviceRun() {

        Memory memory = Memory.get();

        StringBuilder msg=new StringBuilder();

        if(memory.getHeapUsedMemoryUsagePercent()>=75 || memory.getHeapCommittedMemoryUsagePercent()>=75){
            // Each size is divided by 1024 and rounded to two decimals before the G suffix is
            // added; the percentage is appended as returned.
            msg.append("JAVA堆内存USED：").append(utility.tools.Math.div(memory.getHeapUsedMemory(), 1024.0, 2)).append("G,").append(memory.getHeapUsedMemoryUsagePercent()).append("%").append("\n");
            msg.append("JAVA堆内存COMMITTED：").append(utility.tools.Math.div(memory.getHeapCommittedMemory(), 1024.0, 2)).append("G,").append(memory.getHeapCommittedMemoryUsagePercent()).append("%").append("\n");
            msg.append("JAVA内存分配总量：").append(utility.tools.Math.div(memory.getHeapMaxMemory(), 1024.0, 2)).append("G").append("\n");
            msg.append("内存总量：").append(utility.tools.Math.div(memory.getTotalMemory(), 1024.0, 2)).append("G").append("\n");

            MessageMonitoringStation.send("\n内存占用预警：\n"+msg.toString());
        }

    }

}
