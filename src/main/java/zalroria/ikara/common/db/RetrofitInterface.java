/*
 * Declares the app's HTTP API as a Retrofit service interface, from which Retrofit generates an
 * implementation that turns each method call into a request and returns an unexecuted Call. Most
 * methods POST a single form field named "parameters" to a versioned path on the Retrofit
 * instance's base URL, and each decodes the reply into its own response class. A few methods
 * target absolute URLs instead: two social-login graph endpoints, two multipart upload servers
 * picked by number, a store page and a search-suggest service. The interface holds no state, and
 * calls are independent of one another, so no call order is required by this code.
 */
package zalroria.ikara.common.db;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

import zalroria.ikara.common.SearchSuggest;
import zalroria.ikara.serializable.AccessTokenAccountKit;
import zalroria.ikara.serializable.AddFriendResponse;
import zalroria.ikara.serializable.AddLyricResponse;
import zalroria.ikara.serializable.AddRecordingToContestResponse;
import zalroria.ikara.serializable.BuyVipResponse;
import zalroria.ikara.serializable.ConnectUsingAccountKitResponse;
import zalroria.ikara.serializable.ConnectUsingFacebookResponse;
import zalroria.ikara.serializable.DeleteRecordingResponse;
import zalroria.ikara.serializable.DisconnectFacebookAccountResponse;
import zalroria.ikara.serializable.GetAccountInfoResponse;
import zalroria.ikara.serializable.GetAsk4DuetRecordingsOfSongResponse;
import zalroria.ikara.serializable.GetAsk4DuetRecordingsResponse;
import zalroria.ikara.serializable.GetBackgroundUrlsResponse;
import zalroria.ikara.serializable.GetChatRoomsResponse;
import zalroria.ikara.serializable.GetContestResponse;
import zalroria.ikara.serializable.GetContestsResponse;
import zalroria.ikara.serializable.GetFirebaseTokenResponse;
import zalroria.ikara.serializable.GetFollowedUsersResponse;
import zalroria.ikara.serializable.GetFollowingUsersResponse;
import zalroria.ikara.serializable.GetHotAppsResponse;
import zalroria.ikara.serializable.GetHotDuetRecordingsOfRecordingResponse;
import zalroria.ikara.serializable.GetLastestVersionResponse;
import zalroria.ikara.serializable.GetLyricResponse;
import zalroria.ikara.serializable.GetMyAsk4DuetRecordingsResponse;
import zalroria.ikara.serializable.GetNearbyUsersResponse;
import zalroria.ikara.serializable.GetNewDuetRecordingsOfRecordingResponse;
import zalroria.ikara.serializable.GetNewFeedResponse;
import zalroria.ikara.serializable.GetNotificationsResponse;
import zalroria.ikara.serializable.GetPitchShiftedSongLinkResponse;
import zalroria.ikara.serializable.GetRecordingEventDetailsResponse;
import zalroria.ikara.serializable.GetRecordingResponse;
import zalroria.ikara.serializable.GetRecordingsForContestResponse;
import zalroria.ikara.serializable.GetRecordingsOfSongResponse;
import zalroria.ikara.serializable.GetRecordingsResponse;
import zalroria.ikara.serializable.GetRequestFriendsResponse;
import zalroria.ikara.serializable.GetSongResponse;
import zalroria.ikara.serializable.GetSongsResponse;
import zalroria.ikara.serializable.IncreaseSimpleViewCounterResponse;
import zalroria.ikara.serializable.IncreaseViewCounterResponse;
import zalroria.ikara.serializable.JoinToContestResponse;
import zalroria.ikara.serializable.MyRecordingsForContestResponse;
import zalroria.ikara.serializable.PromoteRecordingResponse;
import zalroria.ikara.serializable.PushNotificationResponse;
import zalroria.ikara.serializable.RemoveFriendResponse;
import zalroria.ikara.serializable.RemoveRecordingFromContestResponse;
import zalroria.ikara.serializable.SearchUsersResponse;
import zalroria.ikara.serializable.SetPrivacyLevelRecordingResponse;
import zalroria.ikara.serializable.ShareFacebookResponse;
import zalroria.ikara.serializable.SpecialDevice;
import zalroria.ikara.serializable.TopAsk4DuetRecordingsResponse;
import zalroria.ikara.serializable.TopRecordingsResponse;
import zalroria.ikara.serializable.TopUsersResponse;
import zalroria.ikara.serializable.TrendRecordingsResponse;
import zalroria.ikara.serializable.UpdateAccountKitInfoResponse;
import zalroria.ikara.serializable.UpdateFacebookFriendRelationshipsResponse;
import zalroria.ikara.serializable.UpdateFacebookNoForRecordingResponse;
import zalroria.ikara.serializable.UpdateLocationResponse;
import zalroria.ikara.serializable.UpdateRecordingMessageResponse;
import zalroria.ikara.serializable.UpdateRecordingResponse;
import zalroria.ikara.serializable.UploadRecordingResponse;

/**
 * Each method only builds a request; nothing goes over the network until the caller runs execute()
 * or enqueue() on the returned Call, and a given Call can run only once, so a retry needs clone().
 * Relative paths here resolve against the base URL given to the Retrofit builder, while methods
 * whose annotation holds a full URL ignore that base URL entirely.
 */
public interface RetrofitInterface {
    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v16.AddFriend")
    Call<AddFriendResponse> addFriend(@Field("parameters") String parameters);

    /**
     * Version prefixes differ from one endpoint to the next (v4 here, v16 above), so each prefix
     * must match what the server serves for that exact operation; the prefix is not a global
     * setting.
     */
    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v4.AddLyric")
    Call<AddLyricResponse> addLyric(@Field("parameters") String parameters);

    /**
     * Same single-field form post; the response JSON is mapped onto AddRecordingToContestResponse
     * by whatever converter the Retrofit instance was given.
     */
    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v13.AddRecordingToContest")
    Call<AddRecordingToContestResponse> addRecordingToContest(@Field("parameters") String parameters);

    /**
     * Because the Accept-Encoding header is set here explicitly, OkHttp does not decompress the
     * reply on its own, so gzip handling is left to the rest of the client setup.
     */
    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v13.BuyVip")
    Call<BuyVipResponse> buyVip(@Field("parameters") String parameters);

    /**
     * The full URL overrides the base URL, so this GET goes to the graph host and not the app
     * server, and it carries none of the custom headers. The path value is percent-encoded before
     * substitution, and the token travels in the query string. A Call<String> needs a converter
     * that can produce a String from the body.
     */
    @GET("https://graph.facebook.com/{facebookId}/permissions")
    Call<String> checkTokenValid(@Path("facebookId") String facebookId, @Query("access_token") String access_token);

    /**
     * Login via a phone or email account; the server's reply is decoded into
     * ConnectUsingAccountKitResponse, and the request is built the same way as every other form
     * post.
     */
    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v20.ConnectUsingAccountKit")
    Call<ConnectUsingAccountKitResponse> connectUsingAccountKit(@Field("parameters") String parameters);

    /**
     * Social login; the access token and user data must be packed into the single parameters
     * string, because no other field is sent.
     */
    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v21.ConnectUsingFacebook")
    Call<ConnectUsingFacebookResponse> connectUsingFacebook(@Field("parameters") String parameters);

    /**
     * Removal is requested by the parameters string alone; what counts as success is read from the
     * decoded DeleteRecordingResponse.
     */
    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v13.DeleteRecording")
    Call<DeleteRecordingResponse> deleteRecording(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v13.DisconnectFacebookAccount")
    Call<DisconnectFacebookAccountResponse> disconnectFacebookAccount(@Field("parameters") String parameters);

    /**
     * Multipart upload to an absolute URL whose host is built from the int: server 3 yields host
     * "data3.songapp.example" on port 8080. The embedded quotes in the part name make the part
     * header read name="uploadedfile"; filename="recording.mp3", so the server sees a named file.
     * The RequestBody's own media type becomes the part's Content-Type. The raw ResponseBody must
     * be closed by the caller.
     */
    @Multipart
    @POST("http://data{defaultserver}.songapp.example:8080/songappweb/FileUpload")
    Call<ResponseBody> fileUpload(@Path("defaultserver") int server, @Part("uploadedfile\"; filename=\"recording.mp3") RequestBody file);

    /**
     * Same upload mechanism as fileUpload, but it posts to the MP4 handler and labels the part
     * "recording.mp4"; the server number is substituted into the host name in the same way.
     */
    @Multipart
    @POST("http://data{defaultserver}.songapp.example:8080/songappweb/FileUploadForMp4")
    Call<ResponseBody> fileUploadForMp4(@Path("defaultserver") int server, @Part("uploadedfile\"; filename=\"recording.mp4") RequestBody file);

    /**
     * GET with three query parameters to a fixed token URL, trading an authorization code for an
     * access token; Retrofit leaves out any query parameter whose value is null.
     */
    @GET("https://graph.accountkit.com/v1.2/access_token")
    Call<AccessTokenAccountKit> getAccessTokenAccountKit(@Query("grant_type") String grant_type, @Query("code") String code, @Query("access_token") String access_token);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v13.GetAccountInfo")
    Call<GetAccountInfoResponse> getAccountInfo(@Field("parameters") String parameters);

    /**
     * Lists open duet invitations; the related song-scoped, own and top variants below all use the
     * v21 prefix but decode into separate response classes.
     */
    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v21.GetAsk4DuetRecordings")
    Call<GetAsk4DuetRecordingsResponse> getAsk4DuetRecordings(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v21.GetAsk4DuetRecordingsOfSong")
    Call<GetAsk4DuetRecordingsOfSongResponse> getAsk4DuetRecordingsOfSong(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v4.GetBackgroundUrls")
    Call<GetBackgroundUrlsResponse> getBackgroundUrls(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v13.GetChatRooms")
    Call<GetChatRoomsResponse> getChatRooms(@Field("parameters") String parameters);

    /**
     * Fetches a single contest; getContests, getRecordingsForContest, joinToContest and
     * myRecordingsForContest share the v20 prefix for the contest flow.
     */
    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v20.GetContest")
    Call<GetContestResponse> getContest(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v20.GetContests")
    Call<GetContestsResponse> getContests(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v19.GetFirebaseToken")
    Call<GetFirebaseTokenResponse> getFirebaseToken(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v16.GetFollowedUsers")
    Call<GetFollowedUsersResponse> getFollowedUsers(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v16.GetFollowingUsers")
    Call<GetFollowingUsersResponse> getFollowingUsers(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v15.GetHotApps")
    Call<GetHotAppsResponse> getHotApps(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v16.GetHotDuetRecordingsOfRecording")
    Call<GetHotDuetRecordingsOfRecordingResponse> getHotDuetRecordingsOfRecording(@Field("parameters") String parameters);

    /**
     * The path spells "Lastest", and the server matches it character for character, so it must
     * stay as written.
     */
    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v20.GetLastestVersion")
    Call<GetLastestVersionResponse> getLastestVersion(@Field("parameters") String parameters);

    /**
     * Unlike its neighbours this is a GET, so the parameters string ends up URL-encoded in the
     * query string rather than the body and no Accept or encoding headers are added. Very long
     * parameter strings therefore lengthen the URL itself.
     */
    @GET("/v4.GetLyric")
    Call<GetLyricResponse> getLyric(@Query("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v21.GetMyAsk4DuetRecordings")
    Call<GetMyAsk4DuetRecordingsResponse> getMyAsk4DuetRecordings(@Field("parameters") String parameters);

    /**
     * Decodes into GetRecordingsResponse, the same class used by getRecordings and
     * searchRecordings, so a change to that class affects all three endpoints.
     */
    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v19.GetMyRecordings")
    Call<GetRecordingsResponse> getMyRecordings(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v16.GetNearbyUsers")
    Call<GetNearbyUsersResponse> getNearbyUsers(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v16.GetNewDuetRecordingsOfRecording")
    Call<GetNewDuetRecordingsOfRecordingResponse> getNewDuetRecordingsOfRecording(@Field("parameters") String parameters);

    /**
     * The path is plural "GetNewFeeds" while the response class is singular; only the path string
     * determines which endpoint is called.
     */
    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v16.GetNewFeeds")
    Call<GetNewFeedResponse> getNewFeeds(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v13.GetNotifications")
    Call<GetNotificationsResponse> getNotifications(@Field("parameters") String parameters);

    /**
     * Reuses GetHotAppsResponse from getHotApps, so both endpoints must return the same JSON
     * shape.
     */
    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v12.GetOtherApps")
    Call<GetHotAppsResponse> getOtherApps(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v13.GetPitchShiftedSongLink")
    Call<GetPitchShiftedSongLinkResponse> getPitchShiftedSongLink(@Field("parameters") String parameters);

    /**
     * Absolute GET with two string query values; the reply is returned raw as a ResponseBody and
     * no converter runs, so the caller parses it and must close the body to free the connection.
     */
    @GET("http://store.songapp.example/index.php")
    Call<ResponseBody> getProductFromStore(@Query("route") String route, @Query("limit") String limit);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v21.GetRecording")
    Call<GetRecordingResponse> getRecording(@Field("parameters") String parameters);

    /**
     * The reply is decoded straight into SpecialDevice rather than a response wrapper, so its JSON
     * must match that class's fields directly.
     */
    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v4.GetRecordingConfigure")
    Call<SpecialDevice> getRecordingConfigure(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v13.GetRecordingEventDetails")
    Call<GetRecordingEventDetailsResponse> getRecordingEventDetails(@Field("parameters") String parameters);

    /**
     * General recording listing; it shares its response type with getMyRecordings and
     * searchRecordings but differs in its version prefix and path.
     */
    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v19.GetRecordings")
    Call<GetRecordingsResponse> getRecordings(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v20.GetRecordingsForContest")
    Call<GetRecordingsForContestResponse> getRecordingsForContest(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v21.GetRecordingsOfSong")
    Call<GetRecordingsOfSongResponse> getRecordingsOfSong(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v13.GetRequestFriends")
    Call<GetRequestFriendsResponse> getRequestFriends(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v4.GetSong")
    Call<GetSongResponse> getSong(@Field("parameters") String parameters);

    /**
     * The Java name has a "get" prefix that the path "TopRecordings" lacks; the server only ever
     * sees the path.
     */
    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v20.TopRecordings")
    Call<TopRecordingsResponse> getTopRecordings(@Field("parameters") String parameters);

    /**
     * Shares GetSongsResponse with searchSongs, so top lists and search results go through one
     * decoding class.
     */
    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v19.TopSongs")
    Call<GetSongsResponse> getTopSongs(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v20.TrendRecordings")
    Call<TrendRecordingsResponse> getTrendRecordings(@Field("parameters") String parameters);

    /**
     * The endpoint path says "Simple" while the method name says "Sample"; callers use the method
     * name, and the request goes to the path.
     */
    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v15.IncreaseSimpleViewCounter")
    Call<IncreaseSimpleViewCounterResponse> increaseSampleViewCounter(@Field("parameters") String parameters);

    /**
     * Counts a full view, as opposed to the simple counter above; both posts carry only the
     * parameters string.
     */
    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v13.IncreaseViewCounter")
    Call<IncreaseViewCounterResponse> increaseViewCounter(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v20.JoinToContest")
    Call<JoinToContestResponse> joinToContest(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v20.MyRecordingsForContest")
    Call<MyRecordingsForContestResponse> myRecordingsForContest(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v13.PromoteRecording")
    Call<PromoteRecordingResponse> promoteRecording(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v19.PushNotification")
    Call<PushNotificationResponse> pushNotification(@Field("parameters") String parameters);

    /**
     * Returns Call<String>, so the reply body is handed back as text and not mapped onto any model
     * class.
     */
    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v4.RateLyrics")
    Call<String> rateLyric(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v16.RemoveFriend")
    Call<RemoveFriendResponse> removeFriend(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v13.RemoveRecordingFromContest")
    Call<RemoveRecordingFromContestResponse> removeRecordingFromContest(@Field("parameters") String parameters);

    /**
     * Search results decode into the same GetRecordingsResponse as the listing endpoints.
     */
    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v15.SearchRecordings")
    Call<GetRecordingsResponse> searchRecordings(@Field("parameters") String parameters);

    /**
     * The v17 prefix on this search call is unlike any other endpoint in this interface.
     */
    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v17.SearchSongs")
    Call<GetSongsResponse> searchSongs(@Field("parameters") String parameters);

    /**
     * Absolute GET to the suggestion service with the query text, suggester name and an int size;
     * for example size 5 is sent as "size=5". Any prefix of the user's input can be passed as q.
     */
    @GET("http://search-songapp.cloudsearch.example/2013-01-01/suggest")
    Call<SearchSuggest> searchSuggest(@Query("q") String queryString, @Query("suggester") String suggester, @Query("size") int size);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v13.SearchUsers")
    Call<SearchUsersResponse> searchUsers(@Field("parameters") String parameters);

    /**
     * Like rateLyric, it returns the reply as plain text through Call<String>.
     */
    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v4.SendSpecialDevice")
    Call<String> sendSpecialDevice(@Field("parameters") String parameters);

    /**
     * The privacy level and the recording identity both go inside the parameters string.
     */
    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v19.SetPrivacyLevelRecording")
    Call<SetPrivacyLevelRecordingResponse> setPrivacyLevelRecording(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v15.ShareFacebook")
    Call<ShareFacebookResponse> shareFacebook(@Field("parameters") String parameters);

    /**
     * Registers the push messaging id; the path spells "GcmId" while the method spells "Gmc", and
     * the reply comes back as plain text.
     */
    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v19.StoreGcmId")
    Call<String> storeGmcId(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v21.TopAsk4DuetRecordings")
    Call<TopAsk4DuetRecordingsResponse> topAsk4DuetRecordings(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v20.TopUsers")
    Call<TopUsersResponse> topUsers(@Field("parameters") String parameters);

    /**
     * Updates the login account details; like the other writes it expects a typed JSON reply.
     */
    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v20.UpdateAccountKitInfo")
    Call<UpdateAccountKitInfoResponse> updateAccountKitInfo(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v13.UpdateFacebookFriendRelationships")
    Call<UpdateFacebookFriendRelationshipsResponse> updateFacebookFriendRelationships(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v13.UpdateFacebookNoForRecording")
    Call<UpdateFacebookNoForRecordingResponse> updateFacebookNoForRecording(@Field("parameters") String parameters);

    /**
     * The location goes into the single parameters string and is not sent as separate latitude and
     * longitude fields.
     */
    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v16.UpdateLocation")
    Call<UpdateLocationResponse> updateLocation(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v19.UpdateRecording")
    Call<UpdateRecordingResponse> updateRecording(@Field("parameters") String parameters);

    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v20.UpdateRecordingMessage")
    Call<UpdateRecordingMessageResponse> updateRecordingMessage(@Field("parameters") String parameters);

    /**
     * Separate from the multipart file uploads above: this posts only form data to the app server,
     * decoded into UploadRecordingResponse.
     */
    @FormUrlEncoded
    @Headers({"Accept: application/json", "Accept-Encoding: gzip", "User-Agent: gzip"})
    @POST("/v20.UploadRecording")
    Call<UploadRecordingResponse> uploadRecording(@Field("parameters") String parameters);
}
