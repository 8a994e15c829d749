/*
 * Holds one cached block of the range cache: its index, starting byte offset, length in bytes and
 * the file that holds its data. Instances are immutable, and equality and hashing use all four
 * fields, so two blocks describing the same range in the same file are interchangeable as keys.
 */
package app.cache;

import java.io.File;

public final class CachedBlock {
    public final long index;
    public final long start;
    public final long length;
    public final File file;

    public CachedBlock(long index, long start, long length, File file) {
        this.index = index;
        this.start = start;
        this.length = length;
        this.file = file;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CachedBlock)) {
            return false;
        }
        
        CachedBlock that = (CachedBlock) other;
        if (this.index != that.index) return false;
        if (this.start != that.start) return false;
        if (this.length != that.length) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.file, that.file)) return false;
        
        return true;
    }

    @Override
    public final int hashCode() {
        // Fields are folded in declaration order as 31 times the hash so far plus the next field's
        // hash, which keeps equal blocks with equal hashes.
        int hash = Long.hashCode(this.index);
        hash = (hash * 31) + Long.hashCode(this.start);
        hash = (hash * 31) + Long.hashCode(this.length);
        hash = (hash * 31) + this.file.hashCode();
        return hash;
    }

    @Override
    public final String toString() {
        return "CachedBlock(index=" + this.index + ", start=" + this.start + ", length=" + this.length + ", file=" + this.file + ")";
    }
}
