/*
 * Shows blog entries from an RSS feed in a list or grid, with a banner ad and Refresh and Settings
 * menu items. When the page is created, or when Refresh is picked, a RefreshNews task runs if
 * main.CheckInternet passes. When main.initblog is false, the task downloads the feed, rebuilds
 * the blogs table and caches images; otherwise it rebuilds the entries from that table. The task
 * fills newsarray on the background thread, and onPostExecute then binds it to the view with id
 * listblogs. Shared state is the main.initblog flag, the main.myDB database and the two list
 * fields.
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

public class blogs  extends Fragment {

    //Create blank array to hold values
    final List<newsad> listOfNews = new ArrayList<newsad>();
    /**
     * Rows built by RefreshNews, in feed order; an entry's index equals its id column, which the
     * click handlers rely on.
     */
    ArrayList<newsad> newsarray = new ArrayList<newsad>();
    /**
     * Shown in onPreExecute and dismissed in onPostExecute or onDestroyView, whichever comes
     * first.
     */
    ProgressDialog refreshnewsdialog;

    public blogs() {}

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Marks the fragment as visible to the user each time its state is saved.
        setUserVisibleHint(true);
    }

    /**
     * Inflates the layout, requests an ad and enables the options menu before starting a refresh.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.blogs, container, false);
        AdView adView = (AdView) rootView.findViewById(R.id.adViewblog);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        setHasOptionsMenu(true);

        // With no connection no task runs, so listblogs gets no adapter and even rows already in
        // the table are not shown.
        if (main.CheckInternet(getActivity())) {
            new RefreshNews().execute("");
        }
            return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A refresh still running loses its page; its dialog goes now, while the window is there.
        if (refreshnewsdialog != null) refreshnewsdialog.dismiss();
    }

    /**
     * Item ids 0 and 1 are the cases handled in onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        menu.add(0, 0, 0, "Refresh").setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM
                        | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, 1, 1, "Settings").setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM
                        | MenuItem.SHOW_AS_ACTION_WITH_TEXT);


        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for any other id so the item can be handled elsewhere.
        switch (item.getItemId()) {

            case 0:
                // Clearing the flag makes the next task download the feed instead of reading the
                // table.
                main.initblog = false;
                if (main.CheckInternet(getActivity())) {
                    new RefreshNews().execute("");
                }
                break;
            case 1:
                // FLAG_ACTIVITY_CLEAR_TOP reuses a settings screen already on the stack rather
                // than adding a second one.
                Intent prefsintent = new Intent(getActivity(),
                        PreferencesActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(prefsintent);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Parameters and result are unused; doInBackground returns null on every path.
     */
    private class RefreshNews extends AsyncTask<String, Void, String> {
        // The activity the task started in; a rotation detaches the fragment before the run ends.
        final Context context = getActivity();

        @SuppressLint({"NewApi", "ParserError"})
        @Override
        protected String doInBackground(String... params) {

            // The network path runs until a full download succeeds; main.initblog is set only
            // after every row is inserted and committed.
            if (!main.initblog) {
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(context);
                // The item count preference, "20" by default, is passed to the feed as the l query
                // parameter.
                String numitems = prefs.getString("numitems", "20");

                //download rss
                URL url = null;
                try {
                    url = new URL("https://www.newsfeed.example/feed.php?mobile&l=" + numitems + "&BLOG");
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                RssFeed feed = null;
                try {
                    feed = RssReader.read(url);

                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // feed could not be read, keep the current entries
                if (feed == null) {
                    return null;
                }

                // Cleared only once the feed has been read, so a failed read leaves both lists as
                // they were.
                listOfNews.clear();
                // A new list, so the adapter shown until onPostExecute keeps its own.
                newsarray = new ArrayList<newsad>();

                // The table is emptied before the transaction begins, so the new ids start again
                // at 0 and match list positions.
                main.myDB.execSQL("DELETE FROM blogs;");
                main.myDB.beginTransaction();
                // Compiled once and rebound for each item; the seven placeholders follow the
                // column list.
                SQLiteStatement statement = main.myDB
                        .compileStatement("INSERT INTO blogs (id, headline, byline, source, link, imagename, date)  VALUES (?,?,?,?,?,?,?);");

                // n is the id column, the newsid string and the index in newsarray; for the third
                // item all three are 2.
                int n =0;
                for (RssItem rssitem : feed.getRssItems()) {

                    // listOfNews holds only the current item, which is read back through get(0)
                    // below.
                    listOfNews.clear();

                    // get author name
                    String newshead = rssitem.getTitle();
                    // It stays empty for a title with no parenthesised author.
                    String author = "";

                    // The loop keeps only the last parenthesised group as the author. For "Win
                    // (Report) (J Smith)", author is "J Smith". After the three replaces below,
                    // the headline becomes "Win Report " with a trailing space.
                    Pattern regex = Pattern.compile("\\((.*?)\\)");
                    Matcher matcher = regex.matcher(newshead);
                    while (matcher.find()) {
                        author = matcher.group(1);

                    }

                    newshead = newshead.replace(author, "");
                    newshead = newshead.replace("(", "");
                    newshead = newshead.replace(")", "");

                    // get date
                    Long date = rssitem.getPubDate().getTime();

                    // Either an age such as "... ago" or a clock time, depending on the SDK level.
                    String time;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        // format
                        Calendar gmtcalendar = Calendar.getInstance(TimeZone
                                .getTimeZone("GMT"));
                        // Epoch milliseconds do not depend on the calendar's time zone, so this
                        // equals the system clock.
                        long currenttime = gmtcalendar.getTimeInMillis();

                        // Logs the publish time and its age in milliseconds.
                        Log.i("lfcapp",
                                date + " "
                                        + String.valueOf(System.currentTimeMillis() - date));

                        // Below one hour, the age is shown in minutes and seconds; for example, 90
                        // minutes uses hours and seconds.
                        if ((currenttime - date) < DateUtils.HOUR_IN_MILLIS) {
                            time = TimeUtils.formatMillis(currenttime - date, TimeUnit.MINUTES,
                                    TimeUnit.SECONDS).trim()
                                    + " ago";

                        } else {
                            time = TimeUtils.formatMillis(currenttime - date, TimeUnit.HOURS,
                                    TimeUnit.SECONDS).trim()
                                    + " ago";

                        }

                    } else {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(date);

                        // On SDK below 9, clock time is shown instead of age, 09:05 as "9:05".
                        time = String.format("%d:%02d", calendar.get(Calendar.HOUR_OF_DAY),
                                calendar.get(Calendar.MINUTE));

                    }

                    // get id
                    String newsid = String.valueOf(n);

                    // get image name
                    String newsimagenameoriginal = rssitem.getComments();
                    // Takes the text after the last '/' of the comments field; for
                    // ".../img/abc.jpg" the name is "abc.jpg" and the base below is "abc". A value
                    // with no '/' is used whole.
                    String newsimagename = newsimagenameoriginal.substring(newsimagenameoriginal
                            .lastIndexOf('/') + 1, newsimagenameoriginal.length());

                    // remove from .
                    String newsimagebase = newsimagename.substring(0,
                            newsimagename.lastIndexOf('.'));

                    // Items whose name is "noimage.jpg" skip all image work, but their base
                    // "noimage" is still stored.
                    if (!newsimagename.equals("noimage.jpg")) {

                        // Where the full-size image is kept in the app's private files.
                        File file = context.getFileStreamPath(
                                newsimagebase + ".jpg");

                        Boolean lfcdownloadimages = false;

                        SharedPreferences prefs1 = PreferenceManager
                                .getDefaultSharedPreferences(context);
                        // "0" downloads full-size images only when main.isConnected is true, "1"
                        // never does and "2" always does; other values behave like "1".
                        String lfcdownloadimagestype = prefs1.getString(
                                "imagesize", "0");

                        Log.i("LFC", lfcdownloadimagestype);

                        // only download images if enabled, or on Wifi when set to automatic
                        if (lfcdownloadimagestype.equals("0") && main.isConnected(context)) {
                            lfcdownloadimages = true;
                            Log.i("LFC", "ONWIFI");
                        }

                        if (lfcdownloadimagestype.equals("1")) {
                            lfcdownloadimages = false;
                        }

                        if (lfcdownloadimagestype.equals("2")) {
                            lfcdownloadimages = true;
                        }

                        if (lfcdownloadimages) {

                            // Full-size images already in the app's private files are not fetched
                            // again; an empty file, left by a failed fetch, is.
                            if (file.length() == 0) {

                                // Full size image
                                InputStream in = null;
                                // If the URL cannot be opened, in stays null and the error is only
                                // logged.
                                try {
                                    in = (InputStream) new URL(
                                            "https://www.newsfeed.example/storyimg/"
                                                    + newsimagebase + ".jpg")
                                            .getContent();

                                } catch (MalformedURLException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }


                                Drawable drawable = Drawable.createFromStream(in, "src name");
                                FileOutputStream out;
                                try {
                                    // Opening the file creates or truncates it even when the
                                    // download failed, which leaves the empty file that the length
                                    // check above retries next time.
                                    out = context.openFileOutput(
                                            newsimagebase + ".jpg",
                                            Context.MODE_PRIVATE
                                    );

                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                    out = null;
                                }

                                Bitmap bitmap = null;
                                // The stream is decoded and written back as a JPEG at quality 100.
                                if (drawable != null)
                                    bitmap = ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap();
                                if (bitmap != null) {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                }
                                try {
                                    if (in != null) in.close();
                                    if (out != null) out.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        Log.i("download", newsimagebase);

                        // Download small image
                        InputStream smallIn = null;
                        try {
                            smallIn = (InputStream) new URL(
                                    "https://www.newsfeed.example/storyimg/"
                                            + newsimagebase + "_small" + ".jpg").getContent();
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        Drawable smallDrawable = Drawable.createFromStream(smallIn, "src name");
                        FileOutputStream smallOut = null;
                        try {
                            // A failed open leaves smallOut null, and compress is then handed a
                            // null stream.
                            smallOut = context
                                    .openFileOutput(newsimagebase + "_small" + ".jpg",
                                            Context.MODE_PRIVATE);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }

                        Bitmap smallBitmap = null;
                        if (smallDrawable != null) {
                            smallBitmap = ((android.graphics.drawable.BitmapDrawable) smallDrawable).getBitmap();
                        }
                        if (smallBitmap != null) {
                            smallBitmap.compress(Bitmap.CompressFormat.JPEG, 100, smallOut);
                        }
                        try {
                            if (smallIn != null) smallIn.close();
                            if (smallOut != null) smallOut.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }


                    }

                    // Byline holds the feed description and source holds the parsed author,
                    // matching the byline and source columns.
                    listOfNews.add(new newsad(newshead, rssitem.getDescription(), time, author,
                            newsid, newsimagebase));

                    // A copy of the current item goes into newsarray, the list the adapter shows.
                    newsad item = listOfNews.get(0);
                    newsad newstemp = new newsad(item.getHeadline(), item.getByline(),
                            item.getDate(), item.getSource(), item.getId(), item.getImagename());
                    newsarray.add(newstemp);
                    // The raw publish time in milliseconds is stored, not the formatted text, so
                    // the table path can work out a fresh age.
                    statement.bindLong(1, n);
                    statement.bindString(2, newshead);
                    statement.bindString(3, rssitem.getDescription());
                    statement.bindString(4, author);
                    statement.bindString(5, rssitem.getLink());
                    statement.bindString(6, newsimagebase);
                    statement.bindLong(7, date);
                    statement.executeInsert();

                    n++;
                }
                // Commit the query.
                main.myDB.setTransactionSuccessful();
                main.myDB.endTransaction();
                main.initblog = true;

            } else {
                Log.i("LFC", "SQL Blogs");
                // Column indexes below follow the SELECT: 0 headline, 1 byline, 2 source, 3 id, 4
                // imagename, 5 date.
                listOfNews.clear();
                newsarray.clear();
                Cursor cursor = main.myDB
                        .rawQuery(
                                "SELECT headline, byline, source, id, imagename, date from blogs",
                                null);

                // An empty table leaves both lists empty, so an empty list is shown.
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        listOfNews.clear();

                        // Age is always formatted with hours as the largest unit here, unlike the
                        // network path, which uses minutes below one hour.
                        String time = TimeUtils.formatMillis(System.currentTimeMillis()
                                - cursor.getLong(5), TimeUnit.HOURS, TimeUnit.SECONDS).trim()
                                + " ago";

                        listOfNews.add(new newsad(cursor.getString(0), cursor.getString(1),
                                time, cursor.getString(2), cursor.getString(3), cursor
                                .getString(4)));
                  
                        // As in the network path, the single item is copied into newsarray.
                        newsad item = listOfNews.get(0);
                        newsad newstemp = new newsad(item.getHeadline(), item.getByline(), item.getDate(),
                                item.getSource(), item.getId(), item.getImagename());
                        newsarray.add(newstemp);

                    }
                }
                cursor.close();

            }

            // Both paths end here; results reach the page only through newsarray.
            return null;
        }

        /**
         * Nothing calls publishProgress, so this stays empty.
         */
        @Override
        protected void onProgressUpdate(Void... values) {

        }

        protected void onPreExecute() {

            // Indeterminate and not cancelable, so the user waits until the task ends or the view
            // is destroyed.
            refreshnewsdialog = ProgressDialog.show(getActivity(), "LFC Live", "Refreshing News",
                    true, false);

               }

        protected void onPostExecute(String result) {
            // The page's view is gone (rotated or closed), and its dialog with it.
            if (getView() == null) return;

            // Dismissed before binding; this runs only while the view still exists.
            refreshnewsdialog.dismiss();


            // The view's tag picks the widget: "large" means a GridView, any other tag a ListView.
            // Both get a new adapter over newsarray.
            if (getActivity().findViewById(R.id.listblogs).getTag().equals("large")) {
                GridView lv = (GridView) getActivity().findViewById(R.id.listblogs);

                lv.setAdapter(new newsadaptor(getActivity(), R.layout.listrow, newsarray));
                lv.setClickable(true);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView parent, View view,
                                            int position, long id) {

                        // The link is looked up by id equal to the grid position, which holds
                        // because ids were assigned 0, 1, 2 in list order; if several rows
                        // matched, the last would win.
                        Cursor c = main.myDB.rawQuery("SELECT link from  blogs WHERE id = "
                                + position, null);
                        String link = null;
                        if (c.getCount() > 0) {
                            while (c.moveToNext()) {
                                link = c.getString(0);
                            }
                        }
                        c.close();

                        // Opens the stored link with ACTION_VIEW, usually in a browser.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        startActivity(browserIntent);
                    }

                    public void onNothingSelected(AdapterView parent) {}
                });

            } else {
                ListView lv = (ListView) getActivity().findViewById(R.id.listblogs);
       
                lv.setAdapter(new newsadaptor(getActivity(), R.layout.listrow, newsarray));

                lv.setClickable(true);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView parent, View view,
                                            int position, long id) {
                        // The activity is fetched at click time rather than kept from when the
                        // listener was made.
                        Context context = getActivity();
                        // Handle the item click, using its position.
                        // Start the details activity for the selected item in
                        // the list.
                        Intent intent = new Intent(context, ShowDescription.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // ShowDescription gets the position as "id" and the table name "blogs",
                        // wrapped in a bundle under EXTRA_INTENT.
                        Bundle b = new Bundle();
                        b.putInt("id", position);
                        b.putString("table", "blogs");
                        intent.putExtra(Intent.EXTRA_INTENT, b);
                        startActivity(intent);
                    }

                    public void onNothingSelected(AdapterView parent) {}
                });
            }
        }

    }
}
