package com.telvevel.lfclive;

import java.util.Date;

/**
 * One item of an RSS 2.0 feed; comments holds the item's image URL.
 */
public class RssItem {

    String title, link, description, comments;
    Date pubDate;

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    public String getComments() {
        return comments;
    }

    public Date getPubDate() {
        return pubDate;
    }
}
