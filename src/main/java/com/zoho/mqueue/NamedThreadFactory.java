package com.zoho.mqueue;

import java.util.concurrent.ThreadFactory;

/**
 * NamedThreadFactory generates threads with user defined name
 *
 */
public class NamedThreadFactory implements ThreadFactory {

	private final String prefix;

	private int poolCount = 0;

	private int threadCount = 0;

	private String threadNamePrefix;

	/**
	 * incrementThreadPoolCount must be called before newThread, or names start with "null". With
	 * prefix "consumer", after two calls the threads are named "consumer-2-0", "consumer-2-1" and
	 * so on.
	 */
	public NamedThreadFactory(String prefix) {
		this.prefix = prefix;
	}

	/*
	 * Each call resets the thread count to 0 and increments the pool count.
	 */
	public int incrementThreadPoolCount() {
		threadNamePrefix = prefix + "-" + ++poolCount;
		threadCount = 0;
		return poolCount;
	}

	public String getThreadNamePrefix() {
		return threadNamePrefix;
	}

	@Override
	public Thread newThread(Runnable r) {
		return new Thread(r, threadNamePrefix + "-" + (threadCount++));
	}
}
