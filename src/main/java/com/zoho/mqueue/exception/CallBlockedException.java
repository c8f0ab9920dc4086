package com.zoho.mqueue.exception;

/**
 * This Exception is thrown if the Producer request is blocked due to open Circuit.
 *
 */
public class CallBlockedException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Unchecked, so callers are not forced to declare or catch it.
     */
    public CallBlockedException(String message)
    {
        super(message);
    }
}
