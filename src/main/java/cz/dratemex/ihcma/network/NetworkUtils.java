/*
 * Holds one Volley request queue for the application, created on first use of INSTANCE.
 * makeRequest enqueues a string GET request whose callbacks go to the given listeners.
 */
package cz.dratemex.ihcma.network;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import cz.dratemex.ihcma.ITPMApplication;

public enum NetworkUtils {
    INSTANCE;

    public void makeRequest(String urlToCall, Response.Listener<String> l, Response.ErrorListener errorListener) {
        StringRequest sg = new StringRequest(urlToCall, l, errorListener);
        mQueue.add(sg);
    }

    public RequestQueue mQueue;

    private NetworkUtils() {
        // Uses the application context, so the queue is not tied to any single screen.
        mQueue = Volley.newRequestQueue(ITPMApplication.getApplication());
    }
}
