package com.ryanharter.hashnote.api.registration;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;

import java.io.IOException;

/**
 * Service definition for Registration (v1).
 *
 * <p>
 * This service uses {@link RegistrationRequestInitializer} to initialize global parameters via its
 * {@link Builder}.
 * </p>
 */
@SuppressWarnings("javadoc")
public class Registration extends AbstractGoogleJsonClient {

  static {
    // This runs once when the class loads. It needs major version 1 and minor version 15 or
    // higher, so 1.14 fails and so does any 2.x. On failure checkState throws
    // IllegalStateException, which makes class initialisation fail.
    Preconditions.checkState(
        GoogleUtils.MAJOR_VERSION == 1 &&
        GoogleUtils.MINOR_VERSION >= 15,
        "You are currently running with version %s of google-api-client. " +
        "You need at least version 1.15 of google-api-client to run version " +
        "1.16.0-rc of the  library.",
        GoogleUtils.VERSION);
  }

  /**
   * The default encoded root URL of the service.
   */
  public static final String DEFAULT_ROOT_URL = "https://notes-backend.example/_ah/api/";

  /**
   * The default encoded service path of the service.
   */
  public static final String DEFAULT_SERVICE_PATH = "registration/v1/";

  /**
   * The default encoded base URL of the service.
   */
  public static final String DEFAULT_BASE_URL = DEFAULT_ROOT_URL + DEFAULT_SERVICE_PATH;

  /**
   * Constructor.
   *
   * <p>
   * Use {@link Builder} if you need to specify any of the optional parameters.
   * </p>
   *
   * @param transport HTTP transport
   * @param jsonFactory JSON factory
   * @param httpRequestInitializer HTTP request initializer or {@code null} for none
   */
  public Registration(HttpTransport transport, JsonFactory jsonFactory,
                      HttpRequestInitializer httpRequestInitializer) {
    // Delegates to the Builder with the default root URL and service path.
    this(new Builder(transport, jsonFactory, httpRequestInitializer));
  }

  /**
   * @param builder builder
   */
  Registration(Builder builder) {
    // This constructor is package-private, so callers outside the package go through the Builder
    // or the public constructor.
    super(builder);
  }

  @Override
  protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
    // Applies the GoogleClientRequestInitializer set on the Builder, if there is one, to a single
    // request.
    super.initialize(httpClientRequest);
  }

  /**
   * An accessor for creating requests from the RegistrationEndpoint collection.
   *
   * @return the resource collection
   */
  public RegistrationEndpoint registrationEndpoint() {
    // A new accessor is created on every call. It holds no state apart from the enclosing client.
    return new RegistrationEndpoint();
  }

  /**
   * The "registrationEndPoint" collection of methods.
   */
  public class RegistrationEndpoint {

    /**
     * Registers a device with a given ID.
     *
     * Create a request for the method "registrationEndPoint.register".
     *
     * This request holds the parameters needed by the Registration server.  After setting any
     * optional parameters, call the {@link Register#execute()} method to invoke the remote operation.
     *
     * @param id the registration ID token
     * @return the request
     */
    public Register register(String id) throws IOException {
      Register result = new Register(id);
      // The initializer runs before the request is returned. Parameters the caller sets afterwards
      // therefore override whatever the initializer put in.
      initialize(result);
      return result;
    }

    public class Register extends RegistrationRequest<Void> {

      private static final String REST_PATH = "register/{id}";

      /**
       * Registers a device with a given ID.
       *
       * Create a request for the method "registrationEndPoint.register".
       *
       * @param id the registration ID token
       */
      protected Register(String id) {
        // POST with no body. The response type is Void, so no response content is parsed.
        super(Registration.this, "POST", REST_PATH, null, Void.class);
        // A null id throws NullPointerException here, before any request reaches the caller.
        this.id = Preconditions.checkNotNull(id, "Required parameter id must be specified.");
      }

      @Override
      public Register setAlt(String alt) {
        // Each override calls the parent setter and casts, only to keep chained calls typed as
        // Register.
        return (Register) super.setAlt(alt);
      }

      @Override
      public Register setFields(String fields) {
        return (Register) super.setFields(fields);
      }

      @Override
      public Register setKey(String key) {
        return (Register) super.setKey(key);
      }

      @Override
      public Register setOauthToken(String oauthToken) {
        return (Register) super.setOauthToken(oauthToken);
      }

      @Override
      public Register setPrettyPrint(Boolean prettyPrint) {
        return (Register) super.setPrettyPrint(prettyPrint);
      }

      @Override
      public Register setQuotaUser(String quotaUser) {
        return (Register) super.setQuotaUser(quotaUser);
      }

      @Override
      public Register setUserIp(String userIp) {
        return (Register) super.setUserIp(userIp);
      }

      /** the registration ID token */
      @Key
      private String id;

      /** the registration ID token
       */
      public String getId() {
        return id;
      }

      /** the registration ID token */
      public Register setId(String id) {
        this.id = id;
        return this;
      }

      @Override
      public Register set(String parameterName, Object value) {
        // Parameters set by name travel with the request just as the id field does.
        return (Register) super.set(parameterName, value);
      }
    }

    /**
     * Unregisters a device with a given ID
     *
     * Create a request for the method "registrationEndPoint.unregister".
     *
     * This request holds the parameters needed by the Registration server.  After setting any
     * optional parameters, call the {@link Unregister#execute()} method to invoke the remote operation.
     *
     * @param id the registration ID token
     * @return the request
     */
    public Unregister unregister(String id) throws IOException {
      Unregister result = new Unregister(id);
      // The initializer runs before the caller's own settings, as in register.
      initialize(result);
      return result;
    }

    public class Unregister extends RegistrationRequest<Void> {

      private static final String REST_PATH = "unregister/{id}";

      /**
       * Unregisters a device with a given ID
       *
       * Create a request for the method "registrationEndPoint.unregister".
       *
       * @param id the registration ID token
       */
      protected Unregister(String id) {
        super(Registration.this, "POST", REST_PATH, null, Void.class);
        // A null id throws NullPointerException at construction.
        this.id = Preconditions.checkNotNull(id, "Required parameter id must be specified.");
      }

      @Override
      public Unregister setAlt(String alt) {
        return (Unregister) super.setAlt(alt);
      }

      @Override
      public Unregister setFields(String fields) {
        return (Unregister) super.setFields(fields);
      }

      @Override
      public Unregister setKey(String key) {
        return (Unregister) super.setKey(key);
      }

      @Override
      public Unregister setOauthToken(String oauthToken) {
        return (Unregister) super.setOauthToken(oauthToken);
      }

      @Override
      public Unregister setPrettyPrint(Boolean prettyPrint) {
        return (Unregister) super.setPrettyPrint(prettyPrint);
      }

      @Override
      public Unregister setQuotaUser(String quotaUser) {
        return (Unregister) super.setQuotaUser(quotaUser);
      }

      @Override
      public Unregister setUserIp(String userIp) {
        return (Unregister) super.setUserIp(userIp);
      }

      /** the registration ID token */
      @Key
      private String id;

      /** the registration ID token
       */
      public String getId() {
        return id;
      }

      /** the registration ID token */
      public Unregister setId(String id) {
        this.id = id;
        return this;
      }

      @Override
      public Unregister set(String parameterName, Object value) {
        return (Unregister) super.set(parameterName, value);
      }
    }

    /**
     * Replaces an old registration ID with a new one.
     *
     * Create a request for the method "registrationEndPoint.update".
     *
     * This request holds the parameters needed by the Registration server.  After setting any
     * optional parameters, call the {@link Update#execute()} method to invoke the remote operation.
     *
     * @param old the old registration ID token
     * @param registrationNew the new registration ID token
     * @return the request
     */
    public Update update(String old, String registrationNew) throws IOException {
      Update result = new Update(old, registrationNew);
      // The initializer runs before the caller's own settings, as in register.
      initialize(result);
      return result;
    }

    public class Update extends RegistrationRequest<Void> {

      private static final String REST_PATH = "update/{old}/{new}";

      /**
       * Replaces an old registration ID with a new one.
       *
       * Create a request for the method "registrationEndPoint.update".
       *
       * @param old the old registration ID token
       * @param registrationNew the new registration ID token
       */
      protected Update(String old, String registrationNew) {
        super(Registration.this, "POST", REST_PATH, null, Void.class);
        this.old = Preconditions.checkNotNull(old, "Required parameter old must be specified.");
        // old is checked first, so when both values are null the error reports old.
        this.registrationNew = Preconditions.checkNotNull(registrationNew, "Required parameter registrationNew must be specified.");
      }

      @Override
      public Update setAlt(String alt) {
        return (Update) super.setAlt(alt);
      }

      @Override
      public Update setFields(String fields) {
        return (Update) super.setFields(fields);
      }

      @Override
      public Update setKey(String key) {
        return (Update) super.setKey(key);
      }

      @Override
      public Update setOauthToken(String oauthToken) {
        return (Update) super.setOauthToken(oauthToken);
      }

      @Override
      public Update setPrettyPrint(Boolean prettyPrint) {
        return (Update) super.setPrettyPrint(prettyPrint);
      }

      @Override
      public Update setQuotaUser(String quotaUser) {
        return (Update) super.setQuotaUser(quotaUser);
      }

      @Override
      public Update setUserIp(String userIp) {
        return (Update) super.setUserIp(userIp);
      }

      /** the old registration ID token */
      @Key
      private String old;

      /** the old registration ID token
       */
      public String getOld() {
        return old;
      }

      /** the old registration ID token */
      public Update setOld(String old) {
        this.old = old;
        return this;
      }

      /** the new registration ID token */
      @Key("new")
      private String registrationNew;

      /** the new registration ID token
       */
      public String getNew() {
        // The getter is named after the wire name "new" rather than the Java field name.
        return registrationNew;
      }

      /** the new registration ID token */
      public Update setNew(String registrationNew) {
        this.registrationNew = registrationNew;
        return this;
      }

      @Override
      public Update set(String parameterName, Object value) {
        return (Update) super.set(parameterName, value);
      }
    }

  }

  /**
   * Builder for {@link Registration}.
   */
  public static final class Builder extends AbstractGoogleJsonClient.Builder {

    /**
     * Returns an instance of a new builder.
     *
     * @param transport HTTP transport
     * @param jsonFactory JSON factory
     * @param httpRequestInitializer HTTP request initializer or {@code null} for none
     */
    public Builder(HttpTransport transport, JsonFactory jsonFactory,
        HttpRequestInitializer httpRequestInitializer) {
      // The false argument means responses are not expected inside a "data" wrapper object.
      super(
          transport,
          jsonFactory,
          DEFAULT_ROOT_URL,
          DEFAULT_SERVICE_PATH,
          httpRequestInitializer,
          false);
    }

    /** Builds a new instance of {@link Registration}. */
    @Override
    public Registration build() {
      // Passes this builder to the package-private constructor.
      return new Registration(this);
    }

    @Override
    public Builder setRootUrl(String rootUrl) {
      // These overrides only narrow the return type so that chained builder calls stay typed as
      // Builder.
      return (Builder) super.setRootUrl(rootUrl);
    }

    @Override
    public Builder setServicePath(String servicePath) {
      return (Builder) super.setServicePath(servicePath);
    }

    @Override
    public Builder setHttpRequestInitializer(HttpRequestInitializer httpRequestInitializer) {
      return (Builder) super.setHttpRequestInitializer(httpRequestInitializer);
    }

    @Override
    public Builder setApplicationName(String applicationName) {
      return (Builder) super.setApplicationName(applicationName);
    }

    @Override
    public Builder setSuppressPatternChecks(boolean suppressPatternChecks) {
      return (Builder) super.setSuppressPatternChecks(suppressPatternChecks);
    }

    @Override
    public Builder setSuppressRequiredParameterChecks(boolean suppressRequiredParameterChecks) {
      return (Builder) super.setSuppressRequiredParameterChecks(suppressRequiredParameterChecks);
    }

    @Override
    public Builder setSuppressAllChecks(boolean suppressAllChecks) {
      return (Builder) super.setSuppressAllChecks(suppressAllChecks);
    }

    /**
     * Set the {@link RegistrationRequestInitializer}.
     */
    public Builder setRegistrationRequestInitializer(
        RegistrationRequestInitializer registrationRequestInitializer) {
      // This stores the same single slot as setGoogleClientRequestInitializer, so whichever setter
      // is called last wins.
      return (Builder) super.setGoogleClientRequestInitializer(registrationRequestInitializer);
    }

    @Override
    public Builder setGoogleClientRequestInitializer(
        GoogleClientRequestInitializer googleClientRequestInitializer) {
      return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
    }
  }
}
