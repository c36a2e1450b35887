/*
 * Plain holder for one song, filled by the sync parser or a database row; action comes only from
 * sync.
 */
package be.zenvizo.studentencodex.data;

public class Song {
    public long id;
    public String onlineId;
    public String title;
    public String text;
    public String extraInfo;
    public String year;
    public String page;
    public String musicalScore;
    public String writers;
    public boolean favorite;

    public String action;
}
