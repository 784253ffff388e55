/*
 * Checks main's startup with no network. The pager offers the four titles in order, no page
 * fetches, so none of the four lists gets an adapter, and onCreate has created the four story
 * tables.
 */
package com.telvevel.lfclive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void startsOfflineWithFourPagesAndTables() {
        // Set before building, so no page starts a fetch; this class has no FeedSiteRule, so
        // nothing serves feeds anyway.
        FeedSiteRule.network(-1);
        main activity = Robolectric.buildActivity(main.class).setup().get();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        List<String> titles = new ArrayList<String>();
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page);
            titles.add(pager.getAdapter().getPageTitle(page).toString());
            // A null adapter shows the page neither fetched nor read a table.
            assertNull(((AdapterView<?>) activity.findViewById(PagesTest.LISTS[page])).getAdapter());
        }
        assertEquals(List.of("News", "Blogs", "Popular", "All Stories"), titles);

        List<String> tables = new ArrayList<String>();
        Cursor c = main.myDB.rawQuery("SELECT name FROM sqlite_master WHERE type = ? ORDER BY name", new String[] {"table"});
        while (c.moveToNext()) tables.add(c.getString(0));
        c.close();
        // android_metadata is the table Android's SQLite layer adds to a database it creates, so
        // it is listed beside the four story tables.
        assertEquals(List.of("allstories", "android_metadata", "blogs", "news", "popular"), tables);
    }
}
