// Stand-in for the app's backend database (songs, lyrics, recordings, users, follows, likes,
// comments, contests, notifications...): an in-memory store seeded from a JSON file, used by
// BackendServer. Nothing is written back to the seed file.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {
    static final int PAGE = 20;
    private static final Pattern RELATIVE_TIME = Pattern.compile("^([+-]\\d+)([dhm])$");

    final String baseUrl;
    final JsonObject settings;
    final JsonObject latestVersion;
    final JsonArray backgroundUrls;
    final List<JsonObject> songs, users, recordings, likes, comments, views, follows, contests,
            notifications, chatRooms, storeItems, hotApps, otherApps, specialDevices;
    /** device id (the userId field of requests) -> key of the signed-in user */
    final Map<String, String> devices = new HashMap<>();
    /** device id -> the push registration id it sent (StoreGcmId), signed in or not */
    final Map<String, String> gcmIds = new HashMap<>();
    /** AccountKit access tokens handed out by the access_token endpoint -> account id */
    final Map<String, String> accountKitTokens = new HashMap<>();
    private long nextId = 100000;

    Store(File seedJson, String baseUrl) throws IOException {
        this.baseUrl = baseUrl;
        String text = new String(Files.readAllBytes(seedJson.toPath()), StandardCharsets.UTF_8);
        JsonObject seed = (JsonObject) resolve(null, JsonParser.parseString(text));
        settings = obj(seed, "settings");
        latestVersion = obj(seed, "latestVersion");
        backgroundUrls = seed.has("backgroundUrls") ? seed.getAsJsonArray("backgroundUrls") : new JsonArray();
        songs = list(seed, "songs");
        users = list(seed, "users");
        recordings = list(seed, "recordings");
        likes = list(seed, "likes");
        comments = list(seed, "comments");
        views = list(seed, "views");
        follows = list(seed, "follows");
        contests = list(seed, "contests");
        notifications = list(seed, "notifications");
        chatRooms = list(seed, "chatRooms");
        storeItems = list(seed, "storeItems");
        hotApps = list(seed, "hotApps");
        otherApps = list(seed, "otherApps");
        specialDevices = list(seed, "specialDevices");
        // Lyric content is kept as the JSON text the app parses (Lyrics: lines of words).
        for (JsonObject song : songs)
            for (JsonObject lyric : lyrics(song))
                if (lyric.has("content") && !lyric.get("content").isJsonPrimitive())
                    lyric.addProperty("content", lyric.get("content").toString());
        for (JsonObject r : recordings)
            nextId = Math.max(nextId, num(r, "_id") + 1);
    }

    /**
     * Seed strings: "{server}" becomes this server's URL, "-3d" / "+2h" / "-30m" a date that far from
     * now (ISO 8601, or milliseconds under "dateTime" as Comment.dateTime is a long).
     */
    private JsonElement resolve(String key, JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            for (Map.Entry<String, JsonElement> m : o.entrySet())
                m.setValue(resolve(m.getKey(), m.getValue()));
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++)
                a.set(i, resolve(key, a.get(i)));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString();
            Matcher m = RELATIVE_TIME.matcher(s);
            if (m.matches()) {
                long unit = m.group(2).equals("d") ? 86400000L : m.group(2).equals("h") ? 3600000L : 60000L;
                long time = System.currentTimeMillis() + Long.parseLong(m.group(1)) * unit;
                return "dateTime".equals(key) ? new JsonPrimitive(time) : new JsonPrimitive(iso(time));
            }
            return new JsonPrimitive(s.replace("{server}", baseUrl));
        }
        return e;
    }

    synchronized long newId() {
        return nextId++;
    }

    // ---- lookups ----

    JsonObject song(long id) {
        for (JsonObject s : songs)
            if (num(s, "_id") == id)
                return s;
        return null;
    }

    static List<JsonObject> lyrics(JsonObject song) {
        if (!song.has("lyrics"))
            song.add("lyrics", new JsonArray());
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : song.getAsJsonArray("lyrics"))
            out.add(e.getAsJsonObject());
        return out;
    }

    JsonObject lyric(String key) {
        if (key == null)
            return null;
        for (JsonObject s : songs)
            for (JsonObject l : lyrics(s))
                if (key.equals(str(l, "key")))
                    return l;
        for (JsonObject r : recordings)
            if (key.equals(str(obj(r, "lyric"), "key")))
                return obj(r, "lyric");
        return null;
    }

    /** A user by facebookId or userId. */
    JsonObject user(String key) {
        if (key == null)
            return null;
        for (JsonObject u : users)
            if (key.equals(str(u, "facebookId")) || key.equals(str(u, "userId")))
                return u;
        return null;
    }

    /** The key other records use for a user: its facebookId, else its userId. */
    static String key(JsonObject user) {
        if (user == null)
            return null;
        String fb = str(user, "facebookId");
        return fb != null ? fb : str(user, "userId");
    }

    JsonObject recording(String recordingId) {
        if (recordingId == null)
            return null;
        for (JsonObject r : recordings)
            if (recordingId.equals(str(r, "recordingId")))
                return r;
        return null;
    }

    JsonObject contest(String contestId) {
        for (JsonObject c : contests)
            if (contestId != null && contestId.equals(str(c, "contestId")))
                return c;
        return null;
    }

    boolean follows(String from, String to) {
        for (JsonObject f : follows)
            if (str(f, "from").equals(from) && str(f, "to").equals(to))
                return true;
        return false;
    }

    List<JsonObject> where(List<JsonObject> list, String field, String value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list)
            if (value != null && value.equals(str(o, field)))
                out.add(o);
        return out;
    }

    /** Views + 5 per like + 10 per comment, counting only events after since (0: all, with the base view counter). */
    long score(JsonObject r, long since) {
        String id = str(r, "recordingId");
        long score = since == 0 ? num(r, "viewCounter") : 0;
        if (since > 0)
            for (JsonObject v : where(views, "recordingId", id))
                if (millis(str(v, "date")) >= since)
                    score++;
        for (JsonObject l : where(likes, "recordingId", id))
            if (millis(str(l, "date")) >= since)
                score += 5;
        for (JsonObject c : where(comments, "recordingId", id))
            if (num(c, "dateTime") >= since)
                score += 10;
        return score;
    }

    // ---- small JSON helpers ----

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static long num(JsonObject o, String k) {
        try {
            String s = str(o, k);
            return s == null ? 0 : (long) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static JsonObject obj(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static List<JsonObject> list(JsonObject seed, String k) {
        List<JsonObject> out = new ArrayList<>();
        if (seed.has(k))
            for (JsonElement e : seed.getAsJsonArray(k))
                out.add(e.getAsJsonObject());
        return out;
    }

    /** Lower case without accents, so "Mua" finds "Mưa" and "Dem" finds "Đêm". */
    static String fold(String s) {
        if (s == null)
            return "";
        String n = Normalizer.normalize(s.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return n.replace('đ', 'd');
    }

    // ---- dates: ISO 8601 in UTC, which Gson's Date adapter reads back ----

    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(millis));
    }

    static long millis(String iso) {
        if (iso == null)
            return 0;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(iso).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
