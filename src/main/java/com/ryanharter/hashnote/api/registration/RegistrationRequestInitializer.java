package com.ryanharter.hashnote.api.registration;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.googleapis.services.json.CommonGoogleJsonClientRequestInitializer;

import java.io.IOException;

/**
 * Request initializer for the Registration service. Override
 * {@link #initializeRegistrationRequest} to set parameters on every Registration request.
 */
public class RegistrationRequestInitializer extends CommonGoogleJsonClientRequestInitializer {

  @Override
  public final void initializeJsonRequest(AbstractGoogleJsonClientRequest<?> request) throws IOException {
    // The common parameters (key, userIp) are set first; requests of other services get only
    // those.
    super.initializeJsonRequest(request);
    if (request instanceof RegistrationRequest) {
      initializeRegistrationRequest((RegistrationRequest<?>) request);
    }
  }

  /**
   * Initializes Registration request. Does nothing by default.
   *
   * @param request Registration request
   */
  protected void initializeRegistrationRequest(RegistrationRequest<?> request) throws IOException {
  }
}
