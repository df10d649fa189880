/*
 * Builds a comments panel by code: a header row with a comments icon, a count label and a comment
 * button, and a body that shows one comment with avatar, name, text and time ago. Callers set the
 * ids and the activity, then call init, which builds the views and starts a download of the
 * comments JSON for those ids. A parsed UserCommentWrapper with at least one entry is handed to
 * setComments, which fills the shared view fields on the UI thread. update repeats the download
 * later without rebuilding, so it and both listener setters only work after init has created the
 * views.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADSConfigurationModel;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;

public class UserCommentsView extends LinearLayout {

    /**
     * These four ids are only read when init or update builds the request URL, so they must be set
     * before either call; changing them later has no effect until the next one.
     */
    private String content_id = "";
    private String section_id = "";
    private String user_id = "";
    private String instance = "";
    private int header_background;
    private int container_background;
    private TextView countView;
    private RelativeLayout headerContainer;
    private LinearLayout commentContainer;
    private RelativeLayout infoContainerView;
    private CircularImageView userImage;
    private Activity activity;
    private TextView username;
    private TextView comment;
    private TextView timeLabel;
    private TextView comment_label;
    private Button commentAction;
    private LinearLayout wrapper;
    private ImageView time_icon;
    private ImageView icon;
    /**
     * Style from the "customButton_default_style" key; init uses only its selected first
     * background colour, as the header background.
     */
    private StyleModel header_style_b;


    public UserCommentsView(Context context) {
        super(context);
    }

    public UserCommentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserCommentsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Clears any earlier children first, so calling init again rebuilds the panel from scratch
     * instead of stacking a second header and body.
     */
    public void init() {
        removeAllViews();
        setOrientation(VERTICAL);
        headerContainer = getHeaderContainer();
        String button_style = IPConstants.getKeySafely("customButton_default_style");
        header_style_b = StyleJSONParser.getButtonStyleMap(button_style);

        headerContainer.setBackgroundColor(ColorParser.parseColor(header_style_b.getSelected_first_bgcolor()));
        // The icon and the button must be added before the count view, because the count view is
        // placed between them by their ids.
        addCommentsIconView(headerContainer);
        addCommentButton(headerContainer);
        addCommentsCountView(headerContainer, icon.getId(), commentAction.getId());


        String background = IPConstants.getKeySafely("app_std_comments_view_background");
        String background_alpha = IPConstants.getKeySafely("app_std_comments_view_background_alpha");
        // Starts at 0 and stays 0 when the configured alpha is missing or not a number, since both
        // catch blocks leave it unchanged.
        float alpha = 0;
        try {
            alpha = Float.parseFloat(background_alpha);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }
        container_background = ColorParser.parseColor(background, alpha);
        // The body starts GONE (see getCommentContainer) and only becomes visible once setComments
        // has a comment to show.
        commentContainer = getCommentContainer();
        commentContainer.setBackgroundColor(container_background);
        infoContainerView = getInfoContainerView();

        // The italic label goes in first, so in this vertical layout it sits above the avatar,
        // name and comment row.
        TextView lbComment = getCommentLabel();
        commentContainer.addView(lbComment);
        commentContainer.addView(infoContainerView);

        addView(headerContainer);
        addView(commentContainer);
        String url = UrlsFactory.getUserComments(user_id, section_id, instance, content_id, "", "1");
        ArrayList<String> urls = new ArrayList<String>();
        urls.add(url);
        // The listener drops anything that does not parse to a UserCommentWrapper, has no data
        // entries, or arrives after the activity is gone or finishing; only then is setComments
        // posted to the UI thread.
        final HttpBackgroundThread th = new HttpBackgroundThread(activity, urls, new HttpBackgroundThread.OnDownloadListener() {
            @Override
            public void onJSONDownloadListener(ResponseObject response, Class<?> cls, String tag, String notparsed_data) {
                Object parsed = JSONParser.getInstance().parse(response.getInputStream(), cls);
                if (!(parsed instanceof UserCommentWrapper)) {
                    return;
                }
                final UserCommentWrapper comments = (UserCommentWrapper) parsed;
                if (comments != null && comments.getData() != null && comments.getData().length > 0 && activity != null && !activity.isFinishing()) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setComments(comments);
                        }
                    });
                }
            }

            @Override
            public void onError(ResponseObject response, Class<?> cls, String during) {

            }

            @Override
            public void onImageDownloadComplete(ResponseObject response, int progress, int code_downlaod, Class<?> cls, String tag, String notparsed_data) {

            }
        });
        th.setReq_mode("GET");
        th.setResp_type(MIADSConfigurationModel.DATA_TYPE_JSON);
        th.setCls(UserCommentWrapper.class);
        // Called as run(), not start(), so the request runs on whichever thread calls it, with
        // init as the entry point.
        th.run();
    }

    /**
     * Does nothing before init, since the button is created there, and a null listener is ignored
     * rather than clearing an existing one.
     */
    public void setOnCommentClickListener(View.OnClickListener clickListener) {
        if (commentAction != null && clickListener != null) {
            commentAction.setOnClickListener(clickListener);
        }
    }

    /**
     * The same listener goes to both the header and the body, so a tap anywhere on the panel
     * except the button triggers it; like the other setter, it needs init to have run.
     */
    public void setOnViewClickListener(View.OnClickListener clickListener) {
        if (commentContainer != null && clickListener != null) {
            commentContainer.setOnClickListener(clickListener);
        }
        if (headerContainer != null && clickListener != null) {
            headerContainer.setOnClickListener(clickListener);
        }
    }

    private RelativeLayout getHeaderContainer() {
        // Sizes here and below are converted with Utils.pxToDP; this one takes the activity as its
        // context, while the other helpers use getContext().
        int padding = Utils.pxToDP(12, getActivity());
        LayoutParams LayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout ret = new RelativeLayout(getContext());
        ret.setLayoutParams(LayoutParams);
        ret.setPadding(padding, padding, padding, padding);
        return ret;
    }

    private LinearLayout getCommentContainer() {
        int padding = Utils.pxToDP(12, getActivity());
        LayoutParams LayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout ret = new LinearLayout(getContext());
        ret.setOrientation(LinearLayout.VERTICAL);
        ret.setLayoutParams(LayoutParams);
        ret.setPadding(padding, padding, padding, padding);
        // Returning false leaves each touch unconsumed, so the normal click handling still runs;
        // the same no-op listener is set on the children below.
        ret.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        ret.setVisibility(GONE);
        return ret;
    }

    private RelativeLayout getInfoContainer() {
        LayoutParams LayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout ret = new RelativeLayout(getContext());
        ret.setLayoutParams(LayoutParams);
        return ret;
    }


    /**
     * Fixes the avatar id at 5000, which the name and comment views use as their left anchor; it
     * must be added before them.
     */
    private void addUserImageView(RelativeLayout layout) {
        int pixels = Utils.pxToDP(40, getContext());
        int m = Utils.pxToDP(6, getContext());
        RelativeLayout.LayoutParams LayoutParams = new RelativeLayout.LayoutParams(pixels, pixels);
        LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        LayoutParams.setMargins(m, m, m, m);
        userImage = new CircularImageView(getContext());
        userImage.setLayoutParams(LayoutParams);
        userImage.setId(5000);
        userImage.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        layout.addView(userImage);
    }

    /**
     * The text colour comes from the "app_std_comments_view_label_color" key, with Color.BLACK
     * passed as the second argument to ColorParser.
     */
    private TextView getCommentLabel() {
        RelativeLayout.LayoutParams LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        String color = IPConstants.getKeySafely("app_std_comments_view_label_color");

        int text_color = ColorParser.parseColor(color, Color.BLACK);

        comment_label = new TextView(getContext());
        comment_label.setTextColor(text_color);
        comment_label.setTypeface(null, Typeface.ITALIC);
        comment_label.setText(getContext().getApplicationContext().getResources().getString(R.string.std_last_comment_label));
        comment_label.setLayoutParams(LayoutParams);
        comment_label.setId(15000);
        comment_label.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        return comment_label;
    }

    /**
     * Order matters: the avatar and the time wrapper are built first because the name view anchors
     * to their ids, and the comment view also needs the name view to exist.
     */
    private RelativeLayout getInfoContainerView() {
        RelativeLayout infoContainer = getInfoContainer();
        // getInfoContainer gave this view LinearLayout.LayoutParams, which is the LayoutParams
        // type this LinearLayout subclass sees, so the cast holds and the top margin set here
        // applies when the body adds the view.
        LayoutParams LayoutParams = (LayoutParams) infoContainer.getLayoutParams();
        int m = Utils.pxToDP(6, getContext());
        LayoutParams.topMargin = m;
        infoContainer.setBackgroundColor(Color.TRANSPARENT);
        addUserImageView(infoContainer);
        addTimeView(infoContainer);
        addUsernameView(infoContainer, userImage.getId(), wrapper.getId());
        addCommentView(infoContainer, userImage.getId(), wrapper.getId(), username.getId());

        infoContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        return infoContainer;
    }

    /**
     * The icon never gets an id of its own, yet init passes icon.getId() as the count view's left
     * anchor.
     */
    private void addCommentsIconView(RelativeLayout layout) {

        int pxSize = Utils.pxToDP(20, getContext());
        RelativeLayout.LayoutParams LayoutParams = new RelativeLayout.LayoutParams(pxSize, pxSize);
        LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        LayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        icon = new ImageView(getContext());
        icon.setLayoutParams(LayoutParams);
        IconDrawable iconDrawable = new IconDrawable(getContext(), FontAwesomeIcons.fa_comments);
        int color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_comments_view_icon_color"), Color.BLACK);
        iconDrawable.color(color);
        icon.setImageDrawable(iconDrawable);
        layout.addView(icon);
    }

    /**
     * Places the count label right of the icon, left of the button and vertically centred, pushed
     * 32 units from the left by its margin.
     */
    private void addCommentsCountView(RelativeLayout layout, int leftAnchor, int rightAnchor) {
        int marginLeft = Utils.pxToDP(32, getContext());
        String color = IPConstants.getKeySafely("app_std_comments_view_title_color");
        int text_color = ColorParser.parseColor(color, Color.BLACK);

        RelativeLayout.LayoutParams LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        LayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        LayoutParams.addRule(RelativeLayout.LEFT_OF, rightAnchor);
        LayoutParams.addRule(RelativeLayout.RIGHT_OF, leftAnchor);
        LayoutParams.setMargins(marginLeft, 0, 0, 0);
        countView = new TextView(getContext());
        countView.setTextColor(text_color);
        countView.setId(8000);
        countView.setLayoutParams(LayoutParams);
        layout.addView(countView);
    }

    /**
     * The wrapper is pinned to the right edge with id 20000, which the name view uses as its right
     * anchor and the comment view as its BELOW anchor; timeLabel is added before time_icon, so the
     * text sits left of the clock.
     */
    private void addTimeView(RelativeLayout layout) {

        int padding = Utils.pxToDP(3, getContext());
        int pxSize = Utils.pxToDP(12, getContext());

        wrapper = new LinearLayout(getContext());
        wrapper.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        wrapper.setLayoutParams(LayoutParams);
        wrapper.setId(20000);
        LinearLayout.LayoutParams timeLayoutParams = new LinearLayout.LayoutParams(pxSize, pxSize);

        String color = IPConstants.getKeySafely("app_std_comments_view_txt_color");
        int text_color = ColorParser.parseColor(color, Color.BLACK);

        time_icon = new ImageView(getContext());
        time_icon.setLayoutParams(timeLayoutParams);
        time_icon.setId(13000);
        time_icon.setImageDrawable(new IconDrawable(getContext(), FontAwesomeIcons.fa_clock_o)
                .color(text_color));

        time_icon.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        LinearLayout.LayoutParams commentLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        timeLabel = new TextView(getContext());
        timeLabel.setTextColor(text_color);
        timeLabel.setPadding(padding, 0, padding, 0);
        timeLabel.setId(2000);
        timeLabel.setLayoutParams(commentLayout);
        timeLabel.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        wrapper.addView(timeLabel);
        wrapper.addView(time_icon);
        layout.addView(wrapper);
    }

    /**
     * Fills the space between the avatar and the time wrapper; both ids must already be attached
     * to views in the same RelativeLayout.
     */
    private void addUsernameView(RelativeLayout layout, int leftAnchor, int rightAnchor) {

        String color = IPConstants.getKeySafely("app_std_comments_view_usr_name_color");
        int text_color = ColorParser.parseColor(color, Color.BLACK);

        RelativeLayout.LayoutParams LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        LayoutParams.addRule(RelativeLayout.LEFT_OF, rightAnchor);
        LayoutParams.addRule(RelativeLayout.RIGHT_OF, leftAnchor);

        username = new TextView(getContext());
        username.setTextColor(text_color);
        username.setId(13000);
        username.setLayoutParams(LayoutParams);
        username.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        layout.addView(username);
    }

    /**
     * Placed right of the avatar and below the time wrapper, capped at two lines with an ellipsis
     * at the end.
     */
    private void addCommentView(RelativeLayout main, int imageId, int timeWrapperId, int nameId) {

        String color = IPConstants.getKeySafely("app_std_comments_view_txt_color");
        int text_color = ColorParser.parseColor(color, Color.BLACK);
        RelativeLayout.LayoutParams LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        LayoutParams.addRule(RelativeLayout.RIGHT_OF, imageId);
        LayoutParams.addRule(RelativeLayout.BELOW, timeWrapperId);
        comment = new TextView(getContext());
        comment.setTextColor(getContext().getApplicationContext().getResources().getColor(android.R.color.black));
        comment.setMaxLines(2);
        comment.setEllipsize(TextUtils.TruncateAt.END);
        comment.setId(3000);
        comment.setLayoutParams(LayoutParams);
        // This second setTextColor overrides the black set earlier, so the configured
        // "app_std_comments_view_txt_color" is what shows.
        comment.setTextColor(text_color);
        comment.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        main.addView(comment);
    }

    /**
     * Black 13 sp text and the default background are set first, so if reading or parsing the
     * "app_std_comments_view_button" style throws, the button keeps these defaults.
     */
    private void addCommentButton(RelativeLayout layout) {

        RelativeLayout.LayoutParams LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        commentAction = new Button(getContext());
        commentAction.setId(4000);
        LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        commentAction.setLayoutParams(LayoutParams);
        commentAction.setText(R.string.std_comment);
        commentAction.setTextColor(Color.BLACK);
        commentAction.setTextSize(13);

        try {
            String button = IPConstants.getKeySafely("app_std_comments_view_button");
            StyleModel m = StyleJSONParser.getButtonStyleMap(button);

            int colorNormal = Utils.parseColorFromString(m.getFirstBgcolor()).getColor();
            int colorPressed = Utils.parseColorFromString(m.getSelected_first_bgcolor()).getColor();

            // Pairs a plain colour for the normal state with one for the pressed state; the font
            // colour is read after this, so an exception at that step leaves the new background
            // with black text.
            StateListDrawable drawable = Utils.getButtonStateDrawable(new android.graphics.drawable.ColorDrawable(colorNormal), new android.graphics.drawable.ColorDrawable(colorPressed));
            commentAction.setBackgroundDrawable(drawable);
            colorNormal = ColorParser.parseColor(m.getFont().getColor(), Color.BLACK);

            commentAction.setTextColor(colorNormal);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        layout.addView(commentAction);


    }

    /**
     * Shows one comment and the total count. It may be called from any thread: view updates are
     * posted through activity.runOnUiThread, so the activity must be set. A null or empty count
     * hides the whole panel until a later call brings a comment.
     */
    public void setComments(UserCommentWrapper userCommentWrapper) {
        if (userCommentWrapper == null || userCommentWrapper.getCount() == null || userCommentWrapper.getCount().length() == 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UserCommentsView.this.setVisibility(GONE);
                }
            });
            return;
        }

        String count = userCommentWrapper.getCount();
        final String userImageUrl;
        final String commentLabeL;
        final String name;
        final String comment_txt;
        final String time_ago;
        // The count is added in parentheses straight after the label text, with no space: a count
        // of "5" adds "(5)".
        commentLabeL = getContext().getApplicationContext().getResources().getString(R.string.user_comments_label) + "(" + count + ")";

        UserCommentWrapper.UserCommentModel[] comments = userCommentWrapper.getData();
        UserCommentWrapper.UserCommentModel last_comment;
        // The first data entry wins; getLast_comment is only used when data is null or empty,
        // which downloads from init and update never pass, so it serves direct callers.
        if (comments != null && comments.length > 0) {
            last_comment = comments[0];
        } else {
            last_comment = userCommentWrapper.getLast_comment();
        }
        if (last_comment == null) {
            // Here the whole panel stays visible; only the body hides and the count label shows an
            // error text.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    commentContainer.setVisibility(GONE);
                    countView.setText(getContext().getApplicationContext().getResources().getString(R.string.user_comments_error_label));
                }
            });

            return;
        }
        // Prefer the latest reply when it loaded without error
        UserCommentWrapper.Replies _replies;
        _replies = last_comment.getReplies();
        if (_replies != null) {
            UserCommentWrapper.UserCommentModel r_last_reply;
            r_last_reply = _replies.getLast_reply();
            // A reply that reports an error keeps the parent comment on screen.
            if (r_last_reply != null && r_last_reply.getError() == null) {
                last_comment = r_last_reply;
            }
        }
        name = last_comment.getName();
        comment_txt = last_comment.getText();
        userImageUrl = last_comment.getPicture();
        time_ago = last_comment.getTime_ago();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A panel hidden by an earlier empty call shows again once comments arrive.
                UserCommentsView.this.setVisibility(VISIBLE);
                commentContainer.setVisibility(VISIBLE);
                countView.setText(commentLabeL);
                comment.setText(comment_txt);
                userImage.loadImage(userImageUrl);
                UserCommentsView.this.username.setText(name);
                timeLabel.setText(time_ago);
            }
        });
    }

    public String getContent_id() {
        return content_id;
    }

    public void setContent_id(String content_id) {
        this.content_id = content_id;
    }

    public String getSection_id() {
        return section_id;
    }

    public void setSection_id(String section_id) {
        this.section_id = section_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Fetches the same URL and uses the same listener logic as init, but keeps the existing views,
     * so it must follow init; any exception while building or running the request is only printed.
     */
    public void update() {
        try {
            final String url = UrlsFactory.getUserComments(user_id, section_id, instance, content_id, "", "1");
            ArrayList<String> u = new ArrayList<>();
            u.add(url);
            final HttpBackgroundThread th = new HttpBackgroundThread(activity, u, new HttpBackgroundThread.OnDownloadListener() {

                @Override
                public void onJSONDownloadListener(ResponseObject response, Class<?> cls, String tag, String notparsed_data) {
                    Object parsed = JSONParser.getInstance().parse(response.getInputStream(), cls);
                    if (!(parsed instanceof UserCommentWrapper)) {
                        return;
                    }
                    final UserCommentWrapper comments = (UserCommentWrapper) parsed;
                    // An empty result leaves the panel as it is; it is not hidden, because
                    // setComments is never called.
                    if (comments != null && comments.getData() != null && comments.getData().length > 0 && activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setComments(comments);
                            }
                        });
                    }
                }

                @Override
                public void onError(ResponseObject response, Class<?> cls, String during) {

                }

                @Override
                public void onImageDownloadComplete(ResponseObject response, int progress, int code_downlaod, Class<?> cls, String tag, String notparsed_data) {

                }
            });
            th.setReq_mode("GET");
            th.setResp_type(MIADSConfigurationModel.DATA_TYPE_JSON);
            th.setCls(UserCommentWrapper.class);
            th.run();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }
}
