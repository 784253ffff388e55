/*
 * Downloads an RSS document from a URL and parses it with SAX into an RssFeed. One anonymous
 * handler keeps the item being built and a text buffer between callbacks. startElement opens a new
 * item on an item tag and clears the buffer, characters appends to it, and endElement copies the
 * trimmed text into the matching field. A closing item tag appends the item to the feed. Anything
 * outside an item, such as the channel's own title and link, is dropped because no item is open.
 */
package com.telvevel.lfclive;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the items of an RSS 2.0 feed: title, link, description, comments and pubDate.
 */
public class RssReader {

    public static RssFeed read(URL url) throws SAXException, IOException {
        final RssFeed feed = new RssFeed();
        // Parses dates such as "Tue, 15 Dec 2026 21:30:00 +0000"; Locale.US keeps day and month
        // names English whatever the device language is, and Z honours the numeric offset.
        final SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        DefaultHandler handler = new DefaultHandler() {
            RssItem item;
            final StringBuilder text = new StringBuilder();

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                if (qName.equals("item")) item = new RssItem();
                // SAX may deliver one element's text in several characters calls, so text is
                // gathered here and cleared at each start tag, not replaced per call.
                text.setLength(0);
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                text.append(ch, start, length);
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                // No item is open before the first item tag, so channel fields never reach an
                // item.
                if (item == null) return;
                String value = text.toString().trim();
                if (qName.equals("title")) item.title = value;
                else if (qName.equals("link")) item.link = value;
                else if (qName.equals("description")) item.description = value;
                else if (qName.equals("comments")) item.comments = value;
                else if (qName.equals("pubDate")) {
                    try {
                        item.pubDate = rfc822.parse(value);
                    } catch (ParseException e) {
                        // A malformed date aborts the whole parse, so one bad item fails the read
                        // instead of being skipped.
                        throw new SAXException("bad pubDate: " + value, e);
                    }
                } else if (qName.equals("item")) {
                    // Clearing item makes text after this closing tag fall under the null check
                    // above until the next item opens.
                    feed.items.add(item);
                    item = null;
                }
            }
        };
        InputStream in = url.openStream();
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        } finally {
            // Closed in finally so the stream is released even when parsing throws.
            in.close();
        }
        return feed;
    }
}
