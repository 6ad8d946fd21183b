/*
 * Builds the note list widget for each id passed to onUpdate and serves its rows. For each widget,
 * onUpdate points the list at WidgetService and opens MainActivity from the logo button. It sends
 * an edit action on the notes URI from the new-note button and sets a click template for the list
 * rows. WidgetService creates and starts one NoteWidget per widget id, and each row fills in that
 * template with its note id.
 */
package com.ryanharter.hashnote.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.TaskStackBuilder;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.ryanharter.hashnote.R;
import com.ryanharter.hashnote.provider.NoteContract;
import com.ryanharter.hashnote.ui.EditNoteActivity;
import com.ryanharter.hashnote.ui.MainActivity;

public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int i = 0; i < appWidgetIds.length; i++) {
            final Intent intent = new Intent(context, WidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Extras are ignored when intents are compared. Encoding the whole intent, widget id
            // included, into its data makes each widget's adapter intent distinct, so each widget
            // gets its own factory.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            final RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_notes);

            widget.setRemoteAdapter(R.id.list, intent);

            final Intent intentMain = new Intent(context, MainActivity.class);
            final PendingIntent pendingIntentMain = PendingIntent.getActivity(context, 0, intentMain, 0);

            widget.setOnClickPendingIntent(R.id.logo_button, pendingIntentMain);

            // new note intent
            final Intent newNoteIntent = new Intent(Intent.ACTION_EDIT);
            newNoteIntent.setData(NoteContract.Notes.CONTENT_URI);
            TaskStackBuilder newNoteStackBuilder = TaskStackBuilder.create(context);
            // Puts the parent activities declared for EditNoteActivity beneath the edit intent, so
            // Back from the editor leads to them instead of out of the app.
            newNoteStackBuilder.addParentStack(EditNoteActivity.class);
            newNoteStackBuilder.addNextIntent(newNoteIntent);
            PendingIntent pendingNewNoteIntent = newNoteStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            widget.setOnClickPendingIntent(R.id.new_note_button, pendingNewNoteIntent);

            // view note intent
            final Intent viewNoteIntent = new Intent(Intent.ACTION_EDIT);
            // The widget id rides on the template; the fill-in intent from NoteWidget adds item_id
            // when a row is tapped.
            viewNoteIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            viewNoteIntent.setData(NoteContract.Notes.CONTENT_URI);
            TaskStackBuilder viewNoteStackBuilder = TaskStackBuilder.create(context);
            viewNoteStackBuilder.addParentStack(EditNoteActivity.class);
            viewNoteStackBuilder.addNextIntent(viewNoteIntent);
            PendingIntent pendingViewNoteIntent = viewNoteStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            // Rows in a collection share this single template, and each row completes it with its
            // own fill-in intent from getViewAt.
            widget.setPendingIntentTemplate(R.id.list, pendingViewNoteIntent);

            appWidgetManager.updateAppWidget(appWidgetIds[i], widget);
        }


        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public static class WidgetService extends RemoteViewsService {
        @Override
        public RemoteViewsFactory onGetViewFactory(Intent intent) {
            // -1 marks an intent that carries no widget id; in that case no factory is returned.
            final int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            if (widgetId == -1) {
                return null;
            }
            NoteWidget notesWidget = new NoteWidget(getApplicationContext(), widgetId);
            // Starts the cursor load; rows appear once onLoadComplete notifies the widget manager.
            notesWidget.start();
            return notesWidget;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // START_NOT_STICKY: if the process is killed, the system does not recreate this
            // service until a new request arrives.
            return START_NOT_STICKY;
        }
    }
}
