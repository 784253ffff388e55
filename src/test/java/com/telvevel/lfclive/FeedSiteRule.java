/*
 * JUnit rule that prepares each test's feed data. before() writes stories.tsv and paired large and
 * small JPEGs into a temporary folder, starts FeedSite over that folder, resets main's static page
 * flags, makes AsyncTasks run inline and reports a Wi-Fi connection. Helpers then launch main on a
 * page, read back the rows a page's adapter produces and dump a story table, so tests can compare
 * what was requested, stored and shown. stories() may be called again mid-test to change the next
 * fetch's data; after() stops FeedSite and removes the folder.
 */
package com.telvevel.lfclive;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import feedsite.FeedSite;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the feed site's stand-in on the test's own stories, and starts main as the app does, with
 * each page's task run to its end before the test goes on.
 */
public class FeedSiteRule extends ExternalResource {

    /**
     * Root of the files FeedSite works from; PagesTest moves stories.tsv in and out of it to make
     * a refresh fail.
     */
    final TemporaryFolder folder = new TemporaryFolder();
    FeedSite site;

    @Override
    protected void before() throws Throwable {
        folder.create();
        new File(folder.getRoot(), "storyimg").mkdir();
        for (String name : new String[] {"win", "blog", "pop", "all"}) {
            image(name, 320, 180);
            image(name + "_small", 48, 27);
        }
        // Tab-separated lines. The tests show field 6 listed as an age in minutes, so 30 appears
        // as "30 minutes ago" and 120 as "2 hours ago". An empty image field is stored as noimage.
        stories("NEWS\tDerby won\tEcho\thttps://www.newsfeed.example/story/1\twin\t30\tFirst.[BREAK]Second.",
                "NEWS\tNo picture here\tPost\thttps://www.newsfeed.example/story/2\t\t120\tText.",
                "BLOG\tBlog one\tKop\thttps://www.newsfeed.example/story/3\tblog\t10\tBlog text.",
                "POPULAR\tPop one\tWire\thttps://news.example/story/4\tpop\t90\tPop text.",
                "ALL\tAll one\tWire\thttps://www.newsfeed.example/story/5\tall\t5\tAll text.");
        site = new FeedSite(folder.getRoot().toPath());
        // The flags are static and outlive an activity, so without this reset a page would skip
        // its fetch and read a table left by an earlier test.
        main.initnews = main.initblog = main.initpop = main.initall = false;
        // Each AsyncTask's background work runs on the calling thread at execute time, while
        // onPostExecute still waits until the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every test starts on Wi-Fi; tests call network() themselves for mobile or offline.
        network(ConnectivityManager.TYPE_WIFI);
    }

    @Override
    protected void after() {
        site.stop();
        folder.delete();
    }

    void stories(String... lines) throws Exception {
        // Overwrites the whole file, replacing every category's stories at once.
        Files.write(new File(folder.getRoot(), "stories.tsv").toPath(), List.of(lines), StandardCharsets.UTF_8);
    }

    void image(String name, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(Color.RED);
        // The width written here is what StoryTest.imageWidth reads back: 320 for the large file,
        // 48 for the small one.
        graphics.fillRect(0, 0, width / 2, height);
        ImageIO.write(image, "jpg", new File(folder.getRoot(), "storyimg/" + name + ".jpg"));
    }

    /** Reports a connection of this type, or none for -1. */
    static void network(int type) {
        // A null active network makes main.CheckInternet false; any other type gives a connected
        // network of that type, so TYPE_MOBILE passes CheckInternet but fails main.isConnected.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        type, 0, true, NetworkInfo.State.CONNECTED));
    }

    main start(int page) {
        // setup() runs create, start and resume, so the pager and its first fragments exist before
        // the page is chosen.
        main activity = Robolectric.buildActivity(main.class).setup().get();
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page);
        // Idling delivers queued onPostExecute calls and fragment work, so the page's table and
        // list are settled on return.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Each listed row as "headline | byline | source and age", with its image view. */
    static List<String> rows(main activity, int list, List<ImageView> images) {
        AdapterView<?> view = (AdapterView<?>) activity.findViewById(list);
        List<String> rows = new ArrayList<String>();
        // A page whose list has no adapter yet, as when offline, yields an empty list instead of
        // failing.
        for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
            View row = view.getAdapter().getView(i, null, view);
            // The headline is trimmed because stored headlines carry a trailing space, as "Derby
            // won " in the story view shows.
            rows.add(text(row, R.id.headline).trim() + " | " + text(row, R.id.byline) + " | " + text(row, R.id.source));
            if (images != null) images.add((ImageView) row.findViewById(R.id.imagerow));
        }
        return rows;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The table's rows as "id headline source link imagename". */
    static List<String> table(String name) {
        List<String> rows = new ArrayList<String>();
        // Ordered by id so the feed order, stored as ids 0 upward, is what tests compare.
        Cursor c = main.myDB.rawQuery("SELECT id, headline, source, link, imagename FROM " + name + " ORDER BY id", null);
        while (c.moveToNext()) {
            rows.add(c.getInt(0) + " " + c.getString(1).trim() + " " + c.getString(2) + " " + c.getString(3) + " " + c.getString(4));
        }
        c.close();
        return rows;
    }
}
