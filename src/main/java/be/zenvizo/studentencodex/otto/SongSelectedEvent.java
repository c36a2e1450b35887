/*
 * Carries one song over the bus; MainActivity shows its title and text.
 */
package be.zenvizo.studentencodex.otto;

import be.zenvizo.studentencodex.data.Song;

public class SongSelectedEvent {
    public final Song song;

    public SongSelectedEvent(Song song) {
        this.song = song;
    }
}
