/*
 * Sorts Volley errors with instanceof checks: NetworkError or NoConnectionError count as network
 * problems, and ServerError or AuthFailureError count as server problems.
 */
package com.garvevik.wenkor.common.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;

public class VolleyErrorHelper {

    /**
     * checks if error is Network problem
     */
    private static boolean isNetworkProblem(Object error) {
        return (error instanceof NetworkError) || (error instanceof NoConnectionError);
    }

    /**
     * Checks if error is Server problem
     */
    private static boolean isServerProblem(Object error) {
        return (error instanceof ServerError) || (error instanceof AuthFailureError);
    }
}
