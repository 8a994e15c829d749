/*
 * Stand-in for libVLC's Media (no decoder here). open reads the whole source, an http(s) URL, a
 * file or a file descriptor, and counts the bytes in its stats. It has one video track and one
 * audio track, and it treats each byte read as one millisecond of playback, so its length is
 * the byte count and its video bitrate 8000 bit/s.
 */
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.IMedia;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Media implements IMedia {
    public final LibVLC libVlc;
    public final Uri uri;
    public final FileDescriptor descriptor;
    public final List<String> options = new ArrayList<>();
    public final List<IMedia.Slave> slaves = new ArrayList<>();
    public final IMedia.Stats stats = new IMedia.Stats();
    public boolean opened;

    public Media(LibVLC libVlc, Uri uri) {
        this.libVlc = libVlc;
        this.uri = uri;
        this.descriptor = null;
    }

    public Media(LibVLC libVlc, FileDescriptor descriptor) {
        this.libVlc = libVlc;
        this.uri = null;
        this.descriptor = descriptor;
    }

    public void addOption(String option) {
        options.add(option);
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        options.add(enabled ? (force ? ":codec=mediacodec_ndk" : ":codec=any") : ":codec=avcodec");
    }

    public void addSlave(IMedia.Slave slave) {
        slaves.add(slave);
    }

    /** Reads the whole source once; throws when it can't be opened or read. */
    void open() throws IOException {
        if (opened) return;
        InputStream input;
        if (descriptor != null) {
            input = new FileInputStream(descriptor);
        } else if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
            input = new URL(uri.toString()).openStream();
        } else {
            input = new FileInputStream("file".equalsIgnoreCase(uri.getScheme()) ? uri.getPath() : uri.toString());
        }
        try {
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) >= 0; ) {
                stats.readBytes += read;
            }
        } finally {
            if (descriptor == null) input.close();
        }
        opened = true;
    }

    @Override
    public IMedia.Stats getStats() {
        return stats;
    }

    @Override
    public int getTrackCount() {
        return opened ? 2 : 0;
    }

    @Override
    public IMedia.Track getTrack(int index) {
        if (!opened) return null;
        return index == 0 ? new IMedia.Track(1, 0, 8000) : index == 1 ? new IMedia.Track(0, 1, 0) : null;
    }

    @Override
    public void release() {
    }
}
