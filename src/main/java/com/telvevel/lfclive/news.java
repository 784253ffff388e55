/*
 * Shows the stories of a news feed in a list or grid, with an ad banner and Refresh and Settings
 * menu items. Each refresh runs RefreshNews off the main thread: while main.initnews is false it
 * reads the feed, rebuilds the news table in main.myDB and caches story images as private files;
 * once the flag is true, the stories are read back from the table instead. onPostExecute then
 * binds the result to a newsadaptor and wires item clicks, which open the story link or a
 * ShowDescription page by matching the row position to the stored id. The Refresh item clears
 * main.initnews to force a new feed read.
 */
package com.telvevel.lfclive;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

@SuppressLint("ParserError")
public class news extends Fragment {

    /**
     * Scratch list: each loop pass clears it and adds one story, so it never holds more than one
     * item; the copy put in newsarray is what gets shown.
     */
    final List<newsad> listOfNews = new ArrayList<newsad>();
    /**
     * Stories handed to the adapter in onPostExecute, in feed order, so an item's position equals
     * the id stored for it in the news table.
     */
    ArrayList<newsad> newsarray = new ArrayList<newsad>();
    int orientation;
    /**
     * Created in onPreExecute and dismissed in onPostExecute or onDestroyView; null until the
     * first refresh starts.
     */
    ProgressDialog refreshnewsdialog;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        setUserVisibleHint(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.news, container, false);

        AdView adView = (AdView) view.findViewById(R.id.adView);
        AdRequest adrequest = new AdRequest.Builder().build();
        adView.loadAd(adrequest);
        setHasOptionsMenu(true);
        // Stories are loaded only when main.CheckInternet reports a connection; without one no
        // task runs, so even the stored table is not read and no adapter is set.
        if (main.CheckInternet(getActivity())) new RefreshNews().execute("");
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A refresh still running loses its page; its dialog goes now, while the window is there.
        if (refreshnewsdialog != null) refreshnewsdialog.dismiss();
    }

    /**
     * Item ids 0 and 1 are what onOptionsItemSelected switches on, so they must stay in step with
     * it.
     */
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater){
        menu.add(0, 0, 0, "Refresh")
                .setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_IF_ROOM |
                                MenuItem.SHOW_AS_ACTION_WITH_TEXT );
        menu.add(0, 1, 1, "Settings")
                .setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_IF_ROOM |
                                MenuItem.SHOW_AS_ACTION_WITH_TEXT );
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                // Clearing the flag makes the next run read the feed instead of the table; with no
                // connection the flag stays false, so the next refresh or page creation reads the
                // feed.
                main.initnews = false;
                if (main.CheckInternet(getActivity())) new RefreshNews().execute("");
                return true;
            case 1:
                Intent iprefs = new Intent(getActivity(), PreferencesActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(iprefs);
                return true;
        }
        // Any other id returns false so the item can be handled elsewhere.
        return false;
    }

    /**
     * Loads the stories off the main thread and binds them on it; onPreExecute shows a blocking
     * progress dialog that onPostExecute removes. The string argument and the result are not used.
     */
    private class RefreshNews extends AsyncTask<String, Void, String> {
        // The activity the task started in; a rotation detaches the fragment before the run ends.
        final Context context = getActivity();

        @SuppressLint({"NewApi", "ParserError"})
        protected String doInBackground(String... urls) {

            // Both lists are refilled from scratch on every run; newsarray is a new list, so the
            // adapter shown until onPostExecute keeps its own.
            listOfNews.clear();
            newsarray = new ArrayList<newsad>();
            // While the flag is false the stories are rebuilt from the feed; otherwise the else
            // branch reloads what the last completed feed read stored.
            if (!main.initnews) {

                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(context);
                // Kept as a string and spliced straight into the query as the item count; 20 when
                // the setting was never made.
                String numitems = prefs.getString("numitems", "20");

                URL url = null;
                RssFeed feedmessages = null;

                try {
                    url = new URL("https://www.newsfeed.example/feed.php?mobile&l="+numitems+"&NEWS");
                    Log.i("lfcapp", url.toString());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                // Parser and network failures leave feedmessages null, which the check below turns
                // into an early return.
                try {
                    feedmessages = RssReader.read(url);

                } catch (SAXException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                // feed could not be read, keep the stored stories
                if (feedmessages == null) {
                    return null;
                }

                // Existing rows are removed before the transaction starts; the inserts then all go
                // in one transaction and are committed together after the loop.
                main.myDB.execSQL("DELETE FROM news;");
                main.myDB.beginTransaction();
                String sqlInsert = "INSERT INTO news (id, headline, byline, source, link, imagename, date)  VALUES (?,?,?,?,?,?,?);";
                String headline;
                String date;
                String imagename;
                String id = "";
                // Compiled once and re-bound for every item; its seven placeholders follow the
                // column order of sqlInsert.
                SQLiteStatement statement = main.myDB.compileStatement(sqlInsert);


                Pattern p;
                Matcher m;
                String newsgroup;
                String link;
                String imagelink;

                int i = 0;
                
                for (RssItem item : feedmessages.getRssItems()) {
                    listOfNews.clear();

                    headline = item.getTitle();

                    // Lazy match of each bracketed run; with several, the loop below keeps the
                    // last, so "Reds win (Away) (BBC)" gives the source "BBC".
                    p = Pattern.compile("\\((.*?)\\)");    // regex
                    m = p.matcher(headline);      // get a matcher object

                    // the source is the last bracketed part of the title, empty when it has none
                    newsgroup = "";
                    while (m.find()) {
                        newsgroup = m.group(1);
                    }

                    // Removes every occurrence of the source text, then all brackets: "Reds win
                    // (BBC)" becomes "Reds win ()" and then "Reds win ", with the trailing space
                    // kept. An empty source leaves the title unchanged by the first replace.
                    headline = headline.replace(newsgroup, "");
                    headline = headline.replace("(", "");
                    headline = headline.replace(")", "");

                    // Publication time in epoch milliseconds; it is also what the date column
                    // stores, so the table path can recompute the age later.
                    Long timeStamp = item.getPubDate().getTime();
                    // On newer platforms the shown date is the item's age relative to now; the GMT
                    // calendar still yields plain epoch milliseconds, so the difference does not
                    // depend on the time zone.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        Calendar nowCal = Calendar
                                .getInstance(TimeZone.getTimeZone("GMT"));
                        long now = nowCal.getTimeInMillis();
                        // Items younger than an hour are shown in minutes and seconds, older ones in
                        // hours and seconds.
                        if ((now - timeStamp) < DateUtils.HOUR_IN_MILLIS) {
                            date = TimeUtils.formatMillis(now - timeStamp,
                                    TimeUnit.MINUTES, TimeUnit.SECONDS).trim() + " ago";
                        } else {
                            date = TimeUtils.formatMillis(now - timeStamp,
                                    TimeUnit.HOURS, TimeUnit.SECONDS).trim() + " ago";
                        }

                    } else {
                        // Older platforms show the local wall-clock time of publication instead: a
                        // story published at 09:05 shows as "9:05", the hour unpadded and the
                        // minute padded to two digits.
                        Calendar nowCal = Calendar.getInstance();
                        nowCal.setTimeInMillis(timeStamp);
                        date = String.format("%d:%02d", nowCal.get(Calendar.HOUR_OF_DAY),
                                nowCal.get(Calendar.MINUTE));
                    }

                    // Ids count from 0 in feed order; the same i is bound as the row id below, and
                    // grid clicks look stories up by this number.
                    id = String.valueOf(i);
                    // The image name comes from the item's comments field: the text after its last
                    // slash, then that text without its extension. Example: "a/b/abc123.jpg" gives
                    // imagelink "abc123.jpg" and imagename "abc123".
                    link=item.getComments();
                    imagelink = link.substring(link.lastIndexOf('/') + 1,
                            link.length());
                    imagename = imagelink.substring(0, imagelink.lastIndexOf('.'));

                    // "noimage.jpg" marks a story without a picture: nothing is fetched and
                    // imagename stays "noimage", which newsadaptor treats as no image.
                    if (!imagelink.equals("noimage.jpg")) {

                        File file = context.getFileStreamPath(
                                imagename + ".jpg");

                        SharedPreferences sharedpreferences = PreferenceManager
                                .getDefaultSharedPreferences(context);
                        // Setting "imagesize": "0" downloads the full image only while
                        // main.isConnected reports true, "1" never, "2" always; any other value
                        // leaves download false. The small image below is fetched in every case.
                        String netwk = sharedpreferences.getString("imagesize",
                                "0");
                        Boolean download = false;
                        Log.i("LFC", netwk);
                        if (netwk.equals("0") && main.isConnected(context)) {
                            Log.i("LFC", "ONWIFI");
                            download = true;
                        }
                        if (netwk.equals("1")) {
                            download = false;
                        }
                        if (netwk.equals("2")) {
                            download = true;
                        }

                        InputStream in;

                        // The full image is fetched only when allowed and not already cached, so
                        // stored files are never downloaded twice; an empty one, left by a failed
                        // fetch, is fetched again.
                        if (download && file.length() == 0) {
                            try {

                                in = (InputStream) new URL(
                                        "https://www.newsfeed.example/storyimg/" + imagename
                                                + ".jpg").getContent();

                            } catch (MalformedURLException e1) {
                                e1.printStackTrace();
                                in = null;
                            } catch (IOException e1) {
                                in = null;
                                e1.printStackTrace();
                            }

                            // Draw is null when nothing could be decoded, and then no bitmap is
                            // written, although openFileOutput below has already created or
                            // emptied the file.
                            Drawable Draw = Drawable.createFromStream(in, "src name");

                            FileOutputStream out = null;

                            try {
                                out = context.openFileOutput(
                                        imagename + ".jpg", Context.MODE_PRIVATE);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            Bitmap bmpx = null;
                            if (Draw != null) {
                                bmpx = ((BitmapDrawable) Draw).getBitmap();
                            }

                            // Re-encodes the decoded picture as JPEG at quality 100, so the cache
                            // holds a re-encoded copy rather than the downloaded bytes.
                            if (bmpx != null) bmpx.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            try {
                                if (in != null) in.close();
                                if (out != null) out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // Unlike the full image, the small one is fetched and rewritten on every
                        // feed run, whether or not a copy is already stored.
                        try {

                            in = (InputStream) new URL(
                                    "https://www.newsfeed.example/storyimg/" + imagename
                                            + "_small.jpg").getContent();

                        } catch (MalformedURLException e1) {
                            e1.printStackTrace();
                            in = null;
                        } catch (IOException e1) {
                            in = null;
                            e1.printStackTrace();
                        }

                        Drawable Draw = Drawable.createFromStream(in, "src name");

                        FileOutputStream out = null;
                        try {
                            out = context.openFileOutput(
                                    imagename + "_small.jpg",
                                    Context.MODE_PRIVATE);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }

                        Bitmap bmpx = null;
                        if (Draw != null) {
                            bmpx = ((BitmapDrawable) Draw).getBitmap();
                        }

                        if (bmpx != null) bmpx.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        try {
                            if (in != null) in.close();
                            if (out != null) out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // The item description is used as the byline; the same values, plus the feed
                    // link and the raw timestamp, go into the table row below.
                    listOfNews.add(new newsad(headline, item
                            .getDescription(), date, newsgroup, id, imagename));

                    // Copies the single scratch item into newsarray as a new object.
                    newsad addnews = listOfNews.get(0);
                    newsarray.add(new newsad(addnews.getHeadline(), addnews.getByline(),
                            addnews.getDate(), addnews.getSource(),
                            addnews.getId(), addnews.getImagename()));

                    statement.bindLong(1, i);
                    statement.bindString(2, headline);
                    statement.bindString(3, item.getDescription());
                    statement.bindString(4, newsgroup);
                    statement.bindString(5, item.getLink());
                    statement.bindString(6, imagename);
                    statement.bindLong(7, timeStamp);
                    // One row per feed item, its id equal to its position, so the rows line up
                    // with newsarray.
                    statement.executeInsert();
                    i++;
                }
                main.myDB.setTransactionSuccessful();
                main.myDB.endTransaction();
                // Set only when the loop finishes; the early return above leaves it false, so the
                // next run reads the feed again.
                main.initnews = true;
            }
            else {

                // Rebuilds newsarray from the table; the age text is not stored, so it is
                // recomputed from the stored timestamp.
                Log.i("LFC", "SQL News");
                listOfNews.clear();
                newsarray.clear();

                // Column indexes follow the SELECT list: 0 headline, 1 byline, 2 source, 3 id, 4
                // imagename, 5 date.
                Cursor c = main.myDB.rawQuery("SELECT headline, byline, source, id, imagename, date from news", null);

                // An empty table leaves newsarray empty, so an empty list is shown.
                if (c.getCount() > 0) {
                    while (c.moveToNext()) {
                        listOfNews.clear();
                        // Here the age is always formatted in hours and seconds, even for stories
                        // under an hour old, unlike the feed path.
                        String date = TimeUtils.formatMillis(System.currentTimeMillis()-c.getLong(5),
                                TimeUnit.HOURS, TimeUnit.SECONDS).trim() + " ago";
                        listOfNews.add(new newsad(c.getString(0), c.getString(1), date, c.getString(2), c.getString(3), c.getString(4)));
                        newsad addnews = listOfNews.get(0);
                        newsarray.add(new newsad(addnews.getHeadline(), addnews.getByline(), addnews.getDate(), addnews.getSource(), addnews.getId(), addnews.getImagename()));

                    }

                }
                c.close();
            }
            return null;
        }

        protected void onPostExecute(String result) {
            // The page's view is gone (rotated or closed), and its dialog with it.
            if (getView() == null) return;
            refreshnewsdialog.dismiss();

            // The list view's tag picks the branch: "large" means the layout holds a GridView
            // whose items open the story link through ACTION_VIEW; otherwise it is a ListView
            // whose items open ShowDescription.
            if (getActivity().findViewById(R.id.list).getTag().equals("large")) {

                GridView gridlist = (GridView) getActivity().findViewById(R.id.list);
                newsadaptor adapter = new newsadaptor(getActivity(), R.layout.listrow, newsarray);
                gridlist.setAdapter(adapter);
                gridlist.setClickable(true);
                gridlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView parent, View view,
                                            int position, long id) {
                        // The position is used as the row id, which matches because ids were
                        // numbered from 0 in feed order; the last matching link wins, and no match
                        // leaves url null.
                        Cursor c = main.myDB.rawQuery("SELECT link from  news WHERE id = " + position, null);

                        String url = null;
                        if (c.getCount() > 0) {
                            while (c.moveToNext()) {
                                url = c.getString(0);

                            }

                        }
                        c.close();

                        Intent Web = new Intent(Intent.ACTION_VIEW);
                        Web.setData(Uri.parse(url));
                        startActivity(Web);

                    }

                    public void onNothingSelected(AdapterView arg0) {
                    }
                });
            } else {
                ListView noticeList = (ListView) getActivity().findViewById(
                        R.id.list);
                newsadaptor adapter = new newsadaptor(getActivity(),
                        R.layout.listrow, newsarray);
                noticeList.setAdapter(adapter);
                noticeList.setClickable(true);
                noticeList
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView parent,
                                                    View view, int position, long id) {

                                // ShowDescription receives the row id and table name in a Bundle
                                // stored under EXTRA_INTENT rather than as separate extras.
                                Intent showdesc = new Intent(getActivity(), ShowDescription.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                Bundle b = new Bundle();
                                b.putInt("id", position);
                                b.putString("table", "news");
                                showdesc.putExtra(Intent.EXTRA_INTENT, b);

                                startActivity(showdesc);


                            }

                            public void onNothingSelected(AdapterView arg0) {
                            }
                        });
            }
        }

        @Override
        protected void onPreExecute() {
            // Not cancelable, so the page stays blocked until onPostExecute or onDestroyView
            // dismisses it.
            refreshnewsdialog = ProgressDialog.show(getActivity(), "LFC Live",
                    "Refreshing News", true, false);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
}
