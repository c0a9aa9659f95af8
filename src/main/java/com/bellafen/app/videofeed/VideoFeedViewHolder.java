/*
 * Binds one feed item, given as a JSONObject, into a video card. b() parses the item into fields,
 * sizes the video, card and thumbnail views, fills the texts and counters, and attaches the touch
 * and click handlers. Those handlers read the holder's fields when they fire, so they act on
 * whichever item was bound last, and most of them ask for a logged-in session first. Upvotes and
 * favourite toggles change the view at once and then send requests through VideoActions,
 * addFavorite or removeFavorite. Several overridden callbacks fade the state icon in or out before
 * handing over to the superclass, and B() loads the preview image from the stored item.
 */
package com.bellafen.app.videofeed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.balysv.materialripple.MaterialRippleLayout;
import com.bellafen.app.AppComponent;
import com.bellafen.app.BoApplication;
import com.bellafen.app.R;
import com.bellafen.app.activity.BoActivity;
import com.bellafen.app.activity.UserActivity;
import com.bellafen.app.activity.VideoActivity;
import com.bellafen.app.components.AnimTextView;
import com.bellafen.app.components.WeChatShareHelper;
import com.bellafen.app.util.ApiUrls;
import com.bellafen.app.util.ColorCompat;
import com.bellafen.app.util.TimeFormatter;
import com.bellafen.app.util.Toaster;
import com.bellafen.app.util.UserSession;
import com.bellafen.app.util.VideoActions;
import com.c.a.g;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.like.LikeButton;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import de.hdodenhof.circleimageview.CircleImageView;

import im.ene.lab.toro.l;
import im.ene.lab.toro.widget.ToroVideoView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each bind overwrites the parsed values held in plain fields. Keys that are absent from an item,
 * such as reposter, leave the values from an earlier item in place.
 */
public class VideoFeedViewHolder extends l {
    private final String tag = getClass().getSimpleName();
    private String videoId;
    private String authorId;
    private String reposterId;
    private String reposterName;
    /**
     * The bound item exactly as received. B() reads preview_slug from it, and the comment screen
     * gets it as a string.
     */
    private JSONObject itemJson;

    private ToroVideoView videoView;
    private NetworkImageView thumbnailView;
    private ImageView stateIconView;
    private RelativeLayout cardLayout;
    private TextView timeView;
    private TextView titleView;
    private CircleImageView avatarView;
    private TextView playCountView;
    private MaterialRippleLayout voteRipple;
    private AnimTextView voteNumView;
    private ImageView voteIcon;
    private ImageView voteCoverIcon;

    private TextView nicknameView;

    private LikeButton favButton;
    private LinearLayout favLayout;
    private LinearLayout commentLayout;
    private LinearLayout repostLayout;
    private AnimTextView favCountView;
    private TextView commentCountView;
    private TextView repostCountView;
    private TextView repostInfoView;

    /**
     * Counters are copied from the item at bind time. The vote handler shows upvoteCount plus one.
     * The favourite handlers work from the number shown in favCountView, not from favCount.
     */
    int upvoteCount;
    int playCount;
    int favCount;
    int commentCount;
    int repostCount;
    boolean hasFav;

    /**
     * This handler is bound to the main looper, so runnables that the OkHttp callbacks post to it
     * run on the UI thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    // default data
    private Boolean hasUpvote = false;
    /**
     * These are defaults for a holder that has never been bound. b() replaces each one from the
     * item JSON.
     */
    String videoUrl = null;
    String titleText = null;
    String avatarUrl = null;
    String createdAtHtml = null;
    String authorNickname = null;
    String postType = null;
    String repostInfoHtml = null;
    boolean hasRepost = false;

    /**
     * Child views are looked up once here. Every later b() call reuses these references for
     * whichever item this recycled holder receives.
     */
    public VideoFeedViewHolder(View v) {
        super(v);

        // Initialize
        thumbnailView = (NetworkImageView) v.findViewById(R.id.thumbnail);
        stateIconView = (ImageView) v.findViewById(R.id.iv_state);
        cardLayout = (RelativeLayout) v.findViewById(R.id.rly_card);
        videoView = (ToroVideoView) v.findViewById(R.id.video);
        timeView = (TextView) v.findViewById(R.id.tv_time);
        titleView = (TextView) v.findViewById(R.id.tv_title);
        avatarView = (CircleImageView) v.findViewById(R.id.iv_avator);
        playCountView = (TextView) v.findViewById(R.id.tv_play_count);
        voteRipple = (MaterialRippleLayout) v.findViewById(R.id.rly_btn);
        voteNumView = (AnimTextView) v.findViewById(R.id.atv_vote_num);
        voteIcon = (ImageView) v.findViewById(R.id.iv_vote);
        voteCoverIcon = (ImageView)v.findViewById(R.id.iv_vote_cover);

        nicknameView = (TextView) v.findViewById(R.id.tv_nickname);

        favButton = (LikeButton) v.findViewById(R.id.iv_video_function_fav);
        favLayout = (LinearLayout) v.findViewById(R.id.ll_video_bottom_function_fav);
        commentLayout = (LinearLayout)v.findViewById(R.id.ll_video_bottom_function_commit);
        repostLayout = (LinearLayout)v.findViewById(R.id.ll_video_bottom_function_repost);
        favCountView = (AnimTextView) v.findViewById(R.id.tv_video_function_fav);
        commentCountView = (TextView) v.findViewById(R.id.tv_video_function_commit);
        repostCountView = (TextView) v.findViewById(R.id.tv_video_function_repost);
        repostInfoView = (TextView)v.findViewById(R.id.tv_repost_info);
    }

    @Override
    protected ToroVideoView a(View v) {
        // This finds the same ToroVideoView, by the same id, that the constructor stores in
        // videoView.
        return (ToroVideoView) v.findViewById(R.id.video);
    }

    @Override
    public void b(Object object) {
        // Only JSONObject items are bound. Anything else falls through to the else branch and
        // throws.
        if (object instanceof JSONObject) {
            // video height
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            lp.height = BoApplication.getVideoHeight();
            videoView.setLayoutParams(lp);

            // card container: video height plus 148dp
            LinearLayout.LayoutParams lpRly = (LinearLayout.LayoutParams) cardLayout.getLayoutParams();
            // The 148dp is converted to pixels for the current screen. At density 2.0 it becomes
            // 296px, so a 600px video gives an 896px card.
            lpRly.height = BoApplication.getVideoHeight() + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 148, BoApplication.getInstance().getApplicationContext().getResources().getDisplayMetrics());
            cardLayout.setLayoutParams(lpRly);

            // preview thumbnail
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) thumbnailView.getLayoutParams();
            layoutParams.height = BoApplication.getVideoHeight();
            thumbnailView.setLayoutParams(layoutParams);

            // map itemJson
            itemJson = (JSONObject) object;

            g proxy = BoApplication.getProxy();
            try {
                videoId = itemJson.getString("id");
                authorId = itemJson.getJSONObject("author").getString("id");
                videoUrl = proxy.a(itemJson.getString("video_slug"));
                // The trailing space guarantees that every '#' in the title has a space after it.
                // linkifyHashtags depends on that to end each tag span.
                titleText = itemJson.getString("title") + " ";
                avatarUrl = itemJson.getJSONObject("author").getString("portrait");
                // The time-ago text is wrapped in a grey font tag, which Html.fromHtml later turns
                // into a coloured span.
                createdAtHtml = "<font color=\"#999999\">" + TimeFormatter.formatTimeAgo(itemJson.getString("created_at")) + "</font> ";
                upvoteCount = itemJson.getInt("upvote_counts");
                authorNickname = itemJson.getJSONObject("author").getString("nickname");
                playCount = itemJson.getInt("play_counts");
                hasFav = itemJson.getBoolean("has_fav");
                hasRepost = itemJson.getBoolean("has_repost");
                hasUpvote = itemJson.getBoolean("has_upvote");
                favCount = itemJson.getInt("fav_counts");
                commentCount = itemJson.getInt("comment_counts");
                repostCount = itemJson.getInt("repost_counts");
                postType = itemJson.getString("post_type");
                // Reposter fields are only set when the key exists. For other items they keep
                // earlier values, but the repost line stays hidden for those items.
                if (itemJson.has("reposter")) {
                    repostInfoHtml = "由 <font color=\"#fed13f\">" + itemJson.getJSONObject("reposter").getString("nickname") + "</font> 转发" ;
                    reposterId = itemJson.getJSONObject("reposter").getString("id");
                    reposterName = itemJson.getJSONObject("reposter").getString("nickname");
                }
            } catch (JSONException e) {
                // Parsing stops at the first missing key or unparseable timestamp. Fields that
                // were not reached keep their previous values, and binding carries on with them.
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The repost line is hidden first so a recycled card never shows its previous item's
            // repost line. The repost branch below shows it again.
            repostInfoView.setVisibility(View.GONE);

            A.setVideoURI(Uri.parse(videoUrl));

            // Volley's listener puts default_avatar in the view both while the portrait loads and
            // when loading fails.
            final ImageLoader.ImageListener listener = ImageLoader.getImageListener(avatarView, R.mipmap.default_avatar, R.mipmap.default_avatar);
            ImageLoader mImageLoader = AppComponent.getInstance(avatarView.getContext()).getImageLoader();
            mImageLoader.get(avatarUrl, listener);

            // LinkMovementMethod is what lets the ClickableSpans from linkifyHashtags receive
            // taps.
            titleView.setMovementMethod(LinkMovementMethod.getInstance());
            titleView.setText(linkifyHashtags(titleText), TextView.BufferType.SPANNABLE);
            nicknameView.setText(authorNickname);
            Spannable createdAtSpan = (Spannable) Html.fromHtml(createdAtHtml);
            timeView.setText(createdAtSpan);

            // 2,325,449次播放
            // format number
            DecimalFormat formatter = new DecimalFormat("#,###,###");
            // Grouping follows the last group size of three for any length. For example,
            // 1234567890 becomes "1,234,567,890" before the suffix is added.
            String formattedString = formatter.format(playCount) + "次播放";
            playCountView.setText(formattedString);
            voteNumView.setText("" + upvoteCount);

            // fav, comment, repost
            favCountView.setText("" + favCount);
            commentCountView.setText("" + commentCount);
            repostCountView.setText("" + repostCount);

            // vote
            if (hasUpvote) {
                // Pressed colours and icons mark an item this user has already upvoted. The vote
                // click handler below applies the same three settings when a new upvote is made.
                voteRipple.setRippleBackground(ColorCompat.getCompatColor(voteRipple.getContext(), R.color.btn_vote_press));
                voteCoverIcon.setImageResource(R.mipmap.btn_vote_pressed);
                voteIcon.setImageResource(R.mipmap.ic_vote_pressed);
            } else {
                voteRipple.setRippleBackground(ColorCompat.getCompatColor(voteRipple.getContext(), R.color.btn_vote));
                voteCoverIcon.setImageResource(R.mipmap.btn_vote);
                voteIcon.setImageResource(R.mipmap.ic_vote);
            }

            if (hasFav) {
                favButton.setLiked(true);
            } else {
                favButton.setLiked(false);
            }

            // A repost line needs both the repost post_type and a reposter object, because
            // repostInfoHtml is only built when reposter exists.
            if (postType.equals("repost") && itemJson.has("reposter")) {
                repostInfoView.setText(Html.fromHtml(repostInfoHtml));
                repostInfoView.setVisibility(View.VISIBLE);
                repostInfoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When the reposter is the signed-in user, the account tab is selected
                        // instead of opening that user's profile screen.
                        if (UserSession.getUserId().equals(reposterId)) {
                            BoActivity.getInstance().selectAccountTab();
                        } else {
                            Intent intent = new Intent(avatarView.getContext(), UserActivity.class);
                            intent.putExtra("user_id", reposterId);
                            intent.putExtra("user_name", reposterName);
                            avatarView.getContext().startActivity(intent);
                        }
                    }
                });
            }

            // animate
            SpringSystem springSystem = SpringSystem.create();
            // A new spring is created on every bind. Its value drives the vote icon's scale
            // through the listener below.
            final Spring spring = springSystem.createSpring();
            spring.addListener(new SimpleSpringListener() {
                @Override
                public void onSpringUpdate(Spring spring) {
                    float value = (float) spring.getCurrentValue();
                    // The scale maps the spring value linearly. Value 0 gives 1.0, 1 gives 1.5,
                    // and 0.4 gives 1.2.
                    float scale = 1f + (value * 0.5f);
                    voteIcon.setScaleX(scale);
                    voteIcon.setScaleY(scale);
                }
            });

            voteRipple.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            spring.setEndValue(1.0);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            spring.setEndValue(0.0);
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the ripple's own touch
                    // handling and the click listener below still run after the spring target is
                    // set.
                    return false;
                }
            });

            voteRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (UserSession.isLoggedIn()) {
                        // An upvote can only be added, never withdrawn. Once hasUpvote is true,
                        // further taps do nothing.
                        if (!hasUpvote) {
                            hasUpvote = true;
                            voteRipple.setRippleBackground(ColorCompat.getCompatColor(voteRipple.getContext(), R.color.btn_vote_press));
                            voteCoverIcon.setImageResource(R.mipmap.btn_vote_pressed);
                            voteIcon.setImageResource(R.mipmap.ic_vote_pressed);
                            // The count shown is based on the bound upvoteCount. If the item
                            // arrived with 41 upvotes, the view animates to 42.
                            voteNumView.setAnimatedText("" + (upvoteCount + 1), true);

                            try {
                                VideoActions.upvotePost(videoId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // The card's context is cast to Activity here, so this holder's views must
                        // be inflated with an Activity context.
                        UserSession.showLoginDialog((Activity)commentLayout.getContext());
                    }
                }
            });

            stateIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the state icon toggles between pause and start, depending on whether
                    // the video is playing now.
                    if (videoView.isPlaying()) {
                        videoView.pause();
                    } else {
                        videoView.start();
                    }
                }
            });

            // favButton & favLayout
            favButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (UserSession.isLoggedIn()) {
                        // The click is forwarded to the LikeButton's own onClick before hasFav is
                        // checked. hasFav still holds the state from before this tap.
                        favButton.onClick(v);

                        if (!hasFav) {
                            addFavorite(videoId);
                            // The new count is derived from the displayed text. If "12" is shown,
                            // adding gives 13 and removing gives 11.
                            int data = Integer.parseInt(favCountView.getText().toString());
                            favCountView.setAnimatedText("" + (data + 1), true);
                            hasFav = true;
                        } else {
                            removeFavorite(videoId);
                            int data = Integer.parseInt(favCountView.getText().toString());
                            favCountView.setAnimatedText("" + (data - 1), false);
                            hasFav = false;
                        }
                    } else {
                        UserSession.showLoginDialog((Activity)commentLayout.getContext());
                    }
                }
            });

            // This mirrors favButton's listener, so tapping anywhere in the favourite row toggles
            // the button, the count and hasFav in the same way.
            favLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (UserSession.isLoggedIn()) {
                        favButton.onClick(v);

                        if (!hasFav) {
                            addFavorite(videoId);
                            int data = Integer.parseInt(favCountView.getText().toString());
                            favCountView.setAnimatedText("" + (data + 1), true);
                            hasFav = true;
                        } else {
                            removeFavorite(videoId);
                            int data = Integer.parseInt(favCountView.getText().toString());
                            favCountView.setAnimatedText("" + (data - 1), false);
                            hasFav = false;
                        }
                    } else {
                        UserSession.showLoginDialog((Activity)commentLayout.getContext());
                    }
                }
            });

            commentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (UserSession.isLoggedIn()) {
                        Intent activityIntent = new Intent(commentLayout.getContext(), VideoActivity.class);
                        activityIntent.putExtra("videoID", videoId);
                        // The whole item JSON is passed as text under videoData, alongside the id
                        // under videoID.
                        activityIntent.putExtra("videoData", "" + String.valueOf(itemJson));
                        commentLayout.getContext().startActivity(activityIntent);
                    } else {
                        UserSession.showLoginDialog((Activity)commentLayout.getContext());
                    }
                }
            });
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the author is the signed-in user, the account tab is selected instead
                    // of a profile screen. No login is needed for either path.
                    if (UserSession.getUserId().equals(authorId)) {
                        BoActivity.getInstance().selectAccountTab();
                    } else {
                        Intent intent = new Intent(avatarView.getContext(), UserActivity.class);
                        intent.putExtra("user_id", authorId);
                        intent.putExtra("user_name", authorNickname);
                        avatarView.getContext().startActivity(intent);
                    }
                }
            });
            repostLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (UserSession.isLoggedIn()) {
                        WeChatShareHelper dialog = new WeChatShareHelper(repostLayout.getContext());
                        // The cover is null until the thumbnail holds a BitmapDrawable.
                        dialog.showShareDialog(hasRepost, videoId, titleView.getText().toString(), thumbnailView.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable)thumbnailView.getDrawable()).getBitmap() : null);
                        dialog.setDialogCanceledOnTouchOutside(true);
                        dialog.setDialogCancelable(true);
                        dialog.showDialog();
                    } else {
                        UserSession.showLoginDialog((Activity)commentLayout.getContext());
                    }
                }
            });

        } else {
            // object.toString() is used in the message, so the rejected item's own text
            // representation is reported.
            throw new IllegalStateException("Unexpected object: " + object.toString());
        }
    }

    @Override
    public boolean A() {
        // The result is true only once the inherited f_() value reaches 0.75 or more.
        return f_() >= .75;
    }

    @Override
    public String z() {
        // toString() prefixes this result again, giving "Video: TEST: " followed by f().
        return "TEST: " + f();
    }

    @Override
    public void a(MediaPlayer mp) {
        super.a(mp);
    }

    @Override
    public void B() {
        super.B();
        try {
            // The preview is loaded after super.B() has run, through the shared Volley image
            // loader, from the stored item's preview_slug.
            thumbnailView.setImageUrl(itemJson.getString("preview_slug"), com.bellafen.app.AppComponent.getInstance(thumbnailView.getContext()).getImageLoader());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void C() {
        // The state icon fades out over 250ms, and super.C() runs only when that fade ends.
        stateIconView.animate().alpha(0).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                VideoFeedViewHolder.super.C();
            }
        }).start();

        // The play is recorded right away. It does not wait for the fade above to finish.
        VideoActions.recordPlay(videoId);
    }

    @Override
    public void b(int currentProgress, int totalDuration) {
        super.b(currentProgress, totalDuration);
    }

    @Override
    public void D() {
        // The state icon fades back in over 250ms before super.D() runs.
        stateIconView.animate().alpha(1).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                VideoFeedViewHolder.super.D();
            }
        }).start();
    }


    @Override
    public void E() {
        stateIconView.animate().alpha(1).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                VideoFeedViewHolder.super.E();
            }
        }).start();
    }

    @Override
    public boolean a(MediaPlayer mp, int what, int extra) {
        // The fade is the same as in E(), and its end also calls super.E(). super.a() is called
        // and its result returned at once, without waiting for the fade.
        stateIconView.animate().alpha(1).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                VideoFeedViewHolder.super.E();
            }
        }).start();

        return super.a(mp, what, extra);
    }

    /**
     * The answer comes from the accept_long_press boolean resource, so it can differ by resource
     * qualifier such as screen size.
     */
    @Override
    protected boolean F() {
        // A null itemView yields false without touching resources.
        return itemView != null
                && itemView.getResources().getBoolean(R.bool.accept_long_press);
    }

    @Override
    public boolean G() {
        return true;
    }

    @Override
    public String toString() {
        return "Video: " + z();
    }

    // marks each "#tag " in the text as a clickable span
    private SpannableStringBuilder linkifyHashtags(String text) {
        // For "hi #cat ", the first '#' is at 3 and the next space at 7. That gives end 8 and a
        // span over "#cat " from 3 to 8. The next search from 8 finds no '#', so the loop ends.
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        int start_index, end_index = -1;
        start_index = text.indexOf("#");
        while (start_index != -1) {
            // Adding one puts the trailing space inside the tag. A run like "#a#b " therefore
            // becomes one span, because a tag only ends at a space.
            end_index = text.indexOf(" ", start_index) + 1;
            final String clickString = text.substring(start_index, end_index);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Tapping a tag only shows its text, trailing space included, in a short
                    // toast.
                    Toast.makeText(titleView.getContext(), clickString, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(titleView.getContext().getResources().getColor(R.color.text_tag));
                    ds.setUnderlineText(false);
                }
            };

            // Flags of 0 are passed. Each span covers exactly the tag's range within the builder.
            ssb.setSpan(clickableSpan, start_index, end_index, 0);
            // The next search starts after the current tag, so tags never overlap.
            start_index = text.indexOf("#", end_index);
        }
        return ssb;
    }

    public void addFavorite(String videoID) {
        // An empty JSON object, "{}", is posted as the body. The item is identified only by the
        // URL built from videoID.
        String url = ApiUrls.favUrl(videoID);
        JSONObject request = new JSONObject();

        Call call = BoApplication.newPostCall(url, request.toString());

        // enqueue returns immediately, and OkHttp runs the callbacks on a background thread. The
        // click handler has already changed the count and hasFav by this time.
        call.enqueue(new Callback() {
            // Network failures are ignored. The count and hasFav set by the click handler stay as
            // they are.
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject obj = new JSONObject(response.body().string());
                    Log.i("sds", "" + obj);
                    // The server's state flag separates success from refusal. The post to
                    // mainHandler only runs on success.
                    boolean state = obj.getBoolean("state");
                    if (state) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    } else {
                        // On refusal, the server's desc text is shown through Toaster, and the
                        // displayed count is left unchanged.
                        Toaster.showMessage( obj.getString("desc") );
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * This mirrors addFavorite against the unfavourite URL, with the same empty body and the same
     * handling of failures and refusals.
     */
    public void removeFavorite(String videoID) {
        String url = ApiUrls.unfavUrl(videoID);
        JSONObject request = new JSONObject();

        Call call = BoApplication.newPostCall(url, request.toString());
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
                            @Override
                            public void run() {
                            }
                        });
                    } else {
                        Toaster.showMessage( obj.getString("desc") );
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
