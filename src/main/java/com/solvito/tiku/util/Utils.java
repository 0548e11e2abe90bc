package com.solvito.tiku.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class Utils {

    /** The display options every image of the app is loaded with. */
    public static DisplayImageOptions options = DisplayImageOptions.createSimple();
}
