package com.ryanharter.hashnote.ui;

import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ryanharter.hashnote.R;
import com.ryanharter.hashnote.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestSupport.runAsyncTasksInline();
    }

    @Test
    public void startShowsSampleNotesAndDrawer() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        MainActivity activity = controller.get();

        GridView grid = activity.findViewById(android.R.id.list);
        System.out.println("grid count " + grid.getAdapter().getCount());
        ListView drawer = (ListView) activity.getFragmentManager().findFragmentById(R.id.fragment_filter).getView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            rows.add(drawer.getAdapter().getItem(i).toString());
        }
        System.out.println("drawer " + rows + " " + drawer.getAdapter().getCount());
        assertTrue(grid.getAdapter().getCount() > 0);
    }
}
