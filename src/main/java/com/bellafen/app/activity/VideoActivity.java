/*
 * Shows one video with its details and a paged comment list, plays the video on a TextureView, and
 * handles favorite, upvote, share and comment actions. onCreate reads the video JSON passed in the
 * intent, fills a header view, wires the click listeners and starts the first comment load. The
 * hint, list and container change visibility only when an inbox-status request answers with status
 * 99. Comment pages flow from loadMore to an OkHttp callback to showItems, which hops to the main
 * looper through mainHandler and either rebuilds the adapter after a refresh or appends. Playback
 * is prepared on a worker thread once the surface exists, and only then do taps on the video and
 * the play icon toggle it.
 */
package com.bellafen.app.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.a.d_2;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.bellafen.app.AppComponent;
import com.bellafen.app.BoApplication;
import com.bellafen.app.R;
import com.bellafen.app.adapter.CommentAdapter;
import com.bellafen.app.components.AnimTextView;
import com.bellafen.app.components.WeChatShareHelper;
import com.bellafen.app.util.ApiUrls;
import com.bellafen.app.util.TimeFormatter;
import com.bellafen.app.util.Toaster;
import com.bellafen.app.util.UserSession;
import com.bellafen.app.util.VideoActions;
import com.c.a.g;
import com.like.LikeButton;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own completion, surface-texture and click listener; onClick serves only the
 * video view and the play icon, which are registered once playback has been prepared.
 */
public class VideoActivity extends d_2 implements MediaPlayer.OnCompletionListener, TextureView.SurfaceTextureListener, View.OnClickListener {

    /**
     * Taken from the videoID intent extra and used for the inbox-status and comment URLs, while
     * favorite, upvote and share use currentVideoId read from videoData.
     */
    private String videoId;
    private EditText commentInput;
    private ImageView sendButton;
    private View headerView;
    private TextureView videoView;
    private ImageView playStateIcon;
    private RelativeLayout cardLayout;
    private NetworkImageView thumbnailView;
    private TextView timeView;
    private TextView titleView;
    private TextView nicknameView;
    private TextView playCountView;
    private CircleImageView avatarView;
    private int playCount;
    private String currentVideoId;
    private LinearLayout favLayout;
    private LinearLayout commentLayout;
    private LinearLayout repostLayout;
    private LinearLayout voteLayout;
    private LikeButton favButton;
    private LikeButton voteButton;
    /**
     * Counts read once from videoData; upvoteCount is never changed afterwards, so every vote
     * display is computed from the load-time value.
     */
    private int upvoteCount;
    private int favCount;
    private int commentCount;
    private int repostCount;
    private AnimTextView voteCountView;

    private TextView commentCountView;
    private TextView repostCountView;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private TextView hintView;
    private RelativeLayout rootLayout;
    private MediaPlayer mediaPlayer;
    private AnimTextView favCountView;

    /**
     * Scroll snapshot refreshed on every onScrolled call and compared there to decide when to
     * fetch the next page.
     */
    private int firstVisiblePosition;
    private int visibleItemCount;
    private int totalItemCount;
    private LinearLayoutManager layoutManager;
    public CommentAdapter itemAdapter;

    /**
     * reloading makes the next showItems replace the adapter instead of appending; loadingMore
     * blocks further page requests while one is outstanding; firstLoad lets the first response
     * build the adapter even with no items, so the header still appears.
     */
    private boolean reloading = false;
    private boolean loadingMore = false;
    private boolean firstLoad = true;
    /**
     * Paging cursor holding the id of the last comment received, sent as the before query
     * parameter; empty means the request starts from the first page.
     */
    public String nextBefore = "";
    /**
     * OkHttp callbacks run off the main thread, so every view change they cause is posted through
     * this handler.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Boxed flags that start false and are overwritten from videoData; they are unboxed in the if
     * tests and in setLiked.
     */
    private Boolean hasUpvoted = false;
    private Boolean hasFav = false;
    private Boolean hasRepost = false;
    /**
     * Set from videoSlug through the object returned by BoApplication.getProxy(); startPlayback
     * passes it to MediaPlayer.setDataSource.
     */
    public String playUrl;
    public String videoSlug;
    public com.f.a.a_2 adapter;
    /**
     * Raw JSON of the video from the videoData intent extra, parsed once in onCreate.
     */
    public String videoData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        g().a(0.0f);
        g().a(true);
        videoId = getIntent().getStringExtra("videoID");
        videoData = getIntent().getStringExtra("videoData");
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.comment_refresh_list);
        rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        hintView = (TextView) findViewById(R.id.tv_hint);
        Log.i("url666", ApiUrls.inboxStatusUrl(videoId));
        // This request runs alongside the rest of onCreate. A failed request, a status other than
        // 99 or a parse error leaves the hint, list and container in their layout-defined
        // visibility.
        Call call = BoApplication.newGetCall(ApiUrls.inboxStatusUrl(videoId));
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string()).getJSONObject("content");
                    Log.i("jsonObject666", "" + jsonObject);
                    if (jsonObject.getInt("status") == 99) {
                        // The callback runs on an OkHttp thread, so the visibility changes are
                        // posted to the main looper.
                        mainHandler.post(new Runnable() {
                            public void run() {
                                hintView.setVisibility(View.GONE);
                                refreshLayout.setVisibility(View.VISIBLE);
                                rootLayout.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Inflated without a parent and handed to the adapter wrapper built in showItems, so the
        // header appears only once the first comment response arrives.
        headerView = getLayoutInflater().inflate(R.layout.header_video, null);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        commentInput = (EditText) findViewById(R.id.etv_comment);
        sendButton = (ImageView) findViewById(R.id.iv_sent);
        thumbnailView = (NetworkImageView) headerView.findViewById(R.id.thumbnail);
        playStateIcon = (ImageView) headerView.findViewById(R.id.iv_state);
        cardLayout = (RelativeLayout) headerView.findViewById(R.id.rly_card);
        videoView = (TextureView) headerView.findViewById(R.id.video);
        timeView = (TextView) headerView.findViewById(R.id.tv_time);
        titleView = (TextView) headerView.findViewById(R.id.tv_title);
        avatarView = (CircleImageView) headerView.findViewById(R.id.iv_avator);
        playCountView = (TextView) headerView.findViewById(R.id.tv_play_count);
        nicknameView = (TextView) headerView.findViewById(R.id.tv_nickname);
        favButton = (LikeButton) headerView.findViewById(R.id.iv_video_function_fav);
        voteButton = (LikeButton) headerView.findViewById(R.id.iv_video_function_vote);
        favLayout = (LinearLayout) headerView.findViewById(R.id.ll_video_bottom_function_fav);
        commentLayout = (LinearLayout) headerView.findViewById(R.id.ll_video_bottom_function_commit);
        repostLayout = (LinearLayout) headerView.findViewById(R.id.ll_video_bottom_function_repost);
        voteLayout = (LinearLayout) headerView.findViewById(R.id.ll_video_bottom_function_vote);
        favCountView = (AnimTextView) headerView.findViewById(R.id.tv_video_function_fav);
        voteCountView = (AnimTextView) headerView.findViewById(R.id.tv_video_function_vote);
        commentCountView = (TextView) headerView.findViewById(R.id.tv_video_function_commit);
        repostCountView = (TextView) headerView.findViewById(R.id.tv_video_function_repost);
        // The thumbnail is made square by setting its height to the screen width.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) thumbnailView.getLayoutParams();
        layoutParams.height = BoApplication.getScreenWidth();
        thumbnailView.setLayoutParams(layoutParams);
        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) favLayout.getLayoutParams();
        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) commentLayout.getLayoutParams();
        RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) repostLayout.getLayoutParams();
        RelativeLayout.LayoutParams layoutParams4 = (RelativeLayout.LayoutParams) voteLayout.getLayoutParams();
        // Each of the four action cells takes a quarter of the screen width; for example, 1080 px
        // gives 270 px each, and integer division drops any remainder.
        layoutParams1.width = BoApplication.getScreenWidth() / 4;
        layoutParams2.width = BoApplication.getScreenWidth() / 4;
        layoutParams3.width = BoApplication.getScreenWidth() / 4;
        layoutParams4.width = BoApplication.getScreenWidth() / 4;
        favLayout.setLayoutParams(layoutParams1);
        commentLayout.setLayoutParams(layoutParams2);
        repostLayout.setLayoutParams(layoutParams3);
        voteLayout.setLayoutParams(layoutParams4);
        videoView.setSurfaceTextureListener(this);
        // The player is created here and shared by startPlayback, onClick, onStop and onDestroy.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        try {
            // A missing or mistyped key throws JSONException and skips every later assignment in
            // this block. Fields set before it keep their values; the rest keep defaults such as
            // false flags, zero counts and a null playUrl.
            JSONObject mJSONObject = new JSONObject(this.videoData);
            this.currentVideoId = mJSONObject.getString("id");
            // The trailing space lets buildClickableTags end a tag that sits at the very end of
            // the title.
            String titleText = mJSONObject.getString("title") + " ";
            String avatarUrl = mJSONObject.getJSONObject("author").getString("portrait");
            // The relative time is wrapped in a gray font tag and turned into styled text by
            // Html.fromHtml below. formatTimeAgo is the source of the ParseException caught at the
            // end.
            String createdAtHtml = "<font color=\"#999999\">" + TimeFormatter.formatTimeAgo(mJSONObject.getString("created_at")) + "</font> ";
            upvoteCount = mJSONObject.getInt("upvote_counts");
            String nickName = mJSONObject.getJSONObject("author").getString("nickname");
            playCount = mJSONObject.getInt("play_counts");
            hasFav = mJSONObject.getBoolean("has_fav");
            hasRepost = mJSONObject.getBoolean("has_repost");
            hasUpvoted = mJSONObject.getBoolean("has_upvote");
            favCount = mJSONObject.getInt("fav_counts");
            commentCount = mJSONObject.getInt("comment_counts");
            repostCount = mJSONObject.getInt("repost_counts");
            // The avatar shows default_avatar while loading and on error.
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(avatarView, R.mipmap.default_avatar,
                    R.mipmap.default_avatar);
            ImageLoader mImageLoader = AppComponent.getInstance(avatarView.getContext()).getImageLoader();
            mImageLoader.get(avatarUrl, listener);
            titleView.setMovementMethod(LinkMovementMethod.getInstance());
            titleView.setText(buildClickableTags(titleText), TextView.BufferType.SPANNABLE);
            this.nicknameView.setText(nickName);

            Spannable s = (Spannable) Html.fromHtml(createdAtHtml);
            timeView.setText(s);
            // Groups thousands, so 1234567 becomes 1,234,567, followed by a fixed suffix.
            DecimalFormat formatter = new DecimalFormat("#,###,###");
            String formattedString = formatter.format(this.playCount) + "次播放";
            playCountView.setText(formattedString);
            voteCountView.setText("" + upvoteCount);
            favCountView.setText("" + favCount);
            commentCountView.setText("" + commentCount);
            repostCountView.setText("" + repostCount);
            thumbnailView.setImageUrl(mJSONObject.getString("preview_slug"), AppComponent.getInstance(thumbnailView.getContext()).getImageLoader());
            videoSlug = mJSONObject.getString("video_slug");
            g proxy = BoApplication.getProxy();
            playUrl = proxy.a(videoSlug);
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        // Runs even when parsing failed, using whatever the flags hold. An already upvoted video
        // gets a disabled vote button, and voteLayout still checks hasUpvoted on its own.
        voteButton.setLiked(hasUpvoted);
        favButton.setLiked(hasFav);
        if (hasUpvoted) {
            voteButton.setEnabled(false);
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // Posting defers the first load to the view's message queue. It then shows the spinner and
        // calls refresh, which sets reloading so the adapter gets built.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                refresh();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                visibleItemCount = VideoActivity.this.recyclerView.getChildCount();
                totalItemCount = layoutManager.D();
                firstVisiblePosition = layoutManager.l();
                // For example, firstVisiblePosition 10 plus 5 visible children equals a total of
                // 15, so a page is requested. A total of 0, or loadingMore already set, skips the
                // request.
                if (firstVisiblePosition + visibleItemCount == totalItemCount && totalItemCount != 0
                        && !loadingMore) {
                    loadingMore = true;
                    // Only a non-empty cursor leads to loadMore here; the first page always comes
                    // from refresh.
                    if (nextBefore.length() > 0) {
                        Log.i("@@@@@@@@@@next", "@@@@@@@@@@@@@");
                        loadMore();
                    }
                }
            }
        });

        favLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling a favorite requires login; otherwise the login dialog opens on this
                // activity.
                if (UserSession.isLoggedIn()) {
                    // The click is forwarded to animate the LikeButton. The new count is read back
                    // from the label, so 12 becomes 13 on add or 11 on remove. The request runs
                    // without waiting for its answer.
                    favButton.onClick(v);
                    if (!hasFav) {
                        addFavorite(currentVideoId);
                        int data = Integer.parseInt(favCountView.getText().toString());
                        favCountView.setAnimatedText("" + (data + 1), true);
                        hasFav = true;
                    } else {
                        removeFavorite(currentVideoId);
                        int data = Integer.parseInt(favCountView.getText().toString());
                        favCountView.setAnimatedText("" + (data - 1), false);
                        hasFav = false;
                    }
                } else {
                    UserSession.showLoginDialog((Activity) commentLayout.getContext());
                }
            }
        });

        repostLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserSession.isLoggedIn()) {
                    // The share dialog receives hasRepost, currentVideoId, the title as rendered
                    // with its tags, and the cover bitmap if there is one.
                    WeChatShareHelper dialog = new WeChatShareHelper(VideoActivity.this);
                    // The thumbnail holds a BitmapDrawable only once its image has loaded; before
                    // that, or after a failed load, no cover is passed.
                    Bitmap bitmap = thumbnailView.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) thumbnailView.getDrawable()).getBitmap() : null;
                    dialog.showShareDialog(hasRepost, currentVideoId, titleView.getText().toString(), bitmap);
                    dialog.setDialogCanceledOnTouchOutside(true);
                    dialog.setDialogCancelable(true);
                    dialog.showDialog();
                } else {
                    UserSession.showLoginDialog((Activity) commentLayout.getContext());

                }
            }
        });

        voteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike favorite and repost, voting does not check login. The shown count is
                // upvoteCount + 1 from load time, and only the first tap sends an upvote.
                if (!hasUpvoted) {
                    // hasUpvoted is set before the request so that repeated taps send nothing
                    // more; an exception from upvotePost does not reset it.
                    hasUpvoted = true;
                    voteButton.onClick(v);
                    voteCountView.setAnimatedText("" + (upvoteCount + 1), true);
                    try {
                        VideoActions.upvotePost(currentVideoId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Same toggle as favLayout, for taps that land on the button itself.
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserSession.isLoggedIn()) {
                    favButton.onClick(v);
                    if (!hasFav) {
                        addFavorite(currentVideoId);
                        int data = Integer.parseInt(favCountView.getText().toString());
                        favCountView.setAnimatedText("" + (data + 1), true);
                        hasFav = true;
                    } else {
                        removeFavorite(currentVideoId);
                        int data = Integer.parseInt(favCountView.getText().toString());
                        favCountView.setAnimatedText("" + (data - 1), false);
                        hasFav = false;
                    }
                } else {
                    UserSession.showLoginDialog((Activity) commentLayout.getContext());
                }
            }
        });
        // Same as voteLayout, but the click is not forwarded to voteButton.
        voteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasUpvoted) {
                    hasUpvoted = true;
                    voteCountView.setAnimatedText("" + (upvoteCount + 1), true);
                    try {
                        VideoActions.upvotePost(currentVideoId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is ignored; any other text, whitespace included, is posted as the
                // content field.
                if (commentInput.getText().length() > 0) {
                    String url = ApiUrls.commentsUrl(videoId);
                    JSONObject mJSONObject = new JSONObject();
                    try {
                        mJSONObject.put("content", commentInput.getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The keyboard is hidden before the request goes out, using the focused view's
                    // window token.
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    Call call = BoApplication.newPostCall(url, mJSONObject.toString());
                    call.enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {
                                JSONObject obj = new JSONObject(response.body().string());
                                Log.i("code", "" + obj);
                                boolean state = obj.getBoolean("state");
                                // On success the list reloads through refresh, which clears
                                // nextBefore and sets reloading so that showItems rebuilds the
                                // adapter with the new comment. Clearing the input is posted to
                                // the main looper.
                                if (state) {
                                    refresh();
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            commentInput.setText("");
                                        }
                                    });
                                    Toaster.showMessage(getString(R.string.comment_done));
                                } else {
                                    // Otherwise the server's desc text is shown and the input
                                    // keeps its text.
                                    Toaster.showMessage(obj.getString("desc"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onStop() {
        // Stopping mid-play pauses and shows the icon, so a tap on it resumes.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playStateIcon.setVisibility(View.VISIBLE);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The player is released only here, and no method may be called on it afterwards.
        mediaPlayer.release();
        super.onDestroy();
    }

    /**
     * Fetches one comment page, from the start when nextBefore is empty and after the cursor
     * otherwise, then passes it to showItems. A JSON error clears the flags through stopLoading
     * and empties the cursor; a transport failure clears only the flags.
     */
    private void loadMore() {
        String url = ApiUrls.commentsUrl(videoId);
        if (nextBefore.length() > 0) {
            url = ApiUrls.commentsUrl(videoId) + "?before=" + nextBefore;
        }
        Call call = BoApplication.newGetCall(url);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                stopLoading();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject obj = new JSONObject(response.body().string());
                    Log.i("obj", "" + obj);
                    JSONArray mJSONArray = obj.getJSONObject("content").getJSONArray("items");
                    if (mJSONArray.length() > 0) {
                        // The cursor advances to the last item's id; an empty page leaves it as it
                        // was.
                        nextBefore = mJSONArray.getJSONObject(mJSONArray.length() - 1).getString("id");
                    }
                    showItems(mJSONArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                    stopLoading();
                    // With an empty cursor, the scroll listener stops calling loadMore until
                    // refresh runs again.
                    nextBefore = "";
                }
            }
        });
        // Marks a page request as outstanding; showItems or stopLoading clears it on the main
        // looper.
        loadingMore = true;
    }

    /**
     * Restarts paging: clearing the cursor loads the first page, and reloading makes showItems
     * swap in a fresh adapter rather than append.
     */
    private void refresh() {
        reloading = true;
        nextBefore = "";
        loadMore();
    }

    /**
     * Does its work on the main looper because it is called from the OkHttp callback. The spinner
     * always stops, and an empty page after the first load changes nothing except clearing
     * loadingMore.
     */
    public void showItems(final JSONArray result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
                if (result.length() > 0 || firstLoad) {
                    // After a refresh, a new CommentAdapter is wrapped, the header view is handed
                    // to the wrapper, and the wrapper is set on the list. Otherwise items are
                    // appended to the existing itemAdapter, which exists only after such a reload.
                    if (reloading) {
                        reloading = false;
                        itemAdapter = new CommentAdapter(result, VideoActivity.this);
                        adapter = new com.f.a.a_2(itemAdapter);
                        adapter.a(headerView);
                        recyclerView.setAdapter(adapter);
                    } else {
                        itemAdapter.appendItems(result);
                        itemAdapter.notifyDataSetChanged();
                    }
                    firstLoad = false;
                }
                loadingMore = false;
            }
        });
    }

    public void stopLoading() {
        // The flags are cleared with the spinner on the main looper, after loadMore() has set
        // loadingMore.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
                reloading = false;
                loadingMore = false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_video, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the activity; the item is still passed to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * prepare() blocks until the source is ready, so setup runs on a new thread. reset() returns
     * the player to idle before each setup, which lets a later surface reuse it. Looping is on and
     * the player is prepared but not started, so playback begins with the first tap on the play
     * icon.
     */
    private void startPlayback(final Surface surface) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setDataSource(VideoActivity.this.playUrl);
                    mediaPlayer.setSurface(surface);
                    mediaPlayer.setLooping(true);
                    mediaPlayer.prepare();
                    mediaPlayer.seekTo(0);
                    // The tap listeners are attached only after prepare() succeeds, on the main
                    // thread that owns the views. If any step throws, the exception is swallowed
                    // and taps on the video and icon do nothing.
                    mainHandler.post(new Runnable() {
                        public void run() {
                            videoView.setOnClickListener(VideoActivity.this);
                            playStateIcon.setOnClickListener(VideoActivity.this);
                        }
                    });
                } catch (Exception e) { }
            }
        }).start();
    }

    /**
     * Left empty; with looping enabled the player does not report completion.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    @Override
    public void onClick(View v) {
        // A tap on the video pauses it and shows the icon. A tap on the icon starts playback if
        // paused and hides the icon, which keeps its layout space as INVISIBLE.
        switch (v.getId()) {
            case R.id.video:
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playStateIcon.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.iv_state:
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                }
                playStateIcon.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
        // Each time a surface texture becomes available, a new Surface is wrapped around it and
        // playback is set up again.
        startPlayback(new Surface(surface));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Makes every run that starts at # and ends at the next space clickable, in the tag color with
     * no underline; a click shows the run as a toast. For "hi #cat " the # is at 3 and the space
     * at 7, so idx2 is 8 and the span covers "#cat " with its space. The next search starts at 8
     * and finds none. A # inside a run, as in "#a#b ", stays part of that span.
     */
    private SpannableStringBuilder buildClickableTags(String text) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        int idx2;
        for (int idx1 = text.indexOf("#"); idx1 != -1; idx1 = text.indexOf("#", idx2)) {
            idx2 = text.indexOf(" ", idx1) + 1;
            final String clickString = text.substring(idx1, idx2);

            ssb.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Toast.makeText(getApplicationContext(), clickString, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void updateDrawState(TextPaint ds) {// override updateDrawState
                    ds.setColor(titleView.getContext().getResources().getColor(R.color.text_tag));
                    ds.setUnderlineText(false); // set to false to remove underline
                }
            }, idx1, idx2, 0);
        }
        return ssb;
    }

    /**
     * Posts an empty JSON body to the favorite URL. The caller has already updated the count and
     * the button. When state is false the server's desc is shown but the local change is kept, and
     * a failed request shows nothing.
     */
    public void addFavorite(String videoID) {
        String url = ApiUrls.favUrl(videoID);
        JSONObject mJSONObject = new JSONObject();
        Call call = BoApplication.newPostCall(url, mJSONObject.toString());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject obj = new JSONObject(response.body().string());
                    Log.i("sds", "" + obj);
                    boolean state = obj.getBoolean("state");
                    if (state) {
                        // The posted runnable does nothing.
                        mainHandler.post(new Runnable() {
                            public void run() {

                            }
                        });
                    } else {
                        Toaster.showMessage(obj.getString("desc"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Mirrors addFavorite using the unfavorite URL, with the same handling of the reply.
     */
    public void removeFavorite(String videoID) {

        String url = ApiUrls.unfavUrl(videoID);
        JSONObject mJSONObject = new JSONObject();
        Call call = BoApplication.newPostCall(url, mJSONObject.toString());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject obj = new JSONObject(response.body().string());
                    Log.i("sds", "" + obj);
                    boolean state = obj.getBoolean("state");
                    if (state) {
                        mainHandler.post(new Runnable() {
                            public void run() {

                            }
                        });
                    } else {
                        Toaster.showMessage(obj.getString("desc"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
