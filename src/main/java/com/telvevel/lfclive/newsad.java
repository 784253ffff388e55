/*
 * Value object for one listed story, with every field, the id and the date included, kept as a
 * String exactly as given to the constructor.
 */
package com.telvevel.lfclive;

/**
 * One story as the pages list it: the feed's description is its byline.
 */
public class newsad {

    /**
     * There are no setters, so a changed story needs a new instance.
     */
    private String headline, byline, date, source, id, imagename;

    public newsad(String headline, String byline, String date, String source, String id, String imagename) {
        this.headline = headline;
        this.byline = byline;
        this.date = date;
        this.source = source;
        this.id = id;
        this.imagename = imagename;
    }

    public String getHeadline() {
        return headline;
    }

    public String getByline() {
        return byline;
    }

    public String getDate() {
        return date;
    }

    public String getSource() {
        return source;
    }

    public String getId() {
        return id;
    }

    public String getImagename() {
        return imagename;
    }
}
