package com.zoho.mqueue.exception;

/**
 * This Exception is thrown if the configured partitioner class is not a Partitioner.
 *
 */
public class PartitionerClassCastException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public PartitionerClassCastException(String message)
    {
        super(message);
    }
}
