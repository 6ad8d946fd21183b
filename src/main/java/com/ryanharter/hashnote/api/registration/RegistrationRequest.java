package com.ryanharter.hashnote.api.registration;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.Key;

/**
 * Base class for all Registration requests. The @Key fields go out as query parameters.
 *
 * @param <T> the type of the response object
 */
public abstract class RegistrationRequest<T> extends AbstractGoogleJsonClientRequest<T> {

  /**
   * @param client the Registration client
   * @param method the HTTP method
   * @param uriTemplate URI template for the path relative to the base URL
   * @param content a POJO that can be serialized into JSON or {@code null} for none
   * @param responseClass response class to parse into
   */
  public RegistrationRequest(Registration client, String method, String uriTemplate,
      Object content, Class<T> responseClass) {
    super(client, method, uriTemplate, content, responseClass);
  }

  /** Data format for the response. */
  @Key
  private String alt;

  /** Selector specifying which fields to include in a partial response. */
  @Key
  private String fields;

  /** API key. */
  @Key
  private String key;

  /** OAuth 2.0 token for the current user, sent as "oauth_token". */
  @Key("oauth_token")
  private String oauthToken;

  /** Returns response with indentations and line breaks. */
  @Key
  private Boolean prettyPrint;

  /** Available to use for quota purposes for server-side applications. */
  @Key
  private String quotaUser;

  /** IP address of the site where the request originates. */
  @Key
  private String userIp;

  public String getAlt() {
    return alt;
  }

  public RegistrationRequest<T> setAlt(String alt) {
    this.alt = alt;
    return this;
  }

  public String getFields() {
    return fields;
  }

  public RegistrationRequest<T> setFields(String fields) {
    this.fields = fields;
    return this;
  }

  public String getKey() {
    return key;
  }

  public RegistrationRequest<T> setKey(String key) {
    this.key = key;
    return this;
  }

  public String getOauthToken() {
    return oauthToken;
  }

  public RegistrationRequest<T> setOauthToken(String oauthToken) {
    this.oauthToken = oauthToken;
    return this;
  }

  public Boolean getPrettyPrint() {
    return prettyPrint;
  }

  public RegistrationRequest<T> setPrettyPrint(Boolean prettyPrint) {
    this.prettyPrint = prettyPrint;
    return this;
  }

  public String getQuotaUser() {
    return quotaUser;
  }

  public RegistrationRequest<T> setQuotaUser(String quotaUser) {
    this.quotaUser = quotaUser;
    return this;
  }

  public String getUserIp() {
    return userIp;
  }

  public RegistrationRequest<T> setUserIp(String userIp) {
    this.userIp = userIp;
    return this;
  }

  @Override
  public final Registration getAbstractGoogleClient() {
    // The constructor only accepts a Registration client, so this cast always holds.
    return (Registration) super.getAbstractGoogleClient();
  }

  // These overrides only narrow the return type so that chained calls stay typed as
  // RegistrationRequest.

  @Override
  public RegistrationRequest<T> setDisableGZipContent(boolean disableGZipContent) {
    return (RegistrationRequest<T>) super.setDisableGZipContent(disableGZipContent);
  }

  @Override
  public RegistrationRequest<T> setRequestHeaders(HttpHeaders headers) {
    return (RegistrationRequest<T>) super.setRequestHeaders(headers);
  }

  @Override
  public RegistrationRequest<T> set(String parameterName, Object value) {
    return (RegistrationRequest<T>) super.set(parameterName, value);
  }
}
