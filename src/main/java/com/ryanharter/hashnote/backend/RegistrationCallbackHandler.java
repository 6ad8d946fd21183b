/*
 * Notified when an async registration call ends; failures are dropped unless onError is
 * overridden.
 */
package com.ryanharter.hashnote.backend;

import java.io.IOException;

public abstract class RegistrationCallbackHandler
{
    public abstract void onComplete();
    public void onError(IOException ie)
    {
        //default do nothing
    }
}
