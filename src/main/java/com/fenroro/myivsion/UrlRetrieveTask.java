/*
 * Fetches a URL with an HTTP GET off the UI thread, reads the body as a string, and reports one
 * outcome to the delegate, tagged with the id given at construction. The caller starts it with the
 * URL and a timeout in milliseconds as two strings. doInBackground stores the URL and body in
 * fields, and onPostExecute, on the UI thread, reads them and sorts the response by status code
 * into failure, success or no contents. A request that gets no response at all is reported from
 * doInBackground with status -1.
 */
package com.fenroro.myivsion;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import junit.framework.Assert;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UrlRetrieveTask extends AsyncTask<String, Void, HttpResponse> {
    private static final String TAG = "UrlRetrieveTask";
    public String id; // identifies this task in delegate callbacks
    private UrlRetrieveTaskInterface delegate;
    private String url;
    /**
     * Milliseconds, used for both the connect and read timeouts; 0 means no limit.
     */
    private int timeout = 0;
    /**
     * Written on the background thread and read by onPostExecute; it stays null when the body
     * could not be read as a string.
     */
    private String contents;

    public UrlRetrieveTask(UrlRetrieveTaskInterface delegate, String associatedId) {
        this.delegate = delegate;
        this.id = associatedId;
    }
    /**
     * params[0] is the URL and params[1] is the timeout as a decimal string. Fewer than two params
     * throws ArrayIndexOutOfBoundsException, and a non-numeric timeout throws
     * NumberFormatException.
     */
    protected HttpResponse doInBackground( String... params) {
        Log.i(TAG, "doInBackground("+params[0] + params[1] +") BEGIN");

        url = params[0];
        timeout = Integer.parseInt(params[1]);
        HttpParams httpParameters = new BasicHttpParams();
        // The same value limits both the connection setup and each wait for data; for example,
        // "5000" allows up to 5 seconds for each.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
        HttpConnectionParams.setSoTimeout(httpParameters, timeout);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpGet httpGet = new HttpGet(url);
        HttpResponse response = null;
        // Becomes false if either the request or the body read fails.
        boolean result = true;

        try {
            response = httpClient.execute(httpGet);
            Log.d("Http Response:", response.toString());
        } catch (ClientProtocolException ex) {
            result = false;
        } catch (IOException ex) {
            result = false;
        }

        if (result) {
            try {
                // BasicResponseHandler returns the body for status codes below 300 and throws
                // HttpResponseException otherwise. For a 302 or 404, contents therefore stays null
                // while response stays set. It returns null when a 2xx response has no entity.
                ResponseHandler responseHandler = new BasicResponseHandler();
                contents =  (String)responseHandler.handleResponse(response);
            } catch (HttpResponseException ex) {
                result = false;
            } catch (IOException ex) {
                result = false;
            }
        }
        // The body has been read, so the client's connections are released.
        httpClient.getConnectionManager().shutdown();

        // Only a request that got no response is reported here; onPostExecute reports the others
        // by their status code, so each task reports once.
        if (!result && response == null) {
            Helper.sharedInstance().getMainActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Assert.assertNotNull(delegate);
                    delegate.urlRetrievalFailedWithStatusCode(id, -1);
                }
            });
        }

        Log.i(TAG, "doInBackground("+url+") END");
        // The response is returned even when the body read failed, so onPostExecute can classify
        // it by status code.
        return response;
    }
    // Runs on the UI thread after doInBackground
    protected void onPostExecute(HttpResponse response) {
        Log.i(TAG, "onPostExecute()");
        // This branch only logs, because the missing response was already reported with -1 from
        // doInBackground.
        if (response == null) {
            Log.i(TAG, "onPostExecute() WARNING: Connection failed for url '" + url + "'");
        } else {
            int statusCode = response.getStatusLine().getStatusCode();
            Log.i(TAG, "onPostExecute() url '" + url + "' returned with '" + response.getStatusLine() + "'");

            boolean connectionFailed = false;
            // Every status from 400 to 599 counts as a failure, as does 0. For example, 403 or 500
            // reports failure with that code, a 302 falls through with contents null to
            // urlRetrievalNoContents, and a 200 with a body goes to urlRetrievedSuccessfully.
            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                connectionFailed = true;
            } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                connectionFailed = true;
            } else if (statusCode == 0) {
                // failed to connect to the server
                connectionFailed = true;
            } else if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST && statusCode <= 599) {
                // other fatal errors
                connectionFailed = true;
            }

            if (connectionFailed) {
                Log.i(TAG, "onPostExecute() WARNING: Connection failed for url '" + url + "', status is '" + response.getStatusLine() + "'");
                Assert.assertNotNull(delegate);
                delegate.urlRetrievalFailedWithStatusCode(id, statusCode);
            } else if (contents != null) {
                Assert.assertNotNull(delegate);
                delegate.urlRetrievedSuccessfully(id, url, contents);
            } else {
                Log.i(TAG, "onPostExecute() Contents is null");
                Assert.assertNotNull(delegate);
                delegate.urlRetrievalNoContents(id, url);
            }
        }
    }
}
