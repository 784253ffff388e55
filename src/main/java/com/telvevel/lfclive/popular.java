/*
 * Shows a page of popular news stories in a list or grid, with a banner ad and a Refresh and
 * Settings menu. Each time the page's view is created, and on each Refresh, a background task
 * starts. The task either reads the feed over the network, saves story images to app files and
 * rewrites the popular table, or, when main.initpop is already true, rebuilds the entries from
 * that table. The task fills newsarray off the main thread, and onPostExecute then hands it to a
 * newsadaptor and wires item clicks. Row ids in the table equal list positions, which is how a
 * click finds its story again.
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

public class popular extends Fragment {
	/**
	 * Progress dialog shown by onPreExecute and dismissed in onPostExecute or onDestroyView; null
	 * until the first task starts.
	 */
	ProgressDialog refreshnewsdialog;
	/**
	 * Scratch list holding at most one entry: each loop pass clears it, adds the new item and
	 * reads it back at index 0.
	 */
	final List<newsad> listOfNews = new ArrayList<newsad>();
	/**
	 * Entries shown on the page, in the same order as the id column of the popular table, so list
	 * position n is the row with id n.
	 */
	ArrayList<newsad> newsarray = new ArrayList<newsad>();
	@Override

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		this.setUserVisibleHint(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View layout = inflater.inflate(R.layout.popular, container, false);
	     AdView mAdView = (AdView) layout.findViewById(R.id.adViewpop);
	    AdRequest adRequest = new AdRequest.Builder().build();
	      mAdView.loadAd(adRequest);
		
        // Needed so that onCreateOptionsMenu is called and adds the Refresh and Settings items.
        setHasOptionsMenu(true);  
       

        // Without a connection no task runs, so the page stays empty until a later Refresh, even
        // when entries are already stored in the table.
        if (main.CheckInternet(getActivity())) 
    	new RefreshNews().execute("");
       
       return layout;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A refresh still running loses its page; its dialog goes now, while the window is there.
		if (refreshnewsdialog != null)
			refreshnewsdialog.dismiss();
	}

    @Override
	public void onCreateOptionsMenu(Menu menu, final MenuInflater inflater) {
   	 // Item ids 0 and 1 are the cases matched in onOptionsItemSelected.
   	 menu.add(0, 0, 0, "Refresh").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
   	 menu.add(0,1,1,"Settings").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		super.onCreateOptionsMenu(menu, inflater);
	} 
    
      @Override
      public boolean onOptionsItemSelected(final MenuItem menuItem) {
      
               switch (menuItem.getItemId()) {
               case 0:
               // Clearing the flag makes the next task take the network branch instead of
               // reloading from the table.
               main.initpop=false;
             if (main.CheckInternet(getActivity())) 
                       new RefreshNews().execute("");
                 return true;
               case 1:
           	 startActivity(new Intent(getActivity(), PreferencesActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
           	 return true;
               default:
                   return false;
               }
       }
      
      
      /**
       * Runs one load: onPreExecute shows the dialog on the main thread, doInBackground fills
       * listOfNews and newsarray and writes the table, and onPostExecute binds newsarray to the
       * list view. Its result string is always null and unused.
       */
      private class RefreshNews extends AsyncTask <String, Void, String> {
    		// The activity the task started in; a rotation detaches the fragment before the run
    		// ends.
    		final Context context = getActivity();
    		
    		@SuppressLint({ "NewApi", "ParserError" })
    		@Override
    		protected String doInBackground(String... params) {	
    			RssFeed feed = null;
    			
    			// A false main.initpop sends the task to the feed; the flag is set true only after
    			// every item has been inserted.
    			if(!main.initpop)
    			{
    			 SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    			 // The item count is a string preference and goes into the URL's l parameter as it
    			 // stands.
    			 String numitems = sharedPrefs.getString("numitems", "20");
    			
    			 URL url = null;
    			 try {
   					url = new URL("https://news.example/feed.php?mobile&l="+numitems+"&POPULAR");
   					} catch (MalformedURLException e) {
   					e.printStackTrace();
   				}
    			 
    			 
   				try {
   					// Read errors are only logged, leaving feed null so the task ends below.
   					feed = RssReader.read(url);
   					 
   				} catch (SAXException e) {
   					
   					e.printStackTrace();
   				} catch (IOException e) {
   					e.printStackTrace();
   				}
    			// feed could not be read, keep the current entries
    			if (feed == null)
    				return null;
    		       listOfNews.clear();
    		       // A new list, so the adapter shown until onPostExecute keeps its own.
    		       newsarray = new ArrayList<newsad>();
    			// The table is emptied before the inserts so ids restart at 0 and match positions
    			// in newsarray; this happens only after a feed was read.
    			main.myDB.execSQL("DELETE FROM popular;");
    			
    			      		     
    			// All inserts share one transaction and one compiled statement, committed after
    			// the loop.
    			main.myDB.beginTransaction();
    			SQLiteStatement stmt = main.myDB.compileStatement("INSERT INTO popular (id, headline, byline, source, link, imagename, date)  " +
						         "VALUES (?,?,?,?,?,?,?);");
    			
    		    
    			 // Row id and list position, counting items from 0.
    			 int id = 0;
    			 for (RssItem item : feed.getRssItems()) {
					 	listOfNews.clear();
					 	String orighead = item.getTitle();
					
						// the source is the last text in parentheses in the title, empty if none
						    // The reluctant group stops at the first ')', and the loop keeps the
						    // last match, e.g. "Win (Reds) (BBC)" gives "BBC".
						    Pattern pattern = Pattern.compile("\\((.*?)\\)");
						    Matcher matcher = pattern.matcher(orighead);
						    String captured = "";
						    while (matcher.find()) {
						      captured = matcher.group(1);
						      
						    }
						    
						 
						// Every occurrence of the captured source is removed, then every
						// parenthesis, so "Win (Reds) (BBC)" becomes "Win Reds " with a trailing
						// space; with no parentheses, captured is empty and the headline is
						// unchanged.
						orighead = orighead.replace(captured, "");
						orighead = orighead.replace("(", "");
						orighead = orighead.replace(")", "");
						
						// Publication time in epoch milliseconds; it is formatted here and also
						// stored raw in the date column.
						Long tmpdate = item.getPubDate().getTime();
						
					    String date = null;
					    
					    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
					    {	
						    // Epoch milliseconds are the same in any time zone, so asking for GMT
						    // does not shift the age.
						    Long now = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();
						    
						    	// A 30-minute-old item is shown in minutes and a 90-minute-old one in
						    	// hours.
						    	if(now - tmpdate < DateUtils.HOUR_IN_MILLIS)
						    		date = TimeUtils.formatMillis(now - tmpdate, TimeUnit.MINUTES, TimeUnit.SECONDS).trim() + " ago";
						    	else
						           date = TimeUtils.formatMillis(now - tmpdate, TimeUnit.HOURS, TimeUnit.SECONDS).trim() + " ago";
					    }
					    else
					    {
					        	 // Older platforms show the local clock time of publication
					        	 // instead of an age.
					        	 Calendar cal = Calendar.getInstance();
					        	 cal.setTimeInMillis(tmpdate);
					        	 // Minutes are zero-padded, so 9:05 appears as "9:05".
					        	 date = String.format("%d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
					    }
					    
					  
					   
					    String idtoadd = String.valueOf(id);
						String imglink = item.getComments();
						// Trace: a link ending in /abc.jpg gives img "abc.jpg" and img_strip
						// "abc", so the files are abc.jpg and abc_small.jpg. The last segment must
						// contain a '.', since lastIndexOf then returns -1 and substring(0, -1)
						// throws.
						String img = imglink.substring(imglink.lastIndexOf('/') + 1, imglink.length());
						String img_strip = img.substring(0, img.lastIndexOf('.'));
						
						// For "noimage.jpg" nothing is fetched, but img_strip "noimage" is still
						// stored for the row.
						if(!img.equals("noimage.jpg"))
						{			
					       // File.length() is 0 for a file that does not exist, so the length
					       // check below also covers images never fetched.
					       File file = context.getFileStreamPath(img_strip + ".jpg");
					       
					       String imgsize = sharedPrefs.getString("imagesize", "0");
					       
					       
					       Boolean dl = false;
					       
					       Log.i("LFC",  imgsize);
					       
					       // The imagesize preference picks the full-size download: "0" only when
					       // main.isConnected is true, "1" never, "2" always; any other value
					       // leaves dl false. The small image below is fetched whatever the
					       // setting.
					       if(imgsize.equals("0"))
					    	   if(main.isConnected(context))
					    		   dl = true;
					    	   
					    	   if(imgsize.equals("1"))
					    		   dl = false;
					    	   
					    	   if(imgsize.equals("2"))
					    		   dl = true;
					    	   
					    	   if(dl == true)
					    	   {
					    			 // A full image already saved under this name is never fetched
					    			 // again; an empty file, left by a failed fetch, is.
					    			 if(file.length() == 0)
							    	 {
					    		   InputStream is = null;
								
								try {
									is = (InputStream) new URL("https://news.example/storyimg/" + img_strip + ".jpg").getContent();
								} catch (MalformedURLException e1) {
									e1.printStackTrace();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
							
								// The image is decoded to a Bitmap and written back as JPEG at
								// quality 100 rather than copied byte for byte; if nothing
								// decodes, the opened file stays empty and is fetched again next
								// time.
								Drawable tmp = Drawable.createFromStream(is, "src name");
								
								FileOutputStream fos = null;
								
								try {
									fos = context.openFileOutput(img_strip + ".jpg", Context.MODE_PRIVATE);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
								
								Bitmap finalBitmap = null;
								if (tmp != null){		
									finalBitmap =((BitmapDrawable) tmp).getBitmap();
								}
								if (finalBitmap != null) {
									finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
								}
								try {
									if (is != null) is.close();
									if (fos != null) fos.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							
								
								      } 
					      }
					
						// The small version is downloaded again on every network refresh and
						// overwrites any earlier file of that name.
						InputStream is_small = null;
						
						try {
							is_small = (InputStream) new URL("https://news.example/storyimg/" + img_strip + "_small.jpg").getContent();
						} catch (MalformedURLException e1) {
							e1.printStackTrace();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					
						Drawable tmp_small = Drawable.createFromStream(is_small, "src name");
						
						FileOutputStream fos_small = null;
						
						try {
							fos_small = context.openFileOutput(img_strip + "_small.jpg", Context.MODE_PRIVATE);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						
						Bitmap finalBitmap_small = null;
						if (tmp_small != null){		
							finalBitmap_small =((BitmapDrawable) tmp_small).getBitmap();
						}
						if (finalBitmap_small != null) {
							finalBitmap_small.compress(Bitmap.CompressFormat.JPEG, 100, fos_small);
						}
						try {
							if (is_small != null) is_small.close();
							if (fos_small != null) fos_small.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
							}			    		
					    // The entry takes the cleaned headline, the description as byline, the
					    // formatted age and the captured source.
					    listOfNews.add(new newsad(orighead,item.getDescription() , date, captured, idtoadd, img_strip));
						 
						 // Index 0 is the entry just added, since the list was cleared at the top
						 // of this pass.
						 newsad article = listOfNews.get(0);
			        	 
			        	 newsad pushAd = new newsad(article.getHeadline(),
			        			                       article.getByline(),
			        			                       article.getDate(),
			        			                       article.getSource(),
			        			                       article.getId(), 
			        			                       article.getImagename());                 	
			        	 newsarray.add(pushAd);
			        	 
			        	 // Columns follow the INSERT list; the date column gets the raw tmpdate,
			        	 // not the formatted text, so the table branch can compute a fresh age.
			        	 stmt.bindLong(1,id);
			   		    	 stmt.bindString(2,  orighead);
			   		    	 stmt.bindString(3, item.getDescription());
			   		    	 stmt.bindString(4, captured);
			   		    	 stmt.bindString(5, item.getLink());
			   		    	 stmt.bindString(6, img_strip);
			   		    	 stmt.bindLong(7, tmpdate);
			   		    	 
			   		    	 stmt.executeInsert();
			   		    	 id++;
					 }	
    		
    		
    		  main.myDB.setTransactionSuccessful();
    		  main.myDB.endTransaction(); 
    		 // Later runs read the table instead of the network until Refresh clears the flag.
    		 main.initpop=true;
    		}
    		else
    		{
    			
    			Log.i("LFC", "SQL Pop");
    			 listOfNews.clear();
    		       newsarray.clear();	
    		    String time = null;
    		    // The selected column order fixes the indices used below: 0 headline, 1 byline, 2
    		    // source, 3 id, 4 imagename, 5 date.
    		    Cursor cur = main.myDB.rawQuery("SELECT headline, byline, source, id, imagename, date from popular", null);
    		    if(cur.getCount() > 0)
    		     {
    		     	 while(cur.moveToNext())
    		     	 {
    		     		listOfNews.clear();
    		    		 
    		    		 // Ages from the table are always given in hours, unlike the network
    		    		 // branch, which uses minutes for items under an hour old.
    		    		 time = TimeUtils.formatMillis(System.currentTimeMillis() - cur.getLong(5), TimeUnit.HOURS, TimeUnit.SECONDS).trim() + " ago";
    		     		 
    		     		 listOfNews.add(new newsad(cur.getString(0),cur.getString(1), time, cur.getString(2), cur.getString(3), cur.getString(4)));
    				        	 
    				        	 newsad article = listOfNews.get(0);
    				        	 
    				        	 newsad pushAd = new newsad(article.getHeadline(),
    				        			                       article.getByline(),
    				        			                       article.getDate(),
    				        			                       article.getSource(),
    				        			                       article.getId(), 
    				        			                       article.getImagename());                 	
    				        	 newsarray.add(pushAd);
    		     	 }
    		    }
    		    cur.close();
    		    
    		}
    		
    		return null;
    		
    		}

    		@Override
    		protected void onProgressUpdate(Void... values) {
    			
    		}
    	    
    		@Override
    		protected void onPostExecute(String result) {
    			// The page's view is gone (rotated or closed), and its dialog with it.
    			if (getView() == null)
    				return;
    			// refreshnewsdialog was set in onPreExecute, which runs before this on the main
    			// thread.
    			refreshnewsdialog.dismiss();
    		
    	       
    			// The tag on the listpop view decides which widget the layout holds: "large" means
    			// a GridView, anything else a ListView.
    			if(getActivity().findViewById(R.id.listpop).getTag().equals("large"))
    			{
    		       GridView lv=(GridView)getActivity().findViewById(R.id.listpop);
    		       lv.setAdapter(new newsadaptor(getActivity(),R.layout.listrow, newsarray));
    		       lv.setClickable(true);
    		       lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    					public void onItemClick(AdapterView<?> parent,
    							View view, int position, long id) {
    						String link = null;
    						// The clicked position is used as the row id, which holds because ids
    						// were assigned in list order from 0; link keeps the last matching
    						// row.
    						Cursor c = main.myDB.rawQuery("SELECT link from  popular WHERE id = " + position, null);
    						if(c.getCount() > 0)
    	       	    	     {
    	       	    	     	 while(c.moveToNext())
    	       	    	     	 {
    	       	    	     		link = c.getString(0);
    	       	    	     	 }
    	       	    	     }
    	       	    	     c.close();
    	       	    	  // Grid items open the story link in whatever app handles ACTION_VIEW.
    	       	    	  Intent i = new Intent(Intent.ACTION_VIEW);
    	       	   		  i.setData(Uri.parse(link));
    	       	   		  startActivity(i);
    					}

    					public void onNothingSelected(AdapterView<?> view) {
    					}

    				});
    			}
    			else
    			{
    	  
    			ListView lv=(ListView)getActivity().findViewById(R.id.listpop);
    			lv.setAdapter(new newsadaptor(getActivity(),R.layout.listrow, newsarray));
    			lv.setClickable(true);
    			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						// List items open ShowDescription, passing the position as the id and the
						// table name in a Bundle stored under EXTRA_INTENT.
						Intent look = new Intent(getActivity(), ShowDescription.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Bundle extras = new Bundle();
						extras.putInt("id", position);
						extras.putString("table", "popular");
						look.putExtra(Intent.EXTRA_INTENT, extras);
						startActivity(look);	
					}

					public void onNothingSelected(AdapterView<?> view) {
					}

				});
    			}
    		}

    		@Override
    		protected void onPreExecute() {
    			
    			// Indeterminate and not cancelable, so it stays until onPostExecute or
    			// onDestroyView dismisses it.
    			refreshnewsdialog = ProgressDialog.show(getActivity(), "LFC Live", "Refreshing News", true, false);
    		}
    		
    	}
}
