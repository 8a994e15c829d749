/*
 * Stand-in for libVLC's instance (the served AAR holds only native Android code). It keeps the
 * options it was given; Media and MediaPlayer do the work.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    public final Context context;
    public final List<String> options;
    public boolean released;

    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = options;
    }

    public void release() {
        released = true;
    }
}
