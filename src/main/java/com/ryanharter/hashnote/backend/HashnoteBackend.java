/*
 * Wraps the generated Hashnote endpoint client in blocking calls that turn Note objects into
 * NoteDto requests and turn the replies back into Notes. Every public call builds a fresh client
 * through getHashnoteEndpoint, which reads the credential set by setCredential. That method throws
 * IllegalStateException before any request when no credential or no selected account is present.
 * Batch calls send every note in one NoteListDto request. Replies holding a list become a new
 * LinkedList of Notes, and a null list in the reply becomes an empty one.
 */
package com.ryanharter.hashnote.backend;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpBackOffUnsuccessfulResponseHandler;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.ryanharter.hashnote.CloudEndpointUtils;
import com.ryanharter.hashnote.api.hashnote.Hashnote;
import com.ryanharter.hashnote.api.hashnote.model.NoteDto;
import com.ryanharter.hashnote.api.hashnote.model.NoteListDto;
import com.ryanharter.hashnote.model.Note;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class HashnoteBackend
{
    static {
        // Runs once when the class loads and turns off connection reuse for the whole process, not
        // just for this class.
        System.setProperty("http.keepAlive", "false");
    }

    /**
     * Shared by every call, so replacing it affects all later requests, including those started on
     * other threads.
     */
    private GoogleAccountCredential credential;

    public void setCredential(GoogleAccountCredential credential)
    {
        this.credential = credential;
    }

    public GoogleAccountCredential getCredential()
    {
        return credential;
    }

    /**
     * Builds a new client on each call, so a credential change takes effect on the next request
     * without rebuilding anything.
     */
    private Hashnote getHashnoteEndpoint()
    {
        // The final copy lets the anonymous initializer capture the credential as it was when this
        // client was built.
        final GoogleAccountCredential gac;
        if (credential != null && credential.getSelectedAccountName() != null)
        {
            gac = credential;
        }
        else
        {
            throw new IllegalStateException("User Authentication is required.");
        }

        HttpRequestInitializer hri = new HttpRequestInitializer()
        {
            @Override
            public void initialize(HttpRequest httpRequest) throws IOException
            {
                // Each request first gets an exponential-backoff handler for unsuccessful
                // responses, then the credential initializes the request.
                httpRequest.setUnsuccessfulResponseHandler(new HttpBackOffUnsuccessfulResponseHandler(new ExponentialBackOff()));
                gac.initialize(httpRequest);
            }
        };

        Hashnote.Builder builder = new Hashnote.Builder(AndroidHttp.newCompatibleTransport(), new JacksonFactory(), hri);
        // The builder goes through CloudEndpointUtils.updateBuilder before build, so any settings
        // it applies reach every client.
        return CloudEndpointUtils.updateBuilder(builder).build();
    }

    public Note insert(Note note) throws IOException
    {
        // Returns a new Note built from the server's reply, not the argument, so fields the server
        // fills in are only on the result.
        NoteDto dto = getHashnoteEndpoint().insert(note.getNoteDto()).execute();
        return Note.createNoteFromNoteDto(dto);
    }

    public Note update(Note note) throws IOException
    {
        NoteDto dto = getHashnoteEndpoint().update(note.getNoteDto()).execute();
        return Note.createNoteFromNoteDto(dto);
    }

    public List<Note> insertAll(List<Note> notes) throws IOException
    {
        // Each note is converted to its DTO in order, so the request list keeps the caller's
        // order.
        List<NoteDto> dtoList = new LinkedList<NoteDto>();
        for (Note note : notes)
        {
            dtoList.add(note.getNoteDto());
        }

        NoteListDto dto = new NoteListDto();
        dto.setNotes(dtoList);

        // One request carries the whole batch, and an empty input still sends a request with an
        // empty list.
        NoteListDto resultDto = getHashnoteEndpoint().insertAll(dto).execute();
        return getListOfNoteDto(resultDto);
    }

    public List<Note> updateAll(List<Note> notes) throws IOException
    {
        List<NoteDto> dtoList = new LinkedList<NoteDto>();
        for (Note note : notes)
        {
            dtoList.add(note.getNoteDto());
        }

        NoteListDto dto = new NoteListDto();
        dto.setNotes(dtoList);

        NoteListDto resultDto = getHashnoteEndpoint().updateAll(dto).execute();
        return getListOfNoteDto(resultDto);
    }

    /**
     * Converts a list reply null-safely; for example, a reply whose note list is null yields an
     * empty list rather than an exception.
     */
    private List<Note> getListOfNoteDto(NoteListDto dto)
    {
        List<Note> l = new LinkedList<Note>();
        if(dto.getNotes() != null)
        {
            for (NoteDto noteDto : dto.getNotes())
            {
                l.add(Note.createNoteFromNoteDto(noteDto));
            }
        }
        return l;
    }


    public Note get(String id) throws IOException
    {
        NoteDto dto = getHashnoteEndpoint().get(id).execute();
        return Note.createNoteFromNoteDto(dto);
    }

    public void delete(String id) throws IOException
    {
        getHashnoteEndpoint().delete(id).execute();
    }

    public void delete(Note note) throws IOException
    {
        // Uses the server id, so the note must already have been stored on the server.
        getHashnoteEndpoint().delete(note.getServerId()).execute();
    }

    public void deleteAll(List<Note> notes) throws IOException
    {
        List<String> idList = new LinkedList<String>();
        for (Note n : notes) {
            idList.add(n.getServerId());
        }
        // Collects one server id per note, in order, and sends them all in a single delete
        // request.
        deleteAllById(idList);
    }

    public void deleteAllById(List<String> idList) throws IOException
    {
        NoteListDto dto = createNoteListDto(idList);
        getHashnoteEndpoint().deleteAll(dto).execute();
    }

    /**
     * Builds placeholder DTOs that carry only an id; for example, ids "a" and "b" become two
     * NoteDtos with nothing but their id set.
     */
    private NoteListDto createNoteListDto(List<String> idList) {
        List<NoteDto> l = new LinkedList<NoteDto>();
        for (String id : idList)
        {
            NoteDto note = new NoteDto();
            note.setId(id);
            l.add(note);
        }
        NoteListDto dto = new NoteListDto();
        dto.setNotes(l);
        return dto;
    }

    public List<Note> list() throws IOException
    {
        NoteListDto dto = getHashnoteEndpoint().list().execute();
        List<Note> notes = new LinkedList<Note>();
        // A reply with no notes yields an empty list, the same rule as getListOfNoteDto.
        if (dto.getNotes() != null)
        {
            for (NoteDto note : dto.getNotes()) {
                notes.add(Note.createNoteFromNoteDto(note));
            }
        }

        return notes;
    }

}
