/*
 * Plain JUnit tests of RssReader over feeds written to temporary files and read through file:
 * URLs, so neither a network nor an Android runtime is involved. One test checks each field of an
 * item, entity decoding and offset-aware date parsing; the other checks that a truncated document
 * raises SAXException.
 */
package com.telvevel.lfclive;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXException;

public class RssReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    RssFeed read(String xml) throws Exception {
        File feed = folder.newFile();
        Files.write(feed.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        // A file URL works because read only calls URL.openStream.
        return RssReader.read(feed.toURI().toURL());
    }

    @Test
    public void readsEachItemsFields() throws Exception {
        List<RssItem> items = read("<rss version=\"2.0\"><channel><title>Feed</title><link>https://a.example/</link>"
                + "<item><title>Win &amp; more (Echo)</title><link>https://a.example/1</link>"
                + "<description>One.[BREAK]Two.</description><comments>https://a.example/storyimg/win.jpg</comments>"
                + "<pubDate>Tue, 15 Dec 2026 21:30:00 +0000</pubDate></item>"
                + "<item><title>Second (Post)</title><link>https://a.example/2</link><description>Text</description>"
                + "<comments>https://a.example/storyimg/noimage.jpg</comments>"
                + "<pubDate>Tue, 15 Dec 2026 23:30:00 +0200</pubDate></item></channel></rss>").getRssItems();

        assertEquals(2, items.size());
        RssItem first = items.get(0);
        // The parser decodes &amp; to &, and the reader joins whatever characters calls that
        // produces.
        assertEquals("Win & more (Echo)", first.getTitle());
        assertEquals("https://a.example/1", first.getLink());
        assertEquals("One.[BREAK]Two.", first.getDescription());
        assertEquals("https://a.example/storyimg/win.jpg", first.getComments());
        // 21:30 at +0000 and 23:30 at +0200 are the same instant, so the two items share one Date;
        // the long is that instant in epoch milliseconds.
        assertEquals(1797370200000L, first.getPubDate().getTime());
        assertEquals("Second (Post)", items.get(1).getTitle());
        assertEquals(first.getPubDate(), items.get(1).getPubDate());
    }

    @Test(expected = SAXException.class)
    public void rejectsWhatIsNotXml() throws Exception {
        // The document is cut off, so the parser fails before any item closes.
        read("<rss><channel><item><title>cut off");
    }
}
