package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A list of tracks with a cursor (the current index), shuffle and repeat modes, and the player
 * state the list rows show. PlaylistExpander builds it from the track resource arrays;
 * PlaylistLoader saves it as JSON and loads it back.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How the asset folder is chosen: AUTOMATIC uses the playlist id as the folder. */
    public enum Source { AUTOMATIC }

    /** Why the cursor moves: MANUAL for the user, AUTOMATIC when a track has finished playing. */
    public enum Advance { MANUAL, AUTOMATIC }

    /**
     * Application context for reading .m3u assets: the managers build their expanders without a
     * Context. Every EXPAND a screen sends follows its own PlaylistExpander(this) on the main
     * thread, which sets this first (also after a process restart).
     */
    private static volatile Context appContext;
    /** Bumped by prepareComparison, so content keys from an earlier comparison are recomputed. */
    private static int comparisonGeneration;

    public String id, name, folder, title, creator, comment, location;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items;
    /** Play order used in SHUFFLE mode: order[k] is the index of the k-th track to play. */
    private int[] order;
    /** True once order is a shuffle made by shuffle(); saved and loaded with it. */
    private boolean shuffled;
    private int currentIndex = -1;
    private String contentKey;
    /**
     * -1 never equals a generation, which starts at 0 and is only incremented, so the first
     * contentKey() call always builds the key.
     */
    private int contentKeyGeneration = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        // Starts as the identity order, e.g. [0, 1, 2] for three items.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when the index is not valid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The current index, or -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list clears the cursor to -1. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when there is no current track.
        return index != -1 && index == currentIndex;
    }

    /** Index of the first item that isSameAs item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches no item.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The uri of item index (the audio cache key), or null when the index is not valid. */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Same logical playlist: equal ids. */
    public boolean isSamePlaylist(Playlist other) {
        // Two null ids count as the same playlist.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** Starts a new comparison: the public fields may have changed since content keys were made. */
    public static void prepareComparison() {
        comparisonGeneration++;
    }

    /** Same instance, or the same id, folder, tracks and shuffle order. */
    public boolean equalsPlaylist(Object other) {
        // Keys are cached per comparison generation. After changing id, folder or item uris, call
        // prepareComparison() first, or stale keys are compared.
        return other == this || (other instanceof Playlist && contentKey().equals(((Playlist) other).contentKey()));
    }

    private String contentKey() {
        if (contentKeyGeneration != comparisonGeneration) {
            // Example: id "p1", folder "p1", one ASSET item "a.mp3" and order [0] give
            // "p1\np1\nASSET:a.mp3\n[0]". Name, modes and the current index are not part of the
            // key.
            StringBuilder key = new StringBuilder().append(id).append('\n').append(folder);
            for (AudioItem item : items) {
                key.append('\n').append(item.sourceType).append(':').append(item.uri);
            }
            contentKey = key.append('\n').append(Arrays.toString(order)).toString();
            contentKeyGeneration = comparisonGeneration;
        }
        return contentKey;
    }

    public boolean hasSameOrder(Playlist other) {
        // Two never-shuffled playlists of equal size always match, since both hold the identity
        // order.
        return other != null && Arrays.equals(order, other.order);
    }

    /** Makes a new random shuffle order; the current index stays on the same track. */
    public void shuffle() {
        Random random = new Random();
        int[] shuffled = new int[items.size()];
        for (int i = 0; i < shuffled.length; i++) {
            // Inside-out Fisher–Yates: value i goes to a random slot j in 0..i, and the value
            // there moves to slot i. The result is a uniform permutation of 0..size-1.
            int j = random.nextInt(i + 1);
            shuffled[i] = shuffled[j];
            shuffled[j] = i;
        }
        order = shuffled;
        this.shuffled = true;
        // The order changed, so the cached content key must be rebuilt. -1 matches no generation.
        contentKeyGeneration = -1;
    }

    public void moveToNext(Advance reason) {
        move(1, reason);
    }

    public void moveToPrevious() {
        move(-1, Advance.MANUAL);
    }

    /**
     * Steps the cursor through the play order (the shuffle order in SHUFFLE mode). ONE_TRACK keeps
     * the cursor on an AUTOMATIC advance; past either end the cursor wraps, except with repeat OFF,
     * where it stays. Without a current track, next goes to the first and previous to the last.
     * In SHUFFLE mode an order that was never shuffled is shuffled first.
     */
    private void move(int step, Advance reason) {
        if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) {
            shuffle();
        }
        int count = items.size();
        // ONE_TRACK holds the cursor only on an AUTOMATIC advance. Manual next and previous still
        // move.
        if (count == 0 || (repeatMode == RepeatMode.ONE_TRACK && reason == Advance.AUTOMATIC && currentIndex != -1)) {
            return;
        }
        // With no current track, next starts at position -1+1 = 0 and previous at count-1.
        // Example: 3 items, position 2, step 1 gives 3, which wraps to 0 unless repeat is OFF.
        int position = (currentIndex == -1 ? (step > 0 ? -1 : count) : positionOf(currentIndex)) + step;
        if (position < 0 || position >= count) {
            if (repeatMode == RepeatMode.OFF) {
                return;
            }
            // Adding count keeps -1 non-negative: (-1 + 3) % 3 = 2.
            position = (position + count) % count;
        }
        // position is a place in the play order. SHUFFLE maps it to an item index through order.
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int positionOf(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int k = 0; k < order.length; k++) {
                if (order[k] == index) {
                    return k;
                }
            }
        }
        return index;
    }

    /**
     * True when a track type is "m3u": the manager then loads, expands and saves the playlist.
     * Only the types decide; filesArrayRes is the files array parallel to them.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            // Case and surrounding spaces are ignored, so " M3U " counts.
            if ("m3u".equalsIgnoreCase(type.trim())) {
                return true;
            }
        }
        return false;
    }

    private static String assetPath(String folder, String name) {
        // With no folder, the file name alone is the asset path.
        return folder == null || folder.length() == 0 ? name : folder + "/" + name;
    }

    /**
     * Builds a playlist from the parallel track arrays (files, titles, descriptions, types). An
     * "m3u" entry is expanded into the tracks of that asset playlist.
     */
    public static class PlaylistExpander {
        public String id, name, ownerClassName, title, creator, comment, location;
        public Source source = Source.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            // Sets only appContext. id and name stay null, so this expander is not meant to build
            // a playlist.
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Adds the tracks on the calling thread, stopping early once cancel() is called. If an m3u
         * asset cannot be read, build() returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistLoader.LoaderState.RUNNING;
            try {
                // titles, descriptions and types are indexed by i too, so each must be at least as
                // long as files.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // A non-M3U type must be an AudioItem.SourceType name once upper-cased. An
                    // unknown one throws IllegalArgumentException, which this method does not
                    // catch.
                    String type = types[i].trim().toUpperCase(Locale.US);
                    if ("M3U".equals(type)) {
                        addM3u(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i],
                                AudioItem.SourceType.valueOf(type)));
                    }
                }
                // Also reached after a cancel, so a cancelled expansion builds a playlist of the
                // tracks added so far.
                state = PlaylistLoader.LoaderState.DONE;
            } catch (IOException e) {
                e.printStackTrace();
                // build() returns null in this state, so tracks added before the failure are
                // dropped.
                state = PlaylistLoader.LoaderState.FAILED;
            }
            return this;
        }

        /**
         * Adds one item per non-comment line of the asset file in the playlist's folder. An
         * http(s) line is a URL, or a STREAM when its #EXTINF duration is negative (-1, live);
         * other lines are assets. The #EXTINF title after the comma becomes the item's title.
         */
        private void addM3u(String file, String description) throws IOException {
            Context context = appContext;
            if (context == null) {
                // No PlaylistExpander(Context) has run in this process. Throwing an IOException
                // marks the expansion FAILED.
                throw new FileNotFoundException("No Context to open asset " + file);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open(assetPath(folder(), file)), "UTF-8"));
            try {
                String extTitle = null;
                boolean live = false;
                for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:-1,Radio One" gives the title "Radio One" and a live entry.
                        // "#EXTINF:215,Song" gives "Song" and a non-live entry.
                        extTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                        // Any negative duration counts as live, not only -1.
                        live = line.startsWith("#EXTINF:-");
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        boolean remote = line.startsWith("http://") || line.startsWith("https://");
                        AudioItem.SourceType type = !remote ? AudioItem.SourceType.ASSET
                                : live ? AudioItem.SourceType.STREAM : AudioItem.SourceType.URL;
                        items.add(new AudioItem(line, extTitle != null ? extTitle : line, description, type));
                        // #EXTINF data applies only to the next entry, so it is reset after each
                        // one.
                        extTitle = null;
                        live = false;
                    }
                }
            } finally {
                reader.close();
            }
        }

        private String folder() {
            // With AUTOMATIC the id doubles as the asset folder, so m3u files are read from
            // id/file.
            return source == Source.AUTOMATIC ? id : null;
        }

        /**
         * The playlist with the added tracks, or null when expansion failed. With no tracks it is the
         * placeholder that carries id and modes.
         */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            // Copies the list, so later expand calls do not change a playlist that was already
            // built.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folder();
            playlist.title = title;
            playlist.creator = creator;
            playlist.comment = comment;
            playlist.location = location;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // A SHUFFLE playlist gets its random order at once instead of on the first move.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Called from the main thread; expand stops before its next entry or m3u line. */
        public void cancel() {
            cancelled = true;
        }
    }

    /** Saves a playlist as JSON in the app's files, or loads one back. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** The main thread writes CANCELLED here; load() checks it and then stops. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in epoch milliseconds. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /** The loaded playlist; null until a load has completed. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Reads the playlist from filename (openFileInput, so a missing file throws
         * FileNotFoundException). An unreadable file throws IOException; a cancel returns early.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancel before the start leaves the state CANCELLED and the playlist unchanged.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Cancel is checked between 8 KB reads.
                    for (int count = in.read(buffer); count != -1 && !isCancelled(); count = in.read(buffer)) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = fromJson(json);
                // A file without timestamp fails with JSONException, reported as a bad playlist
                // file.
                timestamp = json.getLong("timestamp");
                // A cancel during parsing drops the result. The state then stays CANCELLED rather
                // than DONE.
                if (!isCancelled()) {
                    playlist = loaded;
                    state = LoaderState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** Writes the playlist to filename with the current time as its timestamp. A cancel does not stop it. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                // Serialised in full before the file is opened, so a JSONException leaves the
                // existing file untouched.
                byte[] data = toJson(playlist, timestamp).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                // org.json drops a key whose value is null, so null fields are left out. Loading
                // reads them back as null through optString(..., null).
                items.put(new JSONObject().put("uri", item.uri).put("type", item.sourceType.name())
                        .put("title", item.title).put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("composer", item.composer));
            }
            JSONArray order = new JSONArray();
            for (int index : p.order) {
                order.put(index);
            }
            return new JSONObject().put("timestamp", timestamp).put("id", p.id).put("name", p.name)
                    .put("folder", p.folder).put("title", p.title).put("creator", p.creator)
                    .put("comment", p.comment).put("location", p.location)
                    .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("playerState", p.playerState.name()).put("currentIndex", p.currentIndex)
                    .put("order", order).put("shuffled", p.shuffled).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
                        o.optString("description", null), AudioItem.SourceType.valueOf(o.getString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                item.composer = o.optString("composer", null);
                items.add(item);
            }
            Playlist p = new Playlist(items);
            JSONArray order = json.getJSONArray("order");
            // order gets exactly one entry per item. A shorter saved order throws JSONException,
            // and entries past items.size() are ignored.
            for (int k = 0; k < p.order.length; k++) {
                p.order[k] = order.getInt(k);
            }
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.folder = json.optString("folder", null);
            p.title = json.optString("title", null);
            p.creator = json.optString("creator", null);
            p.comment = json.optString("comment", null);
            p.location = json.optString("location", null);
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            // Missing means false, so a file without the flag counts as never shuffled, and move()
            // reshuffles it in SHUFFLE mode.
            p.shuffled = json.optBoolean("shuffled");
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.playerState = AudioService.State.valueOf(json.getString("playerState"));
            // Goes through setCurrentIndex, so a saved index outside the loaded items becomes -1.
            p.setCurrentIndex(json.getInt("currentIndex"));
            return p;
        }
    }
}
