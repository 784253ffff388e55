/*
 * Launcher activity: on creation it opens the private SQLite database, makes sure four identically
 * shaped story tables exist, and shows a ViewPager whose adapter builds one fragment per feed
 * page. The database handle and the per-page init flags are static, so the page fragments and the
 * tests read and reset the same values. Two static helpers report whether any network is connected
 * and whether that network is Wi-Fi, querying ConnectivityManager on every call.
 */
package com.telvevel.lfclive;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher: opens the story tables and shows the four feed pages as swipeable pages.
 */
public class main extends AppCompatActivity {

    /**
     * Shared by every page and reassigned each time onCreate runs, including after a recreation.
     */
    static SQLiteDatabase myDB;
    // Each page fetches its feed while its flag is false and reads its table once it is true.
    static boolean initnews = false, initblog = false, initpop = false, initall = false;

    static final String[] TITLES = {"News", "Blogs", "Popular", "All Stories"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myDB = openOrCreateDatabase("lfclive.db", MODE_PRIVATE, null);
        // IF NOT EXISTS keeps stored rows across restarts and recreations; the four names must
        // match the tables the pages read and write.
        for (String table : new String[] {"news", "blogs", "popular", "allstories"}) {
            myDB.execSQL("CREATE TABLE IF NOT EXISTS " + table
                    + " (id INTEGER, headline TEXT, byline TEXT, source TEXT, link TEXT, imagename TEXT, date INTEGER);");
        }
        setContentView(R.layout.main);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0: return new news();
                    case 1: return new blogs();
                    case 2: return new popular();
                    // Any position past 2 yields All Stories; getCount keeps positions within 0 to
                    // 3.
                    default: return new allstories();
                }
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Titles and fragments share position order, so TITLES must stay aligned with the
                // switch in getItem.
                return TITLES[position];
            }
        });
    }

    /** Whether a network connection is up. */
    static boolean CheckInternet(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /** Whether the connection that is up is Wi-Fi. */
    static boolean isConnected(Context context) {
        // CheckInternet runs first, so the second lookup's result is only dereferenced after a
        // connected network was found.
        return CheckInternet(context) && activeNetwork(context).getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork(Context context) {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }
}
