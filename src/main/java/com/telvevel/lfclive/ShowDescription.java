/*
 * Shows one stored story full-screen. onCreate reads the row id and table name from a Bundle the
 * caller puts under Intent.EXTRA_INTENT. It loads that row's headline, text, source, link, image
 * name and timestamp from main.myDB and fills the text views with them. The image comes from
 * app-private files: the large file when it exists and is over 1000 bytes, else the small file,
 * else the app icon. Two buttons use the stored link: one opens it in a viewer, the other shares
 * it as plain text with the headline in the subject.
 */
package com.telvevel.lfclive;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class ShowDescription extends AppCompatActivity {

    /**
     * Fields rather than locals, so the click listeners can read link and headline later; headline
     * starts empty so the view and share subject get "" when no row matches.
     */
    String id, link, story, table, headline = "", byline, imagename, source, storydate, thedate, title;

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {

       
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showdescription);
        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        Intent callerIntent = getIntent();

        if (callerIntent != null) {
            // The list click in allstories sets this bundle: "id" is an int (the row's position)
            // and "table" names the table to read. With no bundle, id and table stay null.
            Bundle packageFromCaller =
                    callerIntent.getBundleExtra(Intent.EXTRA_INTENT);
            if (packageFromCaller == null) {
                story = "bad bundle?";
            } else {
                id = String.valueOf(packageFromCaller.getInt("id"));
                table  = packageFromCaller.getString("table");
            }
        }


        // If several rows match, the loop leaves the last row's values in the fields; with none,
        // they keep their initial values.
        Cursor c = main.myDB.rawQuery("SELECT headline, byline, source, link, imagename, date from " + table + " WHERE id = " + id, null);

         if (c.getCount() > 0) {
            while (c.moveToNext()) {
                headline = c.getString(0);
                byline = c.getString(1);
                // Stored text marks paragraph breaks with [BREAK], so "A[BREAK]B" becomes "A", two
                // newlines, then "B".
                byline = byline.replace("[BREAK]", "\n\n");
                source = c.getString(2);
                link = c.getString(3);
                imagename = c.getString(4);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    // The stored millisecond timestamp is subtracted from now, formatted by
                    // TimeUtils.formatMillis with HOURS and SECONDS as its unit bounds, and then
                    // followed by " ago".
                    storydate = TimeUtils.formatMillis(System.currentTimeMillis() - c.getLong(5), TimeUnit.HOURS, TimeUnit.SECONDS).trim() + " ago";
                   } else {
                    Calendar ends = Calendar.getInstance();
                    ends.setTimeInMillis(c.getLong(5));

                    int minute = ends.get(Calendar.MINUTE);
                    int hour = ends.get(Calendar.HOUR_OF_DAY);

                    // Older releases show the clock time instead, with minutes padded to two
                    // digits: hour 9 and minute 5 give "9:05".
                    storydate = String.format("%d:%02d", hour, minute);


                }
            }
        }

        c.close();

        // String.valueOf keeps the log call working when no row set storydate.
        Log.i("LFC", String.valueOf(storydate));

        ImageView img = (ImageView) findViewById(R.id.storyImage);

        TextView headlinetext = (TextView) findViewById(R.id.headline);
        headlinetext.setText(headline);

        TextView sourcedate = (TextView) findViewById(R.id.sourcedate);

        sourcedate.setText(storydate + " - " + source);

        TextView storytext  =  (TextView) findViewById(R.id.storytext);
        storytext.setText(byline);

        File file = getFileStreamPath(imagename + "_small.jpg");
        File bigfile = getFileStreamPath(imagename + ".jpg");
        // File.length() returns 0 for a missing file, so big is also false then.
        boolean exists = bigfile.exists();
        // the large image is only used when it is bigger than 1000 bytes
        boolean big = false;
        if(bigfile.length() > 1000) {
            big = true;
        }


        if (exists & big) {
            FileInputStream s = null;
            try {
                s = openFileInput(imagename + ".jpg");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            Drawable d = Drawable.createFromStream(s, "src name");
            img.setImageDrawable(d);
            try {
                if (s != null) s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else if(file.exists()) {

            FileInputStream s = null;
            try {
                s = openFileInput(imagename + "_small.jpg");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            Drawable d = Drawable.createFromStream(s, "src name");
            img.setImageDrawable(d);
            try {
                if (s != null) s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.icon));

        }

        // This check runs after the file choice, so the "noimage" marker, stored for stories
        // without a picture, always ends on the icon.
        if("noimage".equals(imagename)) {
             img.setImageDrawable(getResources().getDrawable(R.drawable.icon));
         }

         Button sharestory = (Button) findViewById(R.id.sharestory);

        Button readstory = (Button) findViewById(R.id.readstory);

        readstory.setOnClickListener(new View.OnClickListener() {

              public void onClick(View v){


                Intent i = new Intent(Intent.ACTION_VIEW);

                // link is read when the button is pressed, from the row loaded above.
                i.setData(Uri.parse(link));

                startActivity(i);

            }

           });
         sharestory.setOnClickListener(new View.OnClickListener() {

             public void onClick(View v){
                 Intent share = new Intent(Intent.ACTION_SEND);
                 share.setType("text/plain");
                 share.putExtra(Intent.EXTRA_TEXT, link );
                 // The link alone is the shared text; the subject is a fixed prefix followed by
                 // the headline.
                 share.putExtra(Intent.EXTRA_SUBJECT, "Story found on www.newsfeed.example - " + headline);

                 startActivity(Intent.createChooser(share, "Share via"));

             }

           });

           }
    }
