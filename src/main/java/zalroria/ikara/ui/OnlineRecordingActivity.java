/*
 * Shows one online recording from the shared player in MainActivity.ikaraPlayer. The screen has
 * play, pause and seek controls, owner and performer details with friend and message buttons, and
 * three tabs of comments, likes and views read from Firebase Realtime Database. onCreate binds
 * views and the player listener, then loadRecordingDetails builds the database references and
 * starts paging. Each tab loads pages of ten through a ValueEventListener that detaches after its
 * first snapshot and then attaches a limitToLast(1) ChildEventListener for live additions. Skip
 * flags drop the first child event, which repeats an item already listed. Every such query is kept
 * in queries so removeListeners can detach them when the screen closes.
 */
package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.goka.kenburnsview.KenBurnsView;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import jp.wasabeef.picasso.transformations.BlurTransformation;
import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.adapter.CommentAdapter;
import zalroria.ikara.adapter.CommentOptionMenuAdapter;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.AddFriendRequest;
import zalroria.ikara.serializable.AddFriendResponse;
import zalroria.ikara.serializable.Comment;
import zalroria.ikara.serializable.GetRecordingRequest;
import zalroria.ikara.serializable.GetRecordingResponse;
import zalroria.ikara.serializable.ImageUser;
import zalroria.ikara.serializable.Like;
import zalroria.ikara.serializable.NotificationComment;
import zalroria.ikara.serializable.NotificationView;
import zalroria.ikara.serializable.User;

/**
 * Shares its state with the rest of the app through the static MainActivity.ikaraPlayer (current
 * recording, song, audio/video player) and MainActivity.currentUser. A non-null
 * currentUser.facebookId is the test for a logged-in user everywhere below.
 */
public class OnlineRecordingActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Created anew in each onCreate. onActivityResult forwards every result delivered to this
     * activity to it, so the Facebook SDK receives them.
     */
    public static CallbackManager facebookCallbackManager;
    RelativeLayout rlUser1Info;
    LinearLayout llUser2Info;
    LinearLayout llComment;
    LinearLayout llAddIcon;
    RelativeLayout rlPlaylist;
    RelativeLayout rlUser2Info;
    RelativeLayout rlRecordingTypeInfo;
    LinearLayout llLoveSong;
    LinearLayout llShare;
    LinearLayout llReport;
    ImageView imgLovesong;
    TextView tvCountLove;
    /**
     * True while the two detail rows and the toolbar are hidden. toggleControls flips it, and the
     * hide timer forces it to false before toggling so that call always hides.
     */
    boolean controlsHidden;
    RelativeLayout rlRecDetailLayout2;
    RelativeLayout rlRecDetailLayout3;
    RelativeLayout rlCommentOption;
    RelativeLayout rlLikeOption;
    RelativeLayout rlHisOption;
    RelativeLayout rlCmtFacebook;
    ImageView imgComment;
    ImageView imgView;
    ImageView imgLike;
    TextView tvComment;
    TextView tvLike;
    TextView tvView;
    TextView tvTypeRecording;
    ImageView imgTypeRecordingIcon;
    EditText edtComment;
    Button btnSendCommentText;
    RelativeLayout rlComment;
    RelativeLayout rlRecDetailLayout4;
    /**
     * Query of the page currently being loaded for each tab. The matching GetAll listener removes
     * itself from this query after handling a page.
     */
    Query commentsQuery;
    Query likesQuery;
    Query viewsQuery;
    /**
     * Paging cursors. Null means the next loadMore call fetches the newest page; otherwise the
     * cursor is the oldest item of the last full page, and its dateTime minus one bounds the next
     * query. A page shorter than pageSize sets the cursor back to null, and the scroll listener,
     * which needs a count of ten, then stops asking for more.
     */
    Comment lastComment;
    Like lastLike;
    NotificationView lastView;
    /**
     * Index where the comments of an older page are inserted: the size of comments after the last
     * merged page, so older threads land after everything already shown. The delete path also
     * resets it to the list size.
     */
    int loadedCommentCount;
    /**
     * 0 sends a top-level comment under the recording; 1 sends a reply under replyParentId. The
     * reply paths set 1, and resetCommentMode and the llComment button put it back to 0.
     */
    int commentMode;
    /**
     * keyboardShown follows the soft keyboard as estimated by the global layout listener.
     * keyboardScrolling is raised when the keyboard opens and cleared by MyHandler once scroll
     * events stop, so the scroll the keyboard causes does not reset the comment mode.
     */
    boolean keyboardShown;
    boolean keyboardScrolling;
    /**
     * Value stored as the new comment's parent. For a reply it is the top-level comment's
     * idFirebase; in top-level mode it is the recording id.
     */
    String replyParentId;
    /**
     * Comment being answered. Its type and numberOfChild pick the branch in sendComment, and its
     * userId receives the reply notification.
     */
    Comment replyTarget;
    GetAllLikeListener allLikeListener;
    GetAllViewListener allViewListener;
    GetOneViewListener oneViewListener;
    GetLikeCounterListener likeCounterListener;
    GetCommentCounterListener commentCounterListener;
    DatabaseReference commentsRef;
    DatabaseReference likesRef;
    DatabaseReference viewsRef;
    DatabaseReference myLikeRef;
    DatabaseReference myViewRef;
    DatabaseReference userImagesRef;
    DatabaseReference userCommentsRef;
    DatabaseReference userViewsRef;
    DatabaseReference userLikesRef;
    CommentAdapter commentAdapter;
    private boolean isTyping;
    private ImageView imgUser1;
    private ImageView imgAvatarCmt;
    private ImageView imgUser2;
    RelativeLayout toolbar;
    private TextView tvUser1Name;
    private TextView tvUser2Name;
    private TextView tvDescription;
    private TextView tvUserLocation;
    private TextView tvDevice;
    private TextView tvUseHeadphone;
    private TextView tvDate;
    private ScrollView scrollView;
    private View scrollContainer;
    TextView tvSongName;
    ImageView imgAvatar;

    KenBurnsView kenBurnsView;
    RelativeLayout videoContainer;
    RelativeLayout rlVideoView;
    ProgressBar progressBar;
    RelativeLayout rlRecDetailView;
    Button btnFavorite;
    Button btnBackward;
    Button btnPlay;
    Button btnForward;
    Button btnLike;
    TextView tvElapsedTime;
    TextView tvTotalTime;
    SeekBar skbProgress;
    RelativeLayout rlNoComment;
    Query imagesQuery;
    Timer hideTimer;
    VideoDuetPlayer videoDuetPlayer;
    GetOneCommentSonListener oneCommentSonListener;
    GetOneCommentFatherListener oneCommentFatherListener;
    GetAllImageListener allImageListener;
    GetAllCommentListener allCommentListener;
    /**
     * When true, GetOneCommentFatherListener drops its next child-added event, which repeats the
     * newest top-level comment already listed. It is set after each page load, before a delete and
     * when a child is removed.
     */
    public boolean skipNextFatherComment;
    /**
     * Count of top-level comments loaded with replies. Each has a son listener whose first event
     * repeats an existing reply, so GetOneCommentSonListener ignores events until
     * skippedChildCount reaches this number.
     */
    public int existingChildCount;
    /**
     * Entries removed from the local list by the last delete: the comment plus its replies.
     * commentCounter is lowered by the same amount.
     */
    public int removedCount;
    CheckViewListener checkViewListener;
    ListView lvComments;
    CheckLikeListener checkLikeListener;
    GetOneLikeListener oneLikeListener;
    /**
     * Set when the like tab is opened, which also likes the recording for a logged-in user who has
     * not liked it yet. GetAllLikeListener and GetOneLikeListener read and clear it; see there.
     */
    boolean likeTabOpened;
    /**
     * Set when the user opens the top-level comment box or sends in top-level mode.
     * GetOneCommentFatherListener then adds the next new comment even if skipNextFatherComment is
     * set, and clears this flag.
     */
    boolean commentSent;
    /**
     * True while a reply is being set up. resetCommentMode does nothing until MyHandler clears
     * this flag after scrolling settles, so the reply target survives the scroll that
     * showCommentInput causes.
     */
    boolean replying;
    DatabaseReference commentCounterRef;
    DatabaseReference likeCounterRef;
    DatabaseReference viewCounterRef;
    Button btnAddFriend;
    Button btnAddFriendDuet1;
    Button btnAddFriendDuet2;
    Button btnSendMessage;
    Button btnSendMessageDuet1;
    Button btnSendMessageDuet2;
    /**
     * Every child or value query this screen attaches while paging, kept so removeListeners can
     * detach them. Entries are only dropped by that method's clear.
     */
    ArrayList<Query> queries = new ArrayList<>();
    public ArrayList<Comment> comments = new ArrayList<>();
    public ArrayList<Like> likes = new ArrayList<>();
    public ArrayList<NotificationView> views = new ArrayList<>();
    public ArrayList<ImageUser> images = new ArrayList<>();
    /**
     * Paging state read by the scroll listener. A tab loads more only when no load is in flight
     * and its last page returned exactly ten children, which equals pageSize. The skip flags drop
     * the first child event of each limitToLast(1) query, which repeats the newest item already in
     * the list.
     */
    public boolean loadingViews = false;
    public boolean loadingLikes = false;
    public long likesLoadedCount = 0;
    public long viewsLoadedCount = 0;
    public boolean skipNextLike = false;
    public boolean skipNextView = false;
    public boolean loadingComments = false;
    public long commentsLoadedCount = 0;
    /**
     * Receives the delayed message 1 posted on every scroll event while keyboardScrolling is set;
     * see MyHandler.
     */
    private Handler scrollHandler = new MyHandler();
    /**
     * Ticks left before the hide timer hides the controls. With a 400 ms delay and a 1200 ms
     * period, the values 3, 2 and 1 pass at 0.4, 1.6 and 2.8 s, and the controls hide at the tick
     * near 4.0 s.
     */
    int hideCountdown = 3;
    /**
     * Page size for comments, likes, views and the owner's images, and the length of each first
     * query window.
     */
    int pageSize = 10;
    /**
     * Initial son-listener events skipped so far; compared with existingChildCount.
     */
    int skippedChildCount = 0;

    /**
     * Sizes a ListView placed inside the ScrollView to the full height of its rows, so the list
     * itself never needs to scroll. Each row is measured at most 500 dp wide with unbounded
     * height, then dividers and padding are added. Example: three rows of 120 px with 2 px
     * dividers and no padding give 360 + 4 = 364 px. getAdapter returns the footer-wrapping
     * adapter, so the count includes the no-comment footer. Returns false when there is no adapter
     * or anything throws.
     */
    public static boolean fixListViewHeight(ListView listView) {
        try {
            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter != null) {

                int numberOfItems = listAdapter.getCount();

                // Get total height of all items.
                int totalItemsHeight = 0;
                for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                    View item = listAdapter.getView(itemPos, null, listView);
                    // Width cap in pixels: 500 dp times the display density. At density 3.0, rows
                    // are measured at most 1500 px wide.
                    float px = 500 * (listView.getResources().getDisplayMetrics().density);
                    item.measure(View.MeasureSpec.makeMeasureSpec((int) px, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    totalItemsHeight += item.getMeasuredHeight();
                }

                // Get total height of all item dividers.
                int totalDividersHeight = listView.getDividerHeight() * (numberOfItems - 1);

                // Set list height.
                ViewGroup.LayoutParams params = listView.getLayoutParams();
                params.height = totalItemsHeight + totalDividersHeight + listView.getPaddingTop() + listView.getPaddingBottom();
                listView.setLayoutParams(params);
                listView.requestLayout();

                return true;

            } else {
                return false;
            }

        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        // Request 95 is the message editor that the tvDescription click starts after pausing
        // playback. On RESULT_OK the returned text replaces the shared recording's message and the
        // description label. In either case the play button shows play again, matching the paused
        // player.
        if (requestCode == 95) {
            if (resultCode == RESULT_OK) {
                String message = data.getStringExtra("message");
                MainActivity.ikaraPlayer.currentRecording.message = message;
                tvDescription.setText(message);
            }
            btnPlay.setBackgroundResource(R.drawable.mainmenu_play);
            MainActivity.ikaraPlayer.updatePlayButton();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (commentAdapter.getViewType() == 0) if (comments.size() > 0) {
            final Comment comment = comments.get(position);
            // The comment's author or the recording owner gets the options dialog. Any other
            // logged-in user goes straight to reply mode. A logged-out user gets the login dialog
            // and a toast.
            if (MainActivity.currentUser.facebookId != null && MainActivity.currentUser.facebookId.compareTo(comment.userId) == 0) {
                showCommentOptions(comment);
            } else if (MainActivity.currentUser.facebookId != null && MainActivity.currentUser.facebookId.equals(MainActivity.ikaraPlayer.currentRecording.owner.facebookId)) {
                showCommentOptions(comment);
            } else if (MainActivity.currentUser.facebookId != null && !MainActivity.currentUser.facebookId.equals(MainActivity.ikaraPlayer.currentRecording.owner.facebookId)) {
                edtComment.setHint("@Trả lời " + comment.userName);
                replying = true;
                // A reply to a reply is stored under the same top-level comment, so threads stay
                // one level deep.
                if (comment.type == 0) {
                    replyParentId = comment.idFirebase;
                } else {
                    replyParentId = comment.parentCommentId;
                }
                commentMode = 1;
                replyTarget = comment;
                showCommentInput();
            } else {
                new FacebookConnectDialog(OnlineRecordingActivity.this).show();
                Utils.showToast(OnlineRecordingActivity.this, "Bạn cần đăng nhập để bình luận!");
            }
        }
    }

    public final void refreshComments() {
        // Gives the adapter the current comments list and re-fits the list height, so new or
        // removed rows show at once inside the ScrollView.
        commentAdapter.setComments(comments);
        fixListViewHeight(lvComments);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this activity is visible, so playback is not interrupted by
        // the display timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_demo);
        facebookCallbackManager = CallbackManager.Factory.create();
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        //fill view comment
        lvComments = (ListView) findViewById(R.id.lvComments);

        // The footer holds the empty-state row, whose visibility each tab sets. It is added before
        // setAdapter, which ListView requires on older Android versions.
        View footerView = getLayoutInflater().inflate(R.layout.view_comment_footer_nocomment, null);
        rlNoComment = (RelativeLayout) footerView.findViewById(R.id.rlTrang);
        lvComments.addFooterView(footerView);
        // Scroll handling does two jobs: it keeps or ends the comment mode, and it pages the open
        // tab when the bottom is reached.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // While the keyboard-driven scroll runs, each event posts message 1 with a 500 ms
                // delay, and MyHandler ends that state only when none is left, that is 500 ms
                // after the last event. Any other scroll resets the comment mode.
                if (keyboardScrolling) {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    scrollHandler.sendMessageDelayed(msg, 500);
                } else {
                    resetCommentMode();
                }
                // Load the next page of the open tab once scrolled to the bottom
                if (scrollView != null && (scrollView.getChildAt(0).getBottom() <= (scrollView.getHeight() + scrollView.getScrollY()))) {
                    if (commentAdapter != null && commentAdapter.getViewType() == 1) {
                        // Ten matches pageSize; a shorter last page means nothing older remains,
                        // and a running load blocks a second request.
                        if (!loadingLikes && likesLoadedCount == 10)
                            loadMoreLikes();
                    }
                    if (commentAdapter != null && commentAdapter.getViewType() == 0) {
                        if (!loadingComments && commentsLoadedCount == 10) {
                            loadMoreComments();
                        }
                    }
                    if (commentAdapter != null && commentAdapter.getViewType() == 2) {
                        if (!loadingViews && viewsLoadedCount == 10) {
                            loadMoreViews();
                        }
                    }
                }
            }
        });
        // One adapter serves all three tabs. Its view type (0 comments, 1 likes, 2 views) tells
        // which list is shown and is checked by the listeners before they redraw.
        commentAdapter = new CommentAdapter(this);
        lvComments.setAdapter(commentAdapter);
        fixListViewHeight(lvComments);
        lvComments.setOnItemClickListener(this);

        imgAvatar = (ImageView) findViewById(R.id.imgAvatar);
        kenBurnsView = (KenBurnsView) findViewById(R.id.khAvatar);
        rlVideoView = (RelativeLayout) findViewById(R.id.rlVideoView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        videoContainer = (RelativeLayout) findViewById(R.id.rl1);
        rlVideoView.setOnClickListener(this);
        rlRecDetailView = (RelativeLayout) findViewById(R.id.rlRecDetailView);
        rlRecDetailView.setOnClickListener(this);
        toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        btnFavorite = (Button) findViewById(R.id.btnFavorite);
        btnBackward = (Button) findViewById(R.id.btnBackward);
        btnPlay = (Button) findViewById(R.id.btnPlay);
        btnForward = (Button) findViewById(R.id.btnForward);
        btnLike = (Button) findViewById(R.id.btnLike);
        tvElapsedTime = (TextView) findViewById(R.id.tvElapsedTime);
        tvTotalTime = (TextView) findViewById(R.id.tvTotalTime);
        skbProgress = (SeekBar) findViewById(R.id.skbProgress);
        // From Android 6.0 on, negative side and top margins widen the SeekBar by 17 dp on each
        // side and lift it 10 dp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LinearLayout.LayoutParams newPara = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            newPara.setMargins(Utils.dpToPx(this, -17), Utils.dpToPx(this, -10), Utils.dpToPx(this, -17), 0);
            skbProgress.setLayoutParams(newPara);
        }
        llUser2Info = (LinearLayout) findViewById(R.id.llUser2Info);
        rlUser1Info = (RelativeLayout) findViewById(R.id.rlUser1Info);
        imgUser1 = (ImageView) findViewById(R.id.imgUser1);
        imgUser2 = (ImageView) findViewById(R.id.imgUser2);
        tvUserLocation = (TextView) findViewById(R.id.tvUserLocation);
        tvUser1Name = (TextView) findViewById(R.id.tvUser1Name);
        tvUser2Name = (TextView) findViewById(R.id.tvUser2Name);
        btnAddFriend = (Button) findViewById(R.id.btnAddFriend);
        btnAddFriendDuet1 = (Button) findViewById(R.id.btnAddFriendDuet1);
        btnAddFriendDuet2 = (Button) findViewById(R.id.btnAddFriendDuet2);
        btnSendMessageDuet1 = (Button) findViewById(R.id.btnSendMessageDuet1);
        btnSendMessageDuet2 = (Button) findViewById(R.id.btnSendMessageDuet2);
        btnSendMessage = (Button) findViewById(R.id.btnSendMessage);
        tvDescription = (TextView) findViewById(R.id.tvDescription);
        tvDevice = (TextView) findViewById(R.id.tvDevice);
        tvUseHeadphone = (TextView) findViewById(R.id.tvUseHeadphone);
        tvDate = (TextView) findViewById(R.id.tvDate);
        tvTypeRecording = (TextView) findViewById(R.id.tvTypeRecording);
        imgTypeRecordingIcon = (ImageView) findViewById(R.id.imgTypeRecordingIcon);
        llComment = (LinearLayout) findViewById(R.id.llComment);
        llAddIcon = (LinearLayout) findViewById(R.id.llAddIcon);
        rlPlaylist = (RelativeLayout) findViewById(R.id.rlPlaylist);
        llLoveSong = (LinearLayout) findViewById(R.id.llLoveSong);
        llShare = (LinearLayout) findViewById(R.id.llShare);
        llReport = (LinearLayout) findViewById(R.id.llReport);

        rlUser2Info = (RelativeLayout) findViewById(R.id.rlUser2Info);
        rlRecordingTypeInfo = (RelativeLayout) findViewById(R.id.rlRecordingTypeInfo);
        llReport.setOnClickListener(this);
        rlUser2Info.setOnClickListener(this);
        rlRecordingTypeInfo.setOnClickListener(this);

        imgLovesong = (ImageView) findViewById(R.id.imgLovesong);
        tvCountLove = (TextView) findViewById(R.id.tvCountLove);
        rlRecDetailLayout2 = (RelativeLayout) findViewById(R.id.rlRecDetailLayout2);
        rlRecDetailLayout3 = (RelativeLayout) findViewById(R.id.rlRecDetailLayout3);
        rlCommentOption = (RelativeLayout) findViewById(R.id.rlCommentOption);
        rlLikeOption = (RelativeLayout) findViewById(R.id.rlLikeOption);
        rlHisOption = (RelativeLayout) findViewById(R.id.rlHisOption);
        tvComment = (TextView) findViewById(R.id.tvComment);
        tvLike = (TextView) findViewById(R.id.tvLike);
        tvView = (TextView) findViewById(R.id.tvView);
        imgComment = (ImageView) findViewById(R.id.imgComment);
        imgLike = (ImageView) findViewById(R.id.imgLike);
        imgView = (ImageView) findViewById(R.id.imgView);
        imgComment.setBackgroundResource(R.drawable.ic_comment_1);
        tvComment.setTextColor(ContextCompat.getColor(this, R.color.white));
        tvLike.setTextColor(ContextCompat.getColor(this, R.color.white_transparent));
        tvView.setTextColor(ContextCompat.getColor(this, R.color.white_transparent));
        edtComment = (EditText) findViewById(R.id.edtNoiDungBinhLuan);
        edtComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (MainActivity.currentUser.facebookId != null) {
                        String newText = edtComment.getText().toString().trim();
                        edtComment.getText().clear();
                        edtComment.setHint("");
                        if (newText.compareTo("") != 0) {
                            sendComment(newText);
                        } else {
                            Utils.showToast(OnlineRecordingActivity.this, "Vui lòng nhập tin nhắn");
                        }
                    } else {
                        new FacebookConnectDialog(OnlineRecordingActivity.this).show();
                    }
                }
                return false;
            }
        });
        edtComment.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isTyping = true;
                if (edtComment.getText().toString().trim().length() > 0) {
                    btnSendCommentText.setTextColor(ContextCompat.getColor(OnlineRecordingActivity.this, R.color.white));
                    btnSendCommentText.setEnabled(true);
                } else {
                    btnSendCommentText.setTextColor(ContextCompat.getColor(OnlineRecordingActivity.this, R.color.white_transparent));
                    btnSendCommentText.setEnabled(false);
                }
            }
        });
        rlComment = (RelativeLayout) findViewById(R.id.rlComment);
        btnSendCommentText = (Button) findViewById(R.id.btnSendCommentText);
        imgAvatarCmt = (ImageView) findViewById(R.id.imgAvatarCmt);
        rlCmtFacebook = (RelativeLayout) findViewById(R.id.rlCmtFacebook);
        rlRecDetailLayout4 = (RelativeLayout) findViewById(R.id.rlRecDetailLayout4);

        rlCmtFacebook.setOnClickListener(this);
        btnSendCommentText.setOnClickListener(this);

        rlCommentOption.setOnClickListener(this);
        rlLikeOption.setOnClickListener(this);
        rlHisOption.setOnClickListener(this);

        btnAddFriend.setOnClickListener(this);
        btnAddFriendDuet1.setOnClickListener(this);
        btnAddFriendDuet2.setOnClickListener(this);
        btnSendMessage.setOnClickListener(this);

        btnSendMessageDuet1.setOnClickListener(this);
        btnSendMessageDuet2.setOnClickListener(this);

        btnFavorite.setOnClickListener(this);
        btnBackward.setOnClickListener(this);
        btnPlay.setOnClickListener(this);
        btnForward.setOnClickListener(this);
        btnLike.setOnClickListener(this);
        llComment.setOnClickListener(this);
        llAddIcon.setOnClickListener(this);
        rlPlaylist.setOnClickListener(this);
        llLoveSong.setOnClickListener(this);
        llShare.setOnClickListener(this);

        imgUser1.setOnClickListener(this);
        imgUser2.setOnClickListener(this);
        tvDescription.setOnClickListener(this);
        Utils.restartAppIfNeeded(this);

        MainActivity.ikaraPlayer.setActivity(this);

        // The duet player view is only made visible by updateVideoLayout, for recordings played
        // with a sub video.
        videoDuetPlayer = (VideoDuetPlayer) findViewById(R.id.videoDuetView);
        videoDuetPlayer.setOnClickListener(this);
        // The video view belongs to the shared player and may still sit in another layout. A View
        // can have only one parent and addView throws otherwise, so it is detached first and the
        // target container is emptied before adding.
        if (MainActivity.ikaraPlayer.audioVideoPlayer.enabled) {
            if (MainActivity.ikaraPlayer.audioVideoPlayer.videoView != null) {
                ViewParent oldParent = MainActivity.ikaraPlayer.audioVideoPlayer.videoView.getParent();
                if (oldParent != null) {
                    ((ViewGroup) oldParent).removeView(MainActivity.ikaraPlayer.audioVideoPlayer.videoView);
                }
            }
            if (rlVideoView.getChildCount() > 0) {
                rlVideoView.removeAllViews();
            }
            rlVideoView.addView(MainActivity.ikaraPlayer.audioVideoPlayer.videoView);
        }
        tvSongName = (TextView) findViewById(R.id.tvSongName);
        tvSongName.setSelected(true);
        final ImageView imgToolbar = (ImageView) findViewById(R.id.imgToolbar);
        RelativeLayout rlToolbar = (RelativeLayout) findViewById(R.id.rlToolbarBackground);
        rlToolbar.setOnClickListener(this);
        imgToolbar.setOnClickListener(this);
        MainActivity.ikaraPlayer.showMainProgress();

        MainActivity.ikaraPlayer.audioVideoPlayer.setListener(new AudioVideoPlayer.OnlineListener() {
            @Override
            public final void onStarted() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        btnPlay.setBackgroundResource(R.drawable.mainmenu_pause);
                        MainActivity.ikaraPlayer.hideMainMenu();
                        if (!MainActivity.ikaraPlayer.audioVideoPlayer.enabled) {
                            if (MainActivity.ikaraPlayer.audioVideoPlayer.videoView != null) {
                                ViewParent oldParent = MainActivity.ikaraPlayer.audioVideoPlayer.videoView.getParent();
                                if (oldParent != null) {
                                    ((ViewGroup) oldParent).removeView(MainActivity.ikaraPlayer.audioVideoPlayer.videoView);
                                }
                            }
                            if (rlVideoView.getChildCount() > 0) {
                                rlVideoView.removeAllViews();
                            }
                            rlVideoView.addView(MainActivity.ikaraPlayer.audioVideoPlayer.videoView);
                        }
                    }
                });
                // Tells MusicService through an action string that playback started, so it can run
                // in the foreground.
                Intent serviceIntent = new Intent(OnlineRecordingActivity.this, MusicService.class);
                serviceIntent.setAction("vnapp.ikara.action.startforeground");
                startService(serviceIntent);
            }

            @Override
            public final void onError2() {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public final void onStopped() {
                skbProgress.setProgress(0);
                btnPlay.setBackgroundResource(R.drawable.mainmenu_play);
                MainActivity.ikaraPlayer.showMainLoading();
                MainActivity.ikaraPlayer.hideMainMenu();
                Intent serviceIntent = new Intent(OnlineRecordingActivity.this, MusicService.class);
                serviceIntent.setAction("vnapp.ikara.action.complete");
                startService(serviceIntent);
            }

            @Override
            public final void onProgress(int total, int current) {
                progressBar.setVisibility(View.GONE);
                btnPlay.setBackgroundResource(R.drawable.mainmenu_pause);
                String totalTime = Utils.formatMillis(total);
                String currentTime = Utils.formatMillis(current);
                tvElapsedTime.setText(currentTime);
                tvTotalTime.setText(totalTime);
                skbProgress.setProgress(current);
                skbProgress.setMax(total);
            }

            @Override
            public final void onVideoSizeChanged(int videoWidth, int videoHeight) {
                // Runs once per video recording: widthVideo is still 0 only before the first size
                // report. Landscape gives rotate 0, portrait or square gives 90. Example: 1280x720
                // stores rotate 0; 720x1280 stores 90. Looping is switched off and the layout is
                // recomputed from the stored size.
                if (MainActivity.ikaraPlayer.currentRecording.mixedRecordingVideoUrl != null && MainActivity.ikaraPlayer.currentRecording.widthVideo == 0) {
                    MainActivity.ikaraPlayer.audioVideoPlayer.looping = false;
                    final int rotate = videoWidth > videoHeight ? 0 : 90;
                    MainActivity.ikaraPlayer.currentRecording.heighVideo = videoHeight;
                    MainActivity.ikaraPlayer.currentRecording.widthVideo = videoWidth;
                    MainActivity.ikaraPlayer.currentRecording.rotate = rotate;
                    updateVideoLayout();
                }
            }
        });
        // Each listener is created once and reused, because removeEventListener only detaches the
        // same instance that was added.
        likeCounterListener = new GetLikeCounterListener();
        commentCounterListener = new GetCommentCounterListener();
        allImageListener = new GetAllImageListener();
        allCommentListener = new GetAllCommentListener();
        allLikeListener = new GetAllLikeListener();
        allViewListener = new GetAllViewListener();
        oneCommentFatherListener = new GetOneCommentFatherListener();
        oneCommentSonListener = new GetOneCommentSonListener();
        oneLikeListener = new GetOneLikeListener();
        oneViewListener = new GetOneViewListener();
        checkLikeListener = new CheckLikeListener();
        checkViewListener = new CheckViewListener();

        scrollContainer = findViewById(R.id.scrollView);
        // Estimates the soft keyboard from layout changes. The root view height minus the scroll
        // container's height beyond 200 dp is taken as the keyboard.
        scrollContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // Example: root 2200 px, container 1300 px gives 900 px. At density 3.0 the
                // threshold is 600 px, so the keyboard counts as shown.
                int heightDiff = scrollContainer.getRootView().getHeight() - scrollContainer.getHeight();
                if (heightDiff > Utils.dpToPx(OnlineRecordingActivity.this, 200)) { // if more than 200 dp, it's probably a keyboard...

                    // On the first layout with the keyboard, the lower detail block is hidden and
                    // the view scrolls so the comment bar's bottom meets the viewport bottom.
                    // Example: bar bottom 2400, container height 1100 gives 1300. Negative results
                    // clamp to 0. keyboardScrolling marks this scroll so it does not reset the
                    // comment mode.
                    if (!keyboardShown) {
                        rlRecDetailLayout4.setVisibility(View.GONE);
                        int position = rlComment.getBottom() - scrollContainer.getHeight();
                        if (position < 0) position = 0;
                        scrollView.smoothScrollTo(0, position);
                        keyboardShown = true;
                        keyboardScrolling = true;
                    }
                } else if (keyboardShown) {
                    keyboardShown = false;
                    rlRecDetailLayout4.setVisibility(View.VISIBLE);
                }
            }
        });
        // Controls start visible and hide after about four seconds. Details load here only when
        // the player already holds the loaded recording.
        startHideTimer();
        if (MainActivity.ikaraPlayer.recordingLoaded) {
            loadRecordingDetails();
        }
    }

    @Override
    protected void onDestroy() {
        removeListeners();
        super.onDestroy();
    }

    /**
     * Starts a new countdown timer each time the controls are shown. Ticks run on a timer thread
     * and are posted to the UI thread, where hideCountdown is read and lowered.
     */
    private void startHideTimer() {
        hideCountdown = 3;
        hideTimer = new Timer();
        hideTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (hideCountdown == 0) {
                            controlsHidden = false;
                            // controlsHidden is forced false so toggleControls takes its hide
                            // branch, which also cancels this timer.
                            toggleControls();
                        }
                        hideCountdown--;
                    }
                });
            }
        }, 400, 1200);
    }

    /**
     * Fills the screen for MainActivity.ikaraPlayer.currentRecording and starts all database
     * reads; it does nothing unless both the song and the recording are set. The order matters:
     * commentsRef, likesRef and viewsRef must exist before loadMoreComments runs and before the
     * like and view checks fire.
     */
    public final void loadRecordingDetails() {
        if (MainActivity.ikaraPlayer.currentSong != null && MainActivity.ikaraPlayer.currentRecording != null) {

            // Stores the owner's facebookId on the recording node, overwriting ownerUserId each
            // time the details load.
            FirebaseDatabase.getInstance().getReference("ikara/recordings").child(MainActivity.ikaraPlayer.currentRecording._id + "").child("ownerUserId").setValue(MainActivity.ikaraPlayer.currentRecording.owner.facebookId);

            // Each list is cleared and its reference rebuilt for the current recording.
            // lastComment is nulled so the first comment page is the newest one.
            comments.clear();
            commentsRef = FirebaseDatabase.getInstance().getReference("ikara/recordingComments").child(MainActivity.ikaraPlayer.currentRecording._id + "");
            lastComment = null;
            loadMoreComments();

            likes.clear();
            likesRef = FirebaseDatabase.getInstance().getReference("ikara/recordingLikes").child(MainActivity.ikaraPlayer.currentRecording._id + "");

            views.clear();
            viewsRef = FirebaseDatabase.getInstance().getReference("ikara/recordingViews").child(MainActivity.ikaraPlayer.currentRecording._id + "");
            // The owner's photo slideshow is only loaded for audio recordings. Its value listener
            // stays attached until removeListeners.
            if (MainActivity.ikaraPlayer.currentRecording.mixedRecordingVideoUrl == null) {
                userImagesRef = FirebaseDatabase.getInstance().getReference("ikara/users").child(MainActivity.ikaraPlayer.currentRecording.owner.facebookId + "").child("images");
                // Firebase orders numbers before strings, so a string upper bound keeps every
                // numeric dateTime. With limitToLast(pageSize) this returns the ten newest
                // entries.
                imagesQuery = userImagesRef.orderByChild("dateTime").limitToLast(pageSize).endAt("999999999999999");
                imagesQuery.addValueEventListener(allImageListener);
            }
            userCommentsRef = FirebaseDatabase.getInstance().getReference("ikara/userComments");
            userViewsRef = FirebaseDatabase.getInstance().getReference("ikara/userViews");
            userLikesRef = FirebaseDatabase.getInstance().getReference("ikara/userLikes");
            // A logged-in user's own like and view are checked first; those one-shot listeners
            // then start the like and view paging, so the views list loads after the user's own
            // view is recorded. A logged-out user gets both tabs paged at once.
            if (MainActivity.currentUser.facebookId != null) {
                myLikeRef = FirebaseDatabase.getInstance().getReference("ikara/recordingLikes").child(MainActivity.ikaraPlayer.currentRecording._id + "").child(MainActivity.currentUser.facebookId);
                myLikeRef.addValueEventListener(checkLikeListener);
                myViewRef = FirebaseDatabase.getInstance().getReference("ikara/recordingViews").child(MainActivity.ikaraPlayer.currentRecording._id + "").child(MainActivity.currentUser.facebookId);
                myViewRef.addValueEventListener(checkViewListener);
            } else {
                lastLike = null;
                loadMoreLikes();
                lastView = null;
                loadMoreViews();
            }
            if (MainActivity.ikaraPlayer.currentSong != null) {
                tvSongName.setSelected(true);
                tvSongName.setText(MainActivity.ikaraPlayer.currentSong.songName);
            }
            // Counters live on the recording node. Comment and like counts are watched below, and
            // the view count is only written by transactions.
            commentCounterRef = FirebaseDatabase.getInstance().getReference("ikara/recordings").child(MainActivity.ikaraPlayer.currentRecording._id + "").child("commentCounter");
            likeCounterRef = FirebaseDatabase.getInstance().getReference("ikara/recordings").child(MainActivity.ikaraPlayer.currentRecording._id + "").child("likeCounter");
            viewCounterRef = FirebaseDatabase.getInstance().getReference("ikara/recordings").child(MainActivity.ikaraPlayer.currentRecording._id + "").child("viewCounter");
            // A size stored by an earlier callback lets the video be laid out now; otherwise
            // onVideoSizeChanged does it when the size arrives.
            if (MainActivity.ikaraPlayer.currentRecording.widthVideo != 0) {
                updateVideoLayout();
            }
            // A duet has two performers. The owner uses the Duet1 buttons and owner2 uses the
            // Duet2 buttons inside the second info block, and the solo info block and button are
            // hidden.
            if ("DUET".compareTo(MainActivity.ikaraPlayer.currentRecording.performanceType) == 0) {
                btnAddFriend.setVisibility(View.GONE);
                rlUser1Info.setVisibility(View.GONE);
                // Shown by default to a logged-out user or when the owner is someone else; the
                // switch below may override it. A friendStatus other than FRIEND or NOTFRIEND
                // keeps this default, and a null status hides the button.
                if (MainActivity.currentUser.facebookId == null || (MainActivity.ikaraPlayer.currentRecording.owner.facebookId != null && MainActivity.ikaraPlayer.currentRecording.owner.facebookId.compareTo(MainActivity.currentUser.facebookId) != 0)) {
                    btnAddFriendDuet1.setVisibility(View.VISIBLE);
                }
                llUser2Info.setVisibility(View.VISIBLE);
                imgUser2.setVisibility(View.VISIBLE);
                if (MainActivity.ikaraPlayer.currentRecording.owner.friendStatus != null) {
                    // FRIEND hides the add button and shows the message button unless the viewer
                    // is the owner. NOTFRIEND shows the add button unless the viewer is the owner.
                    switch (MainActivity.ikaraPlayer.currentRecording.owner.friendStatus) {
                        case "FRIEND":
                            btnAddFriendDuet1.setVisibility(View.GONE);
                            if (MainActivity.currentUser.facebookId != null && MainActivity.ikaraPlayer.currentRecording.owner.facebookId != null && MainActivity.ikaraPlayer.currentRecording.owner.facebookId.compareTo(MainActivity.currentUser.facebookId) != 0) {
                                btnSendMessageDuet1.setVisibility(View.VISIBLE);
                            } else if (MainActivity.currentUser.facebookId == null) {
                                btnSendMessageDuet1.setVisibility(View.VISIBLE);
                            } else {
                                btnSendMessageDuet1.setVisibility(View.GONE);
                            }
                            break;
                        case "NOTFRIEND":
                            if (MainActivity.currentUser.facebookId != null && MainActivity.ikaraPlayer.currentRecording.owner.facebookId != null && MainActivity.ikaraPlayer.currentRecording.owner.facebookId.compareTo(MainActivity.currentUser.facebookId) != 0) {
                                btnAddFriendDuet1.setVisibility(View.VISIBLE);
                            } else if (MainActivity.currentUser.facebookId == null) {
                                btnAddFriendDuet1.setVisibility(View.VISIBLE);
                            } else {
                                btnAddFriendDuet1.setVisibility(View.GONE);
                            }
                            btnAddFriendDuet1.setText(getResources().getString(R.string.add_friend_recording));
                            break;
                    }
                } else {
                    btnAddFriendDuet1.setVisibility(View.GONE);
                    btnAddFriendDuet1.setText(getResources().getString(R.string.add_friend_recording));
                }
                // The second performer follows the same rules, except that with FRIEND a
                // logged-out user gets no message button.
                if (MainActivity.ikaraPlayer.currentRecording.owner2.friendStatus != null) {
                    switch (MainActivity.ikaraPlayer.currentRecording.owner2.friendStatus) {
                        case "FRIEND":
                            btnAddFriendDuet2.setVisibility(View.GONE);
                            if (MainActivity.currentUser.facebookId != null && MainActivity.ikaraPlayer.currentRecording.owner2.facebookId != null && MainActivity.ikaraPlayer.currentRecording.owner2.facebookId.compareTo(MainActivity.currentUser.facebookId) != 0) {
                                btnSendMessageDuet2.setVisibility(View.VISIBLE);
                            } else {
                                btnSendMessageDuet2.setVisibility(View.GONE);
                            }
                            break;
                        case "NOTFRIEND":
                            if (MainActivity.currentUser.facebookId != null && MainActivity.ikaraPlayer.currentRecording.owner2.facebookId != null && MainActivity.ikaraPlayer.currentRecording.owner2.facebookId.compareTo(MainActivity.currentUser.facebookId) != 0) {
                                btnAddFriendDuet2.setVisibility(View.VISIBLE);
                            } else if (MainActivity.currentUser.facebookId == null) {
                                btnAddFriendDuet2.setVisibility(View.VISIBLE);
                            } else {
                                btnAddFriendDuet2.setVisibility(View.GONE);
                            }
                            btnAddFriendDuet2.setText(getResources().getString(R.string.add_friend_recording));
                            break;
                    }
                } else {
                    btnAddFriendDuet2.setVisibility(View.GONE);
                    btnAddFriendDuet2.setText(getResources().getString(R.string.add_friend_recording));
                }
            } else {
                rlUser1Info.setVisibility(View.VISIBLE);
                llUser2Info.setVisibility(View.GONE);
                imgUser2.setVisibility(View.GONE);
                // A solo recording shows friend buttons only when the viewer is logged in, is not
                // the owner, and the status is known. A logged-out viewer sees the add button,
                // whose click opens the login dialog, and the owner sees neither.
                if (MainActivity.ikaraPlayer.currentRecording.owner != null && MainActivity.ikaraPlayer.currentRecording.owner.facebookId != null && MainActivity.currentUser.facebookId != null && MainActivity.ikaraPlayer.currentRecording.owner.facebookId.compareTo(MainActivity.currentUser.facebookId) != 0 && MainActivity.ikaraPlayer.currentRecording.owner.friendStatus != null) {
                    switch (MainActivity.ikaraPlayer.currentRecording.owner.friendStatus) {
                        case "FRIEND":
                            btnAddFriend.setVisibility(View.GONE);
                            btnSendMessage.setVisibility(View.VISIBLE);
                            break;
                        case "NOTFRIEND":
                            btnAddFriend.setVisibility(View.VISIBLE);
                            btnAddFriend.setText(getResources().getString(R.string.add_friend_recording));
                            break;
                    }
                } else if (MainActivity.currentUser.facebookId == null) {
                    btnAddFriend.setVisibility(View.VISIBLE);
                } else {
                    btnAddFriend.setVisibility(View.GONE);
                }
            }
            tvDate.setText(Utils.formatPrettyTime(MainActivity.ikaraPlayer.currentRecording.recordingTime));
            tvDevice.setText(MainActivity.ikaraPlayer.currentRecording.deviceName);
            // HEADSET and NOHEADSET map to fixed labels, any other value is shown as it is, and a
            // null value leaves the label untouched.
            if (MainActivity.ikaraPlayer.currentRecording.recordDevice != null) {
                if (MainActivity.ikaraPlayer.currentRecording.recordDevice.compareTo("HEADSET") == 0) {
                    tvUseHeadphone.setText("Sử dụng");
                } else if (MainActivity.ikaraPlayer.currentRecording.recordDevice.compareTo("NOHEADSET") == 0) {
                    tvUseHeadphone.setText("Không sử dụng");
                } else {
                    tvUseHeadphone.setText(MainActivity.ikaraPlayer.currentRecording.recordDevice);
                }
            }
            // Comment and like counts update live through these listeners, while the view count is
            // shown once from the recording object.
            commentCounterRef.addValueEventListener(commentCounterListener);
            likeCounterRef.addValueEventListener(likeCounterListener);
            tvView.setText(MainActivity.ikaraPlayer.currentRecording.viewCounter + "");
            // A blank or whitespace-only message falls back to the default text resource.
            if (MainActivity.ikaraPlayer.currentRecording.message != null && !MainActivity.ikaraPlayer.currentRecording.message.trim().equals("")) {
                tvDescription.setText(MainActivity.ikaraPlayer.currentRecording.message);
            } else {
                tvDescription.setText(getResources().getString(R.string.hien_tai_chua_loi_nhan));
            }
            tvElapsedTime.setText(getResources().getString(R.string.time_start));
            // Avatars are cropped to circles. A missing link uses the default user icon instead of
            // a Picasso request.
            if (MainActivity.ikaraPlayer.currentRecording.owner.profileImageLink != null) {
                Picasso.with(this).load(MainActivity.ikaraPlayer.currentRecording.owner.profileImageLink).transform(new CropCircleTransformation()).fit().centerCrop().placeholder(R.drawable.ic_user).into(imgUser1);
            } else {
                imgUser1.setImageResource(R.drawable.ic_user);
            }
            tvUser1Name.setText(MainActivity.ikaraPlayer.currentRecording.owner.name);
            if (MainActivity.ikaraPlayer.currentRecording.owner.location != null) {
                tvUserLocation.setText(MainActivity.ikaraPlayer.currentRecording.owner.location + "");
            } else {
                tvUserLocation.setText(getResources().getString(R.string.no_location));
            }
            // Both duet types get the duet label and icon; other types keep the layout's defaults.
            if ("ASK4DUET".compareTo(MainActivity.ikaraPlayer.currentRecording.performanceType) == 0 || "DUET".compareTo(MainActivity.ikaraPlayer.currentRecording.performanceType) == 0) {
                tvTypeRecording.setText(getString(R.string.ask_duet_item));
                imgTypeRecordingIcon.setBackgroundResource(R.drawable.ic_duet_orange);
            }
            if (MainActivity.ikaraPlayer.currentRecording.owner2 != null) {
                if (MainActivity.ikaraPlayer.currentRecording.owner2.profileImageLink != null) {
                    Picasso.with(this).load(MainActivity.ikaraPlayer.currentRecording.owner2.profileImageLink).transform(new CropCircleTransformation()).fit().centerCrop().placeholder(R.drawable.ic_user).into(imgUser2);
                } else {
                    imgUser2.setImageResource(R.drawable.ic_user);
                }
                tvUser2Name.setText(MainActivity.ikaraPlayer.currentRecording.owner2.name);
            }
            // A video recording shows the video area and hides the still-image detail view; an
            // audio recording does the reverse.
            if (MainActivity.ikaraPlayer.currentRecording.mixedRecordingVideoUrl != null) {
                rlVideoView.setVisibility(View.VISIBLE);
                rlRecDetailView.setVisibility(View.GONE);
                if (MainActivity.ikaraPlayer.audioVideoPlayer.isVideoPlaying()) {
                    btnPlay.setBackgroundResource(R.drawable.mainmenu_pause);
                }
                // Remembers the latest progress and seeks only when the finger lifts, so a drag
                // issues a single seek.
                skbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    int progressValue;

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        progressValue = progress;
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        MainActivity.ikaraPlayer.audioVideoPlayer.seekVideo(progressValue);
                    }
                });
            } else {
                rlRecDetailView.setVisibility(View.VISIBLE);
                rlVideoView.setVisibility(View.GONE);
                if (!MainActivity.ikaraPlayer.audioVideoPlayer.isAudioPlaying()) {
                    btnPlay.setBackgroundResource(R.drawable.mainmenu_play);
                }
                if (MainActivity.ikaraPlayer.audioVideoPlayer.isAudioPlaying()) {
                    btnPlay.setBackgroundResource(R.drawable.mainmenu_pause);
                }
                // Same seek pattern as the video branch, but it seeks the audio player.
                skbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    int progressValue;

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        progressValue = progress;
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        MainActivity.ikaraPlayer.audioVideoPlayer.seekAudio(progressValue);
                    }
                });
                // The background is the owner's avatar, blurred from Android 3.0 on and plain
                // below that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    Picasso.with(this).load(MainActivity.ikaraPlayer.currentRecording.owner.profileImageLink).transform(new BlurTransformation(this)).fit().centerCrop().placeholder(R.drawable.ic_no_image).into(imgAvatar);
                } else {
                    Picasso.with(this).load(MainActivity.ikaraPlayer.currentRecording.owner.profileImageLink).fit().centerCrop().placeholder(R.drawable.ic_no_image).into(imgAvatar);
                }
            }
        }
    }

    /**
     * Fits the video container to the stored video size, or hands sizing to the duet player when a
     * sub video is used. The work is posted to the container so it runs after layout, when
     * getWidth is non-zero. Callers run it only once widthVideo has been set.
     */
    public final void updateVideoLayout() {
        if (MainActivity.ikaraPlayer.currentRecording.mixedRecordingVideoUrl != null) {
            videoContainer.post(new Runnable() {
                @Override
                public void run() {
                    int ww = videoContainer.getWidth();
                    // Fits by width, then by height if too tall, with integer division. Example:
                    // container 1080x800 and video 1280x720 give 1080x607. A 720x1280 video gives
                    // 1920, which exceeds 800, so the size becomes 450x800.
                    int hh = (MainActivity.ikaraPlayer.currentRecording.heighVideo * ww) / MainActivity.ikaraPlayer.currentRecording.widthVideo;
                    if (hh > videoContainer.getHeight()) {
                        hh = videoContainer.getHeight();
                        ww = (MainActivity.ikaraPlayer.currentRecording.widthVideo * hh) / MainActivity.ikaraPlayer.currentRecording.heighVideo;
                    }
                    // Portrait video (rotate 90) keeps the full width and takes the fitted height;
                    // landscape gets the exact fitted size.
                    if (MainActivity.ikaraPlayer.currentRecording.rotate == 90) {
                        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, hh);
                        videoContainer.setLayoutParams(layoutParams2);
                    } else {
                        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ww, hh);
                        videoContainer.setLayoutParams(layoutParams2);
                    }
                    // With a sub video, the duet player plays the mixed video and resizes itself
                    // and the container once it reports the video size.
                    if ("TRUE".compareTo(MainActivity.ikaraPlayer.currentRecording.playWithSubVideo) == 0 && MainActivity.ikaraPlayer.currentRecording.subVideoUrl != null) {
                        videoDuetPlayer.setVisibility(View.VISIBLE);
                        videoDuetPlayer.setOnlineListener(new VideoDuetPlayer.OnlineListener() {
                            @Override
                            public final void onVideoSize(int width, int height) {
                                // The height follows the player's current width. Example: width
                                // 1080 and a 640x360 video give 1080 * 360 / 640 = 607.
                                int newHeight = (videoDuetPlayer.getWidth() * height) / width;
                                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(videoDuetPlayer.getWidth(), newHeight);
                                videoDuetPlayer.setLayoutParams(lp1);
                                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(videoDuetPlayer.getWidth(), newHeight);
                                videoContainer.setLayoutParams(lp2);
                            }
                        });
                        videoDuetPlayer.loadVideo(MainActivity.ikaraPlayer.currentRecording.mixedRecordingVideoUrl);
                    } else {
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ww, hh);
                        // Without a sub video, the shared video view takes the fitted size, while
                        // its surface buffer is fixed to the screen size.
                        MainActivity.ikaraPlayer.audioVideoPlayer.videoView.setLayoutParams(lp);
                        MainActivity.ikaraPlayer.audioVideoPlayer.videoView.getHolder().setFixedSize(Utils.getScreenSize(OnlineRecordingActivity.this).x, Utils.getScreenSize(OnlineRecordingActivity.this).y);
                    }
                }
            });
        }
    }

    /**
     * A comment counts only if it has a non-zero dateTime and non-null message, userId, userName,
     * userProfile and parentCommentId. GetAllCommentListener uses this to drop incomplete entries;
     * it sets parentCommentId to an empty string before checking, so that field never rejects
     * there.
     */
    public static boolean isCommentComplete(Comment comment) {
        if (comment.dateTime != 0 && comment.message != null && comment.userId != null && comment.userName != null && comment.userProfile != null && comment.parentCommentId != null) {
            return true;
        }
        return false;
    }

    /**
     * Writes a new comment or reply and notifies the people concerned. The chain is: optional
     * notification record under userComments, then the comment node, then a commentCounter
     * transaction, and finally postComment with the committed count. Each step runs in the
     * previous step's callback. The local list is not changed here; the child listeners add the
     * new entry when the database reports it.
     */
    private void sendComment(final String message) {
        // Clearing isTyping lets the resetCommentMode calls after sending hide the keyboard.
        isTyping = false;
        Comment newComment = new Comment(message, MainActivity.currentUser.facebookId, MainActivity.currentUser.name, MainActivity.currentUser.profileImageLink, replyParentId);
        if (commentMode == 0) {

            newComment.type = 0;
            // push().getKey() makes a unique, time-ordered key locally without writing, so the id
            // is known before the comment is stored.
            final String myKey = commentsRef.push().getKey();
            newComment.idFirebase = myKey;
            final Comment finalComment = newComment;
            final NotificationComment finalCommentFatherUser = new NotificationComment(MainActivity.ikaraPlayer.currentRecording.recordingId, MainActivity.ikaraPlayer.currentRecording.song.songName, message, MainActivity.currentUser.facebookId, MainActivity.currentUser.name, MainActivity.currentUser.profileImageLink, "");
            String key2father = userCommentsRef.push().getKey();
            // On someone else's recording, the notification record under the owner in userComments
            // is written first, and only its callback stores the comment. The owner commenting on
            // their own recording skips that record.
            if (MainActivity.ikaraPlayer.currentRecording.owner.facebookId != null && MainActivity.ikaraPlayer.currentRecording.owner.facebookId.compareTo(MainActivity.currentUser.facebookId) != 0) {

                userCommentsRef.child(MainActivity.ikaraPlayer.currentRecording.owner.facebookId).child(key2father).setValue(finalCommentFatherUser.toMapFather(), new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        commentsRef.child(myKey).setValue(finalComment.toMapFather(), new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                // Only a successful comment write increments the counter; a failed
                                // write stops the chain silently.
                                if (databaseError == null) {
                                    if (commentCounterRef != null) {
                                        // Increments commentCounter atomically: a missing value
                                        // becomes 1, otherwise the stored whole number, which
                                        // Firebase returns as a Long, plus one. Example: 41
                                        // becomes 42.
                                        commentCounterRef.runTransaction(new Transaction.Handler() {
                                            @Override
                                            public Transaction.Result doTransaction(MutableData mutableData) {
                                                if (mutableData.getValue() == null) {
                                                    mutableData.setValue(1);
                                                } else {
                                                    long value = (long) mutableData.getValue();
                                                    mutableData.setValue(value + 1);
                                                }
                                                return Transaction.success(mutableData);
                                            }

                                            @Override
                                            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                                                // postComment gets the committed counter value
                                                // parsed from the snapshot. The second performer is
                                                // notified too, unless they wrote the comment.
                                                MainActivity.ikaraPlayer.postComment(MainActivity.ikaraPlayer.currentRecording.owner.facebookId, "NEWCOMMENT", message, MainActivity.ikaraPlayer.currentRecording.recordingId, Integer.parseInt(dataSnapshot.getValue() + ""));
                                                if (MainActivity.ikaraPlayer.currentRecording.owner2 != null && MainActivity.ikaraPlayer.currentRecording.owner2.facebookId != null && MainActivity.ikaraPlayer.currentRecording.owner2.facebookId.compareTo(MainActivity.currentUser.facebookId) != 0) {
                                                    MainActivity.ikaraPlayer.postComment(MainActivity.ikaraPlayer.currentRecording.owner2.facebookId, "NEWCOMMENT", message, MainActivity.ikaraPlayer.currentRecording.recordingId, Integer.parseInt(dataSnapshot.getValue() + ""));
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }
                });
            } else {
                commentsRef.child(myKey).setValue(finalComment.toMapFather(), new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        if (databaseError == null) {
                            if (commentCounterRef != null) {
                                commentCounterRef.runTransaction(new Transaction.Handler() {
                                    @Override
                                    public Transaction.Result doTransaction(MutableData mutableData) {
                                        if (mutableData.getValue() == null) {
                                            mutableData.setValue(1);
                                        } else {
                                            long value = (long) mutableData.getValue();
                                            mutableData.setValue(value + 1);
                                        }
                                        return Transaction.success(mutableData);
                                    }

                                    @Override
                                    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                                        MainActivity.ikaraPlayer.postComment(MainActivity.ikaraPlayer.currentRecording.owner.facebookId, "NEWCOMMENT", message, MainActivity.ikaraPlayer.currentRecording.recordingId, Integer.parseInt(dataSnapshot.getValue() + ""));
                                        if (MainActivity.ikaraPlayer.currentRecording.owner2 != null && MainActivity.ikaraPlayer.currentRecording.owner2.facebookId != null && MainActivity.ikaraPlayer.currentRecording.owner2.facebookId.compareTo(MainActivity.currentUser.facebookId) != 0) {
                                            MainActivity.ikaraPlayer.postComment(MainActivity.ikaraPlayer.currentRecording.owner2.facebookId, "NEWCOMMENT", message, MainActivity.ikaraPlayer.currentRecording.recordingId, Integer.parseInt(dataSnapshot.getValue() + ""));
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        } else {
            // Replies are stored at recordingComments/<recording>/<parentCommentId>/childs/<key>
            // as type 1, using toMap instead of the top-level toMapFather.
            newComment.type = 1;
            final String myKey = commentsRef.push().getKey();
            newComment.idFirebase = myKey;
            newComment.parentCommentId = replyParentId;
            // The reply notification carries the parent id so the receiver can locate the thread.
            final NotificationComment finalCommentSonUser = new NotificationComment(MainActivity.ikaraPlayer.currentRecording.recordingId, MainActivity.ikaraPlayer.currentRecording.song.songName, message, MainActivity.currentUser.facebookId, MainActivity.currentUser.name, MainActivity.currentUser.profileImageLink, newComment.parentCommentId);
            final Comment finalComment1 = newComment;
            String key2son;
            // The three branches below make the same writes and differ only in replyTarget's
            // state: a top-level comment without replies, one with replies, or a reply. In each,
            // replying to oneself skips the notification record.
            if (replyTarget.type == 0 && replyTarget.numberOfChild == 0) {
                if (replyTarget.userId != null && replyTarget.userId.compareTo(MainActivity.currentUser.facebookId) != 0) {
                    key2son = userCommentsRef.push().getKey();
                    userCommentsRef.child(replyTarget.userId).child(key2son).setValue(finalCommentSonUser.toMapSon(), new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            commentsRef.child(finalComment1.parentCommentId).child("childs").child(myKey).setValue(finalComment1.toMap(), new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                    if (databaseError == null) {
                                        if (commentCounterRef != null) {
                                            commentCounterRef.runTransaction(new Transaction.Handler() {
                                                @Override
                                                public Transaction.Result doTransaction(MutableData mutableData) {
                                                    if (mutableData.getValue() == null) {
                                                        mutableData.setValue(1);
                                                    } else {
                                                        long value = (long) mutableData.getValue();
                                                        mutableData.setValue(value + 1);
                                                    }
                                                    return Transaction.success(mutableData);
                                                }

                                                @Override
                                                public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                                                    MainActivity.ikaraPlayer.postComment(replyTarget.userId, "NEWCOMMENT", message, MainActivity.ikaraPlayer.currentRecording.recordingId, Integer.parseInt(dataSnapshot.getValue() + ""));
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }
                    });
                } else {
                    commentsRef.child(finalComment1.parentCommentId).child("childs").child(myKey).setValue(finalComment1.toMap(), new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError == null) {
                                if (commentCounterRef != null) {
                                    commentCounterRef.runTransaction(new Transaction.Handler() {
                                        @Override
                                        public Transaction.Result doTransaction(MutableData mutableData) {
                                            if (mutableData.getValue() == null) {
                                                mutableData.setValue(1);
                                            } else {
                                                long value = (long) mutableData.getValue();
                                                mutableData.setValue(value + 1);
                                            }
                                            return Transaction.success(mutableData);
                                        }

                                        @Override
                                        public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                                            MainActivity.ikaraPlayer.postComment(replyTarget.userId, "NEWCOMMENT", message, MainActivity.ikaraPlayer.currentRecording.recordingId, Integer.parseInt(dataSnapshot.getValue() + ""));
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
                // This runs as soon as the writes are issued, not after they finish. The reply
                // enters the list later, when GetOneCommentSonListener receives it.
                refreshComments();
                resetCommentMode();
            } else if (replyTarget.type == 0 && replyTarget.numberOfChild > 0) {
                if (replyTarget.userId != null && replyTarget.userId.compareTo(MainActivity.currentUser.facebookId) != 0) {
                    key2son = userCommentsRef.push().getKey();
                    userCommentsRef.child(replyTarget.userId).child(key2son).setValue(finalCommentSonUser.toMapSon(), new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            commentsRef.child(finalComment1.parentCommentId).child("childs").child(myKey).setValue(finalComment1.toMap(), new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                    if (databaseError == null) {
                                        if (commentCounterRef != null) {
                                            commentCounterRef.runTransaction(new Transaction.Handler() {
                                                @Override
                                                public Transaction.Result doTransaction(MutableData mutableData) {
                                                    if (mutableData.getValue() == null) {
                                                        mutableData.setValue(1);
                                                    } else {
                                                        long value = (long) mutableData.getValue();
                                                        mutableData.setValue(value + 1);
                                                    }
                                                    return Transaction.success(mutableData);
                                                }

                                                @Override
                                                public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                                                    MainActivity.ikaraPlayer.postComment(replyTarget.userId, "NEWCOMMENT", message, MainActivity.ikaraPlayer.currentRecording.recordingId, Integer.parseInt(dataSnapshot.getValue() + ""));
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }
                    });
                } else {
                    commentsRef.child(finalComment1.parentCommentId).child("childs").child(myKey).setValue(finalComment1.toMap(), new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError == null) {
                                if (commentCounterRef != null) {
                                    commentCounterRef.runTransaction(new Transaction.Handler() {
                                        @Override
                                        public Transaction.Result doTransaction(MutableData mutableData) {
                                            if (mutableData.getValue() == null) {
                                                mutableData.setValue(1);
                                            } else {
                                                long value = (long) mutableData.getValue();
                                                mutableData.setValue(value + 1);
                                            }
                                            return Transaction.success(mutableData);
                                        }

                                        @Override
                                        public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                                            MainActivity.ikaraPlayer.postComment(replyTarget.userId, "NEWCOMMENT", message, MainActivity.ikaraPlayer.currentRecording.recordingId, Integer.parseInt(dataSnapshot.getValue() + ""));
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
                refreshComments();
                resetCommentMode();
            } else if (replyTarget.type == 1) {
                if (replyTarget.userId != null && replyTarget.userId.compareTo(MainActivity.currentUser.facebookId) != 0) {
                    key2son = userCommentsRef.push().getKey();
                    userCommentsRef.child(replyTarget.userId).child(key2son).setValue(finalCommentSonUser.toMapSon(), new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            commentsRef.child(finalComment1.parentCommentId).child("childs").child(myKey).setValue(finalComment1.toMap(), new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                    if (databaseError == null) {
                                        if (commentCounterRef != null) {
                                            commentCounterRef.runTransaction(new Transaction.Handler() {
                                                @Override
                                                public Transaction.Result doTransaction(MutableData mutableData) {
                                                    if (mutableData.getValue() == null) {
                                                        mutableData.setValue(1);
                                                    } else {
                                                        long value = (long) mutableData.getValue();
                                                        mutableData.setValue(value + 1);
                                                    }
                                                    return Transaction.success(mutableData);
                                                }

                                                @Override
                                                public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                                                    MainActivity.ikaraPlayer.postComment(replyTarget.userId, "NEWCOMMENT", message, MainActivity.ikaraPlayer.currentRecording.recordingId, Integer.parseInt(dataSnapshot.getValue() + ""));
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }
                    });
                } else {
                    commentsRef.child(finalComment1.parentCommentId).child("childs").child(myKey).setValue(finalComment1.toMap(), new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError == null) {
                                if (commentCounterRef != null) {
                                    commentCounterRef.runTransaction(new Transaction.Handler() {
                                        @Override
                                        public Transaction.Result doTransaction(MutableData mutableData) {
                                            if (mutableData.getValue() == null) {
                                                mutableData.setValue(1);
                                            } else {
                                                long value = (long) mutableData.getValue();
                                                mutableData.setValue(value + 1);
                                            }
                                            return Transaction.success(mutableData);
                                        }

                                        @Override
                                        public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                                            MainActivity.ikaraPlayer.postComment(replyTarget.userId, "NEWCOMMENT", message, MainActivity.ikaraPlayer.currentRecording.recordingId, Integer.parseInt(dataSnapshot.getValue() + ""));
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
                refreshComments();
                resetCommentMode();
            }
        }
    }

    /**
     * Shows a title-less dialog listing the comment options, closed by a tap outside or by picking
     * an item. Item id 35 enters reply mode exactly as onItemClick does for other users; id 36
     * deletes the comment.
     */
    private void showCommentOptions(final Comment comment) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_comment_option, null);
        ListView listView = (ListView) layout.findViewById(R.id.lvOptions);
        listView.setAdapter(new CommentOptionMenuAdapter(this));
        dialog.setContentView(layout);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch ((int) id) {
                    case 35:
                        replying = true;
                        edtComment.setHint("@Trả lời " + comment.userName);
                        if (comment.type == 0) {
                            replyParentId = comment.idFirebase;
                        } else {
                            replyParentId = comment.parentCommentId;
                        }
                        commentMode = 1;
                        replyTarget = comment;
                        showCommentInput();
                        break;
                    case 36:
                        // skipNextFatherComment is set before deleting because removing the newest
                        // top-level comment shifts the limitToLast(1) window. Firebase then
                        // reports the previous comment, already in the list, as added.
                        existingChildCount = 0;
                        skipNextFatherComment = true;
                        DatabaseReference databaseReference;
                        // parentCommentId is empty for top-level comments, since
                        // GetAllCommentListener sets it that way, so only replies are looked up
                        // under their parent's childs node.
                        if (comment.parentCommentId.compareTo("") != 0) {
                            databaseReference = FirebaseDatabase.getInstance().getReference("ikara/recordingComments").child(MainActivity.ikaraPlayer.currentRecording._id + "").child(comment.parentCommentId).child("childs");
                        } else {
                            databaseReference = FirebaseDatabase.getInstance().getReference("ikara/recordingComments").child(MainActivity.ikaraPlayer.currentRecording._id + "");
                        }
                        // Writing null removes the node; for a top-level comment this also removes
                        // its replies under childs.
                        databaseReference.child(comment.idFirebase).setValue(null, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                if (databaseError == null) {
                                    removedCount = 0;
                                    // Removes the deleted comment's replies from the local list as
                                    // well. i is stepped back after each removal so the element
                                    // that slides into slot i is not skipped.
                                    for (int i = 0; i < comments.size(); i++) {
                                        if (comments.get(i).type == 1) {
                                            if (comments.get(i).parentCommentId != null && comment.idFirebase.compareTo(comments.get(i).parentCommentId) == 0) {
                                                comments.remove(comments.get(i));
                                                removedCount++;
                                                i--;
                                            }
                                        }
                                    }
                                    comments.remove(comment);
                                    removedCount++;
                                    // Lowers commentCounter by every entry removed. Example: a
                                    // comment with two replies gives removedCount 3, so 10 becomes
                                    // 7. The transaction's result is ignored.
                                    commentCounterRef.runTransaction(new Transaction.Handler() {
                                        @Override
                                        public Transaction.Result doTransaction(MutableData mutableData) {
                                            if (mutableData.getValue() == null) {
                                                mutableData.setValue(1);
                                            } else {
                                                long value = (long) mutableData.getValue();
                                                mutableData.setValue(value - removedCount);
                                            }
                                            return Transaction.success(mutableData);
                                        }

                                        @Override
                                        public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                                        }
                                    });
                                    loadedCommentCount = comments.size();
                                    commentAdapter.notifyDataSetChanged();
                                    Utils.showToast(OnlineRecordingActivity.this, "Xóa bình luận thành công");
                                } else {
                                    Utils.showToast(OnlineRecordingActivity.this, "Xóa bình luận không thành công");
                                }
                            }
                        });
                        break;

                }
                // The dialog closes after any pick, including the delete, whose database callback
                // arrives later.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Scrolls so the comment bar sits about 200 px above the viewport bottom, then 100 ms later
     * shows the bar, focuses the input and forces the keyboard open. Example: bar bottom 2400 and
     * container height 1100 give 2400 - 900 = 1500. The Handler is created on the main thread, so
     * the delayed block runs there.
     */
    private void showCommentInput() {
        int position = rlComment.getBottom() - (scrollContainer.getHeight() - 200);
        if (position < 0) position = 0;
        scrollView.scrollTo(0, position);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rlComment.setVisibility(View.VISIBLE);
                edtComment.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }, 100);

    }

    /**
     * Returns to top-level comment mode unless a reply is being set up (replying). The parent
     * becomes the recording id, the hint is reset and focus leaves the input. The keyboard is
     * hidden only when the user is not typing. Any exception is caught and ignored.
     */
    private void resetCommentMode() {
        try {
            if (!replying) {
                commentMode = 0;
                replyParentId = MainActivity.ikaraPlayer.currentRecording.recordingId;
                edtComment.setHint("Bình luận bài thu");
                edtComment.clearFocus();
                if (!isTyping) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edtComment.getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows or hides the two detail rows and the toolbar. Showing restarts the hide timer with a
     * fresh countdown; hiding cancels the running timer, so controls stay hidden until the next
     * tap.
     */
    public final void toggleControls() {
        if (controlsHidden) {
            rlRecDetailLayout2.setVisibility(View.VISIBLE);
            rlRecDetailLayout3.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            controlsHidden = false;
            startHideTimer();
        } else {
            if (hideTimer != null) hideTimer.cancel();
            rlRecDetailLayout2.setVisibility(View.GONE);
            rlRecDetailLayout3.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
            controlsHidden = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadCommentAvatar();
    }

    /**
     * A logged-in user sees their own round avatar and no login prompt. A logged-out user sees the
     * login prompt and a bundled placeholder avatar.
     */
    public final void loadCommentAvatar() {
        if (MainActivity.currentUser.facebookId != null) {
            rlCmtFacebook.setVisibility(View.GONE);
            Picasso.with(this)
                    .load(MainActivity.currentUser.profileImageLink)
                    .transform(new CropCircleTransformation())
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.ic_user)
                    .into(imgAvatarCmt);
        } else {
            rlCmtFacebook.setVisibility(View.VISIBLE);
            Picasso.with(this).load(R.drawable.facebookav).transform(new CropCircleTransformation()).fit().centerCrop().into(imgAvatarCmt);
        }
    }

    @Override
    public void onClick(View v) {
        isTyping = false;
        switch (v.getId()) {
            case R.id.btnSendCommentText:
                // commentSent is raised for top-level sends so GetOneCommentFatherListener accepts
                // the new comment despite its skip flag. Blank input only shows a toast, and the
                // comment mode is reset in all cases.
                if (MainActivity.currentUser.facebookId != null) {
                    if (commentMode == 0) {
                        commentSent = true;
                    }
                    String newText = edtComment.getText().toString().trim();
                    edtComment.getText().clear();
                    edtComment.setHint("");
                    if (newText.compareTo("") != 0) {
                        sendComment(newText);
                    } else {
                        Utils.showToast(this, "Vui lòng nhập tin nhắn");
                    }
                } else {
                    new FacebookConnectDialog(this).show();
                }
                resetCommentMode();
                break;
            // Closing from the toolbar detaches the database listeners and, if the shared
            // stopPlaybackOnExit flag is set, pauses playback and clears the flag. Unlike
            // onBackPressed, it leaves the player listener in place.
            case R.id.rlToolbarBackground:
            case R.id.imgToolbar:
                removeListeners();
                if (MainActivity.stopPlaybackOnExit) {
                    MainActivity.stopPlaybackOnExit = false;
                    MainActivity.ikaraPlayer.audioVideoPlayer.pauseVideo();
                    MainActivity.ikaraPlayer.audioVideoPlayer.pauseAudio();
                    MainActivity.ikaraPlayer.showMainLoading();
                }
                MainActivity.ikaraPlayer.hideMainMenu();
                finish();
                break;
            case R.id.imgUser1: {
                // UserActivity receives the owner object, whose userId is filled from the
                // recording's ownerId when missing.
                if (MainActivity.ikaraPlayer.currentRecording.owner.userId == null) {
                    MainActivity.ikaraPlayer.currentRecording.owner.userId = MainActivity.ikaraPlayer.currentRecording.ownerId;
                }
                Intent intent = new Intent(this, UserActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("user", MainActivity.ikaraPlayer.currentRecording.owner);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            }
            case R.id.llReport:
            case R.id.rlRecordingTypeInfo:
            case R.id.rlUser2Info:
                resetCommentMode();
                break;
            case R.id.rlRecDetailView:
            case R.id.rlVideoView:
            case R.id.videoDuetView:
                resetCommentMode();
                toggleControls();
                break;
            case R.id.btnPlay:
                MainActivity.ikaraPlayer.hideMainMenu();
                // Play and pause act only in player mode 3. Video recordings toggle the video
                // player; audio recordings toggle the audio player, and pausing also pauses the
                // video player. The main menu's loading or playback state follows.
                if (MainActivity.ikaraPlayer.mode == 3) {
                    if (MainActivity.ikaraPlayer.currentRecording.mixedRecordingVideoUrl != null) {
                        if (MainActivity.ikaraPlayer.audioVideoPlayer.isVideoPlaying()) {
                            btnPlay.setBackgroundResource(R.drawable.mainmenu_play);
                            MainActivity.ikaraPlayer.audioVideoPlayer.pauseVideo();
                            MainActivity.ikaraPlayer.showMainLoading();
                        } else {
                            btnPlay.setBackgroundResource(R.drawable.mainmenu_pause);
                            MainActivity.ikaraPlayer.audioVideoPlayer.playVideo();
                            MainActivity.ikaraPlayer.showMainPlayback();
                        }
                    } else {
                        if (MainActivity.ikaraPlayer.audioVideoPlayer.isAudioPlaying()) {
                            MainActivity.ikaraPlayer.audioVideoPlayer.pauseVideo();
                            btnPlay.setBackgroundResource(R.drawable.mainmenu_play);
                            MainActivity.ikaraPlayer.audioVideoPlayer.pauseAudio();
                            MainActivity.ikaraPlayer.showMainLoading();

                        } else {
                            MainActivity.ikaraPlayer.showMainPlayback();
                            btnPlay.setBackgroundResource(R.drawable.mainmenu_pause);
                            MainActivity.ikaraPlayer.audioVideoPlayer.playAudio();
                        }
                    }
                }
                MainActivity.ikaraPlayer.updatePlayButton();
                break;
            case R.id.btnLike:
            case R.id.llLoveSong:
                likeRecording();
                break;
            case R.id.imgUser2: {
                Intent intent = new Intent(this, UserActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("user", MainActivity.ikaraPlayer.currentRecording.owner2);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            }
            case R.id.btnAddFriend:
                // Optimistic add: the request is sent, and the status and buttons switch to FRIEND
                // at once. addFriendRequest puts them back if the server does not answer OK.
                if (MainActivity.currentUser.facebookId != null) {
                    if (MainActivity.ikaraPlayer.currentRecording.owner.friendStatus.compareTo("NOTFRIEND") == 0) {
                        addFriendRequest();
                        MainActivity.ikaraPlayer.currentRecording.owner.friendStatus = "FRIEND";
                        btnAddFriend.setVisibility(View.GONE);
                        btnSendMessage.setVisibility(View.VISIBLE);
                    }
                } else {
                    new FacebookConnectDialog(OnlineRecordingActivity.this).show();
                }
                break;
            case R.id.btnAddFriendDuet1:
                if (MainActivity.currentUser.facebookId != null) {
                    if (MainActivity.ikaraPlayer.currentRecording.owner.friendStatus.compareTo("NOTFRIEND") == 0) {
                        addFriendRequest();
                        MainActivity.ikaraPlayer.currentRecording.owner.friendStatus = "FRIEND";
                        btnAddFriendDuet1.setVisibility(View.GONE);
                        btnSendMessageDuet1.setVisibility(View.VISIBLE);
                    }
                } else {
                    new FacebookConnectDialog(OnlineRecordingActivity.this).show();
                }
                break;
            case R.id.btnSendMessageDuet1:
                if (MainActivity.currentUser.facebookId != null) {
                    Intent intent = new Intent(this, ChatPrivateAcitivity.class);
                    Bundle bundle = new Bundle();
                    User user = new User();
                    user.facebookId = MainActivity.ikaraPlayer.currentRecording.owner.facebookId;
                    user.name = MainActivity.ikaraPlayer.currentRecording.owner.name;
                    user.profileImageLink = MainActivity.ikaraPlayer.currentRecording.owner.profileImageLink;
                    bundle.putSerializable("user", user);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    new FacebookConnectDialog(OnlineRecordingActivity.this).show();
                }
                break;
            case R.id.btnAddFriendDuet2:
                // The request for the second performer is built inline and its response is not
                // inspected, so the buttons stay switched whatever the server answers.
                if (MainActivity.currentUser.facebookId != null) {
                    if (MainActivity.ikaraPlayer.currentRecording.owner2.friendStatus.compareTo("NOTFRIEND") == 0) {
                        final AddFriendRequest addFriendRequest = new AddFriendRequest();
                        addFriendRequest.userId = Utils.getCachedDeviceId(this);
                        addFriendRequest.language = AppConstants.language;
                        addFriendRequest.platform = "ANDROID";
                        addFriendRequest.fromFacebookId = MainActivity.currentUser.facebookId;
                        addFriendRequest.password = MainActivity.currentUser.password;
                        addFriendRequest.toFacebookId = MainActivity.ikaraPlayer.currentRecording.owner2.facebookId;
                        // The request is serialized with Utils.toJson and passed through
                        // DigitalSignature.sign before Retrofit enqueues it off the calling
                        // thread.
                        Server.api.addFriend(DigitalSignature.sign(Utils.toJson(addFriendRequest))).enqueue(new retrofit2.Callback<AddFriendResponse>() {
                            @Override
                            public void onResponse(Response<AddFriendResponse> response) {
                            }

                            @Override
                            public void onFailure(Throwable t) {
                            }
                        });
                        MainActivity.ikaraPlayer.currentRecording.owner2.friendStatus = "FRIEND";
                        btnAddFriendDuet2.setVisibility(View.GONE);
                        btnSendMessageDuet2.setVisibility(View.VISIBLE);
                    }
                } else {
                    new FacebookConnectDialog(OnlineRecordingActivity.this).show();
                }
                break;
            case R.id.btnSendMessageDuet2:
                if (MainActivity.currentUser.facebookId != null) {
                    Intent intent = new Intent(this, ChatPrivateAcitivity.class);
                    Bundle bundle = new Bundle();
                    User user = new User();
                    user.facebookId = MainActivity.ikaraPlayer.currentRecording.owner2.facebookId;
                    user.name = MainActivity.ikaraPlayer.currentRecording.owner2.name;
                    user.profileImageLink = MainActivity.ikaraPlayer.currentRecording.owner2.profileImageLink;
                    bundle.putSerializable("user", user);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    new FacebookConnectDialog(OnlineRecordingActivity.this).show();
                }
                break;
            case R.id.btnSendMessage:
                if (MainActivity.currentUser.facebookId != null) {
                    Intent intent = new Intent(this, ChatPrivateAcitivity.class);
                    Bundle bundle = new Bundle();
                    User user = new User();
                    user.facebookId = MainActivity.ikaraPlayer.currentRecording.owner.facebookId;
                    user.name = MainActivity.ikaraPlayer.currentRecording.owner.name;
                    user.profileImageLink = MainActivity.ikaraPlayer.currentRecording.owner.profileImageLink;
                    bundle.putSerializable("user", user);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    new FacebookConnectDialog(OnlineRecordingActivity.this).show();
                }
                break;
            case R.id.tvDescription:
                resetCommentMode();
                // Only the owner can edit the message. Playback is paused first, and the result
                // returns through onActivityResult with request code 95.
                if (MainActivity.currentUser.facebookId != null && MainActivity.currentUser.facebookId.compareTo(MainActivity.ikaraPlayer.currentRecording.owner.facebookId) == 0) {
                    MainActivity.ikaraPlayer.audioVideoPlayer.pauseAudio();
                    MainActivity.ikaraPlayer.audioVideoPlayer.pauseVideo();
                    Intent intent = new Intent(this, EnterMessageRecordingActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("recording", MainActivity.ikaraPlayer.currentRecording);
                    bundle.putInt("type", 0);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 95);
                }
                break;
            // Comment tab: shows the input bar and highlights the comment icon. The adapter data
            // is switched only when another tab was shown, so an already open list is not reset.
            // The empty-state footer follows the list size.
            case R.id.rlCommentOption:
                rlComment.setVisibility(View.VISIBLE);
                imgComment.setBackgroundResource(R.drawable.ic_comment_1);
                imgLike.setBackgroundResource(R.drawable.ic_like_tab);
                imgView.setBackgroundResource(R.drawable.ic_view_3);
                tvComment.setTextColor(ContextCompat.getColor(this, R.color.white));
                tvLike.setTextColor(ContextCompat.getColor(this, R.color.white_transparent));
                tvView.setTextColor(ContextCompat.getColor(this, R.color.white_transparent));
                if (commentAdapter.getViewType() != 0) {
                    commentAdapter.setComments(comments);
                    fixListViewHeight(lvComments);
                }
                if (comments.size() > 0) {
                    rlNoComment.setVisibility(View.GONE);
                } else {
                    rlNoComment.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.rlLikeOption:
                rlComment.setVisibility(View.GONE);
                // Opening the like tab also likes the recording for a logged-in user who has not
                // liked it. likeTabOpened tells the like listeners to treat the next like as that
                // new one.
                likeTabOpened = true;
                if (MainActivity.currentUser.facebookId != null && !MainActivity.ikaraPlayer.currentRecording.isLiked) {
                    likeRecording();
                }
                imgComment.setBackgroundResource(R.drawable.ic_comment_2);
                imgLike.setBackgroundResource(R.drawable.ic_like_2);
                imgView.setBackgroundResource(R.drawable.ic_view_3);
                tvComment.setTextColor(ContextCompat.getColor(this, R.color.white_transparent));
                tvLike.setTextColor(ContextCompat.getColor(this, R.color.white));
                tvView.setTextColor(ContextCompat.getColor(this, R.color.white_transparent));
                if (commentAdapter.getViewType() != 1) {
                    commentAdapter.setLikes(likes);
                    fixListViewHeight(lvComments);
                }
                if (likes.size() > 0) {
                    rlNoComment.setVisibility(View.GONE);
                } else {
                    rlNoComment.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.rlHisOption:
                // View tab: hides the input bar and shows the views list, switching adapter data
                // only if needed.
                rlComment.setVisibility(View.GONE);
                imgComment.setBackgroundResource(R.drawable.ic_comment_2);
                imgLike.setBackgroundResource(R.drawable.ic_like_tab);
                imgView.setBackgroundResource(R.drawable.ic_view_tab);
                tvComment.setTextColor(ContextCompat.getColor(this, R.color.white_transparent));
                tvLike.setTextColor(ContextCompat.getColor(this, R.color.white_transparent));
                tvView.setTextColor(ContextCompat.getColor(this, R.color.white));
                if (commentAdapter.getViewType() != 2) {
                    commentAdapter.setNotifications(views);
                    fixListViewHeight(lvComments);
                }
                if (views.size() > 0) {
                    rlNoComment.setVisibility(View.GONE);
                } else {
                    rlNoComment.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.rlCmtFacebook:
                if (MainActivity.currentUser.facebookId != null) {
                    showCommentInput();
                } else {
                    new FacebookConnectDialog(OnlineRecordingActivity.this).show();
                }
                break;
            case R.id.rlPlaylist:
                // Stops playback, then opens a recording flow that depends on the type. For a
                // duet, the original recording is fetched from the server; an ask-for-duet
                // recording is used as it is; any other type opens type selection for its song.
                MainActivity.ikaraPlayer.stopPlayback();
                if ("DUET".compareTo(MainActivity.ikaraPlayer.currentRecording.performanceType) == 0) {
                    String originalId = MainActivity.ikaraPlayer.currentRecording.originalRecording;
                    final GetRecordingRequest getRecordingRequest = new GetRecordingRequest();
                    getRecordingRequest.userId = Utils.getCachedDeviceId(this);
                    getRecordingRequest.recordingId = originalId;
                    getRecordingRequest.language = AppConstants.language;
                    Server.api.getRecording(DigitalSignature2.sign(Utils.toJson(getRecordingRequest))).enqueue(new retrofit2.Callback<GetRecordingResponse>() {
                        @Override
                        public void onResponse(Response<GetRecordingResponse> response) {
                            GetRecordingResponse getRecordingResponse = response.body();
                            // When the fetched recording's language contains the marker string
                            // checked here, it is handed as JSON through ACTION_SEND to another
                            // installed package, or that package's store page opens if it is
                            // missing. Otherwise AskDuetActivity opens with it.
                            if (getRecordingResponse != null && getRecordingResponse.recording != null && getRecordingResponse.recording.language != null && getRecordingResponse.recording.language.toLowerCase().contains("yokara".toLowerCase())) {
                                // A recording of that language goes to the package that sings it, or to its store listing.
                                if (Utils.isAppInstalled(OnlineRecordingActivity.this, "com.yokara.simple")) {
                                    Intent it = new Intent(Intent.ACTION_SEND);
                                    it.setType("text/plain");
                                    it.putExtra(Intent.EXTRA_TEXT, Utils.toJson(getRecordingResponse.recording));
                                    it.putExtra(Intent.EXTRA_TITLE, "duet");
                                    it.addCategory(Intent.CATEGORY_LAUNCHER);
                                    it.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    it.setComponent(new ComponentName("com.yokara.simple", "zalroria.ikara.ui.MainActivity"));
                                    startActivity(it);
                                } else {
                                    Utils.openLink(OnlineRecordingActivity.this, "market://details?id=com.yokara.simple");
                                }
                            } else if (getRecordingResponse != null && getRecordingResponse.recording != null) {
                                Intent intent = new Intent(OnlineRecordingActivity.this, AskDuetActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("recording", getRecordingResponse.recording);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                        }
                    });
                } else if ("ASK4DUET".compareTo(MainActivity.ikaraPlayer.currentRecording.performanceType) == 0) {
                    // Hands the current recording to the other package only when its language is
                    // non-null and contains the marker string; otherwise the duet screen of this
                    // app opens.
                    if (MainActivity.ikaraPlayer.currentRecording.language != null && (MainActivity.ikaraPlayer.currentRecording.language == null || MainActivity.ikaraPlayer.currentRecording.language.toLowerCase().contains("yokara".toLowerCase()))) {
                        if (Utils.isAppInstalled(this, "com.yokara.simple")) {
                            Intent it = new Intent(Intent.ACTION_SEND);
                            it.setType("text/plain");
                            ComponentName cn = new ComponentName("com.yokara.simple", "zalroria.ikara.ui.MainActivity");
                            it.putExtra(Intent.EXTRA_TEXT, Utils.toJson(MainActivity.ikaraPlayer.currentRecording));
                            it.putExtra(Intent.EXTRA_TITLE, "duet");
                            it.addCategory(Intent.CATEGORY_LAUNCHER);
                            it.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                            it.setComponent(cn);
                            startActivity(it);
                        } else {
                            Utils.openLink(this, "market://details?id=com.yokara.simple");
                        }
                    } else {
                        Intent intent = new Intent(this, AskDuetActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("recording", MainActivity.ikaraPlayer.currentRecording);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(this, ChooseTypeRecordingActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("song", MainActivity.ikaraPlayer.currentRecording.song);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                // Player callbacks are cleared and the screen finishes right after the flow
                // starts. For a duet, the server callback arrives after finish.
                MainActivity.ikaraPlayer.audioVideoPlayer.setListener(null);
                finish();
                break;
            case R.id.llComment:
                // Starts a top-level comment: mode 0, the recording id as parent, and commentSent
                // raised so the father listener accepts the comment once it is sent.
                if (MainActivity.currentUser.facebookId != null) {
                    commentSent = true;
                    commentMode = 0;
                    replyParentId = MainActivity.ikaraPlayer.currentRecording.recordingId;
                    showCommentInput();
                    edtComment.setHint("Bình luận bài thu");
                } else {
                    new FacebookConnectDialog(OnlineRecordingActivity.this).show();
                }
                break;
            case R.id.llShare:
                // Dialog creation failures are logged instead of crashing the screen.
                try {
                    new ShareDialog(this, MainActivity.ikaraPlayer.currentRecording).show();
                } catch (Exception e) {
                    Utils.logException(e);
                }
                break;
            case R.id.llAddIcon:
                try {
                    new RecordingDialog(this, MainActivity.ikaraPlayer.currentRecording).show();
                } catch (Exception e) {
                    Utils.logException(e);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends a friend request from the current user to the recording owner. The caller has already
     * switched the UI to FRIEND, so a missing body, a status other than OK, or a network failure
     * calls restoreAddFriendButton.
     */
    private void addFriendRequest() {
        AddFriendRequest addFriendRequest = new AddFriendRequest();
        addFriendRequest.userId = Utils.getCachedDeviceId(this);
        addFriendRequest.language = AppConstants.language;
        addFriendRequest.platform = "ANDROID";
        addFriendRequest.fromFacebookId = MainActivity.currentUser.facebookId;
        addFriendRequest.password = MainActivity.currentUser.password;
        addFriendRequest.toFacebookId = MainActivity.ikaraPlayer.currentRecording.owner.facebookId;
        Server.api.addFriend(DigitalSignature.sign(Utils.toJson(addFriendRequest))).enqueue(new retrofit2.Callback<AddFriendResponse>() {
            @Override
            public void onResponse(Response<AddFriendResponse> response) {
                if (response.body() == null || !"OK".equals(response.body().status)) {
                    restoreAddFriendButton();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                restoreAddFriendButton();
            }
        });
    }

    /**
     * Undoes the optimistic FRIEND state: the status returns to NOTFRIEND and the add button
     * replaces the message button in the duet or solo block, matching the layout
     * loadRecordingDetails chose.
     */
    private void restoreAddFriendButton() {
        MainActivity.ikaraPlayer.currentRecording.owner.friendStatus = "NOTFRIEND";
        if ("DUET".compareTo(MainActivity.ikaraPlayer.currentRecording.performanceType) == 0) {
            btnSendMessageDuet1.setVisibility(View.GONE);
            btnAddFriendDuet1.setVisibility(View.VISIBLE);
        } else {
            btnSendMessage.setVisibility(View.GONE);
            btnAddFriend.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Likes the recording once per user. The like is stored at
     * recordingLikes/<recording>/<facebookId>, so a repeat write replaces rather than adds. After
     * a successful write the icons turn on, likeCounter is incremented, and unless the liker is
     * the owner a record goes under userLikes/<owner>/<liker>, followed by postComment with the
     * new count. There is no unlike path: an already liked recording does nothing. A logged-out
     * user gets the login dialog.
     */
    private void likeRecording() {
        if (MainActivity.currentUser.facebookId != null && !MainActivity.ikaraPlayer.currentRecording.isLiked) {
            final Like likeObj = new Like(MainActivity.currentUser.profileImageLink, MainActivity.currentUser.name);
            likesRef.child(MainActivity.currentUser.facebookId).setValue(likeObj.toMap(MainActivity.currentUser.name, MainActivity.currentUser.profileImageLink), new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError == null) {
                        MainActivity.ikaraPlayer.currentRecording.isLiked = true;
                        MainActivity.ikaraPlayer.updateLikeButton();
                        btnLike.setBackgroundResource(R.drawable.ic_like_2);
                        imgLovesong.setBackgroundResource(R.drawable.ic_like_2);
                        tvCountLove.setSelected(true);
                        if (likeCounterRef != null) {
                            // Same atomic increment as the comment counter: missing becomes 1,
                            // otherwise Long plus one.
                            likeCounterRef.runTransaction(new Transaction.Handler() {
                                @Override
                                public Transaction.Result doTransaction(MutableData mutableData) {
                                    if (mutableData.getValue() == null) {
                                        mutableData.setValue(1);
                                    } else {
                                        long value = (long) mutableData.getValue();
                                        mutableData.setValue(value + 1);
                                    }
                                    return Transaction.success(mutableData);
                                }

                                @Override
                                public void onComplete(DatabaseError databaseError, boolean committed, final DataSnapshot dataSnapshot) {
                                    if (MainActivity.currentUser.facebookId != null) {
                                        final NotificationView notificationView = new NotificationView(MainActivity.ikaraPlayer.currentRecording.recordingId, MainActivity.ikaraPlayer.currentRecording.song.songName, MainActivity.currentUser.facebookId, MainActivity.currentUser.name, MainActivity.currentUser.profileImageLink);
                                        if (MainActivity.ikaraPlayer.currentRecording.owner.facebookId != null && MainActivity.ikaraPlayer.currentRecording.owner.facebookId.compareTo(MainActivity.currentUser.facebookId) != 0) {
                                            userLikesRef.child(MainActivity.ikaraPlayer.currentRecording.owner.facebookId).child(MainActivity.currentUser.facebookId).setValue(notificationView.toMap(), new DatabaseReference.CompletionListener() {
                                                @Override
                                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                    if (databaseError == null) {
                                                        MainActivity.ikaraPlayer.postComment(MainActivity.ikaraPlayer.currentRecording.owner.facebookId, "NEWLIKE", "", MainActivity.ikaraPlayer.currentRecording.recordingId, Integer.parseInt(dataSnapshot.getValue() + ""));
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            });
        } else if (!MainActivity.ikaraPlayer.currentRecording.isLiked) {
            new FacebookConnectDialog(OnlineRecordingActivity.this).show();
        }
    }

    /**
     * Detaches every tracked query from all seven shared paging listeners, then the counter and
     * image listeners. The own-like and own-view checks detach themselves after their first
     * snapshot, so they are not handled here.
     */
    private void removeListeners() {
        for (int i = 0; i < queries.size(); i++) {
            queries.get(i).removeEventListener(allCommentListener);
            queries.get(i).removeEventListener(allLikeListener);
            queries.get(i).removeEventListener(allViewListener);
            queries.get(i).removeEventListener(oneLikeListener);
            queries.get(i).removeEventListener(oneViewListener);
            queries.get(i).removeEventListener(oneCommentFatherListener);
            queries.get(i).removeEventListener(oneCommentSonListener);
        }
        queries.clear();
        if (likeCounterRef != null) {
            likeCounterRef.removeEventListener(likeCounterListener);
        }
        if (commentCounterRef != null) {
            commentCounterRef.removeEventListener(commentCounterListener);
        }
        if (imagesQuery != null) {
            imagesQuery.removeEventListener(allImageListener);
        }
    }

    /**
     * Requests the next comment page. The first page uses the string bound that covers every
     * numeric dateTime; later pages end at the cursor's dateTime minus one, so only strictly older
     * entries come back. Example: oldest listed dateTime 1500 asks for the ten newest with
     * dateTime at most 1499. loadingComments stays true until GetAllCommentListener handles the
     * snapshot.
     */
    public final void loadMoreComments() {
        loadingComments = true;
        if (lastComment == null) {
            commentsQuery = commentsRef.orderByChild("dateTime").limitToLast(pageSize).endAt("999999999999999");
            commentsQuery.addValueEventListener(allCommentListener);
        } else {
            commentsQuery = commentsRef.orderByChild("dateTime").limitToLast(pageSize).endAt(lastComment.dateTime - 1);
            commentsQuery.addValueEventListener(allCommentListener);
        }
        queries.add(commentsQuery);
    }

    /**
     * Same paging as loadMoreComments for the likes list, driven by lastLike.
     */
    public final void loadMoreLikes() {
        loadingLikes = true;
        if (lastLike == null) {
            likesQuery = likesRef.orderByChild("dateTime").limitToLast(pageSize).endAt("999999999999999");
            likesQuery.addValueEventListener(allLikeListener);
        } else {
            likesQuery = likesRef.orderByChild("dateTime").limitToLast(pageSize).endAt(lastLike.dateTime - 1);
            likesQuery.addValueEventListener(allLikeListener);
        }
        queries.add(likesQuery);
    }

    /**
     * Same paging as loadMoreComments for the views list, driven by lastView.
     */
    public final void loadMoreViews() {
        loadingViews = true;
        if (lastView == null) {
            viewsQuery = viewsRef.orderByChild("dateTime").limitToLast(pageSize).endAt("999999999999999");
            viewsQuery.addValueEventListener(allViewListener);
        } else {
            viewsQuery = viewsRef.orderByChild("dateTime").limitToLast(pageSize).endAt(lastView.dateTime - 1);
            viewsQuery.addValueEventListener(allViewListener);
        }
        queries.add(viewsQuery);
    }

    @Override
    public void onBackPressed() {
        MainActivity.ikaraPlayer.audioVideoPlayer.setListener(null);
        removeListeners();
        if (MainActivity.stopPlaybackOnExit) {
            MainActivity.stopPlaybackOnExit = false;
            MainActivity.ikaraPlayer.audioVideoPlayer.pauseVideo();
            MainActivity.ikaraPlayer.audioVideoPlayer.pauseAudio();
            MainActivity.ikaraPlayer.showMainLoading();
        }
        MainActivity.ikaraPlayer.hideMainMenu();
        finish();
    }

    /**
     * Debounces the keyboard scroll. Every message 1 checks whether another is still queued, and
     * only the last one clears keyboardScrolling and replying. Example: scroll events at 0, 100
     * and 200 ms leave the flags set until about 700 ms.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) { // This method called when message handled.
            super.handleMessage(msg);
            if (!hasMessages(1)) {
                keyboardScrolling = false;
                replying = false;
                Log.i("TestScroll", "Last msg!. if " + keyboardScrolling);
            } else {
                Log.i("TestScroll", "Last msg!. else " + keyboardScrolling);
            }
        }
    }

    /**
     * One-shot check of the user's own like at recordingLikes/<recording>/<facebookId>. It sets
     * isLiked and the icons from whether a value exists, detaches itself, and only then starts
     * like paging from the newest page.
     */
    private class CheckLikeListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot.getValue() == null) {
                btnLike.setBackgroundResource(R.drawable.ic_like_1);
                imgLovesong.setBackgroundResource(R.drawable.ic_like_1);
                MainActivity.ikaraPlayer.currentRecording.isLiked = false;
            } else {
                MainActivity.ikaraPlayer.currentRecording.isLiked = true;
                btnLike.setBackgroundResource(R.drawable.ic_like_2);
                imgLovesong.setBackgroundResource(R.drawable.ic_like_2);
            }
            myLikeRef.removeEventListener(checkLikeListener);
            MainActivity.ikaraPlayer.updateLikeButton();
            lastLike = null;
            loadMoreLikes();
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    }

    /**
     * Merges one page of likes into likes, newest first. The page listener detaches after merging,
     * and a limitToLast(1) child query is added for later likes.
     */
    private class GetAllLikeListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // A snapshot arriving while likeTabOpened is set is not merged; only the flags are
            // cleared. The listener stays attached, so the next change to the query, such as the
            // like written by opening the tab, brings a snapshot that is merged.
            if (likeTabOpened) {
                loadingLikes = false;
                likeTabOpened = false;
            } else {
                // Children arrive oldest first. The first page inserts each at the front and older
                // pages append, and the sort below puts everything in order anyway. userId comes
                // from the node key, and profile links are switched to https.
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    Like dogu = postSnapshot.getValue(Like.class);
                    dogu.userId = postSnapshot.getKey();
                    if (dogu.userProfile != null) {
                        dogu.userProfile = dogu.userProfile.replace("http://", "https://");
                    }
                    if (lastLike != null) {
                        likes.add(dogu);
                    } else {
                        likes.add(0, dogu);
                    }
                }
                likesLoadedCount = dataSnapshot.getChildrenCount();
                loadingLikes = false;
                // Sorts by dateTime, newest first. Example: 100, 300, 200 become 300, 200, 100.
                Collections.sort(likes, Collections.reverseOrder(new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        Like lhs1 = (Like) lhs;
                        Like rhs1 = (Like) rhs;
                        return Double.valueOf(lhs1.dateTime).compareTo(Double.valueOf(rhs1.dateTime));
                    }
                }));
                // The new child query first reports the newest like, which is already listed, so
                // skipNextLike drops it. The oldest item becomes the cursor, and a short page
                // clears it.
                if (likes.size() != 0) {
                    skipNextLike = true;
                    lastLike = likes.get(likes.size() - 1);
                } else {
                    skipNextLike = false;
                }
                if (likesLoadedCount < pageSize) {
                    lastLike = null;
                }
                if (commentAdapter.getViewType() == 1) {
                    commentAdapter.setLikes(likes);
                    fixListViewHeight(lvComments);
                }
                // Detaching after the first snapshot makes the page query one-shot.
                likesQuery.removeEventListener(this);
                Query refLike = likesRef.orderByChild("dateTime").limitToLast(1).endAt("999999999999999");
                refLike.addChildEventListener(oneLikeListener);
                queries.add(refLike);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Utils.showToast(OnlineRecordingActivity.this, databaseError.getMessage());
        }
    }

    /**
     * Merges one page of views like GetAllLikeListener, without the like-tab special case, then
     * listens for new views through a limitToLast(1) child query.
     */
    private class GetAllViewListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                NotificationView dogu = postSnapshot.getValue(NotificationView.class);
                dogu.userId = postSnapshot.getKey();
                if (dogu.userProfile != null) {
                    dogu.userProfile = dogu.userProfile.replace("http://", "https://");
                }
                if (lastView != null) {
                    views.add(dogu);
                } else {
                    views.add(0, dogu);
                }

            }
            viewsLoadedCount = dataSnapshot.getChildrenCount();
            loadingViews = false;
            Collections.sort(views, Collections.reverseOrder(new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    NotificationView lhs1 = (NotificationView) lhs;
                    NotificationView rhs1 = (NotificationView) rhs;
                    return Double.valueOf(lhs1.dateTime).compareTo(Double.valueOf(rhs1.dateTime));
                }
            }));
            if (views.size() != 0) {
                skipNextView = true;
                lastView = views.get(views.size() - 1);
            } else {
                skipNextView = false;
            }
            if (viewsLoadedCount < pageSize) {
                lastView = null;
            }
            if (commentAdapter.getViewType() == 2) {
                commentAdapter.setNotifications(views);
                fixListViewHeight(lvComments);
            }
            viewsQuery.removeEventListener(this);
            Query refView = viewsRef.orderByChild("dateTime").limitToLast(1).endAt("999999999999999");
            refView.addChildEventListener(oneViewListener);
            queries.add(refView);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Utils.showToast(OnlineRecordingActivity.this, databaseError.getMessage());
        }
    }

    /**
     * Adds likes that arrive after loading to the top of the list, and redraws only when the like
     * tab is shown.
     */
    private class GetOneLikeListener implements ChildEventListener {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
            // With likeTabOpened set, the next like is taken as the one just written and added;
            // skipNextLike is then raised.
            if (likeTabOpened) {
                Like dogu = dataSnapshot.getValue(Like.class);
                dogu.userId = dataSnapshot.getKey();
                if (dogu.userProfile != null) {
                    dogu.userProfile = dogu.userProfile.replace("http://", "https://");
                }
                likes.add(0, dogu);
                if (commentAdapter.getViewType() == 1) {
                    commentAdapter.setLikes(likes);
                    fixListViewHeight(lvComments);
                }
                likeTabOpened = false;
                skipNextLike = true;
            } else {
                // Otherwise the first event after a page load repeats the newest listed like and
                // is dropped; later events are added. The flag is cleared either way.
                if (!skipNextLike) {
                    Like dogu = dataSnapshot.getValue(Like.class);
                    dogu.userId = dataSnapshot.getKey();
                    if (dogu.userProfile != null) {
                        dogu.userProfile = dogu.userProfile.replace("http://", "https://");
                    }
                    likes.add(0, dogu);
                    if (commentAdapter.getViewType() == 1) {
                        commentAdapter.setLikes(likes);
                        fixListViewHeight(lvComments);
                    }
                }
                skipNextLike = false;
            }

        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    }

    /**
     * Adds views that arrive after loading to the top of the list. The first event after a page
     * load repeats the newest listed view and is dropped by skipNextView.
     */
    private class GetOneViewListener implements ChildEventListener {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
            if (!skipNextView) {
                NotificationView dogu = dataSnapshot.getValue(NotificationView.class);
                dogu.userId = dataSnapshot.getKey();
                if (dogu.userProfile != null) {
                    dogu.userProfile = dogu.userProfile.replace("http://", "https://");
                }
                views.add(0, dogu);
                if (commentAdapter.getViewType() == 2) {
                    commentAdapter.setNotifications(views);
                    fixListViewHeight(lvComments);
                }
            }
            skipNextView = false;
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {

        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {

        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    }

    /**
     * Shows the live comment count; a missing counter node shows 0.
     */
    private class GetCommentCounterListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Long countComment = dataSnapshot.getValue(Long.class);
            if (countComment == null) {
                countComment = Long.valueOf(0);
            }
            tvComment.setText(String.valueOf(countComment));
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    }

    /**
     * Shows the live like count; a missing counter node shows 0.
     */
    private class GetLikeCounterListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Long countLike = dataSnapshot.getValue(Long.class);
            if (countLike == null) {
                countLike = Long.valueOf(0);
            }
            tvLike.setText(String.valueOf(countLike));
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    }

    /**
     * Merges one page of top-level comments and their replies into a flat list in which each
     * top-level comment is followed by its replies. Incomplete comments are skipped. Each kept
     * comment gets a limitToLast(1) child query for new replies. After merging, the page listener
     * detaches and a limitToLast(1) query watches for new top-level comments.
     */
    private class GetAllCommentListener implements ValueEventListener {
        @Override
        public void onDataChange(final DataSnapshot dataSnapshot) {
            for (final DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                final Comment comment = postSnapshot.getValue(Comment.class);
                // Top-level entries get type 0 and an empty parentCommentId, and their key becomes
                // idFirebase, which replies use as their parent id.
                comment.type = 0;
                comment.parentCommentId = "";
                comment.idFirebase = postSnapshot.getKey();
                if (comment.userProfile != null) {
                    comment.userProfile = comment.userProfile.replace("http://", "https://");
                }
                if (isCommentComplete(comment)) {
                    // existingChildCount counts comments that already have replies, since each
                    // will make the son listener report its newest reply once.
                    if (comment.childs != null && comment.childs.size() > 0) {
                        existingChildCount++;
                        comment.numberOfChild = comment.childs.size();
                        ArrayList<Comment> arrChild = new ArrayList<Comment>();
                        for (DataSnapshot postSnapshotJ : postSnapshot.child("childs").getChildren()) {
                            final Comment commentChild = postSnapshotJ.getValue(Comment.class);
                            commentChild.type = 1;
                            commentChild.parentCommentId = postSnapshot.getKey();

                            // commentFather lets the paging cursor fall back to the top-level
                            // comment when a reply is the last list entry.
                            commentChild.commentFather = comment;

                            commentChild.idFirebase = postSnapshotJ.getKey();
                            if (commentChild.userProfile != null) {
                                commentChild.userProfile = commentChild.userProfile.replace("http://", "https://");
                            }
                            arrChild.add(commentChild);
                        }
                        // Reversed so that inserting each reply at the same index leaves them in
                        // key order. Example: replies c1, c2 become c2, c1; inserting both at 0
                        // gives c1, c2, and the parent inserted at 0 then gives P, c1, c2. The
                        // next, newer parent Q gives Q, its replies, P, c1, c2.
                        Collections.reverse(arrChild);
                        for (Comment child : arrChild) {
                            if (lastComment != null) {
                                comments.add(loadedCommentCount, child);
                            } else {
                                comments.add(0, child);
                            }
                        }
                    }
                    if (lastComment != null) {
                        comments.add(loadedCommentCount, comment);
                    } else {
                        comments.add(0, comment);
                    }
                    // Watches the comment's childs node for new replies; the first event repeats
                    // its newest existing reply and is skipped using existingChildCount.
                    Query queryChildAdd = commentsRef.child(postSnapshot.getKey()).child("childs").orderByChild("dateTime").limitToLast(1).endAt("999999999999999");
                    queryChildAdd.addChildEventListener(oneCommentSonListener);
                    queries.add(queryChildAdd);
                } else {
                    continue;
                }
            }
            // The count includes skipped incomplete comments, so a page of ten with one dropped
            // still allows another page.
            commentsLoadedCount = dataSnapshot.getChildrenCount();
            if (comments.size() != 0) {
                rlNoComment.setVisibility(View.GONE);
                skipNextFatherComment = true;
                // The cursor is the last top-level comment in the list, taken from a reply's
                // commentFather when a reply ends the list. loadedCommentCount marks where the
                // next older page is inserted.
                final Comment lastcommentNode = comments.get(comments.size() - 1);
                if (lastcommentNode.type == 0) {
                    lastComment = lastcommentNode;
                } else {
                    lastComment = lastcommentNode.commentFather;
                }
                loadedCommentCount = comments.size();
            } else {
                rlNoComment.setVisibility(View.VISIBLE);
                skipNextFatherComment = false;
            }
            // A short page ends paging; the scroll listener also needs a count of ten.
            if (commentsLoadedCount < pageSize) {
                lastComment = null;
            }
            loadingComments = false;
            refreshComments();
            commentsQuery.removeEventListener(this);
            Query refComment = commentsRef.orderByChild("dateTime").limitToLast(1).endAt("999999999999999");
            refComment.addChildEventListener(oneCommentFatherListener);
            queries.add(refComment);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Utils.showToast(OnlineRecordingActivity.this, databaseError.getMessage());
        }
    }

    /**
     * Adds top-level comments that arrive after loading to the top of the list, and starts
     * watching each one's replies.
     */
    private class GetOneCommentFatherListener implements ChildEventListener {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
            // After the user opens or sends a top-level comment, the next event is taken as new
            // without checking the skip flag.
            if (commentSent) {
                final Comment comment = dataSnapshot.getValue(Comment.class);
                comment.type = 0;
                comment.parentCommentId = "";
                comment.idFirebase = dataSnapshot.getKey();
                if (comment.userProfile != null) {
                    comment.userProfile = comment.userProfile.replace("http://", "https://");
                }
                commentsRef.child(dataSnapshot.getKey()).child("childs").setValue(null);
                Query refCommentChild = commentsRef.child(dataSnapshot.getKey()).child("childs").orderByChild("dateTime").limitToLast(1).endAt("999999999999999");
                refCommentChild.addChildEventListener(oneCommentSonListener);
                queries.add(refCommentChild);
                comments.add(0, comment);

                refreshComments();
                commentSent = false;
                skipNextFatherComment = true;
            } else {
                // Otherwise the first event after loading or a delete repeats a listed comment and
                // is dropped; later events are added.
                if (!skipNextFatherComment) {
                    final Comment comment = dataSnapshot.getValue(Comment.class);
                    comment.type = 0;
                    comment.parentCommentId = "";
                    comment.idFirebase = dataSnapshot.getKey();
                    if (comment.userProfile != null) {
                        comment.userProfile = comment.userProfile.replace("http://", "https://");
                    }
                    commentsRef.child(dataSnapshot.getKey()).child("childs").setValue(null);
                    Query refCommentChild = commentsRef.child(dataSnapshot.getKey()).child("childs").orderByChild("dateTime").limitToLast(1).endAt("999999999999999");
                    refCommentChild.addChildEventListener(oneCommentSonListener);
                    queries.add(refCommentChild);
                    comments.add(0, comment);

                    refreshComments();
                }
                skipNextFatherComment = false;
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            skipNextFatherComment = true;
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    }

    /**
     * Inserts a new reply right after its parent and the parent's existing replies. Events are
     * ignored until the initial ones counted by existingChildCount have passed.
     */
    private class GetOneCommentSonListener implements ChildEventListener {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
            // Example: existingChildCount 3. The first three events raise skippedChildCount to 3,
            // and the fourth finds them equal, resets both to 0 and is handled; every later event
            // is handled while both stay 0.
            if (existingChildCount == skippedChildCount) {
                skippedChildCount = 0;
                existingChildCount = 0;
                final Comment comment = dataSnapshot.getValue(Comment.class);
                comment.type = 1;
                comment.idFirebase = dataSnapshot.getKey();
                if (comment.userProfile != null) {
                    comment.userProfile = comment.userProfile.replace("http://", "https://");
                }
                // The parent is located by idFirebase equal to the reply's stored parentCommentId.
                // A reply whose parent is not in the list is dropped.
                int position = -1;
                for (Comment parent : comments) {
                    if (comment.parentCommentId != null && comment.parentCommentId.compareTo(parent.idFirebase) == 0) {
                        position = comments.indexOf(parent);
                        comment.commentFather = parent;
                    }
                }
                if (position < 0) {
                    resetCommentMode();
                    return;
                }
                // Insert position is parent index + numberOfChild + 1. Example: parent at 4 with 2
                // replies puts the new one at 7; with no replies it goes to 5.
                if (comments.get(position).numberOfChild == 0) {
                    comments.add(position + 1, comment);
                    comments.get(position).numberOfChild++;
                    refreshComments();
                    resetCommentMode();
                    return;
                }
                if (comments.get(position).numberOfChild > 0) {
                    comments.add(comments.get(position).numberOfChild + position + 1, comment);
                    comments.get(position).numberOfChild++;
                    refreshComments();
                    resetCommentMode();
                    return;
                }
            }
            skippedChildCount++;
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {

        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    }

    /**
     * One-shot check of the user's own view record. If none exists for a logged-in user, it writes
     * the record, increments viewCounter atomically and, unless the viewer is the owner, writes a
     * record under userViews/<owner>/<viewer> and calls postComment with the new count. View
     * paging starts after the write completes, whether or not it failed, or at once when no write
     * is needed.
     */
    private class CheckViewListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot.getValue() == null) {
                if (MainActivity.currentUser.facebookId != null) {
                    final NotificationView notificationView = new NotificationView(MainActivity.ikaraPlayer.currentRecording.recordingId, MainActivity.ikaraPlayer.currentRecording.song.songName, MainActivity.currentUser.facebookId, MainActivity.currentUser.name, MainActivity.currentUser.profileImageLink);
                    viewsRef.child(MainActivity.currentUser.facebookId).setValue(notificationView.toMapRecordingViews(), new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError == null) {
                                if (viewCounterRef != null) {
                                    viewCounterRef.runTransaction(new Transaction.Handler() {
                                        @Override
                                        public Transaction.Result doTransaction(MutableData mutableData) {
                                            if (mutableData.getValue() == null) {
                                                mutableData.setValue(1);
                                            } else {
                                                long value = (long) mutableData.getValue();
                                                mutableData.setValue(value + 1);
                                            }
                                            return Transaction.success(mutableData);
                                        }

                                        @Override
                                        public void onComplete(DatabaseError databaseError, boolean committed, final DataSnapshot dataSnapshot) {
                                            if (MainActivity.ikaraPlayer.currentRecording.owner.facebookId != null && MainActivity.ikaraPlayer.currentRecording.owner.facebookId.compareTo(MainActivity.currentUser.facebookId) != 0) {
                                                userViewsRef.child(MainActivity.ikaraPlayer.currentRecording.owner.facebookId).child(MainActivity.currentUser.facebookId).setValue(notificationView.toMap(), new DatabaseReference.CompletionListener() {
                                                    @Override
                                                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                        MainActivity.ikaraPlayer.postComment(MainActivity.ikaraPlayer.currentRecording.owner.facebookId, "VIEWING", "", MainActivity.ikaraPlayer.currentRecording.recordingId, Integer.parseInt(dataSnapshot.getValue() + ""));
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }
                            lastView = null;
                            loadMoreViews();
                        }
                    });
                } else {
                    lastView = null;
                    loadMoreViews();
                }
            } else {
                lastView = null;
                loadMoreViews();
            }

            // Detaching after the first snapshot makes this check run once per load.
            myViewRef.removeEventListener(checkViewListener);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    }

    /**
     * Keeps the owner's slideshow in step with their images node. Each snapshot rebuilds the list
     * newest first and shows the KenBurnsView only when images exist; an empty result leaves the
     * view's visibility as it was.
     */
    private class GetAllImageListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            images.clear();
            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                ImageUser user = postSnapshot.getValue(ImageUser.class);
                images.add(0, user);
            }
            if (images != null && images.size() > 0) {
                kenBurnsView.setVisibility(View.VISIBLE);
                kenBurnsView.setImages(images);
                kenBurnsView.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    }
}
