/*
 * Stand-in for the platform's error of the data localization model: the model kept for a table does not
 * allow the operation.
 */
package com.ralnoro.services.information.metadata.datalocalization;

import com.ralnoro.services.ServiceException;

/**
 * A table's localization model is not in a state that allows the operation.
 */
public class InvalidModelOperationException extends ServiceException
{
    private static final long serialVersionUID = 1L;

    public InvalidModelOperationException(String message)
    {
        super(message);
    }
}
