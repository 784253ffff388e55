/*
 * Shows the list of stories and keeps the allstories table and its image files up to date.
 * Creating the view (when online) and the Refresh menu item both start RefreshNews. Its background
 * step either downloads the feed and rewrites the table and images, or, once main.initall is true,
 * only reads the table back; either way it fills newsarray. onPostExecute then binds newsarray to
 * a grid or a list, chosen by the view's tag. Each row's id is the story's index in the feed, so a
 * click can pass its position as the id, both to the grid's link lookup and to ShowDescription.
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
public class allstories  extends Fragment {
	
	/**
	 * Kept in a field so both onDestroyView and onPostExecute can dismiss the dialog that
	 * onPreExecute shows.
	 */
	ProgressDialog refreshnewsdialog;
	
	/**
	 * listOfNews only ever holds the story being built; each one is copied into newsarray, which
	 * is the list the adapter shows.
	 */
	final List<newsad> listOfNews = new ArrayList<newsad>();
 	ArrayList<newsad> newsarray = new ArrayList<newsad>();
	 	
	public void onSaveInstanceState(Bundle savedInstanceState) {

		   super.onSaveInstanceState(savedInstanceState);
		   setUserVisibleHint(true);

 	}

	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState){
		View v =inflater.inflate(R.layout.allstories, container,false);


        AdView adView = (AdView) v.findViewById(R.id.adViewall);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        this.setHasOptionsMenu(true);

 		// Offline, no task starts and the list stays empty until a later task runs.
 		if(main.CheckInternet(getActivity())) {

 	        new RefreshNews().execute("");
 		}
 		
        return v;

 	}
	
  

 	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A refresh still running loses its page; its dialog goes now, while the window is there.
		if (refreshnewsdialog != null) {
			refreshnewsdialog.dismiss();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		  

		 // Item ids 0 and 1 are the cases matched in onOptionsItemSelected.
		 menu.add(0, 0, 0, "Refresh").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM  | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		 menu.add(0, 1, 1, "Settings").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM  | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		 super.onCreateOptionsMenu(menu, inflater);
	}
	

	public boolean onOptionsItemSelected(MenuItem item)
	{
	 		  switch (item.getItemId()) {
		        case 0:
					// Clearing initall makes the next task fetch the feed instead of reading the
					// stored table.
					main.initall = false;
					if(main.CheckInternet(getActivity())) {

		 	 	        new RefreshNews().execute("");
		 		}
		            return true;
		        case 1:
		            startActivity(new Intent(getActivity(), PreferencesActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

		            
		            return true;

		        default:
		            return false;
		    }
	}
	
	 /**
	 * Loads the news feed (or the stored stories) in a background thread.
	 */
	 private class RefreshNews extends AsyncTask<String, Void, String> {

	   // The activity the task started in; a rotation detaches the fragment before the run ends.
	   final Context context = getActivity();

	   //Before the heavy work
	   protected void onPreExecute() {
		   
		   // The dialog is indeterminate and not cancelable (the last two arguments), so the page
		   // waits until onPostExecute or onDestroyView dismisses it.
		   refreshnewsdialog = ProgressDialog.show(getActivity(), "LFC Live", "Refreshing News", true, false);  
			}
	   
	   //Progress updates
	    @Override
		protected void onProgressUpdate(Void... values) {
		}
	    
	    //The heavy work
	    @SuppressLint({ "NewApi", "ParserError" })
		@Override
		protected String doInBackground(String... params) {
	    	
	    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
	    	
	    	// The "numitems" preference, "20" by default, is sent as the l parameter of the feed
	    	// request.
	    	String size = sharedPref.getString("numitems", "20");
	    	
	    	  	
	    	// While initall is false, the feed is downloaded; once a successful download sets it
	    	// true, later tasks rebuild newsarray from the table alone.
	    	if(!main.initall) {
	    		
	    		
	    	URL url = null;
			try {
				url = new URL("https://www.newsfeed.example/feed.php?mobile&l=" + size);
			} catch (MalformedURLException e) {

				e.printStackTrace();
			}
	       
	      RssFeed feed = null;
		try {
			feed = RssReader.read(url);
		} catch (SAXException e1) {

			e1.printStackTrace();
		} catch (IOException e1) {

			e1.printStackTrace();
		}
	      
	      // feed could not be read, keep the current entries
	      if (feed == null) {
	    	  return null;
	      }

	      listOfNews.clear();
	   	  // A new list, so the adapter shown until onPostExecute keeps its own.
	   	  newsarray = new ArrayList<newsad>();
	   	  
	   	  // The old rows are deleted before the transaction begins; the inserts below commit
	   	  // together at setTransactionSuccessful and endTransaction.
	   	  main.myDB.execSQL("DELETE FROM allstories;");
			main.myDB.beginTransaction();
			SQLiteStatement sqlQuery = main.myDB.compileStatement("INSERT INTO allstories (id, headline, byline, source, link, imagename, date)  VALUES (?,?,?,?,?,?,?);");

	    	int i = 0;
	    	  for (RssItem story : feed.getRssItems()) {
	    		  listOfNews.clear();
	     		  String titlefull = story.getTitle();
	     		  String source = "";
	     		  String headline = null;
	     		  // the source is the text in the last pair of parentheses of the title, empty if none
	     	 	  Pattern patt = Pattern.compile("\\((.*?)\\)");
	     	 	  Matcher matc = patt.matcher(titlefull);
	     		  // Every match overwrites source, so the last pair wins: for "Win (Site A) (Site
	     		  // B)" source is "Site B", removing it leaves "Win (Site A) ()", and dropping the
	     		  // brackets gives "Win Site A " as the headline. With no brackets, source stays
	     		  // "" and the title is kept whole.
	     		  while(matc.find()) {
	      			source = matc.group(1);
	      		  }
	     		  headline = titlefull.replace(source, "");
	     		   
	    		  headline = headline.replace("(", "");
	    		  headline = headline.replace(")", "");
 	    		
	    		  Long pubDate =	 story.getPubDate().getTime();
	    			
		    		 String fullpubDate = null; 
		    		 
		    	     	
		    		 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
		    			 // getTimeInMillis returns epoch milliseconds whatever the zone, so using
		    			 // GMT here does not shift diff.
		    			 Calendar clientTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		    			 long now = clientTime.getTimeInMillis();
		    			 
		    			long diff = now - pubDate;
		    			 
		    			 
		    			 // Under one hour, minutes are the largest unit; otherwise hours.
		    			 if(diff < DateUtils.HOUR_IN_MILLIS) {
		    				 
		    				 // A story 25 minutes old gives a diff of 1,500,000 ms, which is under
		    				 // HOUR_IN_MILLIS, so MINUTES is the largest unit passed.
		    				 fullpubDate = TimeUtils.formatMillis(now - pubDate, TimeUnit.MINUTES, TimeUnit.SECONDS).trim() + " ago";
		    			 } else {
		    			 fullpubDate = TimeUtils.formatMillis(now - pubDate, TimeUnit.HOURS, TimeUnit.SECONDS).trim() + " ago";
		    			 }
		    		 } else {
		    		 
		    		 // Older releases store the publish time as hour and minute in the default
		    		 // zone, for example "14:07".
		    		 Calendar ends = Calendar.getInstance();
		    		 ends.setTimeInMillis(pubDate);

		 		 int minute = ends.get(Calendar.MINUTE);
		 		 int hour = ends.get(Calendar.HOUR_OF_DAY);
		 		 fullpubDate = String.format("%d:%02d", hour, minute);
		    		 }
			
				  // The loop index becomes the story's id, so ids run 0, 1, 2 in feed order.
				  String theid = String.valueOf(i);
				  
				  String commentsURL = story.getComments();
				  
				  // The image name is the last path segment of the comments URL without its
				  // extension: ".../abc.jpg" gives imagename "abc.jpg" and image "abc". A segment
				  // with no dot makes substring throw.
				  String imagename = commentsURL.substring(commentsURL.lastIndexOf('/') + 1, commentsURL.length());
				  String image = imagename.substring(0, imagename.lastIndexOf('.'));
				  
				  // Stories marked "noimage.jpg" skip both downloads but are stored with image
				  // "noimage", which ShowDescription turns into the app icon.
				  if(!imagename.equals("noimage.jpg")) {
					  InputStream inputStream = null;
					  File f = context.getFileStreamPath(image + ".jpg");
					  
					  // imagesize: "0" depends on the connection, "1" never, "2" always downloads the large image
					  Boolean downloadit;
					  // The checks run in order; only the values "0", "1" and "2" can set
					  // downloadit, and any other value leaves it false.
					  String imagesize = sharedPref.getString("imagesize", "0");
					  downloadit = false;
					  
					  
					  
					  if(imagesize.equals("0") && main.isConnected(context)){
						  downloadit = true;
					  }
					  
					  if(imagesize.equals("1")){
						  downloadit = false;
				  		}
					  
					  if(imagesize.equals("2")){
						  downloadit = true;
				  		}
					  
					  FileOutputStream fos;
					  
					  // A stored large image is kept across refreshes and not fetched again; an empty
					  // file, left by a failed fetch, is.
					  if(downloadit && f.length() == 0){
						  inputStream = null;

					      try {
						URL imageurl = new URL("https://www.newsfeed.example/storyimg/" + image + ".jpg");
						try {
						    inputStream = (InputStream) imageurl.getContent();
						} catch (IOException e) {
						    e.printStackTrace();
						}
					      } catch (MalformedURLException e) {
						e.printStackTrace();
					      }



					      // If the fetch failed, inputStream is null, no drawable results and
					      // nothing is compressed. The file opened below may still be left empty,
					      // which ShowDescription's 1000-byte check passes over, and the next refresh
					      // fetches again.
					      Drawable d = Drawable.createFromStream(inputStream , "src name");

					      fos = null;
					      try {


  				        	// MODE_PRIVATE creates or truncates the file in app storage, the same
  				        	// place ShowDescription reads from with getFileStreamPath.
  				        	fos = context.openFileOutput(image + ".jpg", Context.MODE_PRIVATE);
					      } catch (FileNotFoundException e) {
						e.printStackTrace();
					      }
		            
		            
		            
					      Bitmap b = null;
					         if (d != null) 
					            b = ((BitmapDrawable)d).getBitmap();
		    
					         // The decoded bitmap is written back as JPEG at quality 100, so the
					         // stored file is a re-encoding rather than the downloaded bytes.
					         if (b != null)
					            b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					       try {
					       	if (inputStream != null) inputStream.close();
					       	if (fos != null) fos.close();
					       } catch (IOException e) {
					       	e.printStackTrace();
					       }
		    
							  
					  }
					  
					   	  
					  
					  
			
			
					     // The small image is fetched for every story with a picture on every
					     // network refresh, whatever the preference, and replaces the previous
					     // file.
					     inputStream = null;
			
					
					    try {
							URL imageurl = new URL("https://www.newsfeed.example/storyimg/" + image + "_small.jpg");
							try {
							    inputStream = (InputStream) imageurl.getContent();
							} catch (IOException e) {
							    e.printStackTrace();
							}
					    } catch (MalformedURLException e) {
					    	e.printStackTrace();
					    }
					  
					 

					    Drawable d = Drawable.createFromStream(inputStream , "src name");
			  
					    fos = null;
					    try {
			
			        	fos = context.openFileOutput(image + "_small.jpg", Context.MODE_PRIVATE);
			
					    } catch (FileNotFoundException e) {
					    	e.printStackTrace();
					    }
			  
			  
			  
					       Bitmap b = null;
					          if (d != null) 
					              b = ((BitmapDrawable)d).getBitmap();
					
					           if (b != null)
					            	b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					       try {
					       	if (inputStream != null) inputStream.close();
					       	if (fos != null) fos.close();
					       } catch (IOException e) {
					       	e.printStackTrace();
					       }
			
					    
				  }
		
				   
				     	  // The feed description is stored as the byline; theid and image go with
				     	  // it so the list and the table agree.
				     	  listOfNews.add(new newsad( headline, story.getDescription(), fullpubDate, source, theid, image ));
				     	  newsad m = listOfNews.get(0);
				          newsad copy = new newsad(m.getHeadline(), m.getByline(), m.getDate(), m.getSource(), m.getId(), m.getImagename());
				     	 
				     	  newsarray.add(copy);		 		
		 		i++;
		 		// i was already incremented, so i - 1 is this story's index, the same value as
		 		// theid.
		 		sqlQuery.bindLong(1, i - 1);
				sqlQuery.bindString(2, headline);  
				sqlQuery.bindString(3, story.getDescription());
				sqlQuery.bindString(4, source);
				sqlQuery.bindString(5, story.getLink());
				sqlQuery.bindString(6, image);
				sqlQuery.bindLong(7, pubDate);
				sqlQuery.executeInsert();
		 		
			}
	    	  
		  	  main.myDB.setTransactionSuccessful();
			  main.myDB.endTransaction();
			  // Set only after the commit; a failed feed read returns earlier and leaves it false.
			  main.initall = true;
	    	  
	    	} else {
	    		Log.i("LFC", "SQL All");
	    		listOfNews.clear();
		   	  	newsarray.clear();	
	    		// Rows are read back with their stored id and imagename; the byline column holds
	    		// the feed description.
	    		Cursor cursor = main.myDB.rawQuery("SELECT headline, byline, source, id, imagename, date from allstories", null);
	    		 
	    	    
	    	    if (cursor.getCount() > 0) {
	    	    	  
			            while (cursor.moveToNext()) {
			           	 
				              // Ages here always use HOURS as the largest unit, unlike the network
				              // branch, which uses MINUTES for stories under one hour old.
				              String date =  TimeUtils.formatMillis(System.currentTimeMillis() - cursor.getLong(5), TimeUnit.HOURS, TimeUnit.SECONDS).trim() + " ago";
				              
				              
				            	  listOfNews.clear();
				                  
				            listOfNews.add(new newsad( cursor.getString(0), cursor.getString(1), date, cursor.getString(2), cursor.getString(3), cursor.getString(4) ));
				            newsad m = listOfNews.get(0);
				       	 	newsad copy = new newsad(m.getHeadline(), m.getByline(), m.getDate(), m.getSource(), m.getId(), m.getImagename());
				       	 	newsarray.add(copy);
				          
			           	}
			}
	    	    
			cursor.close();
	    	    
	    	}

	    	// Both branches return null; onPostExecute does not use the result.
	    	return null;
		}

		//After the heavy work
		@Override
		protected void onPostExecute(String result) {
			
			// The page's view is gone (rotated or closed), and its dialog with it.
			if (getView() == null) {
				return;
			}
			refreshnewsdialog.dismiss();
			// The listall view's tag picks the layout: "large" means it is a GridView, anything
			// else a ListView; a view without a tag would throw here.
			if(getActivity().findViewById(R.id.listall).getTag().equals("large")){
				
		    	GridView allList = (GridView) getActivity().findViewById(R.id.listall);
				
		    	allList.setAdapter(new newsadaptor(getActivity(), R.layout.listrow, newsarray));
				
		    	allList.setClickable(true);
		     
		    	allList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		        	public void onItemClick(AdapterView parent, View v, int position, long rowid){  
		        			
		        		String link = null;
		        		// Grid clicks look up the link by position, which equals the row id
		        		// because ids were written as feed indexes; with no row, link stays null.
		        		Cursor c = main.myDB.rawQuery("SELECT link from  allstories WHERE id = " + position, null);

		        	   	 
		        	   	 
		        	   	 if (c.getCount() > 0) {
		        		            while (c.moveToNext()) {
		        		            	
		        		            	link = c.getString(0);
		        		             
		        		            }
		        		     }

		        	   	c.close();
		        		

		        		// The grid opens the story's link directly, while the list below opens
		        		// ShowDescription.
		        		Intent i = new Intent(Intent.ACTION_VIEW);

		        		i.setData(Uri.parse(link));

		        		startActivity(i);
		        		 
		        		}

		        	public void onNothingSelected(AdapterView parent){
		        	}
		          });
		    	  
			} else {
				
		    	ListView allList = (ListView) getActivity().findViewById(R.id.listall);
					
		    	allList.setAdapter(new newsadaptor(getActivity(), R.layout.listrow, newsarray));
					
		    	allList.setClickable(true);
			     
		    	allList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
		        		public void onItemClick(AdapterView parent, View v, int position, long rowid){  
		        			 
		        			  Intent i = new Intent(getActivity(), ShowDescription.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        			
		        			 Bundle bdl = new Bundle();
		          			 // ShowDescription reads these two keys from the bundle under
		          			 // EXTRA_INTENT to find the row.
		          			 bdl.putInt("id", position);
		          			 bdl.putString("table", "allstories");
		          			 i.putExtra(Intent.EXTRA_INTENT, bdl);
		     	    	   
		        			startActivity(i);
		        		 
		        		}
	
		        		public void onNothingSelected(AdapterView parent){
		        	   	 
		        	    		 }
		        		 		});
				
			  
		    	  
			}
			

		  }
	}
}
