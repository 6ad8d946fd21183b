/*
 * Adds callback versions of the blocking HashnoteBackend calls. Each one starts a new
 * BackendCaller thread whose callBackend calls the inherited method through
 * HashnoteBackendAsync.super. The outcome is then posted to a HashnoteCallbackHandler on the
 * thread that made the call. Because BackendCaller creates its Handler in its constructor, these
 * methods must be called from a thread with a Looper, such as the main thread. The credential from
 * the superclass is shared by all calls, including those still running on worker threads.
 */
package com.ryanharter.hashnote.backend;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.ryanharter.hashnote.Log;
import com.ryanharter.hashnote.model.Note;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class HashnoteBackendAsync extends HashnoteBackend
{
    /**
     * Holds the application-wide context, or null when the constructor was given null; only
     * getSharedPreferences reads it.
     */
    protected final Application application;

    public HashnoteBackendAsync(Context context)
    {
        super();
        // Taking the application context means the instance does not keep a reference to the
        // passed context; the cast requires that context to be an Application.
        this.application = (Application) (context != null ? context.getApplicationContext() : null);
    }

    public void insert(Note note, HashnoteCallbackHandler<Note> handler)
    {
        new BackendCaller<Note, Note>(note, handler)
        {
            @Override
            protected Note callBackend(Note param) throws IOException
            {
                // Runs the blocking superclass insert on the worker thread, so network I/O never
                // runs on the caller's thread.
                return HashnoteBackendAsync.super.insert(param);
            }
        }.start();
    }

    public void insertAll(List<Note> notes, HashnoteCallbackHandler<List<Note>> crh)
    {
        new BackendCaller<List<Note>, List<Note>>(notes, crh)
        {
            @Override
            protected List<Note> callBackend(List<Note> param) throws IOException
            {
                return HashnoteBackendAsync.super.insertAll(param);
            }
        }.start();
    }

    public void update(Note note, HashnoteCallbackHandler<Note> handler)
    {
        new BackendCaller<Note, Note>(note, handler)
        {
            @Override
            protected Note callBackend(Note param) throws IOException
            {
                return HashnoteBackendAsync.super.update(param);
            }
        }.start();
    }

    public void updateAll(List<Note> notes, HashnoteCallbackHandler<List<Note>> crh)
    {
        new BackendCaller<List<Note>, List<Note>>(notes, crh)
        {
            @Override
            protected List<Note> callBackend(List<Note> param) throws IOException
            {
                return HashnoteBackendAsync.super.updateAll(param);
            }
        }.start();
    }

    public void get(Note note, HashnoteCallbackHandler<Note> crh)
    {
        new BackendCaller<Note, Note>(note, crh)
        {
            @Override
            protected Note callBackend(Note param) throws IOException
            {
                // Only the note's server id is sent, so the note must have one; the handler
                // receives a new Note built from the reply.
                return HashnoteBackendAsync.super.get(param.getServerId());
            }
        }.start();
    }

    public void delete(Note note, HashnoteCallbackHandler<Void> handler)
    {
        new BackendCaller<Note, Void>(note, handler)
        {
            @Override
            protected Void callBackend(Note param) throws IOException
            {
                HashnoteBackendAsync.super.delete(param.getServerId());
                // The Void result is always null, so handlers learn of success only through
                // onComplete being called.
                return null;
            }
        }.start();
    }

    public void deleteAll(List<Note> notes, HashnoteCallbackHandler<List<Note>> handler)
    {
        new BackendCaller<List<Note>, List<Note>>(notes, handler)
        {
            @Override
            protected List<Note> callBackend(List<Note> param) throws IOException
            {
                // An empty list returns at once without a request and is passed to onComplete
                // unchanged. Otherwise all ids go out in one request and onComplete receives null;
                // for example, two notes become one deleteAll call with two ids and a null result.
                if (!param.isEmpty())
                {
                    List<String> ids = new LinkedList<String>();
                    for (Note note : param)
                    {
                        ids.add(note.getServerId());
                    }
                    HashnoteBackendAsync.super.deleteAllById(ids);
                    param = null;
                }
                return param;
            }
        }.start();
    }


    public void list(HashnoteCallbackHandler<List<Note>> handler)
    {
        // The list call takes no input, so the parameter is null.
        new BackendCaller<Void, List<Note>>(null, handler)
        {
            @Override
            protected List<Note> callBackend(Void param) throws IOException
            {
                return HashnoteBackendAsync.super.list();
            }
        }.start();
    }

    public SharedPreferences getSharedPreferences()
    {
        // Opens a private preferences file under a fixed name and throws NullPointerException when
        // the instance was built with a null context.
        return application.getSharedPreferences("PREF_KEY_CLOUD_BACKEND", Context.MODE_PRIVATE);
    }

    /**
     * Runs one blocking backend call on its own thread, then posts the outcome to uiThreadHandler.
     * A RuntimeException, such as IllegalStateException when no account is selected, reaches the
     * handler wrapped in an IOException.
     */
    private abstract class BackendCaller<PARAM, RESULT> extends Thread
    {
        /**
         * May be null, in which case the result or error is only logged and never delivered.
         */
        final HashnoteCallbackHandler<RESULT> handler;
        final PARAM param;
        final Handler uiThreadHandler;

        private BackendCaller(PARAM param, HashnoteCallbackHandler<RESULT> crh)
        {
            this.handler = crh;
            this.param = param;
            // A Handler built without arguments binds to the Looper of the thread constructing the
            // caller, which is the thread that called the public method, not this worker thread.
            this.uiThreadHandler = new Handler();
        }

        private BackendCaller(PARAM param, HashnoteCallbackHandler<RESULT> crh, Handler uiThreadHandler)
        {
            // Lets the creator choose which thread receives the callback instead of the
            // constructing thread.
            this.handler = crh;
            this.param = param;
            this.uiThreadHandler = uiThreadHandler;
        }

        @Override
        public void run()
        {
            IOException ie = null;
            RESULT o = null;
            try
            {
                // On failure the result stays null, and only the exception is passed on.
                o = callBackend(param);
            }
            catch (IOException e)
            {
                Log.e("error: ", e);
                ie = e;
            }
            catch (RuntimeException e)
            {
                Log.e("error: ", e);
                ie = new IOException(e);
            }
            // Final copies let the posted Runnable capture the outcome after this thread's locals
            // go out of scope.
            final IOException exception = ie;

            if(handler != null)
            {
                final RESULT results= o;
                uiThreadHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A call that succeeds but returns null still goes to onComplete, so null
                        // does not by itself signal an error.
                        if (exception == null)
                        {
                            handler.onComplete(results);
                        }
                        else
                        {
                            handler.onError(exception);
                        }
                    }
                });
            }

        }

        protected abstract RESULT callBackend(PARAM param) throws IOException;
    }

}
