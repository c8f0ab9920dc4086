package com.zoho.mqueue.exception;

/**
 * This Exception is thrown if the partition details of a Topic can't be fetched.
 *
 */
public class MetadataFetchException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public MetadataFetchException(String message)
    {
        super(message);
    }
}
