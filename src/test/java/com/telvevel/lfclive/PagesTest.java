/*
 * Robolectric tests of the four feed pages against FeedSite. A page's first display fetches its
 * category's feed, stores the items in its table with ids in feed order and lists them with their
 * images, while a page built again reads the table instead. Other tests cover the refresh menu
 * item at index 0 and the settings item at index 1, the numitems and imagesize preferences, being
 * offline, a failed refresh, recreation during a refresh and files left open while rows are bound.
 * LISTS and TABLES are indexed by pager position.
 */
package com.telvevel.lfclive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * Pager order 0 to 3, the same as main.TITLES; MainTest and StoryTest reuse it.
     */
    static final int[] LISTS = {R.id.list, R.id.listblogs, R.id.listpop, R.id.listall};
    static final String[] TABLES = {"news", "blogs", "popular", "allstories"};

    @Rule
    public FeedSiteRule feed = new FeedSiteRule();

    /** Starts main on the page; its feed is asked for, stored with ids 0.. and listed with images. */
    main assertFetched(int page, String request, String[] stored, String... listed) {
        main activity = feed.start(page);
        // The failure message lists every request made, so a wrong item limit or category is
        // visible at once.
        assertTrue(feed.site.requests.toString(), feed.site.requests.contains(request));
        // Stored rows read "id headline source link imagename", ids counting from 0 in feed order.
        assertEquals(List.of(stored), FeedSiteRule.table(TABLES[page]));
        List<ImageView> images = new ArrayList<ImageView>();
        List<String> rows = FeedSiteRule.rows(activity, LISTS[page], images);
        assertEquals(listed.length, rows.size());
        // Rows built by rows() are detached views, so layout is checked separately on the real
        // list.
        assertLaidOut(activity, LISTS[page], listed.length);
        for (int i = 0; i < listed.length; i++) {
            assertTrue(rows.get(i), rows.get(i).matches(listed[i]));
            // getCreatedFromResId tells the bundled icon placeholder apart from a bitmap decoded
            // from a downloaded file.
            int icon = shadowOf(images.get(i).getDrawable()).getCreatedFromResId();
            if (stored[i].endsWith("noimage")) {
                assertEquals(R.drawable.icon, icon);
            } else {
                assertNotEquals(R.drawable.icon, icon);
                // The image name is the last word of the stored row, so "... win" must have left
                // win_small.jpg in the app's files directory.
                assertTrue(activity.getFileStreamPath(stored[i].replaceAll(".* ", "") + "_small.jpg").length() > 0);
            }
        }
        return activity;
    }

    /** Once drawn, the page's list lies below the page titles, with a height and rows laid out. */
    static void assertLaidOut(main activity, int list, int count) {
        // 100 ms of looper time lets the pending layout pass run before positions and sizes are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View view = activity.findViewById(list);
        int[] listAt = new int[2];
        int[] titlesAt = new int[2];
        view.getLocationOnScreen(listAt);
        ViewGroup pager = (ViewGroup) activity.findViewById(R.id.pager);
        View titles = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The title strip is located among the pager's children because the list must start at
            // or below its bottom edge.
            if (pager.getChildAt(i) instanceof android.support.v4.view.PagerTitleStrip) titles = pager.getChildAt(i);
        }
        titles.getLocationOnScreen(titlesAt);
        assertTrue(view.getHeight() + " high", view.getHeight() > 0);
        assertTrue(listAt[1] + " below " + titlesAt[1], listAt[1] >= titlesAt[1] + titles.getHeight());
        int laidOut = ((ViewGroup) view).getChildCount();
        // A list lays out only the rows that fit, so anything from one row up to all of them
        // passes.
        assertTrue(laidOut + " rows laid out of " + count, laidOut > 0 && laidOut <= count);
    }

    @Test
    public void newsFetchesItsFeed() {
        // l=20 is the item limit when numitems is unset and the trailing NEWS picks the category.
        // The optional seconds absorb time passing during the test, and 120 minutes is written as
        // "2 hours".
        assertFetched(0, "www.newsfeed.example/feed.php?mobile&l=20&NEWS",
                new String[] {"0 Derby won Echo https://www.newsfeed.example/story/1 win",
                        "1 No picture here Post https://www.newsfeed.example/story/2 noimage"},
                "Derby won \\| First.\\[BREAK]Second. \\| Echo 30 minutes( \\d+ seconds?)? ago",
                "No picture here \\| Text. \\| Post 2 hours( \\d+ seconds?)? ago");
    }

    @Test
    public void blogsFetchesItsFeed() {
        assertFetched(1, "www.newsfeed.example/feed.php?mobile&l=20&BLOG",
                new String[] {"0 Blog one Kop https://www.newsfeed.example/story/3 blog"},
                "Blog one \\| Blog text. \\| Kop 10 minutes( \\d+ seconds?)? ago");
    }

    @Test
    public void popularFetchesItsFeed() {
        assertFetched(2, "news.example/feed.php?mobile&l=20&POPULAR",
                new String[] {"0 Pop one Wire https://news.example/story/4 pop"},
                "Pop one \\| Pop text. \\| Wire 1 hour 30 minutes( \\d+ seconds?)? ago");
        // The story's small image is requested from that same host.
        assertTrue(feed.site.requests.contains("news.example/storyimg/pop_small.jpg"));
    }

    @Test
    public void allStoriesFetchesEveryCategory() {
        main activity = feed.start(3);
        // All Stories sends no category and receives every category's items.
        assertTrue(feed.site.requests.contains("www.newsfeed.example/feed.php?mobile&l=20"));
        // Five items from all four categories, kept in feed order with ids 0 to 4.
        assertEquals(List.of("0 Derby won Echo https://www.newsfeed.example/story/1 win",
                "1 No picture here Post https://www.newsfeed.example/story/2 noimage",
                "2 Blog one Kop https://www.newsfeed.example/story/3 blog",
                "3 Pop one Wire https://news.example/story/4 pop",
                "4 All one Wire https://www.newsfeed.example/story/5 all"), FeedSiteRule.table("allstories"));
        List<String> rows = FeedSiteRule.rows(activity, R.id.listall, null);
        assertLaidOut(activity, R.id.listall, 5);
        // Only the fifth row is checked, the only story that belongs to this feed alone.
        assertTrue(rows.get(4), rows.get(4).matches("All one \\| All text. \\| Wire 5 minutes( \\d+ seconds?)? ago"));
        assertTrue(activity.getFileStreamPath("all_small.jpg").length() > 0);
    }

    @Test
    public void pageBuiltAgainListsStoredRowsWithoutFetching() {
        List<String> first = FeedSiteRule.rows(feed.start(0), R.id.list, null);
        feed.site.requests.clear();
        main again = feed.start(0);
        // The second activity finds its page flag already true, so it reads the stored table
        // without any request.
        assertEquals(List.of(), feed.site.requests);
        List<String> stored = FeedSiteRule.rows(again, R.id.list, null);
        assertEquals(first.size(), stored.size());
        assertTrue(stored.get(0), stored.get(0).matches("Derby won \\| First.\\[BREAK]Second. \\| Echo 30 minutes( \\d+ seconds?)? ago"));
    }

    @Test
    public void refreshFetchesAgainWithNumitemsAndSettingsOpens() throws Exception {
        main activity = feed.start(0);
        feed.stories("NEWS\tFresh one\tEcho\thttps://www.newsfeed.example/story/8\t\t1\tA.",
                "NEWS\tFresh two\tPost\thttps://www.newsfeed.example/story/9\t\t2\tB.");
        // numitems "1" should become l=1 in the request and cap both the table and the list at one
        // story.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("numitems", "1").commit();
        // Menu item 0 is refresh; the inline executor runs the fetch at once and idling delivers
        // its result.
        shadowOf(activity).clickMenuItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(feed.site.requests.contains("www.newsfeed.example/feed.php?mobile&l=1&NEWS"));
        // The refresh replaces the table's rows and ids restart at 0; the empty image field
        // becomes noimage.
        assertEquals(List.of("0 Fresh one Echo https://www.newsfeed.example/story/8 noimage"), FeedSiteRule.table("news"));
        List<String> rows = FeedSiteRule.rows(activity, R.id.list, null);
        assertEquals(1, rows.size());
        // An age of 1 gives the singular "1 minute".
        assertTrue(rows.get(0), rows.get(0).startsWith("Fresh one | A. | Echo 1 minute"));

        shadowOf(activity).clickMenuItem(1);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());
        PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get();
        assertEquals("1", ((ListPreference) screen.findPreference("numitems")).getValue());
        // Only numitems was written, so imagesize shows its default entry.
        assertEquals("Automatic (on Wi-Fi only)", ((ListPreference) screen.findPreference("imagesize")).getEntry());
    }

    @Test
    public void imagesizeDecidesTheLargeImage() {
        // Large image per page; All Stories lists Derby won first, so it checks win just as News
        // does.
        String[] images = {"win", "blog", "pop", "win"};
        // imagesize, connection, whether the large image is fetched
        Object[][] cases = {{"0", ConnectivityManager.TYPE_WIFI, true}, {"0", ConnectivityManager.TYPE_MOBILE, false},
                {"1", ConnectivityManager.TYPE_WIFI, false}, {"2", ConnectivityManager.TYPE_MOBILE, true}};
        for (int page = 0; page < 4; page++) {
            for (Object[] c : cases) {
                FeedSiteRule.network((Integer) c[1]);
                main activity = feed.start(page);
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("imagesize", (String) c[0]).commit();
                // Emptying the files directory after the first display makes the checks below
                // reflect only the refresh.
                for (File file : activity.getFilesDir().listFiles()) file.delete();
                shadowOf(activity).clickMenuItem(0);
                String which = TABLES[page] + " " + c[0] + " " + c[1];
                // The small image is fetched in every case; only the large one depends on
                // imagesize and the connection.
                assertEquals(which, c[2], activity.getFileStreamPath(images[page] + ".jpg").exists());
                assertTrue(which, activity.getFileStreamPath(images[page] + "_small.jpg").exists());
            }
        }
    }

    @Test
    public void offlineNothingIsFetched() {
        // With no network neither the first display nor the refresh requests anything, and the
        // page has no rows to list.
        FeedSiteRule.network(-1);
        main activity = feed.start(0);
        shadowOf(activity).clickMenuItem(0);
        assertEquals(List.of(), feed.site.requests);
        assertEquals(List.of(), FeedSiteRule.rows(activity, R.id.list, null));
    }

    @Test
    public void titleWithNoSourceIsStoredWithAnEmptySource() throws Exception {
        // Each category's feed holds one story with an empty source field.
        feed.stories("NEWS\tNo source\t\thttps://www.newsfeed.example/story/1\t\t5\tA.",
                "BLOG\tNo source\t\thttps://www.newsfeed.example/story/1\t\t5\tA.",
                "POPULAR\tNo source\t\thttps://www.newsfeed.example/story/1\t\t5\tA.");
        feed.start(3);
        for (String table : TABLES) {
            // All four tables are checked, so each page built while the pager moves to page 3 must
            // have fetched and stored its row; the two spaces mark the empty source.
            assertEquals(table, "0 No source  https://www.newsfeed.example/story/1 noimage", FeedSiteRule.table(table).get(0));
        }
    }

    @Test
    public void failedRefreshKeepsTheStoredStories() throws Exception {
        File stories = new File(feed.folder.getRoot(), "stories.tsv");
        File away = new File(feed.folder.getRoot(), "away.tsv");
        for (int page = 0; page < 4; page++) {
            main activity = feed.start(page);
            List<String> stored = FeedSiteRule.table(TABLES[page]);
            // With stories.tsv moved away the refresh gets no feed, and the table must keep the
            // rows the first display stored.
            Files.move(stories.toPath(), away.toPath());
            shadowOf(activity).clickMenuItem(0);
            shadowOf(Looper.getMainLooper()).idle();
            // Guards against a pass where nothing was stored to begin with.
            assertFalse(stored.isEmpty());
            assertEquals(stored, FeedSiteRule.table(TABLES[page]));
            // Restored before the next page so its first display can fetch.
            Files.move(away.toPath(), stories.toPath());
        }
    }

    @Test
    public void refreshLeavesTheShownListAloneUntilItEnds() throws Exception {
        for (int page = 0; page < 4; page++) {
            main activity = feed.start(page);
            List<String> shown = FeedSiteRule.rows(activity, LISTS[page], null);
            String story = "\tNew " + page + "\tEcho\thttps://www.newsfeed.example/story/6\t\t1\tA.";
            feed.stories("NEWS" + story, "BLOG" + story, "POPULAR" + story);
            // the task's background has run; its onPostExecute waits on the main looper
            shadowOf(activity).clickMenuItem(0);
            // Only the background half has run, so the adapter still shows the old rows.
            assertEquals(shown, FeedSiteRule.rows(activity, LISTS[page], null));
            shadowOf(Looper.getMainLooper()).idle();
            // After idling, onPostExecute has put the new story first.
            assertTrue(FeedSiteRule.rows(activity, LISTS[page], null).get(0).startsWith("New " + page + " | A."));
        }
    }

    @Test
    public void rotatedDuringRefreshTheTaskEndsAndThePageListsAgain() {
        for (int page = 0; page < 4; page++) {
            ActivityController<main> controller = Robolectric.buildActivity(main.class).setup();
            ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idle();
            List<Runnable> tasks = new ArrayList<Runnable>();
            // Tasks are queued instead of run, so the refresh is still pending when the activity
            // is recreated.
            ShadowPausedAsyncTask.overrideExecutor(tasks::add);
            shadowOf(controller.get()).clickMenuItem(0);
            Dialog refreshing = ShadowDialog.getLatestDialog();
            controller.recreate();
            // The refresh's progress dialog must be gone once the activity it belonged to is
            // recreated.
            assertFalse(refreshing.isShowing());
            // Running the queued work after recreation: its result must still reach the new
            // activity's list.
            for (Runnable task : tasks) task.run();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(FeedSiteRule.rows(controller.get(), LISTS[page], null).isEmpty());
            // Restores inline execution for the next page's start and for later tests.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        }
    }

    @Test
    public void bindingRowsClosesTheirImageFiles() {
        for (String screen : new String[] {"+normal", "+large"}) {
            RuntimeEnvironment.setQualifiers(screen);
            main activity = feed.start(0);
            // Counts this process's open file descriptors through /proc, which exists on Linux.
            int open = new File("/proc/self/fd").list().length;
            for (int i = 0; i < 200; i++) FeedSiteRule.rows(activity, R.id.list, null);
            int after = new File("/proc/self/fd").list().length;
            // Binding the rows 200 times must not leave about one open file per bind; growth below
            // 100 allows for unrelated handles. Both screen sizes are covered because large
            // screens bind a grid with large images.
            assertTrue(screen + ": " + open + " files open, then " + after, after < open + 100);
        }
    }
}
