// Stand-in for the app's backend logic: one answer per endpoint name ("/v20.GetContests" is
// "GetContests"), read from and written to the Store. Field names are those of the app's request and
// response classes in zalroria.ikara.serializable and of what their callers read.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import static backend.Store.fold;
import static backend.Store.iso;
import static backend.Store.key;
import static backend.Store.millis;
import static backend.Store.num;
import static backend.Store.obj;
import static backend.Store.str;

final class Endpoints {
    private static final long DAY = 86400000L;
    private final Store s;

    Endpoints(Store store) {
        this.s = store;
    }

    /** The answer to one API call, or null when the name is not an endpoint. */
    JsonElement call(String name, JsonObject q) {
        JsonObject me = me(q);
        switch (name) {
            // ---- songs and lyrics ----
            case "GetSong": {
                JsonObject song = s.song(num(q, "songId"));
                return with("song", song == null ? JsonNull.INSTANCE : songView(song));
            }
            case "TopSongs":
                return page(sorted(s.songs, r -> -num(r, "viewCounter")), q, "songs", this::songView);
            case "SearchSongs": {
                String query = fold(str(q, "query"));
                return page(filter(s.songs, song -> fold(str(song, "songName")).contains(query)
                        || fold(str(song, "singerName")).contains(query)), q, "songs", this::songView);
            }
            case "GetLyric": {
                JsonObject lyric = s.lyric(str(q, "lyricKey"));
                return with("content", lyric == null ? JsonNull.INSTANCE : lyric.get("content"));
            }
            case "AddLyric":
                return addLyric(q, me);
            case "RateLyrics": {
                JsonObject lyric = s.lyric(str(q, "lyricKey"));
                if (lyric == null || !q.has("userRating") || q.get("userRating").isJsonNull())
                    return new JsonPrimitive("ERROR");
                JsonObject ratings = obj(lyric, "ratings");
                ratings.addProperty(str(q, "userId"), num(q, "userRating"));
                lyric.add("ratings", ratings);
                return new JsonPrimitive("OK");
            }
            case "GetPitchShiftedSongLink": {
                JsonObject song = s.song(num(q, "songId"));
                JsonObject o = new JsonObject();
                if (song != null && num(q, "pitchShift") == 0) {
                    o.addProperty("status", "READY");
                    o.addProperty("link", str(song, "songUrl"));
                } else {
                    o.addProperty("status", "FAILED");
                    o.addProperty("message", "This server cannot shift the tone of a song");
                }
                return o;
            }

            // ---- recordings ----
            case "GetRecording": {
                JsonObject r = s.recording(str(q, "recordingId"));
                // the device that uploaded a private recording owns it (as for writes) and reads it back
                return with("recording", r == null || !visible(r, me) && !owns(r, me, q) ? JsonNull.INSTANCE : recordingView(r, me));
            }
            case "GetRecordings": {
                // the old API names the owner by the device id it signed in from
                String ownerKey = first(q, "ownerKey", "ownerFacebookId", "ownerId");
                JsonObject owner = s.devices.containsKey(ownerKey) ? s.user(s.devices.get(ownerKey)) : s.user(ownerKey);
                List<JsonObject> list = newest(filter(s.where(s.recordings, "ownerId", key(owner)), r -> visible(r, me)));
                JsonObject o = page(list, q, "recordings", r -> recordingView(r, me));
                if (owner != null)
                    o.add("user", userView(owner, me));
                return o;
            }
            case "GetMyRecordings": {
                JsonObject o = page(newest(s.where(s.recordings, "ownerId", key(me))), q, "recordings", r -> recordingView(r, me));
                if (me != null)
                    o.add("user", userView(me, me));
                return o;
            }
            case "TopRecordings": {
                long type = num(q, "type");
                long since = type == 0 ? now() - DAY : type == 1 ? now() - 7 * DAY : type == 2 ? now() - 30 * DAY : 0;
                List<JsonObject> list = filter(s.recordings, r -> isPublic(r) && millis(str(r, "recordingTime")) >= since);
                return page(sorted(list, r -> -s.score(r, 0)), q, "recordings", r -> recordingView(r, me));
            }
            case "TrendRecordings": {
                boolean duets = num(q, "type") == 1;
                List<JsonObject> list = filter(s.recordings, r -> isPublic(r) && (!duets || "DUET".equals(str(r, "performanceType"))));
                return page(sorted(list, r -> -s.score(r, 0) * DAY / (DAY + now() - millis(str(r, "recordingTime")))),
                        q, "recordings", r -> recordingView(r, me));
            }
            case "SearchRecordings": {
                String query = fold(str(q, "query"));
                return page(newest(filter(s.recordings, r -> isPublic(r) && (fold(str(s.song(num(r, "songId")), "songName")).contains(query)
                        || fold(str(s.user(str(r, "ownerId")), "name")).contains(query)
                        || fold(str(r, "message")).contains(query)))), q, "recordings", r -> recordingView(r, me));
            }
            case "GetNewFeeds": {
                List<JsonObject> list = filter(s.recordings, r -> isPublic(r) && me != null
                        && (s.follows(key(me), str(r, "ownerId")) || key(me).equals(str(r, "ownerId"))));
                if (list.isEmpty())
                    list = filter(s.recordings, this::isPublic);
                return page(newest(list), q, "recordings", r -> recordingView(r, me));
            }
            case "GetRecordingsOfSong":
                return page(sorted(filter(s.recordings, r -> isPublic(r) && num(r, "songId") == num(q, "songId")
                        && !"ASK4DUET".equals(str(r, "performanceType"))), r -> -s.score(r, 0)), q, "recordings", r -> recordingView(r, me));
            case "GetAsk4DuetRecordingsOfSong":
                return page(sorted(filter(ask4Duets(), r -> num(r, "songId") == num(q, "songId")), r -> -s.score(r, 0)),
                        q, "recordings", r -> recordingView(r, me));
            case "GetAsk4DuetRecordings": {
                // userId carries the listed user's facebookId here.
                JsonObject owner = s.user(str(q, "userId"));
                JsonObject o = page(newest(filter(ask4Duets(), r -> owner != null && key(owner).equals(str(r, "ownerId")))),
                        q, "recordings", r -> recordingView(r, me));
                if (owner != null)
                    o.add("user", userView(owner, me));
                return o;
            }
            case "GetMyAsk4DuetRecordings": {
                JsonObject o = page(newest(filter(s.where(s.recordings, "ownerId", key(me)), r -> "ASK4DUET".equals(str(r, "performanceType")))),
                        q, "recordings", r -> recordingView(r, me));
                if (me != null)
                    o.add("user", userView(me, me));
                return o;
            }
            case "TopAsk4DuetRecordings":
                return page(sorted(ask4Duets(), r -> -(featCounter(r) * 1000000 + s.score(r, 0))), q, "recordings", r -> recordingView(r, me));
            case "GetHotDuetRecordingsOfRecording":
                return page(sorted(duetsOf(str(q, "recordingId")), r -> -s.score(r, 0)), q, "recordings", r -> recordingView(r, me));
            case "GetNewDuetRecordingsOfRecording":
                return page(newest(duetsOf(str(q, "recordingId"))), q, "recordings", r -> recordingView(r, me));
            case "UploadRecording":
                return uploadRecording(q, me);
            case "UpdateRecording": {
                JsonObject sent = obj(q, "recording");
                JsonObject r = s.recording(str(sent, "recordingId"));
                if (!owns(r, me, q))
                    return status("ERROR", "Recording not found");
                for (String k : new String[]{"message", "yourName", "effects", "delay", "privacyLevel", "selectedLyric", "playWithMusic"})
                    if (sent.has(k))
                        r.add(k, sent.get(k));
                return status("OK", "Recording updated");
            }
            case "UpdateRecordingMessage": {
                JsonObject r = s.recording(str(q, "recordingId"));
                if (!owns(r, me, q))
                    return status("ERROR", "Recording not found");
                r.addProperty("message", str(q, "message"));
                return status("OK", "Message updated");
            }
            case "SetPrivacyLevelRecording": {
                JsonObject r = s.recording(str(obj(q, "recording"), "recordingId"));
                if (!owns(r, me, q))
                    return status("ERROR", "Recording not found");
                r.addProperty("privacyLevel", isPublic(r) ? "PRIVATE" : "PUBLIC");
                JsonObject o = status("OK", "Privacy changed");
                o.addProperty("privacyLevel", str(r, "privacyLevel"));
                return o;
            }
            case "DeleteRecording": {
                JsonObject r = s.recording(str(q, "recordingId"));
                if (!owns(r, me, q))
                    return status("ERROR", "Recording not found");
                String id = str(r, "recordingId");
                s.recordings.remove(r);
                s.likes.removeAll(s.where(s.likes, "recordingId", id));
                s.comments.removeAll(s.where(s.comments, "recordingId", id));
                for (JsonObject c : s.contests)
                    remove(c, "entries", id);
                return status("OK", "Recording deleted");
            }
            case "IncreaseViewCounter":
            case "IncreaseSimpleViewCounter": {
                JsonObject r = s.recording(str(q, "recordingId"));
                if (r == null)
                    return status("ERROR", "Recording not found");
                r.addProperty("viewCounter", num(r, "viewCounter") + 1);
                JsonObject v = new JsonObject();
                v.addProperty("recordingId", str(r, "recordingId"));
                v.addProperty("userKey", me != null ? key(me) : str(q, "userId"));
                v.addProperty("date", iso(now()));
                s.views.add(v);
                JsonObject o = status("OK", null);
                o.addProperty("viewCounter", num(r, "viewCounter"));
                return o;
            }
            case "RateRecording":
                return rateRecording(q, me);
            case "GetRecordingEventDetails":
                return eventDetails(q, me);
            case "PromoteRecording": {
                JsonObject r = s.recording(str(q, "recordingId"));
                if (!owns(r, me, q))
                    return status("ERROR", "Recording not found");
                int sent = 0;
                for (JsonObject f : s.where(s.follows, "to", key(me))) {
                    notify(str(f, "from"), "NEWRECORDING", str(r, "recordingId"), str(me, "name") + " invites you to listen", me);
                    sent++;
                }
                return status("OK", "Sent to " + sent + " followers");
            }
            case "ShareFacebook":
            case "UpdateFacebookNoForRecording": {
                JsonObject r = s.recording(str(q, "recordingId"));
                if (r != null)
                    r.addProperty("noShare", num(r, "noShare") + 1);
                return status(r == null ? "ERROR" : "OK", null);
            }

            // ---- users and follows ----
            case "AddFriend":
            case "RemoveFriend": {
                JsonObject from = authed(q);
                JsonObject to = s.user(str(q, "toFacebookId"));
                if (from == null || to == null)
                    return status("ERROR", from == null ? "Please sign in again" : "User not found");
                boolean add = name.equals("AddFriend");
                if (add && !s.follows(key(from), key(to))) {
                    JsonObject f = new JsonObject();
                    f.addProperty("from", key(from));
                    f.addProperty("to", key(to));
                    s.follows.add(f);
                    notify(key(to), "NEWFRIEND", key(from), str(from, "name") + " follows you", from);
                } else if (!add) {
                    s.follows.removeIf(f -> str(f, "from").equals(key(from)) && str(f, "to").equals(key(to)));
                }
                return status("OK", add ? "You follow " + str(to, "name") : "You no longer follow " + str(to, "name"));
            }
            case "GetFollowingUsers":
            case "GetFollowedUsers": {
                String target = str(q, "facebookId") != null ? str(q, "facebookId") : key(me);
                boolean following = name.equals("GetFollowingUsers");
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject f : s.where(s.follows, following ? "from" : "to", target))
                    add(list, s.user(str(f, following ? "to" : "from")));
                return page(list, q, "users", u -> userView(u, device(q)));
            }
            case "GetRequestFriends":
            case "GetFacebookFriends": {
                // requests: followers not followed back; friends: follows both ways
                boolean requests = name.equals("GetRequestFriends");
                String who = requests || str(q, "facebookId") == null ? key(me) : str(q, "facebookId");
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject f : s.where(s.follows, "to", who))
                    if (s.follows(who, str(f, "from")) != requests)
                        add(list, s.user(str(f, "from")));
                return page(list, q, "friends", u -> userView(u, me));
            }
            case "SearchUsers": {
                String query = fold(str(q, "query"));
                return page(filter(s.users, u -> str(u, "facebookId") != null && (fold(str(u, "name")).contains(query)
                        || query.equals(str(u, "uid")))), q, "users", u -> userView(u, me));
            }
            case "TopUsers":
                return page(sorted(filter(s.users, u -> str(u, "facebookId") != null), u -> -totalScore(u)), q, "users", u -> userView(u, me));
            case "GetNearbyUsers":
                return nearbyUsers(q, me);
            case "UpdateLocation": {
                if (me == null)
                    return status("ERROR", "Unknown user");
                me.add("latitude", q.get("latitude"));
                me.add("longitude", q.get("longitude"));
                return status("OK", null);
            }
            case "UpdateFacebookFriendRelationships":
                return status("OK", null);

            // ---- accounts ----
            case "ConnectUsingFacebook":
            case "ConnectUsingAccountKit":
                return connect(q, name.equals("ConnectUsingAccountKit"));
            case "LinkWithFacebookAccount": {
                if (str(q, "facebookId") == null)
                    return status("ERROR", "No Facebook account");
                JsonObject u = s.user(str(q, "facebookId"));
                if (u == null) {
                    u = new JsonObject();
                    u.addProperty("facebookId", str(q, "facebookId"));
                    u.addProperty("userId", "U" + s.newId());
                    s.users.add(u);
                }
                for (String k : new String[]{"name", "facebookLink", "gender", "location", "email", "profileImageLink"})
                    if (str(q, k) != null && !str(q, k).isEmpty()) // a form field sent without a value leaves the field as it is
                        u.addProperty(k, str(q, k));
                s.devices.put(str(q, "userId"), key(u));
                return status("OK", null);
            }
            case "UpdateAccountKitInfo": {
                JsonObject u = authed(q);
                if (u == null)
                    return status("ERROR", "Please sign in again");
                JsonObject sent = obj(q, "user");
                for (String k : new String[]{"name", "profileImageLink", "coverImageLink", "gender", "location", "email"})
                    if (str(sent, k) != null)
                        u.addProperty(k, str(sent, k));
                return status("OK", "Profile saved");
            }
            case "DisconnectFacebookAccount":
                s.devices.remove(str(q, "userId"));
                return status("OK", "Disconnected");
            case "GetAccountInfo":
                return accountInfo(me, null);
            case "GetFirebaseToken": {
                JsonObject u = authed(q);
                JsonObject o = new JsonObject();
                o.addProperty("firebaseToken", key(u));
                o.addProperty("facebookId", str(u, "facebookId"));
                return o;
            }
            case "BuyVip":
                return buyVip(q);
            case "CardPayment": {
                JsonObject o = new JsonObject();
                o.addProperty("status", 1);
                o.addProperty("totalIcoin", num(me, "totalIcoin"));
                o.addProperty("message", "The card was not accepted: no card payment service is connected");
                return o;
            }
            case "ChargeOtp":
            case "ChargeOtpConfirm": {
                JsonObject o = new JsonObject();
                o.addProperty("errorCode", "1");
                o.addProperty("errorMessage", "Mobile payment is not available");
                o.addProperty("totalIcoin", num(me, "totalIcoin"));
                return o;
            }
            case "GoogleInappNotification": {
                JsonObject o = status("FAILED", "The purchase could not be verified");
                o.addProperty("newicoin", 0);
                o.addProperty("totalIcoin", num(me, "totalIcoin"));
                return o;
            }
            case "GetSmsSyntax": {
                // the SMS the app prefills; the carrier, not this server, bills it, so nothing is credited here
                JsonObject o = status("OK", null);
                o.addProperty("receiver", "8000");
                for (String carrier : new String[]{"mobi", "vina", "viettel"}) {
                    o.addProperty(carrier + "Syntax", "TEST %d " + str(q, "userId"));
                    JsonArray packs = new JsonArray();
                    for (int amount : new int[]{10000, 20000, 50000})
                        packs.add(amount);
                    o.add(carrier + "Packs", packs);
                }
                return o;
            }

            // ---- contests ----
            case "GetContests": {
                JsonObject o = new JsonObject();
                JsonArray current = new JsonArray(), future = new JsonArray(), past = new JsonArray();
                for (JsonObject c : s.contests) {
                    JsonArray to = now() < millis(str(c, "startDate")) ? future : now() > millis(str(c, "endDate")) ? past : current;
                    to.add(contestView(c, me));
                }
                o.add("currentContest", current);
                o.add("futureContests", future);
                o.add("pastContests", past);
                return o;
            }
            case "GetContest": {
                JsonObject c = s.contest(str(q, "contestId"));
                return with("contest", c == null ? JsonNull.INSTANCE : contestView(c, me));
            }
            case "JoinToContest":
            case "UnjoinFromContest":
                return joinContest(q, name.equals("JoinToContest"));
            case "GetRecordingsForContest":
                return contestRecordings(q, me);
            case "AddRecordingToContest":
                return addToContest(q);
            case "RemoveRecordingFromContest": {
                JsonObject u = authed(q);
                JsonObject c = s.contest(str(q, "contestId"));
                JsonObject r = s.recording(str(q, "recordingId"));
                if (c == null || r == null || u == null || !key(u).equals(str(r, "ownerId")))
                    return status("ERROR", "Recording not found in this contest");
                remove(c, "entries", str(r, "recordingId"));
                return status("OK", "Recording removed from the contest");
            }
            case "MyRecordingsForContest": {
                JsonObject c = s.contest(str(q, "contestId"));
                return page(newest(filter(s.where(s.recordings, "ownerId", key(me)), this::isPublic)), q, "recordings", r -> {
                    JsonObject v = recordingView(r, me);
                    v.addProperty("score", s.score(r, 0));
                    v.addProperty("contestStatus", c != null && has(c, "entries", str(r, "recordingId")) ? "ADDED" : "NOTADDED");
                    return v;
                });
            }

            // ---- notifications, chat and the rest ----
            case "GetNotifications": {
                String who = me != null ? key(me) : str(q, "userId");
                return page(sorted(s.where(s.notifications, "toUser", who), n -> -millis(str(n, "addTime"))),
                        q, "notifications", n -> n);
            }
            case "PushNotification": {
                JsonObject from = authed(q);
                if (from == null || s.user(str(q, "toFacebookId")) == null)
                    return status("ERROR", "User not found");
                notify(str(q, "toFacebookId"), str(q, "type"), str(q, "targetObjectId"), str(q, "content"), from);
                return status("OK", null);
            }
            case "GetChatRooms":
                return with("chatRooms", array(s.chatRooms));
            case "GetHotApps":
            case "GetOtherApps": {
                List<String> excluded = new ArrayList<>();
                if (q.has("exclusions") && q.get("exclusions").isJsonArray())
                    for (JsonElement e : q.getAsJsonArray("exclusions"))
                        excluded.add(e.getAsString());
                return with("apps", array(filter(name.equals("GetHotApps") ? s.hotApps : s.otherApps,
                        a -> !excluded.contains(str(a, "bundleId")))));
            }
            case "GetLastestVersion": {
                // the setting ikara.latestVersion (a version code) offers that version instead of the seed's
                JsonObject v = s.latestVersion.deepCopy();
                String offered = System.getProperty("ikara.latestVersion");
                if (offered != null) {
                    v.addProperty("lastestVersionCode", Long.parseLong(offered));
                    v.addProperty("lastestVersionName", offered);
                }
                return v;
            }
            case "GetBackgroundUrls": {
                JsonObject o = with("urls", s.backgroundUrls);
                o.addProperty("callback", "GetBackgroundUrls");
                return o;
            }
            case "GetRecordingConfigure": {
                List<JsonObject> found = s.where(s.specialDevices, "model", str(q, "model"));
                return found.isEmpty() ? with("model", q.get("model")) : found.get(0);
            }
            case "SendSpecialDevice": {
                s.specialDevices.removeAll(s.where(s.specialDevices, "model", str(q, "model")));
                JsonObject d = new JsonObject();
                for (String k : new String[]{"model", "timeInterval", "rate"})
                    if (q.has(k))
                        d.add(k, q.get(k));
                s.specialDevices.add(d);
                return new JsonPrimitive("OK");
            }
            case "StoreGcmId": {
                s.gcmIds.put(str(q, "userId"), str(q, "registrationId"));
                if (me != null)
                    me.addProperty("registrationId", str(q, "registrationId"));
                return new JsonPrimitive("OK");
            }
            default:
                return null;
        }
    }

    // ---- who is calling ----

    /** The caller: the user named by facebookId (with its password when one is sent), else the device's user. */
    private JsonObject me(JsonObject q) {
        JsonObject u = s.user(first(q, "fromFacebookId", "facebookId"));
        if (u != null && (str(q, "password") == null || str(q, "password").equals(str(u, "password")))) {
            if (str(q, "password") != null && str(q, "userId") != null)
                s.devices.put(str(q, "userId"), key(u));
            return u;
        }
        return device(q);
    }

    /** The user signed in on the device that sent the request (userId is the device id). */
    private JsonObject device(JsonObject q) {
        String dev = str(q, "userId");
        return dev == null ? null : s.devices.containsKey(dev) ? s.user(s.devices.get(dev)) : s.user(dev);
    }

    /** For writes: a facebookId sent must come with the user's password. */
    private JsonObject authed(JsonObject q) {
        String fb = first(q, "fromFacebookId", "facebookId");
        if (fb == null)
            return device(q);
        JsonObject u = s.user(fb);
        String pw = str(u, "password");
        return u != null && (pw == null || pw.equals(str(q, "password"))) ? u : null;
    }

    private boolean owns(JsonObject r, JsonObject me, JsonObject q) {
        return r != null && ((me != null && key(me).equals(str(r, "ownerId")))
                || (str(q, "userId") != null && str(q, "userId").equals(str(r, "deviceId"))));
    }

    /** The user an access token stands for: seeded with it, issued by the Facebook login stand-in ("token-<facebookId>"), by access_token, or new. */
    JsonObject userForToken(String token, boolean create) {
        if (token == null || token.isEmpty())
            return null;
        for (JsonObject u : s.users)
            if (token.equals(str(u, "accessToken")) || token.equals(str(u, "facebookId")) || token.equals("token-" + str(u, "facebookId")))
                return u;
        String account = s.accountKitTokens.get(token);
        if (!create && account == null)
            return null;
        JsonObject u = new JsonObject();
        u.addProperty("userId", "U" + s.newId());
        // a Facebook token names its user's id; the Facebook stand-in's profile (facebook.profile, "id|name") gives the name
        String fb = token.startsWith("token-") ? token.substring(6) : "u" + s.newId();
        String[] profile = System.getProperty("facebook.profile", "").split("\\|", 2);
        u.addProperty("facebookId", account != null ? account : fb);
        if (account == null && profile.length == 2 && profile[0].trim().equals(fb))
            u.addProperty("name", profile[1].trim());
        u.addProperty("accessToken", token);
        u.addProperty("password", "p" + Long.toHexString(token.hashCode() & 0xffffffL) + s.newId());
        u.addProperty("uid", s.newId());
        s.users.add(u);
        return u;
    }

    /** graph.accountkit.com access_token: the code names the account. */
    JsonObject accountKitToken(String code) {
        if (code == null || code.isEmpty())
            return null;
        synchronized (s) {
            String token = "AK" + code;
            s.accountKitTokens.put(token, "ak" + code.replaceAll("[^A-Za-z0-9]", ""));
            JsonObject o = new JsonObject();
            o.addProperty("id", s.accountKitTokens.get(token));
            o.addProperty("access_token", token);
            o.addProperty("token_refresh_interval_sec", "2592000");
            return o;
        }
    }

    private JsonObject connect(JsonObject q, boolean accountKit) {
        JsonObject u = userForToken(str(q, "accessToken"), true);
        if (u == null)
            return status("ERROR", accountKit ? "Phone sign-in failed" : "Facebook sign-in failed");
        if (str(q, "userId") != null)
            s.devices.put(str(q, "userId"), key(u));
        JsonObject o = status("OK", null);
        o.addProperty("jid", key(u) + "@xmpp.example");
        o.addProperty("password", str(u, "password"));
        o.addProperty("firebaseToken", key(u));
        o.add("user", userView(u, u));
        return o;
    }

    private JsonObject accountInfo(JsonObject u, String message) {
        JsonObject o = new JsonObject();
        long expires = millis(str(u, "expiredDate"));
        boolean vip = expires > now();
        o.addProperty("accountType", vip ? "VIP" : "FREE");
        if (expires > 0)
            o.addProperty("expiredDate", str(u, "expiredDate"));
        o.addProperty("totalIcoin", num(u, "totalIcoin"));
        o.addProperty("message", message != null ? message : vip ? "VIP until " + str(u, "expiredDate").substring(0, 10) : "Free account");
        return o;
    }

    /** VIP days are paid with iCoin at the price of their package; without enough iCoin nothing is granted. */
    private JsonObject buyVip(JsonObject q) {
        JsonObject u = authed(q);
        if (u == null || str(u, "facebookId") == null)
            return status("ERROR", "Please sign in first");
        long days = num(q, "dayToExtend");
        long price = num(obj(s.settings, "vipPrices"), String.valueOf(days));
        JsonObject o;
        if (price <= 0 || num(u, "totalIcoin") < price) {
            o = accountInfo(u, "Not enough iCoin: " + price + " needed, " + num(u, "totalIcoin") + " available");
            o.addProperty("status", "FAILED");
            return o;
        }
        u.addProperty("totalIcoin", num(u, "totalIcoin") - price);
        u.addProperty("expiredDate", iso(Math.max(now(), millis(str(u, "expiredDate"))) + days * DAY));
        o = accountInfo(u, "VIP extended by " + days + " days");
        o.addProperty("status", "OK");
        return o;
    }

    // ---- writes with more steps ----

    private JsonObject addLyric(JsonObject q, JsonObject me) {
        JsonObject song = s.song(num(q, "songId"));
        if (song == null)
            return with("lyric", JsonNull.INSTANCE);
        JsonObject l = new JsonObject();
        long id = s.newId();
        l.addProperty("key", "L" + id);
        l.addProperty("privatedId", id);
        l.addProperty("type", q.has("type") ? num(q, "type") : 1);
        l.addProperty("content", str(q, "lyricContent"));
        l.addProperty("ownerId", me != null ? key(me) : str(q, "userId"));
        l.addProperty("date", iso(now()));
        l.addProperty("openningNo", 0);
        song.getAsJsonArray("lyrics").add(l);
        JsonObject view = lyricView(l);
        view.add("content", l.get("content"));
        return with("lyric", view);
    }

    private JsonElement uploadRecording(JsonObject q, JsonObject me) {
        if (me == null && str(q, "userId") != null) {
            // a device without an account gets a user of its own
            me = new JsonObject();
            me.addProperty("userId", str(q, "userId"));
            me.addProperty("name", str(q, "yourName"));
            s.users.add(me);
        }
        JsonObject sent = obj(q, "recording");
        if (me == null || s.song(num(sent, "songId")) == null)
            return JsonNull.INSTANCE; // refused: UploadRecordingResponse has no status, the uploaders take an empty answer as the refusal
        JsonObject r = sent.deepCopy();
        for (String k : new String[]{"song", "owner", "owner2", "vocalUrl", "localVideoUrl", "localDuetSongUrl", "status",
                "isPlaying", "_idLocal", "onlineId", "isLiked", "yourRating", "totalRating", "ratingCount", "avgRating"})
            r.remove(k);
        long id = s.newId();
        r.addProperty("_id", id);
        r.addProperty("recordingId", "R" + id);
        r.addProperty("ownerId", key(me));
        r.addProperty("deviceId", str(q, "userId"));
        r.addProperty("recordingTime", iso(now()));
        r.addProperty("viewCounter", 0);
        r.addProperty("statusOfProcessing", 0);
        r.addProperty("onlineRecordingUrl", s.baseUrl + "/recording/R" + id);
        if (str(obj(r, "lyric"), "content") != null) // the lyric as sung (a duet's marked lines) is kept under a key of its own
            obj(r, "lyric").addProperty("key", "L" + id);
        if (str(r, "performanceType") == null)
            r.addProperty("performanceType", "SOLO");
        if (str(r, "privacyLevel") == null)
            r.addProperty("privacyLevel", "PUBLIC");
        if (str(q, "message") != null)
            r.addProperty("message", str(q, "message"));
        if (str(q, "yourName") != null)
            r.addProperty("yourName", str(q, "yourName"));
        // Nothing is mixed here: the uploaded vocal (and video) stand for the mixed result.
        if (str(r, "onlineMp3Recording") == null && str(r, "onlineVocalUrl") != null)
            r.addProperty("onlineMp3Recording", str(r, "onlineVocalUrl"));
        if (str(r, "mixedRecordingVideoUrl") == null && str(r, "onlineVideoUrl") != null)
            r.addProperty("mixedRecordingVideoUrl", str(r, "onlineVideoUrl"));
        s.recordings.add(r);
        // The server's processing status, where the uploaders watch it (the Firebase stand-in of this process).
        java.util.Map<String, Object> process = new java.util.HashMap<>();
        process.put("status", "MIXED");
        process.put("message", "Done");
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference("ikara/recordings").child(String.valueOf(id))
                .child("process").setValue(process);
        if (isPublic(r))
            for (JsonObject f : s.where(s.follows, "to", key(me)))
                notify(str(f, "from"), "NEWRECORDING", "R" + id, str(me, "name") + " uploaded a new recording", me);
        JsonObject o = with("recording", recordingView(r, me));
        o.addProperty("recordingId", "R" + id);
        o.addProperty("onlineRecordingUrl", str(r, "onlineRecordingUrl"));
        return o;
    }

    /** A rating is a like; a comment with it is kept as a comment. */
    private JsonObject rateRecording(JsonObject q, JsonObject me) {
        JsonObject r = s.recording(str(q, "recordingKey"));
        String who = me != null ? key(me) : str(q, "userId");
        if (r == null || who == null)
            return status("ERROR", "Recording not found");
        String id = str(r, "recordingId");
        if (num(q, "userRating") > 0 && filter(s.where(s.likes, "recordingId", id), l -> who.equals(str(l, "userKey"))).isEmpty()) {
            JsonObject like = new JsonObject();
            like.addProperty("recordingId", id);
            like.addProperty("userKey", who);
            like.addProperty("date", iso(now()));
            s.likes.add(like);
            notify(str(r, "ownerId"), "NEWLIKE", id, (me != null ? str(me, "name") : str(q, "userName")) + " likes your recording", me);
        }
        if (str(q, "userComment") != null && !str(q, "userComment").trim().isEmpty()) {
            JsonObject c = new JsonObject();
            c.addProperty("commentId", "C" + s.newId());
            c.addProperty("recordingId", id);
            c.addProperty("userKey", who);
            c.addProperty("userName", me != null ? str(me, "name") : str(q, "userName"));
            c.addProperty("message", str(q, "userComment"));
            c.addProperty("dateTime", now());
            s.comments.add(c);
            notify(str(r, "ownerId"), "NEWCOMMENT", id, str(c, "userName") + ": " + str(c, "message"), me);
        }
        return status("OK", null);
    }

    private JsonObject eventDetails(JsonObject q, JsonObject me) {
        String type = str(q, "type");
        List<JsonObject> events = "LIKE".equals(type) ? s.likes : "COMMENT".equals(type) ? s.comments : s.views;
        List<JsonObject> users = new ArrayList<>();
        for (JsonObject e : s.where(events, "recordingId", str(q, "recordingId")))
            add(users, s.user(str(e, "userKey")));
        return page(users, q, "users", u -> userView(u, me));
    }

    private JsonObject nearbyUsers(JsonObject q, JsonObject me) {
        double lat = q.has("latitude") && !q.get("latitude").isJsonNull() ? q.get("latitude").getAsDouble() : 0;
        double lon = q.has("longitude") && !q.get("longitude").isJsonNull() ? q.get("longitude").getAsDouble() : 0;
        List<JsonObject> list = filter(s.users, u -> str(u, "facebookId") != null && u.has("latitude") && u != me);
        Function<JsonObject, Double> distance = u -> {
            double dLat = Math.toRadians(u.get("latitude").getAsDouble() - lat);
            double dLon = Math.toRadians(u.get("longitude").getAsDouble() - lon);
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                    * Math.cos(Math.toRadians(u.get("latitude").getAsDouble())) * Math.pow(Math.sin(dLon / 2), 2);
            return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        };
        list.sort(Comparator.comparing(distance));
        JsonObject o = page(list, q, "users", u -> {
            JsonObject v = userView(u, me);
            v.addProperty("distance", Math.max(1, Math.round(distance.apply(u))));
            return v;
        });
        o.addProperty("level", num(q, "level"));
        return o;
    }

    private JsonObject joinContest(JsonObject q, boolean join) {
        JsonObject u = authed(q);
        JsonObject c = s.contest(str(q, "contestId"));
        if (u == null || str(u, "facebookId") == null || c == null)
            return status("ERROR", c == null ? "Contest not found" : "Please sign in first");
        if (join) {
            if (now() > millis(str(c, "endDateOfSubmit")))
                return status(contestStatus(c, u), "The contest is closed");
            if (!has(c, "participants", key(u)))
                array(c, "participants").add(key(u));
            return status(contestStatus(c, u), "You joined " + str(c, "name"));
        }
        remove(c, "participants", key(u));
        for (JsonObject r : s.where(s.recordings, "ownerId", key(u)))
            remove(c, "entries", str(r, "recordingId"));
        return status("OK", "You left " + str(c, "name"));
    }

    private JsonObject addToContest(JsonObject q) {
        JsonObject u = authed(q);
        JsonObject c = s.contest(str(q, "contestId"));
        JsonObject r = s.recording(str(q, "recordingId"));
        if (u == null || c == null || r == null || !key(u).equals(str(r, "ownerId")))
            return status("ERROR", "Recording or contest not found");
        if (!"JOIN".equals(contestStatus(c, u)))
            return status("ERROR", "Recordings can be added only while you take part and the contest is open");
        if (has(c, "entries", str(r, "recordingId")))
            return status("ERROR", "This recording is already in the contest");
        int mine = 0;
        for (JsonElement e : array(c, "entries"))
            if (key(u).equals(str(s.recording(e.getAsString()), "ownerId")))
                mine++;
        if (num(c, "maxNoOfRecordings") > 0 && mine >= num(c, "maxNoOfRecordings"))
            return status("ERROR", "You already entered " + mine + " recordings, the most this contest allows");
        array(c, "entries").add(str(r, "recordingId"));
        return status("OK", "Recording added to " + str(c, "name"));
    }

    private JsonObject contestRecordings(JsonObject q, JsonObject me) {
        JsonObject c = s.contest(str(q, "contestId"));
        List<JsonObject> entries = new ArrayList<>();
        if (c != null)
            for (JsonElement e : array(c, "entries"))
                add(entries, s.recording(e.getAsString()));
        List<JsonObject> ranked = sorted(entries, r -> -s.score(r, 0));
        List<JsonObject> order = num(q, "type") == 3 ? newest(entries) : ranked;
        Function<JsonObject, JsonElement> view = r -> {
            JsonObject v = recordingView(r, me);
            v.addProperty("rank", ranked.indexOf(r) + 1);
            v.addProperty("score", s.score(r, 0));
            v.addProperty("contestStatus", "ADDED");
            return v;
        };
        JsonObject o = page(order, q, "recordings", view);
        JsonArray mine = new JsonArray();
        if (me != null && str(q, "cursor") == null)
            for (JsonObject r : entries)
                if (key(me).equals(str(r, "ownerId")))
                    mine.add(view.apply(r));
        o.add("myRecordings", mine);
        return o;
    }

    private void notify(String toUser, String type, String target, String message, JsonObject from) {
        if (toUser == null || (from != null && toUser.equals(key(from))))
            return;
        JsonObject n = new JsonObject();
        n.addProperty("notificationId", "N" + s.newId());
        n.addProperty("toUser", toUser);
        n.addProperty("type", type);
        n.addProperty("targetObjectId", target);
        n.addProperty("message", message);
        n.addProperty("thumbnailUrl", str(from, "profileImageLink"));
        n.addProperty("userId", key(from));
        n.addProperty("userName", str(from, "name"));
        n.addProperty("userProfile", str(from, "profileImageLink"));
        n.addProperty("addTime", iso(now()));
        s.notifications.add(n);
    }

    // ---- what the app gets to see ----

    private JsonObject songView(JsonObject song) {
        JsonObject v = song.deepCopy();
        JsonArray lyrics = new JsonArray();
        for (JsonObject l : Store.lyrics(song))
            lyrics.add(lyricView(l));
        v.add("lyrics", lyrics);
        v.addProperty("numberOfLyrics", lyrics.size());
        v.remove("ownerId"); // the app reads its owner as a User
        JsonObject owner = s.user(str(song, "ownerId"));
        if (owner != null)
            v.add("owner", userView(owner, null));
        if (song.has("viewCounter"))
            v.addProperty("viewCounter", String.valueOf(num(song, "viewCounter")));
        return v;
    }

    /** A lyric without its content (GetLyric gives that) and with its ratings summed up. */
    private JsonObject lyricView(JsonObject lyric) {
        JsonObject v = lyric.deepCopy();
        v.remove("content");
        v.remove("ratings");
        long total = num(lyric, "totalRating"), count = num(lyric, "ratingCount");
        for (java.util.Map.Entry<String, JsonElement> e : obj(lyric, "ratings").entrySet()) {
            total += e.getValue().getAsLong();
            count++;
        }
        v.addProperty("totalRating", total);
        v.addProperty("ratingCount", count);
        return v;
    }

    private JsonObject userView(JsonObject u, JsonObject viewer) {
        JsonObject v = u.deepCopy();
        for (String k : new String[]{"password", "accessToken", "totalIcoin", "expiredDate", "registrationId", "latitude", "longitude"})
            v.remove(k);
        String key = key(u);
        long likes = 0, comments = 0;
        for (JsonObject r : s.where(s.recordings, "ownerId", key)) {
            likes += s.where(s.likes, "recordingId", str(r, "recordingId")).size();
            comments += s.where(s.comments, "recordingId", str(r, "recordingId")).size();
        }
        v.addProperty("totalLike", likes);
        v.addProperty("totalComment", comments);
        v.addProperty("totalScore", totalScore(u));
        v.addProperty("followingNo", s.where(s.follows, "from", key).size());
        v.addProperty("followedNo", s.where(s.follows, "to", key).size());
        v.addProperty("friendStatus", viewer != null && s.follows(key(viewer), key) ? "FRIEND" : "NOTFRIEND");
        return v;
    }

    private JsonObject recordingView(JsonObject r, JsonObject viewer) {
        JsonObject v = r.deepCopy();
        v.remove("deviceId");
        String id = str(r, "recordingId");
        JsonObject song = s.song(num(r, "songId"));
        if (song != null)
            v.add("song", songView(song));
        JsonObject lyric = str(obj(r, "lyric"), "key") != null ? obj(r, "lyric") : s.lyric(str(r, "selectedLyric"));
        if (lyric != null)
            v.add("lyric", lyricView(lyric));
        JsonObject owner = s.user(str(r, "ownerId"));
        if (owner != null)
            v.add("owner", userView(owner, viewer));
        JsonObject original = s.recording(str(r, "originalRecording"));
        if (original != null && s.user(str(original, "ownerId")) != null)
            v.add("owner2", userView(s.user(str(original, "ownerId")), viewer));
        v.addProperty("viewCounter", num(r, "viewCounter"));
        v.addProperty("statusOfProcessing", num(r, "statusOfProcessing"));
        v.addProperty("status", 4); // the app's status of an uploaded recording
        if (!v.has("onlineRecordingUrl"))
            v.addProperty("onlineRecordingUrl", s.baseUrl + "/recording/" + id);
        v.addProperty("noLike", s.where(s.likes, "recordingId", id).size());
        v.addProperty("noComment", s.where(s.comments, "recordingId", id).size());
        v.addProperty("isLiked", viewer != null
                && !filter(s.where(s.likes, "recordingId", id), l -> key(viewer).equals(str(l, "userKey"))).isEmpty());
        if ("ASK4DUET".equals(str(r, "performanceType")))
            v.addProperty("featCounter", featCounter(r));
        return v;
    }

    private JsonObject contestView(JsonObject c, JsonObject me) {
        JsonObject v = c.deepCopy();
        v.remove("participants");
        v.remove("entries");
        v.addProperty("status", contestStatus(c, me));
        v.addProperty("totalUsers", array(c, "participants").size());
        v.addProperty("totalRecordings", array(c, "entries").size());
        return v;
    }

    /** END, JUDGE (submissions closed), JOIN (taking part), WAITFORSTART (joined, not started) or OPEN. */
    private String contestStatus(JsonObject c, JsonObject me) {
        if (now() > millis(str(c, "endDate")))
            return "END";
        if (now() > millis(str(c, "endDateOfSubmit")))
            return "JUDGE";
        if (me != null && has(c, "participants", key(me)))
            return now() < millis(str(c, "startDate")) ? "WAITFORSTART" : "JOIN";
        return "OPEN";
    }

    // ---- helpers ----

    private boolean isPublic(JsonObject r) {
        return !"PRIVATE".equals(str(r, "privacyLevel"));
    }

    private boolean visible(JsonObject r, JsonObject me) {
        return isPublic(r) || (me != null && key(me).equals(str(r, "ownerId")));
    }

    private List<JsonObject> ask4Duets() {
        return filter(s.recordings, r -> isPublic(r) && "ASK4DUET".equals(str(r, "performanceType")));
    }

    private List<JsonObject> duetsOf(String recordingId) {
        return filter(s.recordings, r -> isPublic(r) && recordingId != null && recordingId.equals(str(r, "originalRecording")));
    }

    private long featCounter(JsonObject r) {
        return duetsOf(str(r, "recordingId")).size();
    }

    private long totalScore(JsonObject u) {
        long total = 0;
        for (JsonObject r : s.where(s.recordings, "ownerId", key(u)))
            total += s.score(r, 0);
        return total;
    }

    /** One page of 20 from the offset in cursor (or properties.cursor, as the old API sends it). */
    private JsonObject page(List<JsonObject> items, JsonObject q, String field, Function<JsonObject, JsonElement> view) {
        String cursor = str(q, "cursor") != null ? str(q, "cursor") : str(obj(q, "properties"), "cursor");
        int from = 0;
        try {
            from = cursor == null ? 0 : Math.max(0, Integer.parseInt(cursor));
        } catch (NumberFormatException ignore) {
        }
        JsonArray out = new JsonArray();
        int to = Math.min(items.size(), from + Store.PAGE);
        for (int i = from; i < to; i++)
            out.add(view.apply(items.get(i)));
        JsonObject o = with(field, out);
        String next = String.valueOf(Math.max(to, from));
        o.addProperty("cursor", next);
        JsonObject properties = new JsonObject();
        properties.addProperty("cursor", next);
        o.add("properties", properties);
        return o;
    }

    private static List<JsonObject> filter(List<JsonObject> list, Predicate<JsonObject> keep) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list)
            if (keep.test(o))
                out.add(o);
        return out;
    }

    private static List<JsonObject> sorted(List<JsonObject> list, Function<JsonObject, Long> by) {
        List<JsonObject> out = new ArrayList<>(list);
        out.sort(Comparator.comparing(by));
        return out;
    }

    private static List<JsonObject> newest(List<JsonObject> list) {
        return sorted(list, r -> -millis(str(r, "recordingTime")));
    }

    private static void add(List<JsonObject> list, JsonObject o) {
        if (o != null && !list.contains(o))
            list.add(o);
    }

    private static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list)
            a.add(o);
        return a;
    }

    private static JsonArray array(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonArray())
            o.add(k, new JsonArray());
        return o.getAsJsonArray(k);
    }

    private static boolean has(JsonObject o, String k, String value) {
        return value != null && array(o, k).contains(new JsonPrimitive(value));
    }

    private static void remove(JsonObject o, String k, String value) {
        array(o, k).remove(new JsonPrimitive(value));
    }

    private static JsonObject with(String k, JsonElement v) {
        JsonObject o = new JsonObject();
        o.add(k, v);
        return o;
    }

    private static JsonObject status(String status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        return o;
    }

    private static String first(JsonObject q, String... keys) {
        for (String k : keys)
            if (str(q, k) != null)
                return str(q, k);
        return null;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    // ---- pages that are not API calls ----

    /** CloudSearch-style suggestions from song names. */
    JsonObject suggest(String query, String size) {
        int max = 10;
        try {
            max = Integer.parseInt(size);
        } catch (NumberFormatException ignore) {
        }
        JsonArray list = new JsonArray();
        synchronized (s) {
            for (JsonObject song : s.songs)
                if (list.size() < max && fold(str(song, "songName")).startsWith(fold(query))) {
                    JsonObject one = new JsonObject();
                    one.addProperty("suggestion", str(song, "songName"));
                    one.addProperty("score", 0);
                    one.addProperty("id", String.valueOf(num(song, "_id")));
                    list.add(one);
                }
        }
        JsonObject inner = new JsonObject();
        inner.addProperty("query", query);
        inner.addProperty("found", list.size());
        inner.add("suggestions", list);
        return with("suggest", inner);
    }

    /** The recording's web page (onlineRecordingUrl), with its comments. */
    String recordingPage(String recordingId) {
        StringBuilder html = new StringBuilder("<html><body>");
        synchronized (s) {
            JsonObject r = s.recording(recordingId);
            if (r == null || !isPublic(r))
                return html.append("<p>Recording not found</p></body></html>").toString();
            html.append("<h3>").append(escape(str(s.song(num(r, "songId")), "songName"))).append("</h3><p>")
                    .append(escape(str(s.user(str(r, "ownerId")), "name"))).append(": ")
                    .append(escape(str(r, "message"))).append("</p><ul>");
            for (JsonObject c : s.where(s.comments, "recordingId", recordingId))
                html.append("<li>").append(escape(str(c, "userName"))).append(": ").append(escape(str(c, "message"))).append("</li>");
        }
        return html.append("</ul></body></html>").toString();
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
