package zalroria.ikara.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.facebook.model.GraphUser;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Callback;
import retrofit2.GsonConverterFactory;
import retrofit2.Retrofit;
import zalroria.ikara.IkaraApi;
import zalroria.ikara.common.billing.Purchase;
import zalroria.ikara.common.db.RetrofitInterface;
import zalroria.ikara.serializable.AddFriendRequest;
import zalroria.ikara.serializable.AddFriendResponse;
import zalroria.ikara.serializable.AddLyricRequest;
import zalroria.ikara.serializable.BuyVipRequest;
import zalroria.ikara.serializable.BuyVipResponse;
import zalroria.ikara.serializable.CardPaymentRequest;
import zalroria.ikara.serializable.CardPaymentResponse;
import zalroria.ikara.serializable.ChargeOtpConfirmRequest;
import zalroria.ikara.serializable.ChargeOtpConfirmResponse;
import zalroria.ikara.serializable.ChargeOtpRequest;
import zalroria.ikara.serializable.ChargeOtpResponse;
import zalroria.ikara.serializable.ChatRoom;
import zalroria.ikara.serializable.Contest;
import zalroria.ikara.serializable.GetAccountInfoRequest;
import zalroria.ikara.serializable.GetAccountInfoResponse;
import zalroria.ikara.serializable.GetAsk4DuetRecordingsOfSongResponse;
import zalroria.ikara.serializable.GetChatRoomsRequest;
import zalroria.ikara.serializable.GetContestsRequest;
import zalroria.ikara.serializable.GetContestsResponse;
import zalroria.ikara.serializable.GetFacebookFriendsRequest;
import zalroria.ikara.serializable.GetFacebookFriendsResponse;
import zalroria.ikara.serializable.GetFollowedUsersResponse;
import zalroria.ikara.serializable.GetFollowingUsersResponse;
import zalroria.ikara.serializable.GetHotAppsRequest;
import zalroria.ikara.serializable.GetHotAppsResponse;
import zalroria.ikara.serializable.GetHotDuetRecordingsOfRecordingResponse;
import zalroria.ikara.serializable.GetMyAsk4DuetRecordingsResponse;
import zalroria.ikara.serializable.GetNearbyUsersResponse;
import zalroria.ikara.serializable.GetNewDuetRecordingsOfRecordingResponse;
import zalroria.ikara.serializable.GetNewFeedResponse;
import zalroria.ikara.serializable.GetNotificationsResponse;
import zalroria.ikara.serializable.GetPitchShiftedSongLinkRequest;
import zalroria.ikara.serializable.GetPitchShiftedSongLinkResponse;
import zalroria.ikara.serializable.GetRecordingEventDetailsRequest;
import zalroria.ikara.serializable.GetRecordingEventDetailsResponse;
import zalroria.ikara.serializable.GetRecordingRequest;
import zalroria.ikara.serializable.GetRecordingsForContestResponse;
import zalroria.ikara.serializable.GetRecordingsOfSongResponse;
import zalroria.ikara.serializable.GetRecordingsResponse;
import zalroria.ikara.serializable.GetSmsSyntaxRequest;
import zalroria.ikara.serializable.GetSmsSyntaxResponse;
import zalroria.ikara.serializable.GetSongsResponse;
import zalroria.ikara.serializable.GoogleInappNotificationRequest;
import zalroria.ikara.serializable.GoogleInappNotificationResponse;
import zalroria.ikara.serializable.IncreaseSimpleViewCounterRequest;
import zalroria.ikara.serializable.IncreaseViewCounterRequest;
import zalroria.ikara.serializable.JoinToContestRequest;
import zalroria.ikara.serializable.JoinToContestResponse;
import zalroria.ikara.serializable.Lyric;
import zalroria.ikara.serializable.PromoteRecordingRequest;
import zalroria.ikara.serializable.PromoteRecordingResponse;
import zalroria.ikara.serializable.RateLyricsRequest;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.RemoveFriendRequest;
import zalroria.ikara.serializable.RemoveFriendResponse;
import zalroria.ikara.serializable.SearchUsersRequest;
import zalroria.ikara.serializable.SearchUsersResponse;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.serializable.TopAsk4DuetRecordingsResponse;
import zalroria.ikara.serializable.TopRecordingsResponse;
import zalroria.ikara.serializable.TopUsersRequest;
import zalroria.ikara.serializable.TopUsersResponse;
import zalroria.ikara.serializable.TrendRecordingsResponse;
import zalroria.ikara.serializable.UploadRecordingRequest;
import zalroria.ikara.serializable.UploadRecordingResponse;
import zalroria.ikara.serializable.User;
import zalroria.ikara.ui.MainActivity;

/**
 * The app's backend client: one Retrofit instance over the RetrofitInterface, reached as api,
 * apiService or service, and the responses kept for the screens that page through them.
 * The backend's address is the setting "ikara.server" (a system property); every request, those
 * with full URLs to other hosts included, goes to that host with its own path and query.
 */
public final class Server {
    public static final String backendUrl = System.getProperty("ikara.server", "http://127.0.0.1:8777");
    public static String mainServer = backendUrl;
    public static final Gson gson = new Gson();
    public static RetrofitInterface api;
    public static RetrofitInterface apiService;
    public static RetrofitInterface service;

    static {
        init();
    }

    public static void init() {
        if (api == null)
            setServer(mainServer);
    }

    public static void setServer(String url) {
        final HttpUrl backend = HttpUrl.parse(backendUrl);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                HttpUrl url = request.url().newBuilder().scheme(backend.scheme()).host(backend.host()).port(backend.port()).build();
                return chain.proceed(request.newBuilder().url(url).build());
            }
        }).build();
        Retrofit retrofit = new Retrofit.Builder().baseUrl(url).client(client)
                .addConverterFactory(GsonConverterFactory.create(gson)).build();
        api = apiService = service = retrofit.create(RetrofitInterface.class);
    }

    // The last page of each list screen, kept so that the next page can send its cursor.
    public static ArrayList<TopRecordingsResponse> topRecordingsResponses = new ArrayList<TopRecordingsResponse>();
    public static GetFollowingUsersResponse followingUsersResponse;
    public static GetFollowedUsersResponse followedUsersResponse;
    public static SearchUsersResponse searchUsersResponse;
    public static GetRecordingsForContestResponse contestResponse;
    public static TrendRecordingsResponse trendRecordingsResponse = new TrendRecordingsResponse();
    public static TrendRecordingsResponse trendRecordingsPage = new TrendRecordingsResponse();
    public static GetSongsResponse searchSongsResponse;
    public static GetSongsResponse topSongsResponse;
    public static GetRecordingsOfSongResponse recordingsOfSongResponse;
    public static GetNearbyUsersResponse nearbyUsersResponse;
    public static TopUsersResponse topUsersResponse;
    public static TopAsk4DuetRecordingsResponse topAsk4DuetRecordingsResponse;
    public static GetNotificationsResponse notificationsResponse;
    public static GetRecordingsResponse lastResponse;
    public static GetNewDuetRecordingsOfRecordingResponse lastNewDuetResponse;
    public static GetMyAsk4DuetRecordingsResponse lastMyAsk4Response;
    public static GetHotDuetRecordingsOfRecordingResponse lastHotDuetResponse;
    public static GetNewFeedResponse feedResponse;
    public static GetAsk4DuetRecordingsOfSongResponse ask4DuetRecordingsOfSongResponse;
    public static GetRecordingEventDetailsResponse recordingEventDetailsResponse;
    // Recordings seen in the lists, by recordingId
    public static HashMap<String, Recording> cachedRecordings = new HashMap<String, Recording>();

    static {
        // TopRecordingsActivity replaces slot 0 on every page
        topRecordingsResponses.add(new TopRecordingsResponse());
    }

    public static void cacheRecordings(List<Recording> recordings) {
        if (recordings != null) {
            for (Recording recording : recordings) {
                if (recording != null && recording.recordingId != null)
                    cachedRecordings.put(recording.recordingId, recording);
            }
        }
    }

    public static Recording getRecording(Context context, String recordingId) throws IOException {
        GetRecordingRequest request = new GetRecordingRequest();
        request.userId = Utils.getCachedDeviceId(context);
        request.recordingId = recordingId;
        request.language = AppConstants.language;
        return api.getRecording(DigitalSignature.sign(Utils.toJson(request))).execute().body().recording;
    }

    /**
     * Registers a recording whose vocal file is already uploaded (onlineVocalUrl), with the
     * singer's name and message, and keeps the id and page URL the server gives it.
     */
    public static void sendRecording(Context context, Recording recording, String yourName, String message) throws IOException {
        UploadRecordingRequest request = new UploadRecordingRequest();
        request.userId = Utils.getCachedDeviceId(context);
        request.language = AppConstants.language;
        request.yourName = yourName;
        request.message = message;
        if (MainActivity.currentUser != null)
            request.facebookId = MainActivity.currentUser.facebookId;
        try {
            request.recording = (Recording) recording.clone();
        } catch (CloneNotSupportedException e) {
            throw new IOException(e);
        }
        request.recording.songId = recording.song._id;
        request.recording.song = null;
        if (request.recording.selectedLyric == null)
            request.recording.selectedLyric = UUID.randomUUID().toString();
        UploadRecordingResponse response = api.uploadRecording(DigitalSignature.sign(Utils.toJson(request))).execute().body();
        if (response == null || response.recordingId == null)
            throw new IOException("The recording was not registered");
        recording.recordingId = response.recordingId;
        recording.onlineRecordingUrl = response.onlineRecordingUrl;
    }

    /**
     * Counts a started playback of an online recording (IncreaseSimpleViewCounter). It is called on
     * the UI thread, so the call is queued.
     */
    public static void uploadRecording(Context context, Recording recording) {
        IncreaseSimpleViewCounterRequest request = new IncreaseSimpleViewCounterRequest();
        request.userId = Utils.getCachedDeviceId(context);
        request.recordingId = recording.recordingId;
        request.language = AppConstants.language;
        api.increaseSampleViewCounter(DigitalSignature.sign(Utils.toJson(request))).enqueue(unanswered());
    }

    /**
     * Counts a view once most parts of an online recording were played (IncreaseViewCounter). The
     * request has no field for the mode. It is called on the UI thread, so the call is queued.
     */
    public static void uploadRecordingPart(Context context, Recording recording, String mode) {
        IncreaseViewCounterRequest request = new IncreaseViewCounterRequest();
        request.userId = Utils.getCachedDeviceId(context);
        request.recordingId = recording.recordingId;
        request.language = AppConstants.language;
        api.increaseViewCounter(DigitalSignature.sign(Utils.toJson(request))).enqueue(unanswered());
    }

    public static PromoteRecordingResponse promoteRecording(Context context, Recording recording) throws IOException {
        PromoteRecordingRequest request = new PromoteRecordingRequest();
        request.userId = Utils.getCachedDeviceId(context);
        request.language = AppConstants.language;
        request.platform = "ANDROID";
        request.facebookId = MainActivity.currentUser.facebookId;
        request.password = MainActivity.currentUser.password;
        request.recordingId = recording.recordingId;
        return api.promoteRecording(DigitalSignature.sign(Utils.toJson(request))).execute().body();
    }

    /**
     * Stores the signed-in Facebook profile's id on the current user and links it to this device
     * on the server, off the UI thread; handler then gets message 0.
     */
    public static void syncFacebookProfile(final Context context, final String facebookId, final Handler handler) {
        if (MainActivity.currentUser == null)
            MainActivity.currentUser = new User();
        MainActivity.currentUser.facebookId = facebookId;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("facebookUser", Utils.toJson(MainActivity.currentUser));
        editor.apply();
        final User user = MainActivity.currentUser;
        new Thread(new Runnable() {
            @Override
            public void run() {
                IkaraApi.linkFacebookAccount(context, new GraphUser() {
                    @Override
                    public String getId() {
                        return facebookId;
                    }

                    @Override
                    public String getName() {
                        return user.name;
                    }

                    @Override
                    public String getLink() {
                        return user.facebookLink;
                    }

                    @Override
                    public Object getLocation() {
                        return user.location != null ? user.location : "";
                    }

                    @Override
                    public Object getProperty(String propertyName) {
                        return "gender".equals(propertyName) ? user.gender : "email".equals(propertyName) ? user.email : null;
                    }
                });
                if (handler != null)
                    handler.sendEmptyMessage(0);
            }
        }).start();
    }

    public static Lyric submitLyric(Context context, Song song, String lyricContent) throws IOException {
        AddLyricRequest request = new AddLyricRequest();
        request.userId = Utils.getCachedDeviceId(context);
        request.songId = song._id;
        request.type = 1L;
        if (song.selectedLyric != null)
            request.parentLyric = song.selectedLyric.key;
        request.lyricContent = lyricContent;
        return api.addLyric(DigitalSignature.sign(Utils.toJson(request))).execute().body().lyric;
    }

    /**
     * Sends the rating the user gave the song's selected lyric. It is called on the UI thread, so
     * the call is queued.
     */
    public static void sendLyricRating(Context context, Song song) {
        RateLyricsRequest request = new RateLyricsRequest();
        request.userId = Utils.getCachedDeviceId(context);
        request.lyricKey = song.selectedLyric.key;
        request.userRating = song.selectedLyric.yourRating;
        api.rateLyric(DigitalSignature.sign(Utils.toJson(request))).enqueue(unanswered());
    }

    public static GetPitchShiftedSongLinkResponse getPitchShiftedSongLink(Context context, long songId, long pitchShift) {
        GetPitchShiftedSongLinkRequest request = new GetPitchShiftedSongLinkRequest();
        request.userId = Utils.getCachedDeviceId(context);
        request.language = AppConstants.language;
        if (MainActivity.currentUser != null && MainActivity.currentUser.facebookId != null) {
            request.facebookId = MainActivity.currentUser.facebookId;
            request.password = MainActivity.currentUser.password;
        }
        request.songId = songId;
        request.pitchShift = pitchShift;
        try {
            return api.getPitchShiftedSongLink(DigitalSignature.sign(Utils.toJson(request))).execute().body();
        } catch (IOException e) {
            Utils.logException(e);
            return null;
        }
    }

    public static GetRecordingEventDetailsResponse getRecordingEventDetails(Context context, String recordingId, String type, int page) throws IOException {
        GetRecordingEventDetailsRequest request = new GetRecordingEventDetailsRequest();
        request.userId = Utils.getCachedDeviceId(context);
        request.language = AppConstants.language;
        request.platform = "ANDROID";
        request.recordingId = recordingId;
        request.type = type;
        if (page > 0 && recordingEventDetailsResponse != null)
            request.cursor = recordingEventDetailsResponse.cursor;
        recordingEventDetailsResponse = api.getRecordingEventDetails(DigitalSignature.sign(Utils.toJson(request))).execute().body();
        return recordingEventDetailsResponse;
    }

    public static GetContestsResponse getContests(Context context) throws IOException {
        GetContestsRequest request = new GetContestsRequest();
        request.userId = Utils.getCachedDeviceId(context);
        request.language = AppConstants.language;
        request.platform = "ANDROID";
        request.gmt = Utils.getTimeZoneOffsetHours();
        if (MainActivity.currentUser != null)
            request.facebookId = MainActivity.currentUser.facebookId;
        return api.getContests(DigitalSignature.sign(Utils.toJson(request))).execute().body();
    }

    public static JoinToContestResponse joinToContest(Context context, Contest contest) throws IOException {
        JoinToContestRequest request = new JoinToContestRequest();
        request.userId = Utils.getCachedDeviceId(context);
        request.language = AppConstants.language;
        request.platform = "ANDROID";
        if (MainActivity.currentUser != null && MainActivity.currentUser.facebookId != null) {
            request.facebookId = MainActivity.currentUser.facebookId;
            request.password = MainActivity.currentUser.password;
        }
        request.contestId = contest.contestId;
        return api.joinToContest(DigitalSignature.sign(Utils.toJson(request))).execute().body();
    }

    public static ArrayList<ChatRoom> getChatRooms(Context context) throws IOException {
        GetChatRoomsRequest request = new GetChatRoomsRequest();
        request.userId = Utils.getCachedDeviceId(context);
        request.language = AppConstants.language;
        request.platform = "ANDROID";
        return api.getChatRooms(DigitalSignature.sign(Utils.toJson(request))).execute().body().chatRooms;
    }

    public static GetHotAppsResponse getHotApps(Context context, ArrayList<String> exclusions) {
        GetHotAppsRequest request = new GetHotAppsRequest();
        request.userId = Utils.getCachedDeviceId(context);
        request.platform = "ANDROID";
        request.language = AppConstants.language;
        request.exclusions = exclusions;
        request.bundleId = "zalroria.ikara";
        try {
            return api.getHotApps(DigitalSignature.sign(Utils.toJson(request))).execute().body();
        } catch (IOException e) {
            Utils.logException(e);
            return null;
        }
    }

    /**
     * One page of the top users (type 0). Later pages continue from topUsersResponse.
     */
    public static TopUsersResponse getTopUsers(Context context, Integer page) throws IOException {
        TopUsersRequest request = new TopUsersRequest();
        request.userId = Utils.getCachedDeviceId(context);
        request.language = AppConstants.language;
        request.platform = "ANDROID";
        request.version = String.valueOf(Utils.getVersionName(context));
        request.type = 0;
        if (MainActivity.currentUser != null)
            request.facebookId = MainActivity.currentUser.facebookId;
        if (page > 0 && topUsersResponse != null)
            request.cursor = topUsersResponse.cursor;
        TopUsersResponse response = api.topUsers(DigitalSignature.sign(Utils.toJson(request))).execute().body();
        if (response != null)
            topUsersResponse = response;
        return response;
    }

    /**
     * One page of the current user's friends, the users they follow, as FriendsListActivity loads
     * them. Later pages continue from followingUsersResponse.
     */
    public static GetFacebookFriendsResponse getFriends(Context context, Integer page) throws IOException {
        GetFacebookFriendsRequest request = new GetFacebookFriendsRequest();
        request.userId = Utils.getCachedDeviceId(context);
        request.language = AppConstants.language;
        request.platform = "ANDROID";
        if (MainActivity.currentUser != null)
            request.facebookId = MainActivity.currentUser.facebookId;
        if (page > 0 && followingUsersResponse != null)
            request.cursor = followingUsersResponse.cursor;
        followingUsersResponse = api.getFollowingUsers(DigitalSignature.sign(Utils.toJson(request))).execute().body();
        GetFacebookFriendsResponse response = new GetFacebookFriendsResponse();
        response.cursor = followingUsersResponse.cursor;
        response.friends = followingUsersResponse.users;
        return response;
    }

    public static SearchUsersResponse searchUsers(Context context, String query, Integer page) throws IOException {
        SearchUsersRequest request = new SearchUsersRequest();
        request.userId = Utils.getCachedDeviceId(context);
        request.language = AppConstants.language;
        if (MainActivity.currentUser != null)
            request.facebookId = MainActivity.currentUser.facebookId;
        request.query = query;
        if (page > 0 && searchUsersResponse != null)
            request.cursor = searchUsersResponse.cursor;
        searchUsersResponse = api.searchUsers(DigitalSignature.sign(Utils.toJson(request))).execute().body();
        return searchUsersResponse;
    }

    public static AddFriendResponse addFriend(Context context, String facebookId) throws IOException {
        AddFriendRequest request = new AddFriendRequest();
        request.userId = Utils.getCachedDeviceId(context);
        request.language = AppConstants.language;
        request.platform = "ANDROID";
        request.fromFacebookId = MainActivity.currentUser.facebookId;
        request.password = MainActivity.currentUser.password;
        request.toFacebookId = facebookId;
        return api.addFriend(DigitalSignature.sign(Utils.toJson(request))).execute().body();
    }

    public static RemoveFriendResponse removeFriend(Context context, String facebookId) throws IOException {
        RemoveFriendRequest request = new RemoveFriendRequest();
        request.userId = Utils.getCachedDeviceId(context);
        request.language = AppConstants.language;
        request.platform = "ANDROID";
        request.fromFacebookId = MainActivity.currentUser.facebookId;
        request.password = MainActivity.currentUser.password;
        request.toFacebookId = facebookId;
        return api.removeFriend(DigitalSignature.sign(Utils.toJson(request))).execute().body();
    }

    public static GetAccountInfoResponse getAccountInfo(Context context) throws IOException {
        GetAccountInfoRequest request = new GetAccountInfoRequest();
        request.userId = Utils.getCachedDeviceId(context);
        request.language = AppConstants.language;
        if (MainActivity.currentUser != null && MainActivity.currentUser.facebookId != null) {
            request.facebookId = MainActivity.currentUser.facebookId;
            request.password = MainActivity.currentUser.password;
        }
        return api.getAccountInfo(DigitalSignature.sign(Utils.toJson(request))).execute().body();
    }

    public static BuyVipResponse buyVip(Context context, int dayToExtend) throws IOException {
        BuyVipRequest request = new BuyVipRequest();
        request.userId = Utils.getCachedDeviceId(context);
        request.language = AppConstants.language;
        request.platform = "ANDROID";
        if (MainActivity.currentUser != null && MainActivity.currentUser.facebookId != null) {
            request.facebookId = MainActivity.currentUser.facebookId;
            request.password = MainActivity.currentUser.password;
        }
        request.dayToExtend = dayToExtend;
        return api.buyVip(DigitalSignature.sign(Utils.toJson(request))).execute().body();
    }

    /**
     * Sends a Google Play purchase to the server, which checks it and credits the iCoins.
     */
    public static GoogleInappNotificationResponse notifyGooglePurchase(Context context, Purchase purchase) {
        GoogleInappNotificationRequest request = new GoogleInappNotificationRequest();
        request.userId = Utils.getCachedDeviceId(context);
        request.language = AppConstants.language;
        request.platform = "ANDROID";
        request.packageName = purchase.getPackageName();
        if (MainActivity.currentUser != null && MainActivity.currentUser.facebookId != null) {
            request.facebookId = MainActivity.currentUser.facebookId;
            request.password = MainActivity.currentUser.password;
        }
        request.sku = purchase.getSku();
        request.purchaseInfo = purchase.getOriginalJson();
        request.signature = purchase.getSignature();
        return post("/v13.GoogleInappNotification", request, GoogleInappNotificationResponse.class);
    }

    /**
     * provider is the card provider's position in the payment screen's list.
     */
    public static CardPaymentResponse payByMobileCard(Context context, int provider, String cardCode, String serial) {
        CardPaymentRequest request = new CardPaymentRequest();
        request.userId = Utils.getCachedDeviceId(context);
        request.cardid = provider;
        request.pin = cardCode;
        request.serial = serial;
        return post("/v13.CardPayment", request, CardPaymentResponse.class);
    }

    /**
     * Asks for a charge of amount to the phone number; the carrier then sends an OTP to it.
     */
    public static ChargeOtpResponse chargeOtp(Context context, String phone, int amount) {
        ChargeOtpRequest request = new ChargeOtpRequest();
        request.userId = Utils.getCachedDeviceId(context);
        request.msisdn = phone;
        request.amount = String.valueOf(amount);
        return post("/v13.ChargeOtp", request, ChargeOtpResponse.class);
    }

    public static ChargeOtpConfirmResponse confirmChargeOtp(Context context, String otp, String requestId, String transId) {
        ChargeOtpConfirmRequest request = new ChargeOtpConfirmRequest();
        request.userId = Utils.getCachedDeviceId(context);
        request.otp = otp;
        request.requestId = requestId;
        request.transId = transId;
        return post("/v13.ChargeOtpConfirm", request, ChargeOtpConfirmResponse.class);
    }

    /**
     * The SMS receiver, the message syntax and the packages of each carrier.
     */
    public static GetSmsSyntaxResponse getSmsSyntax(Context context) {
        GetSmsSyntaxRequest request = new GetSmsSyntaxRequest();
        request.userId = Utils.getCachedDeviceId(context);
        return post("/v13.GetSmsSyntax", request, GetSmsSyntaxResponse.class);
    }

    /** For requests whose answer the app doesn't read, success or failure. */
    private static <T> Callback<T> unanswered() {
        return new Callback<T>() {
            @Override
            public void onResponse(retrofit2.Response<T> response) {
            }

            @Override
            public void onFailure(Throwable t) {
            }
        };
    }

    /**
     * Posts a signed request to a backend endpoint that RetrofitInterface does not declare, in the
     * form its @FormUrlEncoded methods use, and reads the JSON answer as type.
     */
    private static <T> T post(String endpoint, Object request, Class<T> type) {
        FormBody body = new FormBody.Builder().add("parameters", DigitalSignature.sign(Utils.toJson(request))).build();
        try {
            okhttp3.Response response = new OkHttpClient().newCall(new Request.Builder().url(backendUrl + endpoint)
                    .header("Accept", "application/json").post(body).build()).execute();
            return gson.fromJson(response.body().string(), type);
        } catch (IOException e) {
            Utils.logException(e);
            return null;
        }
    }
}
