/*
 * Base for repeated work that TaskScheduler runs at a fixed rate, using getInitialDelay and
 * getPeriod in milliseconds.
 */
package com.albetor.sdk.schedule;

public abstract class PeriodicTask implements Runnable
{   
	protected abstract void execute();

    protected abstract long getPeriod();
    protected abstract long getInitialDelay();

    @Override
    public void run()
    {
        // 执行任务
        execute();
    }
}
