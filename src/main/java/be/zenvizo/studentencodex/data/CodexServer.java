/*
 * Retrofit endpoint that streams the songs update XML for a formatted last-sync timestamp,
 * returned as an Rx observable.
 */
package be.zenvizo.studentencodex.data;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Streaming;

import rx.Observable;

public interface CodexServer {
    @Streaming
    @GET("/codex/xml/codexsongsupdate/{since}")
    Observable<Response> sync(@Path("since") String since);

}
