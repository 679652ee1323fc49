/*
 * Collects recent audio files that look like call recordings and returns them as maps with name,
 * path, size and modified keys. It first queries MediaStore's external audio table, then walks a
 * fixed list of recorder folders up to one level deep. Both passes share one set of seen paths, so
 * a file found twice is listed once. Both apply the same size floor and optional time cutoff, but
 * only the MediaStore pass honours callFolderOnly and stops early at count. The merged list is
 * ordered with ModifiedComparator and then cut to count.
 */
package app.calls;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import app.telephony.CompanionHelper;

import com.mivolix.callingcrm.flutter_companion.MainActivity;

import collections.ListJoiner;
import collections.MapBuilder;

import checks.Preconditions;
import core.Pair;
import text.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;

/** Scans MediaStore and common recorder folders for call recording audio files. */
public final class RecordingFinder {

    /**
     * Matched as plain substrings of the lowercased MediaStore path when callFolderOnly is set,
     * which is why every entry is lowercase; for example ".../MIUI/sound_recorder/call_rec/a.m4a"
     * qualifies through "call" alone.
     */
    public static final List callFolderKeywords = Arrays.asList(new String[]{
        "call",
        "callrec",
        "call_rec",
        "phonerecord",
        "sound_recorder",
        "acr",
        "cubecall",
        "voice recorder",
        "voicerecorder",
        "recordings"
    });
    /**
     * Lowercase, without a leading dot; each candidate's extension is lowercased with Locale.ROOT
     * before lookup, so "A.M4A" is accepted.
     */
    public static final Set audioExtensions = CompanionHelper.setOf(new String[]{"m4a", "mp3", "aac", "wav", "amr", "3gp", "3gpp", "ogg", "opus", "flac"});

    /**
     * count caps the result and must not be negative. includeDownloads adds the Download
     * folder to the scan. callFolderOnly filters MediaStore rows by callFolderKeywords.
     * sinceTimestamp is in milliseconds, and 0 or less turns the time filter off.
     */
    public static List findRecordings(Context context, int count, boolean includeDownloads, boolean callFolderOnly, long sinceTimestamp) {
        Set extensions = audioExtensions;
        ArrayList results = new ArrayList();
        // MediaStore rows record their _data path and folder files their absolute path; any path
        // already present is skipped.
        HashSet seenPaths = new HashSet();
        try {
            String[] projection = {"_id", "_data", "_display_name", "_size", "date_modified"};
            String selection = sinceTimestamp > 0 ? "date_modified >= ?" : null;
            String[] selectionArgs = null;
            if (sinceTimestamp > 0) {
                selectionArgs = new String[1];
                // date_modified is stored in seconds; start 5 seconds earlier
                long sinceSeconds = (sinceTimestamp / 1000) - 5;
                if (sinceSeconds < 0) {
                    sinceSeconds = 0;
                }
                selectionArgs[0] = String.valueOf(sinceSeconds);
            }
            // Any failure here or while reading rows, such as missing storage permission, is
            // swallowed by the outer catch. Rows already added stay, and the folder scan still
            // runs.
            Cursor cursorQuery = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, "date_modified DESC");
            if (cursorQuery != null) {
                try (Cursor cursor = cursorQuery) {
                    // getColumnIndex returns -1 for an absent column, so each read below falls
                    // back to an empty string or 0 instead of throwing.
                    int dataColumn = cursor.getColumnIndex("_data");
                    int nameColumn = cursor.getColumnIndex("_display_name");
                    int sizeColumn = cursor.getColumnIndex("_size");
                    int modifiedColumn = cursor.getColumnIndex("date_modified");
                    while (cursor.moveToNext()) {
                        // With count 0 or negative, nothing is added here. The folder pass has no
                        // such cap, so the final trim happens at the end.
                        if (results.size() >= count) {
                            break;
                        }
                        String path = dataColumn >= 0 ? cursor.getString(dataColumn) : null;
                        if (path == null) {
                            path = "";
                        }
                        String displayName = nameColumn >= 0 ? cursor.getString(nameColumn) : null;
                        if (displayName == null) {
                            displayName = "";
                        }
                        long size = sizeColumn >= 0 ? cursor.getLong(sizeColumn) : 0L;
                        // Stored seconds are scaled to milliseconds to match File.lastModified and
                        // sinceTimestamp; 12 becomes 12,000.
                        long modified = modifiedColumn >= 0 ? cursor.getLong(modifiedColumn) * 1000 : 0L;
                        // The extension comes from the display name when there is one, otherwise
                        // from the file name in the path.
                        String name = displayName.length() > 0 ? displayName : (path.length() > 0 ? new File(path).getName() : "");
                        String extension = StringUtils.extension(name).toLowerCase(Locale.ROOT);
                        if (!extensions.contains(extension) || path.length() == 0 || seenPaths.contains(path)) {
                            continue;
                        }
                        if (callFolderOnly) {
                            String lowerPath = path.toLowerCase(Locale.ROOT);
                            boolean inCallFolder = false;
                            Iterator keywordIterator = callFolderKeywords.iterator();
                            while (keywordIterator.hasNext()) {
                                if (StringUtils.contains(lowerPath, (String) keywordIterator.next())) {
                                    inCallFolder = true;
                                    break;
                                }
                            }
                            if (!inCallFolder) {
                                continue;
                            }
                        }
                        File file = new File(path);
                        // Drops rows whose file is gone from disk and files of 512 bytes or less.
                        if (file.exists() && file.length() > 512) {
                            if (modified <= 0) {
                                modified = file.lastModified();
                            }
                            // Exact cutoff on the second-truncated value. With sinceTimestamp
                            // 12,345, a row dated 12 s (12,000 ms) passed the SQL window but is
                            // rejected here.
                            if (sinceTimestamp <= 0 || modified >= sinceTimestamp) {
                                seenPaths.add(path);
                                // MediaStore's _size is preferred; a zero or absent size falls
                                // back to the length on disk.
                                results.add(MapBuilder.mapOf(new Pair[]{new Pair("name", name), new Pair("path", path), new Pair("size", Long.valueOf(size > 0 ? size : file.length())), new Pair("modified", Long.valueOf(modified))}));
                            }
                        }
                    }
                }
            }
        } catch (Exception unused) {
        }
        // Order matters. A specific folder such as Recordings/Call is scanned before its parent
        // Recordings, whose one-level walk reaches the same files again; seenPaths keeps the first
        // entry.
        ArrayList folders = new ArrayList(Arrays.asList(new File[]{new File(Environment.getExternalStorageDirectory(), "Recordings/Call"), new File(Environment.getExternalStorageDirectory(), "Recordings/Call Recordings"), new File(Environment.getExternalStorageDirectory(), "Recordings/Phone"), new File(Environment.getExternalStorageDirectory(), "Recordings"), new File(Environment.getExternalStorageDirectory(), "MIUI/sound_recorder/call_rec"), new File(Environment.getExternalStorageDirectory(), "MIUI/sound_recorder"), new File(Environment.getExternalStorageDirectory(), "MIUI/sound_rec"), new File(Environment.getExternalStorageDirectory(), "Sounds/Call"), new File(Environment.getExternalStorageDirectory(), "Sounds"), new File(Environment.getExternalStorageDirectory(), "Voice Recorder"), new File(Environment.getExternalStorageDirectory(), "VoiceRecorder"), new File(Environment.getExternalStorageDirectory(), "Record/Call"), new File(Environment.getExternalStorageDirectory(), "Record"), new File(Environment.getExternalStorageDirectory(), "PhoneRecord"), new File(Environment.getExternalStorageDirectory(), "CallRecordings"), new File(Environment.getExternalStorageDirectory(), "Audio/CallRecordings"), new File(Environment.getExternalStorageDirectory(), "Audio/Recordings"), new File(Environment.getExternalStorageDirectory(), "Music/Recordings/Call Recordings"), new File(Environment.getExternalStorageDirectory(), "Music/Recordings"), new File(Environment.getExternalStorageDirectory(), "Truecaller/Call Recordings"), new File(Environment.getExternalStorageDirectory(), "CallRecorder"), new File(Environment.getExternalStorageDirectory(), "CubeCallRecorder"), new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Recordings")}));
        if (includeDownloads) {
            folders.add(new File(Environment.getExternalStorageDirectory(), "Download"));
        }
        // DIRECTORY_RECORDINGS exists from API 31. These folders may overlap ones already listed,
        // and seenPaths absorbs the repeats.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RECORDINGS);
            folders.add(externalStoragePublicDirectory);
            folders.add(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RECORDINGS), "Call"));
            folders.add(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RECORDINGS), "Phone"));
        }
        Iterator folderIterator = folders.iterator();
        while (folderIterator.hasNext()) {
            File folder = (File) folderIterator.next();
            try {
                // Each folder has its own try, so one unreadable folder does not stop the rest.
                if (folder.exists() && folder.isDirectory()) {
                    // Files directly in the folder plus files one level down
                    ArrayList candidates = new ArrayList();
                    // listFiles returns null when the directory cannot be read, which is treated
                    // as empty.
                    File[] entries = folder.listFiles();
                    if (entries != null) {
                        for (File entry : entries) {
                            if (entry.isFile()) {
                                candidates.add(entry);
                            } else if (entry.isDirectory()) {
                                File[] subEntries = entry.listFiles();
                                if (subEntries != null) {
                                    ArrayList subFiles = new ArrayList();
                                    for (File subEntry : subEntries) {
                                        if (subEntry.isFile()) {
                                            subFiles.add(subEntry);
                                        }
                                    }
                                    candidates.addAll(subFiles);
                                }
                            }
                        }
                    }
                    Iterator candidateIterator = candidates.iterator();
                    while (candidateIterator.hasNext()) {
                        File candidate = (File) candidateIterator.next();
                        // Same 512-byte floor and millisecond cutoff as the MediaStore pass;
                        // callFolderOnly is not applied to these files.
                        if (candidate.length() > 512 && !seenPaths.contains(candidate.getAbsolutePath()) && (sinceTimestamp <= 0 || candidate.lastModified() >= sinceTimestamp)) {
                            String name = candidate.getName();
                            String extension = StringUtils.extension(name).toLowerCase(Locale.ROOT);
                            // Unlike the MediaStore pass, a file with no extension at all is also
                            // accepted.
                            if (extensions.contains(extension) || extension.length() == 0) {
                                seenPaths.add(candidate.getAbsolutePath());
                                results.add(MapBuilder.mapOf(new Pair[]{new Pair("name", candidate.getName()), new Pair("path", candidate.getAbsolutePath()), new Pair("size", Long.valueOf(candidate.length())), new Pair("modified", Long.valueOf(candidate.lastModified()))}));
                            }
                        }
                    }
                }
            } catch (Exception unused) {
            }
        }
        List sorted = ListJoiner.sortedWith(results, new ModifiedComparator(0));
        // The negative-count check runs only after both scans have finished.
        if (count < 0) {
            Preconditions.throwIllegalArgument("Requested element count ", count, " is less than zero.");
            return null;
        }
        List empty = Collections.emptyList();
        if (count == 0) {
            return empty;
        }
        // When every result fits, the whole sorted list is returned.
        if (count >= sorted.size()) {
            return ListJoiner.toList(sorted);
        }
        if (count == 1) {
            if (sorted.isEmpty()) {
                throw new NoSuchElementException("List is empty.");
            }
            return CompanionHelper.listOf(sorted.get(0));
        }
        // Takes the first count entries in sorted order; for example, 7 results and count 3 keep
        // entries 0, 1 and 2.
        ArrayList taken = new ArrayList(count);
        Iterator sortedIterator = sorted.iterator();
        int takenCount = 0;
        while (true) {
            if (!sortedIterator.hasNext()) {
                break;
            }
            taken.add(sortedIterator.next());
            takenCount++;
            if (takenCount == count) {
                break;
            }
        }
        int takenSize = taken.size();
        // An empty result yields the shared empty list and a single one yields
        // CompanionHelper.listOf.
        return takenSize == 0 ? empty : takenSize != 1 ? taken : CompanionHelper.listOf(taken.get(0));
    }

    /**
     * Returns up to limit entries from all sources, Download folder included, with no keyword
     * filter and no time cutoff.
     */
    public static List recentRecordings(MainActivity activity, int limit) {
        return findRecordings(activity, limit, true, false, 0L);
    }
}
