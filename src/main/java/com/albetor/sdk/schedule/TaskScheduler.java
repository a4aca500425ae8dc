/*
 * Runs PeriodicTask instances at a fixed rate on a scheduled pool of two threads, and returns a
 * ScheduledTask around each resulting future.
 */
package com.albetor.sdk.schedule;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskScheduler
{
    private ScheduledThreadPoolExecutor executor = null;
    
    public TaskScheduler()
    {
        this.executor = new ScheduledThreadPoolExecutor(2);
        // Both policies are off, so after shutdown no pending delayed run starts and no periodic
        // task runs again.
        this.executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        this.executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
    }

    private ScheduledTask schedulePeriodic(Runnable task, int delay) {
        if (task == null)
            throw new IllegalArgumentException("task can not be null");
        
        // 首次立即执行
        ScheduledFuture future = this.executor.scheduleAtFixedRate(task, 0L, delay, TimeUnit.MILLISECONDS);
        return new ScheduledTask(future);
    }
    
    public final ScheduledTask scheduleTask(PeriodicTask pTask) {
        if (pTask == null)
            throw new IllegalArgumentException("task can not be null");
        
        // At a fixed rate, runs start every period ms after the initial delay. A run longer than
        // the period delays the next run rather than overlapping it, and a run that throws stops
        // all later runs.
        ScheduledFuture future = this.executor.scheduleAtFixedRate(pTask, pTask.getInitialDelay(), pTask.getPeriod(), TimeUnit.MILLISECONDS);
        return new ScheduledTask(future);
    }

    public final void shutdown() {
        if (!this.executor.isShutdown())
            this.executor.shutdown();
    }
}
