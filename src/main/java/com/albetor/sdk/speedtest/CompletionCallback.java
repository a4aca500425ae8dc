/*
 * Callback with one no-argument notice that some work has completed.
 */
package com.albetor.sdk.speedtest;

public abstract interface CompletionCallback
{
	public abstract void onCompleted();
}
