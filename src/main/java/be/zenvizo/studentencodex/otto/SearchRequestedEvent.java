/*
 * Carries the query that MainActivity posts after a search intent.
 */
package be.zenvizo.studentencodex.otto;

public class SearchRequestedEvent {
    public final String query;

    public SearchRequestedEvent(String query) {
        this.query = query;
    }
}
