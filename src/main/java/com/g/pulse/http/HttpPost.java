/*
 * Runs one POST request off the main thread and reports the body or a failure through an
 * HttpResponse callback. post checks the mode, then starts a PostAsyncTask that hands the URL and
 * parameters to HttpPostSupport or HttpsPostSupport in the background. The result comes back in
 * onPostExecute through callback. Any exception in the background becomes a null result, and null
 * is the only thing reported as HTTP_CONNECTION_FAIL.
 */
package com.g.pulse.http;

import android.os.AsyncTask;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URL;

public class HttpPost
{
    @IntDef({HTTP, HTTPS})
    @Retention(RetentionPolicy.SOURCE)
    public @interface HttpMode
    {
    }

    public final static int HTTP = 0;
    public final static int HTTPS = 1;

    /**
     * Post data to server.
     *
     * @param URL    post url
     * @param params Object: PostParameters[] | String
     * @param type   Http type: HTTP or HTTPS
     * @param resp   a callback for {@link HttpResponse}
     * @throws IllegalArgumentException if type is not HTTP or HTTPS
     */
    public static void post(@NonNull URL URL, @NonNull Object params, @HttpMode int type,
                            @NonNull HttpResponse resp) throws IllegalArgumentException, NullPointerException
    {
        // Only 0 and 1 pass, so the background task always matches one of its two branches.
        if (type < 0 || type > 1)
        {
            throw new IllegalArgumentException("type must be equal to HTTP(0) or HTTPS(1),your type = " + type);
        }

        PostAsyncTask post = new PostAsyncTask(URL, params, type, resp);
        post.execute();
    }

    private static class PostAsyncTask extends AsyncTask<Void, Void, String>
    {
        private URL URL;
        private Object params;
        private int type;
        private HttpResponse response;

        public PostAsyncTask(URL URL, Object params, int type, HttpResponse response)
        {
            this.URL = URL;
            this.params = params;
            this.type = type;
            this.response = response;
        }

        @Override
        protected String doInBackground(Void... params)
        {
            // Stays null when the request throws, which onPostExecute reports as a connection
            // failure.
            String data = null;

            try
            {
                if (type == HTTP)
                {
                    data = HttpPostSupport.PostWithResponse(URL, this.params);
                }
                else if (type == HTTPS)
                {
                    data = HttpsPostSupport.PostWithResponse(URL, this.params);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return data;
        }

        @Override
        protected void onPostExecute(String str)
        {
            // Runs on the main thread. An empty response body is non-null, so it still counts as
            // HTTP_SUCCESS.
            callback(response, str, (str != null) ? HttpResponse.HTTP_SUCCESS : HttpResponse
                    .HTTP_CONNECTION_FAIL);
        }
    }

    /**
     * Skips the call silently when no callback was given.
     */
    private static void callback(HttpResponse response, String data, int state)
    {
        if (response != null)
            response.onResponse(data, state);
    }

    public interface HttpResponse
    {
        int HTTP_SUCCESS = 0;
        int HTTP_CONNECTION_FAIL = 1;

        void onResponse(String data, int state);
    }
}
