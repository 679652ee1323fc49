/*
 * Orders recordings newest first: mode 0 compares RecordingFinder's maps by their "modified"
 * value, mode 1 compares Files by lastModified.
 */
package app.calls;

import java.io.File;
import java.util.Comparator;
import java.util.Map;

public final class ModifiedComparator implements Comparator {
    public final int mode;

    public ModifiedComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Object first, Object second) {
        if (mode == 0) {
            return Long.compare((Long) ((Map) second).get("modified"), (Long) ((Map) first).get("modified"));
        }
        return Long.compare(((File) second).lastModified(), ((File) first).lastModified());
    }
}
