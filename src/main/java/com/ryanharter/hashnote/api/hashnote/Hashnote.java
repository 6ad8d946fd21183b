package com.ryanharter.hashnote.api.hashnote;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;
import com.ryanharter.hashnote.api.hashnote.model.NoteDto;
import com.ryanharter.hashnote.api.hashnote.model.NoteListDto;

import java.io.IOException;

/**
 * Service definition for Hashnote (v1): the notes of the signed-in account.
 *
 * <p>
 * Every method returns a request that has already been through the client's request initializer;
 * call execute() on it to send it.
 * </p>
 */
@SuppressWarnings("javadoc")
public class Hashnote extends AbstractGoogleJsonClient {

    static {
        // As in Registration: the client library must be 1.15 or a later 1.x.
        Preconditions.checkState(
                GoogleUtils.MAJOR_VERSION == 1 &&
                GoogleUtils.MINOR_VERSION >= 15,
                "You are currently running with version %s of google-api-client. " +
                "You need at least version 1.15 of google-api-client.",
                GoogleUtils.VERSION);
    }

    /**
     * The default encoded root URL of the service.
     */
    public static final String DEFAULT_ROOT_URL = "https://notes-backend.example/_ah/api/";

    /**
     * The default encoded service path of the service.
     */
    public static final String DEFAULT_SERVICE_PATH = "hashnote/v1/";

    Hashnote(Builder builder) {
        super(builder);
    }

    /** Stores a new note; the response is the note as stored, with its server id. */
    public Insert insert(NoteDto content) throws IOException {
        Insert result = new Insert(content);
        initialize(result);
        return result;
    }

    /** Replaces a stored note; the response is the note as stored. */
    public Update update(NoteDto content) throws IOException {
        Update result = new Update(content);
        initialize(result);
        return result;
    }

    /** Stores every note of the list in one request. */
    public InsertAll insertAll(NoteListDto content) throws IOException {
        InsertAll result = new InsertAll(content);
        initialize(result);
        return result;
    }

    /** Replaces every note of the list in one request. */
    public UpdateAll updateAll(NoteListDto content) throws IOException {
        UpdateAll result = new UpdateAll(content);
        initialize(result);
        return result;
    }

    /** Reads one note by its server id. */
    public Get get(String id) throws IOException {
        Get result = new Get(id);
        initialize(result);
        return result;
    }

    /** Deletes one note by its server id. */
    public Delete delete(String id) throws IOException {
        Delete result = new Delete(id);
        initialize(result);
        return result;
    }

    /** Deletes the notes whose ids the list carries. */
    public DeleteAll deleteAll(NoteListDto content) throws IOException {
        DeleteAll result = new DeleteAll(content);
        initialize(result);
        return result;
    }

    /** Reads every note of the signed-in account. */
    public List list() throws IOException {
        List result = new List();
        initialize(result);
        return result;
    }

    public class Insert extends HashnoteRequest<NoteDto> {

        private static final String REST_PATH = "insert";

        protected Insert(NoteDto content) {
            super(Hashnote.this, "POST", REST_PATH, content, NoteDto.class);
        }
    }

    public class Update extends HashnoteRequest<NoteDto> {

        private static final String REST_PATH = "update";

        protected Update(NoteDto content) {
            super(Hashnote.this, "POST", REST_PATH, content, NoteDto.class);
        }
    }

    public class InsertAll extends HashnoteRequest<NoteListDto> {

        private static final String REST_PATH = "insertAll";

        protected InsertAll(NoteListDto content) {
            super(Hashnote.this, "POST", REST_PATH, content, NoteListDto.class);
        }
    }

    public class UpdateAll extends HashnoteRequest<NoteListDto> {

        private static final String REST_PATH = "updateAll";

        protected UpdateAll(NoteListDto content) {
            super(Hashnote.this, "POST", REST_PATH, content, NoteListDto.class);
        }
    }

    public class Get extends HashnoteRequest<NoteDto> {

        private static final String REST_PATH = "get/{id}";

        /** The note's server id, sent in the path. */
        @Key
        private String id;

        protected Get(String id) {
            super(Hashnote.this, "GET", REST_PATH, null, NoteDto.class);
            // A null id throws NullPointerException here, before any request reaches the caller.
            this.id = Preconditions.checkNotNull(id, "Required parameter id must be specified.");
        }
    }

    public class Delete extends HashnoteRequest<Void> {

        private static final String REST_PATH = "delete/{id}";

        /** The note's server id, sent in the path. */
        @Key
        private String id;

        protected Delete(String id) {
            // POST with no body. The response type is Void, so no response content is parsed.
            super(Hashnote.this, "POST", REST_PATH, null, Void.class);
            this.id = Preconditions.checkNotNull(id, "Required parameter id must be specified.");
        }
    }

    public class DeleteAll extends HashnoteRequest<Void> {

        private static final String REST_PATH = "deleteAll";

        protected DeleteAll(NoteListDto content) {
            super(Hashnote.this, "POST", REST_PATH, content, Void.class);
        }
    }

    public class List extends HashnoteRequest<NoteListDto> {

        private static final String REST_PATH = "list";

        protected List() {
            super(Hashnote.this, "GET", REST_PATH, null, NoteListDto.class);
        }
    }

    /**
     * Builder for {@link Hashnote}.
     */
    public static final class Builder extends AbstractGoogleJsonClient.Builder {

        /**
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

        /** Builds a new instance of {@link Hashnote}. */
        @Override
        public Hashnote build() {
            return new Hashnote(this);
        }

    }
}
