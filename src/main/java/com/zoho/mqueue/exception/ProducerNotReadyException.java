package com.zoho.mqueue.exception;

/**
 * This Exception is thrown if the Producer is disabled or switching to another cluster.
 *
 */
public class ProducerNotReadyException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ProducerNotReadyException(String message)
    {
        super(message);
    }
}
