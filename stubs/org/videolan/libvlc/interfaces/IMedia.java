/*
 * Stand-in for libVLC's media interface, with only the parts the player code reads.
 */
package org.videolan.libvlc.interfaces;

public interface IMedia {
    Stats getStats();

    int getTrackCount();

    Track getTrack(int index);

    void release();

    class Stats {
        public long readBytes;
    }

    /**
     * Holds only type, id and bitrate; libVLC's Track also carries codec and language.
     */
    class Track {
        public final int type;
        public final int id;
        public final int bitrate;

        public Track(int type, int id, int bitrate) {
            this.type = type;
            this.id = id;
            this.bitrate = bitrate;
        }
    }

    class Slave {
        public final int type;
        public final int priority;
        public final String uri;

        public Slave(int type, int priority, String uri) {
            this.type = type;
            this.priority = priority;
            this.uri = uri;
        }
    }
}
