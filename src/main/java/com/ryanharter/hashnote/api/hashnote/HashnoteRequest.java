package com.ryanharter.hashnote.api.hashnote;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.Key;

/**
 * HashnoteRequest
 *
 * <p>
 * This class implements an AbstractGoogleJsonClientRequest for the {@link Hashnote} service.
 * </p>
 *
 * @param <T> the type of the response object
 */
public abstract class HashnoteRequest<T> extends AbstractGoogleJsonClientRequest<T> {

    @Key
    private String alt;

    @Key
    private String fields;

    @Key
    private String key;

    /**
     * The parameter name on the wire is "oauth_token", so renaming this field does not change what
     * is sent.
     */
    @Key("oauth_token")
    private String oauthToken;

    @Key
    private Boolean prettyPrint;

    @Key
    private String quotaUser;

    @Key
    private String userIp;

    /**
     * Create a HashnoteRequest for the given Hashnote client, endpoint and request parameters.
     *
     * @param client the Hashnote client
     * @param method the HTTP method
     * @param uriTemplate the REST resource location
     * @param request the request parameter or {@code null}
     * @param responseClass the expected response class
     */
    public HashnoteRequest(Hashnote client, String method, String uriTemplate,
                Object request, Class<T> responseClass) {
        // The URI template is resolved against the root URL and service path held by the client.
        super(client, method, uriTemplate, request, responseClass);
    }

    public String getAlt() {
        return alt;
    }

    /**
     * Data format for the response.
     */
    public HashnoteRequest<T> setAlt(String alt) {
        this.alt = alt;
        return this;
    }

    public String getFields() {
        return fields;
    }

    /**
     * Selector specifying which fields to include in a partial response.
     */
    public HashnoteRequest<T> setFields(String fields) {
        this.fields = fields;
        return this;
    }

    public String getKey() {
        return key;
    }

    /**
     * API key.
     */
    public HashnoteRequest<T> setKey(String key) {
        this.key = key;
        return this;
    }

    public String getOauthToken() {
        return oauthToken;
    }

    /**
     * OAuth 2.0 token for the current user.
     */
    public HashnoteRequest<T> setOauthToken(String oauthToken) {
        this.oauthToken = oauthToken;
        return this;
    }

    public Boolean getPrettyPrint() {
        return prettyPrint;
    }

    /**
     * Returns response with indentations and line breaks.
     */
    public HashnoteRequest<T> setPrettyPrint(Boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
        return this;
    }

    public String getQuotaUser() {
        return quotaUser;
    }

    /**
     * An opaque string that represents a user for quota purposes.
     */
    public HashnoteRequest<T> setQuotaUser(String quotaUser) {
        this.quotaUser = quotaUser;
        return this;
    }

    public String getUserIp() {
        return userIp;
    }

    public HashnoteRequest<T> setUserIp(String userIp) {
        this.userIp = userIp;
        return this;
    }

    @Override
    public final Hashnote getAbstractGoogleClient() {
        // This cast cannot fail because the constructor only accepts a Hashnote client. The method
        // is final so subclasses cannot widen the return type again.
        return (Hashnote) super.getAbstractGoogleClient();
    }

    @Override
    public HashnoteRequest<T> setDisableGZipContent(boolean disableGZipContent) {
        // The super call returns this request, so the cast only narrows the type and keeps chained
        // calls typed as HashnoteRequest.
        return (HashnoteRequest<T>) super.setDisableGZipContent(disableGZipContent);
    }

    @Override
    public HashnoteRequest<T> setRequestHeaders(HttpHeaders headers) {
        return (HashnoteRequest<T>) super.setRequestHeaders(headers);
    }

    @Override
    public HashnoteRequest<T> set(String parameterName, Object value) {
        // This also narrows the type for chaining. Parameters set by name travel with the request
        // like the @Key fields.
        return (HashnoteRequest<T>) super.set(parameterName, value);
    }
}
