/*
 * Receives an async backend result; errors are dropped unless onError is overridden.
 */
package com.ryanharter.hashnote.backend;

import java.io.IOException;

public abstract class HashnoteCallbackHandler<T>
{
    public abstract void onComplete(T result);
    public void onError(IOException ie)
    {
        //default do nothing
    }
}
