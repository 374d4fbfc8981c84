/*
 * Keeps an ordered list of tracks with a cursor that move() steps through, in list order or in a
 * shuffled index array made when first needed, wrapping at the ends only when all tracks repeat.
 * PlaylistBuilder gathers entries from four parallel string arrays and can replace each feed entry
 * with the items of an RSS document fetched over HTTP; build() then copies its fields and items
 * into a new Playlist. PlaylistLoader writes a Playlist to private storage as JSON through toJson,
 * and reads it back through fromJson. The builder and the loader keep their progress in volatile
 * fields, so another thread can watch them and cancel them.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import com.dalvitix.dev27.yorubabibleaudio.AudioItem.TrackType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with a cursor (the current index), a playlist mode (sequential or
 * shuffled play order) and a repeat mode. Rows and indexes always follow the list order; shuffle
 * changes only the order that next() and previous() walk.
 *
 * Made by {@link PlaylistBuilder} from the screen's four parallel track arrays, or read back by
 * {@link PlaylistLoader} from the playlist file that a playlist manager saved.
 */
public class Playlist {

    /**
     * move() checks only for ALL_TRACKS, which wraps the cursor at either end; under OFF and
     * ONE_TRACK a step past an end leaves the cursor where it is.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Under SHUFFLE, move() walks the order array instead of the list, and calls shuffle() first
     * if that array is missing.
     */
    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    /** Why the cursor moves on. A manual advance moves on even when one track repeats. */
    public enum AdvanceReason { MANUAL }

    /** The owner activity's class name: the same id means the same playlist. */
    public String id;
    /** The asset folder that bundled track files live in. */
    public String folder;
    /**
     * Neither mode is stored in the playlist file, so a playlist read by fromJson starts with
     * these defaults until something sets them.
     */
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player state the rows show. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    // Descriptive fields that the playlist managers copy from a playlist into its expansion;
    // they travel in the playlist file.
    public String title, description, language, author, category, name, version, subtitle, source, copyright;
    /**
     * Each of these fields has a metadata key of the same name, which toJson writes and
     * readMetadata reads, and build() fills it from the builder field of the same name (path comes
     * from remotePath). A new field needs all three places, or it is lost on a round trip.
     */
    public String baseUrl, artwork, album, artworkUrl, baseDirectory, bookPath, created, creationTime;
    public String currentTrack, dateBase, defaultMediaType, extension, extras, fileBasePath, fileNamePrefix;
    public String generation, genre, group, host, iconUri, imageName, imageUrl, macroType, microType, path;
    public String playlistDescription, playlistName, playlistTitle, prependedMessage, publisher;
    public String resourcePrefix, shortPrefix, shuffleMode, siteId, siteName, sortOrder, sourcePath;
    public String sourceServer, tag, targetPath, totalTracks, trackPosition, typeId, typeName, url, urlBase;
    public String wifiOnly, year;

    /**
     * Only fromJson and PlaylistBuilder.build fill this list, and nothing in this class removes an
     * entry, so an index keeps pointing at the same track.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * setCurrentIndex stores any value unchecked; the getters treat an out-of-range value like -1
     * and return null.
     */
    private int currentIndex = -1;
    /** The shuffled play order (track indexes), or null for list order. */
    private int[] order;

    Playlist() {
    }

    /** No preparation is needed before comparing playlists. */
    public static void sync() {
    }

    /**
     * True when an entry of the track arrays is a feed with an address, i.e. the list has to be
     * expanded (over the network) before it can be shown.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Only the types and files arrays are read; files needs at least as many entries as types,
        // because files[i] is read for every type entry.
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length; i++) {
            // A feed entry with an empty file string is not counted, so a list whose feed entries
            // all lack an address gives false.
            if (TrackType.fromWord(types[i]) == TrackType.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        // Every getter goes through this bounds check, so -1 or an index past the end yields null,
        // not an exception.
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null if there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test makes the answer false for -1 even when there is no current track.
        return index != -1 && index == currentIndex;
    }

    /** The index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares references, not contents, so an equal copy of a listed item is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first item with this URI, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Entries with a null uri are skipped, and equals(null) is false, so indexOfUri(null)
            // is always -1.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist (same id), possibly another instance; other may be null. */
    public boolean isSamePlaylist(Playlist other) {
        // Two distinct playlists that both have a null id do not count as the same.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** The very same instance. */
    public boolean matches(Object other) {
        return other == this;
    }

    /** Makes a new random play order. */
    public void shuffle() {
        // Boxes the indexes 0..size-1 so Collections.shuffle can permute them, then unboxes them
        // into a new array; with 3 tracks the result might be {2, 0, 1}, so track 2 plays first.
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        // The old order is replaced but currentIndex is kept, so the next step starts from the
        // current track's place in the new order.
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /** True for the same instance, or for lists whose play order is the same. */
    public boolean hasSameOrder(Playlist other) {
        // Arrays.equals counts two null arrays as equal, so two unshuffled playlists have the same
        // order; one null and one shuffled array do not.
        return other == this || (other != null && Arrays.equals(order, other.order));
    }

    /**
     * Moves the cursor to the next track of the play order. With no current track it moves to the
     * first one; after the last one it wraps around only when all tracks repeat.
     */
    public void next(AdvanceReason reason) {
        // next and previous differ only in the sign of the step passed to move.
        move(1);
    }

    /** Moves the cursor back; before the first track it wraps around only when all tracks repeat. */
    public void previous() {
        move(-1);
    }

    /**
     * Turns the cursor into a position in the play order, steps it, applies the rule for the ends,
     * and turns the position back into a track index.
     */
    private void move(int step) {
        int count = items.size();
        // An empty list leaves the cursor as it is, possibly -1.
        if (count == 0) {
            return;
        }
        boolean shuffled = playlistMode == PlaylistMode.SHUFFLE;
        if (shuffled && order == null) {
            shuffle();
        }
        // With no valid current track the step is ignored and the cursor lands on position 0, for
        // next and previous alike: track 0 in list order, order[0] when shuffled.
        int position = 0;
        if (isValidIndex(currentIndex)) {
            position = positionOf(currentIndex, shuffled) + step;
            // Example with 4 tracks in list order: next from index 3 gives position 4. Under
            // ALL_TRACKS that becomes 0; under the other modes the method returns and the cursor
            // stays at 3.
            if (position < 0 || position >= count) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return;
                }
                // Adding count first keeps the result non-negative, because Java's % takes the
                // sign of its left operand: previous from 0 gives (-1 + 4) % 4 = 3.
                position = (position + count) % count;
            }
        }
        // Shuffled positions map back through order: with order {2, 0, 1} and track 0 current
        // (position 1), next gives position 2, which is track 1.
        currentIndex = shuffled ? order[position] : position;
    }

    private int positionOf(int index, boolean shuffled) {
        if (shuffled) {
            for (int position = 0; position < order.length; position++) {
                if (order[position] == index) {
                    return position;
                }
            }
        }
        // In list order a track's position equals its index; the index is also returned as it is
        // when it does not appear in order.
        return index;
    }

    // The playlist file (JSON):
    // {"timestamp": save time in ms, "id": ..., "folder": ..., "metadata": {"title": ..., ...},
    //  "tracks": [{"type": "asset"|"remote"|"stream"|"feed", "uri": ..., "title": ...,
    //              "description": ...}, ...]}
    // The modes are not stored: the screens set them from their preferences after loading.

    private JSONObject toJson(long timestamp) throws JSONException {
        // putOpt leaves out a key whose value is null; text() reads an absent key back as null, so
        // null fields survive the round trip.
        JSONObject json = new JSONObject();
        // load requires this key: its getLong fails the whole file when the key is missing.
        json.put("timestamp", timestamp);
        json.putOpt("id", id);
        json.putOpt("folder", folder);
        JSONObject metadata = new JSONObject();
        metadata.putOpt("title", title);
        metadata.putOpt("description", description);
        metadata.putOpt("language", language);
        metadata.putOpt("author", author);
        metadata.putOpt("category", category);
        metadata.putOpt("name", name);
        metadata.putOpt("version", version);
        metadata.putOpt("subtitle", subtitle);
        metadata.putOpt("source", source);
        metadata.putOpt("copyright", copyright);
        metadata.putOpt("baseUrl", baseUrl);
        metadata.putOpt("artwork", artwork);
        metadata.putOpt("album", album);
        metadata.putOpt("artworkUrl", artworkUrl);
        metadata.putOpt("baseDirectory", baseDirectory);
        metadata.putOpt("bookPath", bookPath);
        metadata.putOpt("created", created);
        metadata.putOpt("creationTime", creationTime);
        metadata.putOpt("currentTrack", currentTrack);
        metadata.putOpt("dateBase", dateBase);
        metadata.putOpt("defaultMediaType", defaultMediaType);
        metadata.putOpt("extension", extension);
        metadata.putOpt("extras", extras);
        metadata.putOpt("fileBasePath", fileBasePath);
        metadata.putOpt("fileNamePrefix", fileNamePrefix);
        metadata.putOpt("generation", generation);
        metadata.putOpt("genre", genre);
        metadata.putOpt("group", group);
        metadata.putOpt("host", host);
        metadata.putOpt("iconUri", iconUri);
        metadata.putOpt("imageName", imageName);
        metadata.putOpt("imageUrl", imageUrl);
        metadata.putOpt("macroType", macroType);
        metadata.putOpt("microType", microType);
        metadata.putOpt("path", path);
        metadata.putOpt("playlistDescription", playlistDescription);
        metadata.putOpt("playlistName", playlistName);
        metadata.putOpt("playlistTitle", playlistTitle);
        metadata.putOpt("prependedMessage", prependedMessage);
        metadata.putOpt("publisher", publisher);
        metadata.putOpt("resourcePrefix", resourcePrefix);
        metadata.putOpt("shortPrefix", shortPrefix);
        metadata.putOpt("shuffleMode", shuffleMode);
        metadata.putOpt("siteId", siteId);
        metadata.putOpt("siteName", siteName);
        metadata.putOpt("sortOrder", sortOrder);
        metadata.putOpt("sourcePath", sourcePath);
        metadata.putOpt("sourceServer", sourceServer);
        metadata.putOpt("tag", tag);
        metadata.putOpt("targetPath", targetPath);
        metadata.putOpt("totalTracks", totalTracks);
        metadata.putOpt("trackPosition", trackPosition);
        metadata.putOpt("typeId", typeId);
        metadata.putOpt("typeName", typeName);
        metadata.putOpt("url", url);
        metadata.putOpt("urlBase", urlBase);
        metadata.putOpt("wifiOnly", wifiOnly);
        metadata.putOpt("year", year);
        json.put("metadata", metadata);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            // This uses put rather than putOpt, and word() is called on item.type, so every item
            // needs a non-null type.
            track.put("type", item.type.word());
            track.putOpt("uri", item.uri);
            track.putOpt("title", item.title);
            track.putOpt("description", item.description);
            tracks.put(track);
        }
        json.put("tracks", tracks);
        return json;
    }

    /**
     * metadata, tracks and each track's type are required; a missing one throws JSONException,
     * which load reports as a malformed file. Other missing keys come back as null.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = text(json, "id");
        playlist.folder = text(json, "folder");
        playlist.readMetadata(json.getJSONObject("metadata"));
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            // The type word goes back through TrackType.fromWord, the same mapping that the track
            // arrays use.
            playlist.items.add(new AudioItem(TrackType.fromWord(track.getString("type")), text(track, "uri"),
                    text(track, "title"), text(track, "description")));
        }
        return playlist;
    }

    private void readMetadata(JSONObject metadata) {
        // Every field is assigned, so a key missing from the file sets its field to null.
        title = text(metadata, "title");
        description = text(metadata, "description");
        language = text(metadata, "language");
        author = text(metadata, "author");
        category = text(metadata, "category");
        name = text(metadata, "name");
        version = text(metadata, "version");
        subtitle = text(metadata, "subtitle");
        source = text(metadata, "source");
        copyright = text(metadata, "copyright");
        baseUrl = text(metadata, "baseUrl");
        artwork = text(metadata, "artwork");
        album = text(metadata, "album");
        artworkUrl = text(metadata, "artworkUrl");
        baseDirectory = text(metadata, "baseDirectory");
        bookPath = text(metadata, "bookPath");
        created = text(metadata, "created");
        creationTime = text(metadata, "creationTime");
        currentTrack = text(metadata, "currentTrack");
        dateBase = text(metadata, "dateBase");
        defaultMediaType = text(metadata, "defaultMediaType");
        extension = text(metadata, "extension");
        extras = text(metadata, "extras");
        fileBasePath = text(metadata, "fileBasePath");
        fileNamePrefix = text(metadata, "fileNamePrefix");
        generation = text(metadata, "generation");
        genre = text(metadata, "genre");
        group = text(metadata, "group");
        host = text(metadata, "host");
        iconUri = text(metadata, "iconUri");
        imageName = text(metadata, "imageName");
        imageUrl = text(metadata, "imageUrl");
        macroType = text(metadata, "macroType");
        microType = text(metadata, "microType");
        path = text(metadata, "path");
        playlistDescription = text(metadata, "playlistDescription");
        playlistName = text(metadata, "playlistName");
        playlistTitle = text(metadata, "playlistTitle");
        prependedMessage = text(metadata, "prependedMessage");
        publisher = text(metadata, "publisher");
        resourcePrefix = text(metadata, "resourcePrefix");
        shortPrefix = text(metadata, "shortPrefix");
        shuffleMode = text(metadata, "shuffleMode");
        siteId = text(metadata, "siteId");
        siteName = text(metadata, "siteName");
        sortOrder = text(metadata, "sortOrder");
        sourcePath = text(metadata, "sourcePath");
        sourceServer = text(metadata, "sourceServer");
        tag = text(metadata, "tag");
        targetPath = text(metadata, "targetPath");
        totalTracks = text(metadata, "totalTracks");
        trackPosition = text(metadata, "trackPosition");
        typeId = text(metadata, "typeId");
        typeName = text(metadata, "typeName");
        url = text(metadata, "url");
        urlBase = text(metadata, "urlBase");
        wifiOnly = text(metadata, "wifiOnly");
        year = text(metadata, "year");
    }

    private static String text(JSONObject json, String key) {
        // org.json's isNull is true for a missing key and for an explicit JSON null; otherwise
        // optString returns the value's string form, so a number 5 reads as "5".
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Builds a playlist from the four parallel track arrays (files, titles, descriptions, types;
     * entry i of each describes track i). On the activity side, {@link #fromResources} copies the
     * entries as they are; on the playlist manager's worker thread, {@link #addTracks} also expands
     * each feed entry into the episodes of the feed. Expansion can be cancelled from another
     * thread.
     */
    public static class PlaylistBuilder {
        /** The owner activity's class name; a manager passes the original playlist's id. */
        public String id;
        /** The asset folder (activity side). */
        public String path;
        /** The asset folder (manager side); used when path is not set. */
        public String folder;
        public LoadMode loadMode;
        /**
         * build() copies these into the playlist as they are; adding tracks does not use them.
         */
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        // Copied by the managers from the original playlist; remotePath becomes Playlist.path.
        public String title, description, language, author, category, name, version, subtitle, source;
        public String copyright, baseUrl, artwork, album, artworkUrl, baseDirectory, bookPath, created;
        public String creationTime, currentTrack, dateBase, defaultMediaType, extension, extras, fileBasePath;
        public String fileNamePrefix, generation, genre, group, host, iconUri, imageName, imageUrl, macroType;
        public String microType, playlistDescription, playlistName, playlistTitle, prependedMessage;
        public String publisher, resourcePrefix, shortPrefix, shuffleMode, siteId, siteName, sortOrder;
        public String sourcePath, sourceServer, tag, targetPath, totalTracks, trackPosition, typeId, typeName;
        /**
         * remotePath becomes Playlist.path, while the builder's path is the asset folder and
         * becomes Playlist.folder.
         */
        public String url, urlBase, wifiOnly, year, remotePath;

        /**
         * Grows in entry order as add and addFeed run, so each feed's episodes sit where its entry
         * was; build copies it.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * pending clears when add starts, running is true only while add runs, cancel sets
         * cancelled, and a feed read error sets failed. All are volatile, so threads other than
         * the adding one see the changes.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;
        /** The feed being read, so that cancel can cut it off. */
        private volatile HttpURLConnection connection;

        /**
         * Nothing is taken from context; id, path and folder stay null until they are assigned.
         */
        public PlaylistBuilder(Context context) {
        }

        /** For a playlist manager: the expansion keeps the original id and folder. */
        public PlaylistBuilder(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        /** Adds the entries of the four track arrays as they are, without network access. */
        public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            // Passes expand = false, so a feed entry stays a FEED item whose uri is the feed
            // address.
            add(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions),
                    res.getStringArray(types), false);
            return this;
        }

        /**
         * Adds the entries; a feed entry is fetched over HTTP and replaced by the episodes of the
         * feed, in feed order. Runs on a worker thread. If a feed cannot be read, build() returns
         * null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Each feed is downloaded and parsed on the calling thread before this returns.
            add(files, titles, descriptions, types, true);
            return this;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) {
            // Cleared before the first entry, so even an empty files array ends the pending state.
            pending = false;
            running = true;
            try {
                // Stops before the next entry once cancelled or failed; entries already added
                // stay. titles, descriptions and types are read at every files index, so each
                // needs at least files.length entries.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    TrackType type = TrackType.fromWord(types[i]);
                    if (expand && type == TrackType.FEED) {
                        addFeed(files[i]);
                    } else {
                        items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
                    }
                }
            } finally {
                // Placed in finally so running clears even when an entry throws.
                running = false;
            }
        }

        /** Each RSS item with an enclosure becomes a remote track: enclosure url, title, description. */
        private void addFeed(String feedUrl) {
            try {
                // openConnection does not send the request yet. The connection is stored before
                // the check, so a cancel after this line can disconnect it, and the check catches
                // a cancel that came before.
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                if (cancelled) {
                    return;
                }
                // Sends the request and blocks. If cancel disconnects during the read, the read
                // can throw IOException, which marks the builder failed.
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // With a null encoding the parser takes the encoding from the document.
                parser.setInput(in, null);
                boolean inItem = false;
                String title = null;
                String description = null;
                String enclosure = null;
                // cancelled is checked between parse events; a cancel here stops parsing, and the
                // episodes already added stay without setting failed.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        // A new item clears all three values, so an item without a title does not
                        // inherit the previous item's title.
                        if ("item".equals(tag)) {
                            inItem = true;
                            title = null;
                            description = null;
                            enclosure = null;
                        } else if (inItem && "title".equals(tag)) {
                            // nextText returns the element's text and leaves the parser on the end
                            // tag, which the loop's next() then moves past.
                            title = parser.nextText();
                        } else if (inItem && "description".equals(tag)) {
                            description = parser.nextText();
                        } else if (inItem && "enclosure".equals(tag)) {
                            // When an item has several enclosures, the last url wins.
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        inItem = false;
                        if (enclosure != null) {
                            items.add(new AudioItem(TrackType.REMOTE, enclosure, title, description));
                        }
                    }
                }
            } catch (IOException | XmlPullParserException ex) {
                ex.printStackTrace();
                // This ends add's loop before the next entry and makes build() return null.
                failed = true;
            } finally {
                // Copied to a local and cleared first, so a later cancel finds no connection to
                // disconnect.
                HttpURLConnection c = connection;
                connection = null;
                if (c != null) {
                    c.disconnect();
                }
            }
        }

        /** Thread-safe: stops adding tracks and cuts off a feed being read. */
        public void cancel() {
            // The flag is set before the disconnect, so a loop woken by the broken connection sees
            // it at its next check.
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** No tracks have been added yet. */
        public boolean isPending() {
            // Once cancelled this is false, even if nothing was ever added.
            return pending && !cancelled;
        }

        /** Tracks are being added. */
        public boolean isRunning() {
            return running;
        }

        /** The playlist, or null when a feed could not be read. */
        public Playlist build() {
            // A failed feed discards the whole result, including tracks already gathered; a
            // cancelled builder still builds from what it has.
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            // The activity-side path wins over the manager-side folder.
            playlist.folder = path != null ? path : folder;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            // Copies the item references into the playlist's own list, so later additions to the
            // builder do not reach it.
            playlist.items.addAll(items);
            playlist.title = title;
            playlist.description = description;
            playlist.language = language;
            playlist.author = author;
            playlist.category = category;
            playlist.name = name;
            playlist.version = version;
            playlist.subtitle = subtitle;
            playlist.source = source;
            playlist.copyright = copyright;
            playlist.baseUrl = baseUrl;
            playlist.artwork = artwork;
            playlist.album = album;
            playlist.artworkUrl = artworkUrl;
            playlist.baseDirectory = baseDirectory;
            playlist.bookPath = bookPath;
            playlist.created = created;
            playlist.creationTime = creationTime;
            playlist.currentTrack = currentTrack;
            playlist.dateBase = dateBase;
            playlist.defaultMediaType = defaultMediaType;
            playlist.extension = extension;
            playlist.extras = extras;
            playlist.fileBasePath = fileBasePath;
            playlist.fileNamePrefix = fileNamePrefix;
            playlist.generation = generation;
            playlist.genre = genre;
            playlist.group = group;
            playlist.host = host;
            playlist.iconUri = iconUri;
            playlist.imageName = imageName;
            playlist.imageUrl = imageUrl;
            playlist.macroType = macroType;
            playlist.microType = microType;
            playlist.path = remotePath;
            playlist.playlistDescription = playlistDescription;
            playlist.playlistName = playlistName;
            playlist.playlistTitle = playlistTitle;
            playlist.prependedMessage = prependedMessage;
            playlist.publisher = publisher;
            playlist.resourcePrefix = resourcePrefix;
            playlist.shortPrefix = shortPrefix;
            playlist.shuffleMode = shuffleMode;
            playlist.siteId = siteId;
            playlist.siteName = siteName;
            playlist.sortOrder = sortOrder;
            playlist.sourcePath = sourcePath;
            playlist.sourceServer = sourceServer;
            playlist.tag = tag;
            playlist.targetPath = targetPath;
            playlist.totalTracks = totalTracks;
            playlist.trackPosition = trackPosition;
            playlist.typeId = typeId;
            playlist.typeName = typeName;
            playlist.url = url;
            playlist.urlBase = urlBase;
            playlist.wifiOnly = wifiOnly;
            playlist.year = year;
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist file in the app's private storage (openFileInput /
     * openFileOutput). The manager cancels it from the main thread by setting state to CANCELLED.
     */
    public static class PlaylistLoader {
        /**
         * load and save move state from PENDING to LOADING or SAVING, then to DONE or FAILED;
         * CANCELLED is set from outside, and finish never replaces it.
         */
        public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because the thread doing the file work writes it while another thread reads it
         * or sets CANCELLED.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved (wall clock, ms); set by load and by save. */
        public long timestamp;
        /**
         * Set by the saving constructor and by load; save needs one of the two first, since toJson
         * is called on this field.
         */
        private Playlist playlist;

        /** For loading. */
        public PlaylistLoader() {
        }

        /** For saving this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            // Overwrites whatever state was there, CANCELLED included.
            state = LoaderState.LOADING;
            try {
                StringBuilder text = new StringBuilder();
                // A missing file makes openFileInput throw FileNotFoundException, an IOException,
                // which is caught below, marks FAILED and is rethrown.
                Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
                try {
                    char[] buffer = new char[4096];
                    // Reads 4096-char chunks until read returns -1, so a file of any length is
                    // read whole.
                    for (int n = reader.read(buffer); n != -1; n = reader.read(buffer)) {
                        text.append(buffer, 0, n);
                    }
                } finally {
                    reader.close();
                }
                JSONObject json = new JSONObject(text.toString());
                // Read before the tracks are parsed, so it changes even when fromJson then throws.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                finish(LoaderState.DONE);
            } catch (JSONException ex) {
                finish(LoaderState.FAILED);
                throw new IOException("Malformed playlist file " + filename, ex);
            } catch (IOException ex) {
                finish(LoaderState.FAILED);
                throw ex;
            }
        }

        /** The playlist read by load. */
        public Playlist getPlaylist(Context context) {
            // With the no-argument constructor this is null until a load succeeds; a failed load
            // leaves the previous value.
            return playlist;
        }

        /** Writes the playlist with the current time as its save time. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try {
                long now = System.currentTimeMillis();
                String text = playlist.toJson(now).toString();
                // MODE_PRIVATE replaces any existing file of that name.
                Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
                try {
                    writer.write(text);
                } finally {
                    writer.close();
                }
                // Set only after the text is written and the writer closes without error, and with
                // the same value that went into the file.
                timestamp = now;
                finish(LoaderState.DONE);
            } catch (JSONException ex) {
                finish(LoaderState.FAILED);
                throw new IOException("Cannot write playlist file " + filename, ex);
            } catch (IOException ex) {
                finish(LoaderState.FAILED);
                throw ex;
            }
        }

        /** A cancel from the main thread is kept. */
        private void finish(LoaderState end) {
            // Example: if CANCELLED is set while a load is reading, the load still sets playlist,
            // but state stays CANCELLED instead of becoming DONE.
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }
    }
}
