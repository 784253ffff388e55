/*
 * Binds each story to a listrow view showing its headline, byline, source and date, and a picture
 * read from the private image files the news page caches. Views are recycled through a ViewHolder
 * kept as the view's tag, so the child lookups run only when a row is first inflated. The
 * ImageView's tag decides whether the full image file is tried before the small one, and the app
 * icon fills in when no usable file exists.
 */
package com.telvevel.lfclive;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class newsadaptor extends ArrayAdapter<newsad> {

    private Context context; 
	/**
	 * The same list passed to ArrayAdapter, read here by position.
	 */
	private ArrayList<newsad> items;
	/**
	 * A single field reassigned on every getView call; it only holds the holder of the row
	 * currently being bound.
	 */
	ViewHolder holder;
	static class ViewHolder {
	    public TextView hl;
	    public TextView bl;
	    public TextView sl;
	    public ImageView im;
	}

    public newsadaptor(Context context, int textViewResourceId, 
    		ArrayList<newsad> items) {
            super(context, textViewResourceId, items);
            this.context = context;
            this.items = items;
    }

    @Override
    public View getView(int position, View convertView,ViewGroup parent) {

    	// Only a fresh view is inflated and searched; a recycled one carries its holder in its
    	// tag.
    	if (convertView == null) {

    		LayoutInflater vi = (LayoutInflater) context
    				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		convertView = vi.inflate(R.layout.listrow, null);
    		holder = new ViewHolder();
    		holder.hl = (TextView) convertView.findViewById(R.id.headline);
    		holder.bl = (TextView) convertView.findViewById(R.id.byline);
    		holder.sl = (TextView) convertView.findViewById(R.id.source);
    		holder.im = (ImageView) convertView.findViewById(R.id.imagerow);

    		convertView.setTag(holder);
    	} else {
    		holder = (ViewHolder) convertView.getTag();
    	}

    	newsad o = items.get(position);
    	if (o != null) {

                String imagename=o.getImagename();
    		    // A null or empty name, or "noimage", means the story has no picture and gets the
    		    // icon in the else branch.
    		    if (imagename != null && imagename.compareTo("") !=0  && !imagename.equals("noimage")) {
                    holder.hl.setText(o.getHeadline());
                    holder.bl.setText(o.getByline());
                    // Source and date share one line, joined by a space.
                    holder.sl.setText(o.getSource() + " " + o.getDate());
                    File smallfile = context.getFileStreamPath(imagename + "_small.jpg");
                    File largefile = context.getFileStreamPath(imagename + ".jpg");

                    // The full image is used only for an ImageView tagged "large" and a file over
                    // 1000 bytes, so files of 1000 bytes or less, such as the empty ones a failed
                    // fetch leaves, fall through to the small image. Even then, a missing small
                    // file shows the icon instead of the full image.
                    if (holder.im.getTag().equals("large") &&  (largefile.exists()) && (largefile.length() > 1000)) {
                        Log.i("LFC", "LARGE");
                        if (!smallfile.exists()) {
                            holder.im.setImageDrawable(context.getResources().getDrawable(R.drawable.icon));
                        } else {
                            FileInputStream fis = null;
                            try {
                                fis = context.openFileInput(imagename + ".jpg");
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            Drawable Draw = Drawable.createFromStream(fis,
                                    "src name");
                            holder.im.setImageDrawable(Draw);
                            try {
                                if (fis != null) fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Otherwise the small file is shown when present, and the icon when it is
                        // not.
                        if (smallfile.exists()) {
                            FileInputStream fis = null;
                            try {
                                fis = context.openFileInput(imagename + "_small.jpg");
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            Drawable Draw = Drawable.createFromStream(fis,
                                    "src name");
                            holder.im.setImageDrawable(Draw);
                            try {
                                if (fis != null) fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            holder.im.setImageDrawable(context.getResources().getDrawable(R.drawable.icon));
                        }
                    }
                } else {
                    holder.hl.setText(o.getHeadline());
                    holder.bl.setText(o.getByline());
                    holder.sl.setText(o.getSource()+" "+o.getDate());
                    holder.im.setImageDrawable(context.getResources().getDrawable(R.drawable.icon));
                    // Only a null name is logged; an empty name or "noimage" gets the icon
                    // silently.
                    if (imagename == null) {
                        Log.i("lfcapp", "noimage");
                    }
                }
            }
    		
    return convertView;
    }
}
