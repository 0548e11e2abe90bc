/*
 * Stand-in for the Gensee SDK's chat resources, which can't be had here: this program shows no
 * chat, so there is nothing to load.
 */
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {

    public static void initChatResource(Context context) {
    }
}
