// Starts the app for a user here: main under Robolectric (the Android host here) on Wi-Fi, against
// the feed site's stand-in serving its sample set (stubs/feedsite/sample). It swipes through the
// four pages and prints what each one lists. The README's start command runs it.
package feedsite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.telvevel.lfclive.R;
import com.telvevel.lfclive.main;
import com.telvevel.lfclive.newsad;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class StartMain {

    static final int[] LISTS = {R.id.list, R.id.listblogs, R.id.listpop, R.id.listall};

    @Test
    public void start() throws Exception {
        FeedSite site = new FeedSite(Path.of("stubs/feedsite/sample"));
        try {
            shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                    .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            main activity = Robolectric.buildActivity(main.class).setup().get();
            ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
            for (int page = 0; page < LISTS.length; page++) {
                pager.setCurrentItem(page);
                ListAdapter rows = awaitList(activity, LISTS[page]);
                System.out.println("== " + pager.getAdapter().getPageTitle(page) + " ==");
                for (int i = 0; i < rows.getCount(); i++) {
                    newsad story = (newsad) rows.getItem(i);
                    System.out.println(story.getHeadline().trim() + " | " + story.getSource() + " " + story.getDate()
                            + " | image: " + story.getImagename());
                }
            }
        } finally {
            site.stop();
        }
    }

    /** Runs the main looper until the page's list has its rows, as the app's own tasks finish. */
    static ListAdapter awaitList(main activity, int list) throws InterruptedException {
        for (int wait = 0; wait < 1000; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            AdapterView<?> view = (AdapterView<?>) activity.findViewById(list);
            if (view != null && view.getAdapter() != null) return (ListAdapter) view.getAdapter();
            Thread.sleep(20);
        }
        throw new AssertionError("the page never listed its rows");
    }
}
