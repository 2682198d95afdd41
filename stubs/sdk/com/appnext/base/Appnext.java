package com.appnext.base;

import android.content.Context;

/**
 * Stand-in for the Appnext SDK: there is no ad server here, so there is nothing to set up.
 */
public class Appnext {

    public static void init(Context context) {
    }
}
