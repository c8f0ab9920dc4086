package com.zoho.mqueue.consumer;

/**
 * Handed to the deprecated MessageListener.processCachedMsgs, which does nothing.
 */
public interface Consumer {
}
