/*
 * Receives UrlRetrieveTask outcomes on the UI thread, keyed by the task's id.
 */
package com.fenroro.myivsion;

public interface UrlRetrieveTaskInterface {
    void urlRetrievedSuccessfully(String id, String url, String contents);
    void urlRetrievalFailedWithStatusCode(String id, int statusCode);
    void urlRetrievalNoContents(String id, String url);
}
