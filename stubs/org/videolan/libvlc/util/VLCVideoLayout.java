/*
 * Stand-in for libVLC's video layout: a plain ViewGroup the player attaches to.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        super(context);
    }
}
