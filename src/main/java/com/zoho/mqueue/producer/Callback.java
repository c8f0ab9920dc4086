package com.zoho.mqueue.producer;

/**
 * Told the outcome of an asynchronous send: the record on success, or the exception (the record
 * is then null).
 */
public interface Callback
{
    void onCompletion(ProducerRecord record, Exception exception);
}
