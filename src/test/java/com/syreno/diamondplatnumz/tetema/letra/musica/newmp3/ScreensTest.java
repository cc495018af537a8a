package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each screen opens from its launcher entry and lists its shipped tracks. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Only rows the RecyclerView has laid out as child views are read, in on-screen order, so a
     * row outside the laid-out range is not counted.
     */
    static List<String> rowTitles(Activity screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void firstScreenListsItsTracks() {
        Activity screen = new AppHost().launch(Audio488818.class).get();
        assertEquals(Arrays.asList("Morning Tone", "Evening Tone"), rowTitles(screen));
    }

    @Test
    public void secondScreenExpandsItsPlaylist() {
        AppHost host = new AppHost();
        Activity screen = host.launch(Audio488828.class).get();
        // This screen's list grows after launch, so the test waits for all four rows before
        // comparing; reading at once could see fewer.
        host.await("expanded playlist", () -> rowTitles(screen).size() == 4);
        assertEquals(Arrays.asList("Intro Tone", "Extra Tone", "Sample Download", "Live Radio"), rowTitles(screen));
    }

    @Test
    public void thirdScreenListsItsTracks() {
        Activity screen = new AppHost().launch(Audio488868.class).get();
        assertEquals(Arrays.asList("First Chime", "Second Chime", "Third Chime"), rowTitles(screen));
    }
}
