/*
 * Holds the items RssReader collects, in document order, as one mutable list that the reader
 * appends to directly.
 */
package com.telvevel.lfclive;

import java.util.ArrayList;

public class RssFeed {

    final ArrayList<RssItem> items = new ArrayList<RssItem>();

    public ArrayList<RssItem> getRssItems() {
        return items;
    }
}
