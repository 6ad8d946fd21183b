/*
 * Blocking client for a registration endpoint that registers, unregisters or replaces a device
 * registration id. Each call builds a new Registration client with a fixed root URL and
 * exponential backoff on every request. Unlike HashnoteBackend, it sends requests without
 * authorization when no credential with a selected account is set, instead of throwing. The static
 * block turns off connection reuse for the whole process when the class loads.
 */
package com.ryanharter.hashnote.backend;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.ExponentialBackOffPolicy;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.jackson.JacksonFactory;
import com.ryanharter.hashnote.CloudEndpointUtils;
import com.ryanharter.hashnote.api.registration.Registration;

import java.io.IOException;

public class RegistrationBackend
{
    static {
        System.setProperty("http.keepAlive", "false");
    }

    private GoogleAccountCredential credential;

    public void setCredential(GoogleAccountCredential credential)
    {
        this.credential = credential;
    }

    public GoogleAccountCredential getCredential()
    {
        return credential;
    }

    private Registration getRegistrationEndpoint()
    {
        // Null when there is no credential or no selected account, and the request then goes out
        // without the credential initializing it.
        final GoogleAccountCredential gac =
                (credential != null && credential.getSelectedAccountName() != null)
                        ? credential : null;

        HttpRequestInitializer hri = new HttpRequestInitializer()
        {
            @Override
            public void initialize(HttpRequest request) throws IOException
            {
                // Every request gets its own exponential backoff policy, and the credential then
                // initializes the request when one is present.
                request.setBackOffPolicy(new ExponentialBackOffPolicy());
                if (gac != null) gac.initialize(request);
            }
        };

        // The root URL is set before updateBuilder runs, so any settings updateBuilder applies are
        // made after it.
        return CloudEndpointUtils.updateBuilder(new Registration.Builder(AndroidHttp.newCompatibleTransport(), new JacksonFactory(), hri)
                .setRootUrl("https://api.example/_ah/api/"))
                .build();
    }

    public void register(String regId) throws IOException
    {
        getRegistrationEndpoint().registrationEndpoint().register(regId).execute();
    }

    public void unregister(String regId) throws IOException
    {
        getRegistrationEndpoint().registrationEndpoint().unregister(regId).execute();
    }

    public void update(String oldId, String newId) throws IOException
    {
        // Sends the old and new ids in one request, so the server receives both ids together.
        getRegistrationEndpoint().registrationEndpoint().update(oldId, newId).execute();
    }
}
