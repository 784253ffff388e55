/*
 * Robolectric tests of opening a story. Tapping a list row starts ShowDescription, which is built
 * from the started intent and checked for headline, age and source, text and image. Other tests
 * cover the read and share buttons, which image file a story shows, large-screen grids that open
 * the link directly, and an intent naming a row that does not exist. Every test runs against
 * FeedSiteRule's stories.
 */
package com.telvevel.lfclive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StoryTest {

    @Rule
    public FeedSiteRule feed = new FeedSiteRule();

    /** Taps the page's row and opens what the tap starts. */
    Intent tap(int page, int position) {
        // start idles the main looper, so the list's adapter exists before the click.
        main activity = feed.start(page);
        ((AdapterView<?>) activity.findViewById(PagesTest.LISTS[page])).performItemClick(null, position, position);
        // Null if the tap started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    ShowDescription story(int page, int position) {
        return Robolectric.buildActivity(ShowDescription.class, tap(page, position)).setup().get();
    }

    static String text(ShowDescription story, int id) {
        return ((TextView) story.findViewById(id)).getText().toString();
    }

    /** The width of the shown image: 320 for a large file, 48 for a small one, 0 for the icon. */
    static int imageWidth(ShowDescription story) {
        ImageView image = (ImageView) story.findViewById(R.id.storyImage);
        int icon = shadowOf(image.getDrawable()).getCreatedFromResId();
        // A drawable created from the icon resource means no usable image file was found.
        return icon == R.drawable.icon ? 0 : ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void listTapShowsTheStory() {
        ShowDescription story = story(0, 0);
        assertEquals("Derby won ", text(story, R.id.headline));
        assertTrue(text(story, R.id.sourcedate), text(story, R.id.sourcedate).matches("30 minutes( \\d+ seconds?)? ago - Echo"));
        // [BREAK] in the description becomes a blank line in the story text.
        assertEquals("First.\n\nSecond.", text(story, R.id.storytext));
        assertEquals(320, imageWidth(story));

        String[] headlines = {"Derby won ", "Blog one ", "Pop one ", "All one "};
        // All Stories lists News, Blogs and Popular first, so its own story is at position 4.
        int[] positions = {0, 0, 0, 4};
        for (int page = 1; page < 4; page++) {
            assertEquals(headlines[page], text(story(page, positions[page]), R.id.headline));
        }
    }

    @Test
    public void storyImageIsLargeOverOneThousandBytesElseSmallElseIcon() throws Exception {
        // Row 1 was stored without an image, so the icon shows.
        assertEquals(0, imageWidth(story(0, 1)));
        // An 8 by 8 JPEG is far below 1000 bytes, so after a new fetch the story falls back to the
        // 48-pixel small file.
        feed.image("win", 8, 8);
        deleteFiles();
        // Resetting the flag makes the next start fetch again and download the tiny large image.
        main.initnews = false;
        assertEquals(48, imageWidth(story(0, 0)));
        deleteFiles();
        // The flag is now true, so nothing is fetched; with the files deleted the story has only
        // the icon.
        assertEquals(0, imageWidth(story(0, 0)));
    }

    static void deleteFiles() {
        for (File file : RuntimeEnvironment.getApplication().getFilesDir().listFiles()) file.delete();
    }

    @Test
    public void readStoryViewsTheLink() {
        ShowDescription story = story(0, 0);
        story.findViewById(R.id.readstory).performClick();
        Intent view = shadowOf(story).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.newsfeed.example/story/1", view.getDataString());
    }

    @Test
    public void shareSendsTheLinkThroughAChooser() {
        ShowDescription story = story(0, 0);
        story.findViewById(R.id.sharestory).performClick();
        Intent chooser = shadowOf(story).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("https://www.newsfeed.example/story/1", share.getStringExtra(Intent.EXTRA_TEXT));
        // The subject joins the link's host and the headline, trailing space included.
        assertEquals("Story found on www.newsfeed.example - Derby won ", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenGridUsesLargeImagesAndTapsOpenTheLink() {
        // All Stories lists Derby won first, so its first item opens story/1 just as News does.
        String[] links = {"story/1", "story/3", "story/4", "story/1"};
        for (int page = 0; page < 4; page++) {
            main activity = feed.start(page);
            GridView grid = (GridView) activity.findViewById(PagesTest.LISTS[page]);
            List<ImageView> images = new ArrayList<ImageView>();
            FeedSiteRule.rows(activity, PagesTest.LISTS[page], images);
            // On a large screen the grid shows the 320-pixel large image, not the small one.
            assertEquals(320, ((BitmapDrawable) images.get(0).getDrawable()).getBitmap().getWidth());
            // A grid tap opens the link in a viewer instead of starting ShowDescription.
            grid.performItemClick(null, 0, 0);
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getDataString(), view.getDataString().endsWith(links[page]));
        }
    }

    @Test
    public void storyWithNoRowShowsNoTextAndTheIcon() {
        feed.start(0);
        Bundle bundle = new Bundle();
        // ShowDescription takes the id and table from a Bundle placed under EXTRA_INTENT; id 9
        // matches no row in news.
        bundle.putInt("id", 9);
        bundle.putString("table", "news");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowDescription.class).putExtra(Intent.EXTRA_INTENT, bundle);
        ShowDescription story = Robolectric.buildActivity(ShowDescription.class, intent).setup().get();
        // With no row the headline stays empty and the icon is shown.
        assertEquals("", text(story, R.id.headline));
        assertEquals(0, imageWidth(story));
    }
}
