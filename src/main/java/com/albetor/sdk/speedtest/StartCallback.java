/*
 * Callback with one no-argument notice that some work has started.
 */
package com.albetor.sdk.speedtest;

public abstract interface StartCallback
{
	public abstract void onStarted();
}
