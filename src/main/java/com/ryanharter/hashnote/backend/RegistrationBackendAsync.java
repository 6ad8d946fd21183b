/*
 * Adds callback versions of the registration calls. Each one runs the inherited blocking method on
 * a new BackendCaller thread and posts success or failure to a RegistrationCallbackHandler on the
 * calling thread's Looper. These calls return no data, so handlers only learn whether the call
 * succeeded. Because BackendCaller takes a single parameter, update packs its two ids into one
 * string and splits them apart on the worker thread. The credential from the superclass is shared
 * by all calls.
 */
package com.ryanharter.hashnote.backend;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.ryanharter.hashnote.Log;

import java.io.IOException;

public class RegistrationBackendAsync extends RegistrationBackend
{
    /**
     * Holds the application-wide context, or null when the constructor was given null.
     */
    protected final Application application;

    public RegistrationBackendAsync(Context context)
    {
        super();
        this.application = (Application) (context != null ? context.getApplicationContext() : null);
    }

    public void register(String regId, RegistrationCallbackHandler handler)
    {
        new BackendCaller<String>(regId, handler)
        {
            @Override
            protected void callBackend(String param) throws IOException
            {
                RegistrationBackendAsync.super.register(param);
            }
        }.start();
    }

    public void unregister(String regId, RegistrationCallbackHandler handler)
    {
        new BackendCaller<String>(regId, handler)
        {
            @Override
            protected void callBackend(String param) throws IOException
            {
                RegistrationBackendAsync.super.unregister(param);
            }
        }.start();
    }

    public void update(String oldId, String newId, RegistrationCallbackHandler handler)
    {
        // both ids travel as one parameter, joined by a literal "_|_"
        new BackendCaller<String>(oldId + "_|_" + newId, handler)
        {
            @Override
            protected void callBackend(String param) throws IOException
            {
                // The regex escapes the pipe, and limit -1 keeps trailing empty strings. For
                // example, "a_|_b" gives ["a","b"] and "a_|_" gives ["a",""], so params[1] always
                // exists.
                String[] params = param.split("_\\|_", -1);
                RegistrationBackendAsync.super.update(params[0], params[1]);
            }
        }.start();
    }

    /**
     * Runs one blocking call off the calling thread and posts the outcome to uiThreadHandler. A
     * RuntimeException reaches the handler wrapped in an IOException.
     */
    private abstract class BackendCaller<PARAM> extends Thread
    {
        /**
         * May be null, in which case the outcome is only logged.
         */
        final RegistrationCallbackHandler handler;
        final PARAM param;
        final Handler uiThreadHandler;

        private BackendCaller(PARAM param, RegistrationCallbackHandler crh)
        {
            this.handler = crh;
            this.param = param;
            // Binds to the Looper of the thread that called register, unregister or update, which
            // must have one.
            this.uiThreadHandler = new Handler();
        }

        private BackendCaller(PARAM param, RegistrationCallbackHandler crh, Handler uiThreadHandler)
        {
            this.handler = crh;
            this.param = param;
            this.uiThreadHandler = uiThreadHandler;
        }

        @Override
        public void run()
        {
            IOException ie = null;
            try
            {
                // There is no result, so the outcome is only whether an exception was thrown.
                callBackend(param);
            }
            catch (IOException e)
            {
                Log.e("error: ", e);
                ie = e;
            }
            catch (RuntimeException e)
            {
                Log.e("error: ", e);
                // Wrapping keeps one error type for handlers; for example, a failure inside the
                // client arrives as an IOException whose cause is the original exception.
                ie = new IOException(e);
            }
            final IOException exception = ie;

            if(handler != null)
            {
                uiThreadHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (exception == null)
                        {
                            // Runs on the Handler's thread, never on the worker thread.
                            handler.onComplete();
                        }
                        else
                        {
                            handler.onError(exception);
                        }
                    }
                });
            }

        }

        protected abstract void callBackend(PARAM param) throws IOException;
    }

}
