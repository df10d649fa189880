/*
 * Android activity that lists user comments for one content item and section, loads more pages on
 * demand, and lets a logged-in user post, reply to, delete or report a comment. onCreate reads the
 * intent extras, styles the views from configuration keys, wires the listeners and fetches the
 * first page. Every request except a report runs through an HttpBackgroundThread with this
 * activity as listener and a string tag. onJSONDownloadListener branches on the parsed type and on
 * that tag, then merges or replaces the shared comments wrapper and refreshes the adapter. Reply
 * state lives in reply_mode, comment_thread_id and replty_to, set by the action dialog and cleared
 * after a reply succeeds or the reply bar is tapped.
 */
package com.zentetix.miacore.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADSConfigurationModel;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;

import io.github.rockerhieu.emojicon.EmojiconEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UserCommentsActivity extends ZenteTixActivity implements HttpBackgroundThread.OnDownloadListener {

    /**
     * Intent extra keys read in onCreate; showAllMessage also uses them to open a nested instance
     * of this activity for one thread.
     */
    public static String CONTENT_ID = "content_id";
    public static String SECTION_ID = "section_id";
    public static String API_URL = "api_url";
    /**
     * When this extra is empty or missing, onCreate falls back to the "id" extra and then to an
     * empty string.
     */
    public static String THREAD_ID = "threadid";
    public static String THREAD_NAME = "threadname";
    /**
     * Any non-empty value under this key makes showKeyboardIfNeeded raise the soft keyboard.
     */
    public static String SHOW_KEYBOARD = "show_keyboard";

    /**
     * Detect if the user is replying
     */
    private boolean reply_mode = false;

    /**
     * The thread id of the last comment of the thread. It's populate automatically(used only in reply)
     */
    private String comment_thread_id = "";

    /**
     * The uniqueid of the comment I replying
     */
    private String replty_to = "";

    /**
     * Sent as "contentid" and "section" in post, reply and report requests, and used to build the
     * default list URL.
     */
    private String content_id;
    private String section_id;
    /**
     * The colour fields are set by loadSettings, which must run before onCreate applies them to
     * views.
     */
    private int reload_header_color;
    private int comment_bar_color;
    private int comment_text_box_color;
    private int header_text_color;
    private String api_url;
    private JSONObject app_std_comments_view_button;
    /**
     * Parsed from the "app_std_comments_view_button" key in loadSettings; its first background
     * colour fills the send button's background.
     */
    private StyleModel post_button_style;

    // View to show error message
    private TextView errorView;

    // ListView comments
    private ListView comments_list;
    /**
     * Holds every page loaded so far; "load" responses are appended to it and any other list
     * response replaces it.
     */
    private UserCommentWrapper comments = new UserCommentWrapper();
    private UserCommentsListAdapter commentsAdapter;

    // Components to reload comments
    private LinearLayout reload_button;
    private TextView reload_text;
    private ImageView reload_icon;
    /**
     * Its view tag holds a Boolean for the current location-sharing state, which the click handler
     * reads and flips.
     */
    private ImageView location_button;
    private int not_selected_location_color;
    private int selected_location_color;

    private TextView label_reload;
    private LinearLayout header;

    // Post comments
    private EmojiconEditText comment;
    private ImageView send_comment;

    // Bar of reply comments
    private LinearLayout replyLabelWrapper;
    private TextView label_reply;

    // Action dialog
    private UserActionDialog userActionDialog;
    /**
     * Each load, post, reply or delete creates a new instance and overwrites this reference.
     */
    private HttpBackgroundThread httpBackgroundThread;
    /**
     * Kept apart from httpBackgroundThread so launchGetRecipient can cancel a pending name lookup
     * without touching other requests.
     */
    private HttpBackgroundThread httpBackgroundThreadGetRecipient;

    private RelativeLayout comment_wrapper;

    /**
     * Non-empty when the activity shows a single thread; the send button then posts replies into
     * this thread instead of top-level comments.
     */
    private String threadId = "";

    /**
     * Read by init for the navbar title, so it must be assigned before init runs.
     */
    private String title_name = "";

    private String show_keyboard;

    /**
     * Reads the extras, builds the UI from configuration, wires the location toggle, action
     * dialog, list, send and load-more listeners, then requests the first page of comments.
     */
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        // A missing settings map is only logged as a stack trace; onCreate keeps going and later
        // key lookups use the same map.
        if (IPConstants.app_settings == null) {
            try {
                throw new Exception(" appSettings is null after getAllSettings!!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The returned value is discarded.
        IPConstants.getKeySafely("app_std_comments_view_button");

        // Get intent extras
        content_id = this.getIntent().getExtras().getString(CONTENT_ID);
        // Extras must be present: each lookup calls getExtras() directly.
        section_id = this.getIntent().getExtras().getString(SECTION_ID);
        threadId = this.getIntent().getExtras().getString(THREAD_ID);

        // Older senders pass the thread as "id" and the section as "ctrl", so these extras fill in
        // when the primary keys are empty.
        if (threadId == null || threadId.length() == 0) {
            threadId = this.getIntent().getExtras().getString("id");
        }

        if (section_id == null || section_id.length() == 0) {
            section_id = this.getIntent().getExtras().getString("ctrl");
        }

        // Forced to an empty string so later threadId.length() checks never see null.
        if (threadId == null)
            threadId = "";

        title_name = this.getIntent().getExtras().getString(THREAD_NAME);

        show_keyboard = this.getIntent().getExtras().getString(SHOW_KEYBOARD);

        // init must follow the THREAD_NAME read because it uses title_name; loadSettings must come
        // before the header and comment-bar colours are applied below.
        init();
        // Set layout view
        this.setContentView(R.layout.usr_comments_layout, R.id.usr_container);


        // LOAD SETTINGS
        loadSettings();

        // GEt error view
        errorView = (TextView) findViewById(R.id.errorView);

        RelativeLayout container = (RelativeLayout) findViewById(R.id.usr_container);

        // Uses the comments-specific background image and falls back to the main background when
        // that one cannot be loaded.
        BitmapDrawable bgBMPHolder = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_std_comments_bg"), getActivity());
        if (bgBMPHolder == null)
            bgBMPHolder = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("main_bg"), getActivity());

        container.setBackgroundDrawable(bgBMPHolder);

        // Get reload buttons
        reload_icon = (ImageView) findViewById(R.id.icon);
        location_button = (ImageView) findViewById(R.id.location_button);
        not_selected_location_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_comments_comment_bar_location_icon_color"));
        selected_location_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_comments_comment_bar_location_icon_color_on"));

        // The starting state comes from the stored preference and is mirrored into the view tag
        // for the click handler.
        if (SettingsManager.getInstance().is_comment_location_active()) {
            location_button.setImageDrawable(new IconDrawable(mContext, FontAwesomeIcons.fa_map_marker).color(selected_location_color));
            location_button.setTag(true);
        }
        else {
            location_button.setImageDrawable(new IconDrawable(mContext, FontAwesomeIcons.fa_map_marker).color(not_selected_location_color));
            location_button.setTag(false);
        }

        location_button.setOnClickListener(new View.OnClickListener() {

            // Example of the first-time hints: first tap turns sharing on and shows the "on"
            // snackbar while the first-time flag stays set; the next tap turns it off, shows the
            // "off" snackbar and clears the flag, so later taps show nothing.
            @Override
            public void onClick(View view) {
                // Current active state
                boolean is_active = (boolean) view.getTag();

                // Toggle state
                is_active = !is_active;

                if (is_active) {
                    location_button.setImageDrawable(new IconDrawable(mContext, FontAwesomeIcons.fa_map_marker).color(selected_location_color));
                    location_button.setTag(true);

                    if (SettingsManager.getInstance().is_comment_location_first_time()) {
                        UXUtils.showSimpleSnackBar(UserCommentsActivity.this, mContext.getResources().getString(R.string.user_comments_location_on));
                    }
                }
                else {
                    location_button.setImageDrawable(new IconDrawable(mContext, FontAwesomeIcons.fa_map_marker).color(not_selected_location_color));
                    location_button.setTag(false);

                    if (SettingsManager.getInstance().is_comment_location_first_time()) {
                        UXUtils.showSimpleSnackBar(UserCommentsActivity.this, mContext.getResources().getString(R.string.user_comments_location_off));

                        // First time is set to false
                        SettingsManager.getInstance().set_comment_location_first_time(false);
                    }
                }

                // The stored flag is what launchReply and launchPostCommentsRequest read to send
                // show_position as "1" or "0".
                SettingsManager.getInstance().set_comment_location_active(is_active);
            }
        });

        reload_text = (TextView) findViewById(R.id.reload_text);
        reload_button = (LinearLayout) findViewById(R.id.reaload_button);
        header = (LinearLayout) findViewById(R.id.header);
        label_reload = (TextView) findViewById(R.id.label);

        reload_icon.setImageDrawable(new IconDrawable(mContext, FontAwesomeIcons.fa_repeat));
        reload_button.setBackgroundColor(reload_header_color);

        reload_text.setTextColor(header_text_color);
        label_reload.setTextColor(header_text_color);
        header.setBackgroundColor(reload_header_color);

        // Get reply bar
        replyLabelWrapper = (LinearLayout) findViewById(R.id.replyLabelWrapper);
        // label_reply shows "@name" of the comment being answered and doubles as the button that
        // cancels reply mode.
        label_reply = (TextView) replyLabelWrapper.findViewById(R.id.replyLabel);

        // Get config for reply bar
        int reply_bh_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_comments_replyto_bgcolor"));
        label_reply.setBackgroundColor(reply_bh_color);

        // Set commennt bar color from config
        comment_wrapper = (RelativeLayout) findViewById(R.id.actionsWrapper);
        comment_wrapper.setBackgroundColor(comment_bar_color);


        // Initialize dialog action
        userActionDialog = new UserActionDialog(mContext);
        // Action codes handled: 2 replies, 3 opens all replies, 4 reports abuse, 5 deletes after
        // confirmation; other codes do nothing.
        userActionDialog.setOnUserActionListener(new UserActionDialog.OnUserActionListener() {

            @Override
            public void onActionPressed(int action, final UserCommentWrapper.UserCommentModel comment, UserActionDialog instance) {
                switch (action) {
                    case 2:
                        // Open reply mode
                        reply_mode = true;
                        // These saved ids are what launchReply later sends as thread_id (outside a
                        // thread view) and replyto.
                        comment_thread_id = comment.getThread_id();
                        replty_to = comment.getUniqueid();
                        replyLabelWrapper.setVisibility(View.VISIBLE);

                        String comment_name = comment.getName();
                        // With no name in the list data, the name is fetched from the server; the
                        // "recipient" response sets the label in onJSONDownloadListener.
                        if (comment_name == null || comment_name.length() == 0) {
                            launchGetRecipient(getResources().getString(R.string.user_id), section_id, "0", content_id, MIAAuthenticationService.getInstance().session.getToken(), replty_to);

                        } else {
                            label_reply.setText("@"+comment.getName());
                        }

                        // Tapping the label cancels reply mode by clearing all three reply fields
                        // and hiding the bar, so the next send posts normally.
                        label_reply.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Remove reply
                                comment_thread_id = "";
                                replty_to = "";
                                reply_mode = false;

                                replyLabelWrapper.setVisibility(View.GONE);
                            }
                        });

                        instance.dismiss();
                        break;
                    case 4:
                        // Launch report asbuse

                        instance.dismiss();


                        // Reporting needs a session token; without one the login screen opens if
                        // the UI service is bound, and nothing else happens.
                        String token = MIAAuthenticationService.getInstance().session.getToken();

                        if (token == null || token.length() <= 0) {
                            if (UIServiceBaseActivity.uiServiceBound) {
                                UIServiceBaseActivity.uiservice.launchLoginActivity(false, true);
                            }
                            return;
                        }

                        ReportAbuseDialog reportAbuseDialog = new ReportAbuseDialog(mContext);
                        // The comment travels as the dialog tag and is handed back in
                        // onReportListener, where the instanceof check guards the cast in
                        // postReportAbuse.
                        reportAbuseDialog.setTag(comment);
                        reportAbuseDialog.setOnReportAbuseListener(new ReportAbuseDialog.OnReportAbuseListener() {
                            @Override
                            public void onReportListener(String message, Object tagObj, Dialog instance) {
                                instance.dismiss();
                                if (tagObj instanceof UserCommentWrapper.UserCommentModel) {
                                    postReportAbuse(tagObj, message);
                                }
                            }

                            @Override
                            public void onCloseListener(Dialog instance) {
                                instance.dismiss();
                            }
                        });

                        reportAbuseDialog.show();
                        break;
                    case 3:
                        // Show all replies
                        showAllMessage(comment);
                        instance.dismiss();
                        break;
                    case 5:

                        // Confirm deletion
                        instance.dismiss();

                        // The confirmation dialog is built inside runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder deleteDialog = new AlertDialog.Builder(mContext);
                                deleteDialog.setTitle(getString(R.string.std_confirm));
                                deleteDialog.setMessage(getString(R.string.user_message_delete));
                                deleteDialog.setPositiveButton(getString(R.string.user_confirm_delete), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Deletion posts to the same endpoint as new comments with
                                        // task "delete"; the "delete" tag makes a successful
                                        // response reload the first page.
                                        String url = UrlsFactory.getPostUserComments();
                                        ArrayList<String> urls = new ArrayList<String>();
                                        urls.add(url);

                                        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                                        BasicNameValuePair token = new BasicNameValuePair("token", MIAAuthenticationService.getInstance().session.getToken());
                                        BasicNameValuePair userid = new BasicNameValuePair("userid", getResources().getString(R.string.user_id));
                                        BasicNameValuePair uniqueid = new BasicNameValuePair("uniqid", comment.getUniqueid());
                                        BasicNameValuePair task = new BasicNameValuePair("task", "delete");

                                        postParameters.add(uniqueid);
                                        postParameters.add(userid);
                                        postParameters.add(token);
                                        postParameters.add(task);

                                        httpBackgroundThread = new HttpBackgroundThread(UserCommentsActivity.this, urls, UserCommentsActivity.this);
                                        httpBackgroundThread.setReq_mode("POST");
                                        httpBackgroundThread.setResp_type(MIADSConfigurationModel.DATA_TYPE_JSON);
                                        httpBackgroundThread.setCls(UserCommentWrapper.UserCommentModel.class);
                                        httpBackgroundThread.setPostParams(postParameters);
                                        httpBackgroundThread.setShowDialog(true);
                                        httpBackgroundThread.setTag("delete");
                                        httpBackgroundThread.run();

                                        dialog.dismiss();
                                    }
                                });

                                deleteDialog.setNegativeButton(getString(R.string.user_confirm_close), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                deleteDialog.show();
                            }
                        });

                        break;
                }
            }
        });


        // Init listview
        gps = new GPSTracker(this);
        // gps is created here unconditionally; launchReply uses it without a null check and relies
        // on this.
        comments_list = (ListView) findViewById(R.id.comments_list);
        // The adapter starts with no data and gets the wrapper in onJSONDownloadListener after
        // each response.
        commentsAdapter = new UserCommentsListAdapter(mContext, null);
        comments_list.setAdapter(commentsAdapter);
        commentsAdapter.setOnCommentsAdapterListener(new UserCommentsListAdapter.OnCommentsAdapterListener() {
            @Override
            public void onShowAllClickListener(UserCommentWrapper.UserCommentModel userCommentModel) {
                showAllMessage(userCommentModel);
            }

            @Override
            public void onCommentClickListener(UserCommentWrapper.UserCommentModel userCommentModel) {
                userActionDialog.setComment(userCommentModel);
                // Whether replying is offered comes from the settings of the most recent list
                // response.
                userActionDialog.setCanReply(comments.getSettings().isEnable_replies());
                userActionDialog.show();
            }
        });

        String token = MIAAuthenticationService.getInstance().session.getToken();

        try {
            // A missing API_URL leaves api_url null, so the default first-page URL is built
            // instead.
            api_url = this.getIntent().getExtras().getString(API_URL);
        } catch (Exception e) {
        }


        // A thread view then appends its id: with threadId "42", api_url becomes the base URL
        // followed by "&thread_id=42"; this final value is the URL every reload after post, reply
        // or delete fetches.
        if (api_url == null || api_url.length() == 0) {
            api_url = UrlsFactory.getUserComments(getResources().getString(R.string.user_id), section_id, "0", content_id, token, "");
        }

        // Add thread id if needed or exist
        if (threadId != null && threadId.length() > 0)
            api_url = api_url + "&thread_id=" + threadId;


        // Logs the final URL as a stack trace on every create; execution continues normally.
        try {
            throw new Exception("Api url in intent is null , new url : " + api_url);
        } catch (Exception e) {
            e.printStackTrace();
        }



        // The first page is requested with tag "load", so it is appended to the still-empty
        // wrapper.
        ArrayList<String> urls = new ArrayList<String>();
        urls.add(api_url);

        // Get all comments
        getComments(urls, "load");


        // Get comment input text box

        int text_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_comments_comment_bar_text_color"));
        // Must be found before showKeyboardIfNeeded runs, because that method calls clearFocus on
        // it.
        comment = (EmojiconEditText) findViewById(R.id.message);
        comment.setBackgroundColor(Color.WHITE);
        comment.setTextColor(text_color);

        // Reads post_button_style, so loadSettings must already have run.
        findViewById(R.id.send_comment_bg).setBackgroundDrawable(Utils.getCustomDrawable(UserCommentsActivity.this, ColorParser.parseColor(post_button_style.getFirstBgcolor()), ColorParser.parseColor(post_button_style.getFirstBgcolor()), 0, 0, 999, 0));
        send_comment = (ImageView) findViewById(R.id.send_comment);
        send_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check user login
                boolean is_login =  MIAAuthenticationService.getInstance().session.hasToken();

                // Posting needs a login; without one the login screen opens when the UI service is
                // bound.
                if (!is_login) {
                    if (UIServiceBaseActivity.uiServiceBound) {
                        UIServiceBaseActivity.uiservice.launchLoginActivity(false, true);
                    }
                    return;
                }

                // Dispatch example: in a thread view with no reply target, launchReply("0"); after
                // choosing Reply on a comment, launchReply with that comment's uniqueid; otherwise
                // a new top-level comment.
                if (threadId.length() > 0 && !reply_mode)
                    launchReply("0");
                else if (reply_mode)
                    launchReply(replty_to);
                else
                    launchPostCommentsRequest();
            }
        });

        String send_comment_color = IPConstants.getKeySafely("app_std_comments_comment_bar_send_button_color");

        // Falls back to "ffffff" when the key is absent.
        if (send_comment_color == null)
            send_comment_color = "ffffff";

        send_comment.setImageDrawable(new IconDrawable(mContext, FontAwesomeIcons.fa_paper_plane).color(ColorParser.parseColor(send_comment_color)));

        // Load-more handler: spins the icon and requests the URL in comments.getNext() with tag
        // "load" and no progress dialog, so the page is appended.
        reload_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Start reload icon animation
                Animation animRotation;
                animRotation = AnimationUtils.loadAnimation(mContext, R.anim.loader_rotation);
                reload_icon.setAnimation(animRotation);
                reload_icon.startAnimation(animRotation);

                // Load next
                if (comments != null && comments.getNext() != null) {
                    ArrayList<String> urls = new ArrayList<String>();
                    String urlToLoad = comments.getNext();

                    // The token is appended only for a logged-in session, as "&token=" plus its
                    // value.
                    if (MIAAuthenticationService.getInstance().session.hasToken())
                        urlToLoad += "&token=" + MIAAuthenticationService.getInstance().session.getToken();

                    // api_url stays the first page's URL: the reloads after post, reply and delete
                    // refetch the first page and replace the list, and paging goes on from its next.
                    urls.add(urlToLoad);
                    httpBackgroundThread = new HttpBackgroundThread(UserCommentsActivity.this, urls, UserCommentsActivity.this);
                    httpBackgroundThread.setReq_mode("GET");
                    httpBackgroundThread.setResp_type(MIADSConfigurationModel.DATA_TYPE_JSON);
                    httpBackgroundThread.setCls(UserCommentWrapper.class);
                    httpBackgroundThread.setShowDialog(false);
                    httpBackgroundThread.setTag("load");
                    httpBackgroundThread.run();
                } else {
                    // Reaching here means the button was tapped with no next URL; the case is only
                    // logged.
                    try {
                        throw new Exception(" LoadMoreCommentsView visible but next value is null");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Runs last because it needs the comment box found above.
        showKeyboardIfNeeded();
    }

    /**
     * Fetches the display name of the comment being replied to; the response is parsed as a
     * HashMap so onJSONDownloadListener's HashMap branch sets the reply label.
     */
    private void launchGetRecipient(String uid, String section_id, String instance, String content_id, String token, String replyto) {

        // Kill get recipient thread if needed
        if (httpBackgroundThreadGetRecipient != null && !httpBackgroundThreadGetRecipient.isCancelled()) {
            // A lookup still pending is cancelled so an older response cannot overwrite the label
            // for a newer reply target.
            httpBackgroundThreadGetRecipient.cancel(true);
        }

        // This api_url is a local that shadows the field, so the list URL used for reloads is
        // unchanged.
        String api_url = UrlsFactory.getUserRecipient(uid, token, section_id, content_id, replyto);

        ArrayList<String> urls = new ArrayList<String>();
        urls.add(api_url);

        httpBackgroundThreadGetRecipient = new HttpBackgroundThread(this, urls, this);
        httpBackgroundThreadGetRecipient.setCls(HashMap.class);
        httpBackgroundThreadGetRecipient.setReq_mode("GET");
        httpBackgroundThreadGetRecipient.setResp_type(MIADSConfigurationModel.DATA_TYPE_JSON);
        httpBackgroundThreadGetRecipient.setTag("recipient");
        httpBackgroundThreadGetRecipient.setShowDialog(true);
        httpBackgroundThreadGetRecipient.run();
    }

    /**
     * Sends a report_abuse post for one comment through its own listener, so the result never
     * reaches the activity's onJSONDownloadListener and never reloads the list.
     */
    private void postReportAbuse(Object tag, String message) {
        // The caller has checked the tag with instanceof, which keeps this cast from failing.
        final UserCommentWrapper.UserCommentModel userComment = (UserCommentWrapper.UserCommentModel) tag;

        String url = UrlsFactory.getPostUserComments();
        ArrayList<String> urls = new ArrayList<String>();
        urls.add(url);


        // Call
        httpBackgroundThread = new HttpBackgroundThread(activity, urls, new HttpBackgroundThread.OnDownloadListener() {
            @Override
            public void onJSONDownloadListener(ResponseObject resp, Class<?> cls, String urlstr, String tag) {

                Object jsonObj = JSONParser.getInstance().parse(resp.getInputStream(), cls);

                // A response that does not parse to a UserCommentModel shows no dialog at all.
                if (jsonObj instanceof UserCommentWrapper.UserCommentModel) {
                    final UserCommentWrapper.UserCommentModel userComment = (UserCommentWrapper.UserCommentModel) jsonObj;
                    // Only a non-empty error message counts as failure; a missing error object or
                    // an empty message shows the success alert.
                    if (userComment.getError() != null && userComment.getError().getMessage() != null && userComment.getError().getMessage().length() != 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setMessage(R.string.std_report_abuse_sent_error_message);
                                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setMessage(R.string.std_report_abuse_sent_message);
                                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            }
                        });

                    }
                }
            }

            @Override
            public void onError(final ResponseObject resp, Class<?> cls, String urlstring) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        // The failure alert shows the raw HTTP code as its text.
                        builder.setMessage(resp.getHttpCode().toString());
                        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                });
            }

            @Override
            public void onImageDownloadComplete(ResponseObject resp, int first, int second, Class<?> cls, String urlstring, String tag) {

            }
        });

        httpBackgroundThread.setReq_mode("POST");
        httpBackgroundThread.setResp_type(MIADSConfigurationModel.DATA_TYPE_JSON);
        httpBackgroundThread.setCls(UserCommentWrapper.UserCommentModel.class);
        httpBackgroundThread.setShowDialog(true);

        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        BasicNameValuePair contentid = new BasicNameValuePair("contentid", content_id);
        BasicNameValuePair instance = new BasicNameValuePair("instance", "0");
        BasicNameValuePair section = new BasicNameValuePair("section", section_id);
        // replyto carries the reported comment's uniqueid and thread_id its thread, so the server
        // knows which comment is meant.
        BasicNameValuePair replyto = new BasicNameValuePair("replyto", userComment.getUniqueid());
        BasicNameValuePair task = new BasicNameValuePair("task", "report_abuse");
        BasicNameValuePair thread_id = new BasicNameValuePair("thread_id", userComment.getThread_id());
        BasicNameValuePair token = new BasicNameValuePair("token", MIAAuthenticationService.getInstance().session.getToken());
        BasicNameValuePair userid = new BasicNameValuePair("userid", getResources().getString(R.string.user_id));
        BasicNameValuePair text = new BasicNameValuePair("text", message);

        postParameters.add(contentid);
        postParameters.add(instance);
        postParameters.add(section);
        postParameters.add(replyto);
        postParameters.add(task);
        postParameters.add(thread_id);
        postParameters.add(token);
        postParameters.add(userid);
        postParameters.add(text);

        httpBackgroundThread.setPostParams(postParameters);

        httpBackgroundThread.run();

    }

    /**
     * Opens a new instance of this activity for one comment's replies, passing the replies URL as
     * API_URL, the last reply's thread id as THREAD_ID and the comment text as the title.
     */
    private void showAllMessage(UserCommentWrapper.UserCommentModel userCommentModel) {

        String title = userCommentModel.getText();
        // Requires the comment to have a replies object with a last reply; there is no null check
        // here.
        String thread_id = userCommentModel.getReplies().getLast_reply().getThread_id();

        Intent intent = new Intent(this, UserCommentsActivity.class);
        intent.putExtra(UserCommentsActivity.CONTENT_ID, content_id);
        intent.putExtra(UserCommentsActivity.SECTION_ID, section_id);
        intent.putExtra(UserCommentsActivity.API_URL, userCommentModel.getReplies().getUrl());
        intent.putExtra(UserCommentsActivity.THREAD_ID, thread_id);
        intent.putExtra(UserCommentsActivity.THREAD_NAME, title);


        uiservice.launchActivity(intent);
    }

    /**
     * Left empty: the layout is set in onCreate through setContentView.
     */
    @Deprecated
    @Override
    public void onCreateContentView() {

    }

    /**
     * GET request parsed as UserCommentWrapper with a progress dialog; the tag decides in
     * onJSONDownloadListener whether the page is appended ("load") or replaces the list (anything
     * else).
     */
    private void getComments(ArrayList<String> urls, String tag) {
        httpBackgroundThread = new HttpBackgroundThread(this, urls, this);
        httpBackgroundThread.setReq_mode("GET");
        httpBackgroundThread.setResp_type(MIADSConfigurationModel.DATA_TYPE_JSON);
        httpBackgroundThread.setCls(UserCommentWrapper.class);
        httpBackgroundThread.setShowDialog(true);
        httpBackgroundThread.setTag(tag);
        httpBackgroundThread.run();

        // The keyboard is hidden whenever a list request starts, including the reloads after post,
        // reply and delete.
        Utils.hideSoftKeyboard(this);
    }

    /**
     * Turns configuration keys into the header colours, the comment-bar colour with its alpha, and
     * the post button style.
     */
    private void loadSettings() {
        String hex_load_header = IPConstants.getKeySafely("app_std_comments_load_more_bar_bgcolor");
        String hex_report_text = IPConstants.getKeySafely("app_std_comments_header_text_color");


        reload_header_color = ColorParser.parseColor(hex_load_header);
        header_text_color = ColorParser.parseColor(hex_report_text);

        // Comment bar
        String hex_comment_box_color = IPConstants.getKeySafely("app_std_comments_comment_bar_bgcolor");

        String comment_box_alpha = IPConstants.getKeySafely("app_std_comments_comment_bar_alpha");
        // parsed_alpha stays 0 when the configured alpha is not a number.
        float parsed_alpha = 0;

        try {
            parsed_alpha = Float.parseFloat(comment_box_alpha);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        comment_bar_color = ColorParser.parseColor(hex_comment_box_color, parsed_alpha);

        // Text box
        String hex_text_comment_color = IPConstants.getKeySafely("app_std_comments_textbox_bgcolor");

        String text_box_alpha = IPConstants.getKeySafely("app_std_comments_textbox_alpha");

        try {
            Float.parseFloat(text_box_alpha);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        comment_text_box_color = ColorParser.parseColor(hex_text_comment_color, 0);

        // Parsed from a configuration string; onCreate reads its first background colour for the
        // send button.
        post_button_style = StyleJSONParser.getButtonStyleMap(IPConstants.getKeySafely("app_std_comments_view_button"));
    }

    /**
     * Central handler for the activity's own requests: the parsed type picks the branch (list
     * page, recipient name, single-comment result) and then the adapter and count label are always
     * refreshed.
     */
    @Override
    public void onJSONDownloadListener(ResponseObject resp, Class<?> cls, String urlstring, String tag) {
        Object jsonObj = JSONParser.getInstance().parse(resp.getInputStream(), cls);
        if (jsonObj instanceof UserCommentWrapper) {
            final UserCommentWrapper incomingData = (UserCommentWrapper) jsonObj;
            // A page with data reveals the list; a missing or empty data array shows the error
            // view and hides the list.
            if (incomingData != null && incomingData.getData() != null && incomingData.getData().length > 0) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        errorView.setVisibility(View.GONE);
                        comments_list.setVisibility(View.VISIBLE);
                    }
                });

                // Each incoming page is ordered before it is merged or stored.
                incomingData.orderComments();

                // "load" appends the new comments and copies next, count and settings; any other
                // tag replaces the wrapper. Example: after two pages are loaded, a post reloads
                // only the first page, and next points at page two again.
                if (tag.compareToIgnoreCase("load") == 0) {
                    comments.addCommentArray(incomingData.getData());
                    comments.setNext(incomingData.getNext());
                    comments.setCount(incomingData.getCount());
                    comments.setSettings(incomingData.getSettings());

                } else {
                    comments = incomingData;
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        errorView.setVisibility(View.VISIBLE);
                        comments_list.setVisibility(View.GONE);
                    }
                });
            }

            // Hide/show button only if there is value in "next" (only for pagination)
            if (incomingData != null && incomingData.getNext() != null && incomingData.getNext().compareToIgnoreCase("EOF") != 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reload_button.setVisibility(View.VISIBLE);
                    }
                });

            } else if (incomingData != null) {
                // A next value that is null or "EOF" hides the load-more button.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reload_button.setVisibility(View.GONE);
                    }
                });
            }
        }

        if (jsonObj instanceof HashMap) {
            // The name comes from the "name" key and is shown with a leading "@" on the UI thread.
            HashMap<String, String> recipent = ((HashMap<String, String>) jsonObj);
            final String name = recipent.get("name");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    label_reply.setText("@"+name);
                }
            });
        }

        // Result of a post, reply or delete; a null error means success, and each success reloads
        // api_url with an empty tag so the list is replaced.
        if (jsonObj instanceof UserCommentWrapper.UserCommentModel) {

            final UserCommentWrapper.UserCommentModel incomingData = (UserCommentWrapper.UserCommentModel) jsonObj;
            if (incomingData != null && incomingData.getError() == null) {

                if (tag.compareToIgnoreCase("delete") == 0) {
                    // Get comments
                    ArrayList<String> urls = new ArrayList<String>();
                    urls.add(api_url);
                    getComments(urls, "");
                }

                /**
                 * Reload comments after post
                 */
                if (tag.compareToIgnoreCase("post") == 0) {
                    // Get comments
                    ArrayList<String> urls = new ArrayList<String>();
                    urls.add(api_url);
                    getComments(urls, "");
                }

                /**
                 * Reload comments after reply
                 */
                if (tag.compareToIgnoreCase("reply") == 0) {

                    // The reply bar is hidden only after a successful reply, and reply_mode and
                    // the saved ids are reset here.
                    reply_mode = false;
                    // Cleared here so the next send goes out as a normal comment.
                    comment_thread_id = "";
                    replty_to = "";
                    if (replyLabelWrapper.getVisibility() == View.VISIBLE) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Hide reply mode
                                replyLabelWrapper.setVisibility(View.GONE);

                                Utils.hideSoftKeyboard(UserCommentsActivity.this);
                            }
                        });
                    }

                    // Get comments
                    ArrayList<String> urls = new ArrayList<String>();
                    urls.add(api_url);
                    getComments(urls, "");

                }


                if (tag.compareToIgnoreCase("load") == 0) {
                }

            } else {
                // A non-null error shows its message through showErrorDialog and skips the reload.
                showErrorDialog(incomingData.getError().getMessage());
            }

        }

        // Runs after every response, including recipient lookups and failed posts; the adapter
        // gets the current wrapper and the count label and list are refreshed on the UI thread.
        if (commentsAdapter != null) {
            commentsAdapter.setComments(comments);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (comments != null) {
                        // Each word of the label comes from Utils.getLabelByCounts given a pair of
                        // string resources and the count, and the two words follow the number.
                        String text = comments.getCount() + " " + Utils.getLabelByCounts(mContext, R.string.user_comment_label, R.string.user_comments_label, comments.getCount());
                        text = text + " " + Utils.getLabelByCounts(mContext, R.string.user_total_label, R.string.user_totals_label, comments.getCount());
                        reload_text.setText(text);
                    }
                    commentsAdapter.notifyDataSetChanged();
                }
            });
        }

    }

    /**
     * Posts the box text as a reply with replyto set to the argument; tag "reply" makes a success
     * clear reply state and reload the list.
     */
    private void launchReply(String to) {
        // An empty box sends nothing and leaves reply mode as it is.
        String text = comment.getText().toString();

        // If no text -> return
        if (text == null || text.length() == 0)
            return;


        ArrayList<String> urls = new ArrayList<String>();
        urls.add(UrlsFactory.getPostUserComments());


        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        BasicNameValuePair userid = new BasicNameValuePair("userid", getResources().getString(R.string.user_id));
        BasicNameValuePair token = new BasicNameValuePair("token", MIAAuthenticationService.getInstance().session.getToken());
        BasicNameValuePair section = new BasicNameValuePair("section", section_id);
        BasicNameValuePair contentid = new BasicNameValuePair("contentid", content_id);
        // GPS latitude and longitude are always sent; show_position tells the server whether to
        // display them.
        BasicNameValuePair lat = new BasicNameValuePair("lat", gps.getLatitudeString());
        BasicNameValuePair lng = new BasicNameValuePair("lng", gps.getLongitudeString());
        BasicNameValuePair msg = new BasicNameValuePair("text", text);
        BasicNameValuePair type = new BasicNameValuePair("type", "comment");
        BasicNameValuePair instance = new BasicNameValuePair("instance", "0");
        BasicNameValuePair show_position;

        if (SettingsManager.getInstance().is_comment_location_active())
            show_position = new BasicNameValuePair("show_position", "1");
        else
            show_position = new BasicNameValuePair("show_position", "0");

        BasicNameValuePair replyto = new BasicNameValuePair("replyto", to);
        BasicNameValuePair thread_id;
        // Example: in a thread view opened with "42" the reply goes to thread "42"; in the main
        // list it goes to the thread saved from the chosen comment.
        if (threadId.length() > 0)
            thread_id = new BasicNameValuePair("thread_id", threadId);
        else
            thread_id = new BasicNameValuePair("thread_id", comment_thread_id);


        postParameters.add(userid);
        postParameters.add(token);
        postParameters.add(section);
        postParameters.add(contentid);
        postParameters.add(lat);
        postParameters.add(lng);
        postParameters.add(msg);
        postParameters.add(type);
        postParameters.add(thread_id);
        postParameters.add(replyto);
        postParameters.add(instance);
        postParameters.add(show_position);

        httpBackgroundThread = new HttpBackgroundThread(this, urls, this);
        httpBackgroundThread.setReq_mode("POST");
        httpBackgroundThread.setResp_type(MIADSConfigurationModel.DATA_TYPE_JSON);
        httpBackgroundThread.setCls(UserCommentWrapper.UserCommentModel.class);
        httpBackgroundThread.setPostParams(postParameters);
        httpBackgroundThread.setShowDialog(true);
        httpBackgroundThread.setTag("reply");
        // The text was copied before this, so clearing the box right after starting the request
        // does not change what is sent.
        httpBackgroundThread.run();

        // Clean textbox
        comment.getText().clear();
    }

    /**
     * Posts the box text as a new top-level comment with thread_id "0" and no replyto; tag "post"
     * makes a success reload the list.
     */
    private void launchPostCommentsRequest() {
        // init gps if needed
        if (gps == null) {
            // Creates the tracker if it is null before its coordinates are read below.
            gps = new GPSTracker(mContext);
        }

        String text = comment.getText().toString();

        if (text == null || text.length() == 0)
            return;

        ArrayList<String> urls = new ArrayList<String>();
        urls.add(UrlsFactory.getPostUserComments());


        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        BasicNameValuePair userid = new BasicNameValuePair("userid", getResources().getString(R.string.user_id));
        BasicNameValuePair token = new BasicNameValuePair("token", MIAAuthenticationService.getInstance().session.getToken());
        BasicNameValuePair section = new BasicNameValuePair("section", section_id);
        BasicNameValuePair contentid = new BasicNameValuePair("contentid", content_id);

        BasicNameValuePair lat = new BasicNameValuePair("lat", gps.getLatitudeString());
        BasicNameValuePair lng = new BasicNameValuePair("lng", gps.getLongitudeString());

        BasicNameValuePair msg = new BasicNameValuePair("text", text);
        BasicNameValuePair type = new BasicNameValuePair("type", "comment");
        BasicNameValuePair thread_id = new BasicNameValuePair("thread_id", "0");
        BasicNameValuePair show_position;
        if (SettingsManager.getInstance().is_comment_location_active())
            show_position = new BasicNameValuePair("show_position", "1");
        else
            show_position = new BasicNameValuePair("show_position", "0");

        postParameters.add(userid);
        postParameters.add(token);
        postParameters.add(section);
        postParameters.add(contentid);
        postParameters.add(lat);
        postParameters.add(lng);
        postParameters.add(msg);
        postParameters.add(type);
        postParameters.add(thread_id);
        postParameters.add(show_position);

        httpBackgroundThread = new HttpBackgroundThread(this, urls, this);
        httpBackgroundThread.setTag("post");
        httpBackgroundThread.setReq_mode("POST");
        httpBackgroundThread.setResp_type(MIADSConfigurationModel.DATA_TYPE_JSON);
        httpBackgroundThread.setCls(UserCommentWrapper.UserCommentModel.class);
        httpBackgroundThread.setPostParams(postParameters);
        httpBackgroundThread.setShowDialog(true);
        httpBackgroundThread.run();

        // Clean textbox
        comment.getText().clear();
    }

    /**
     * Left empty, so a failed load, post, reply, delete or recipient lookup gives no feedback from
     * this method.
     */
    @Override
    public void onError(ResponseObject resp, final Class<?> cls, final String urlstring) {



    }

    @Override
    protected void onDestroy() {
        // Navbar text is turned off when the setting is absent or equals "YES" in any case; an
        // absent key short-circuits before the value is read.
        if (!IPConstants.app_settings.containsKey("app_navbar_uses_logo") || IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("YES") == 0) {
            disableNavText();
        }
        super.onDestroy();
    }

    @Override
    public void onImageDownloadComplete(ResponseObject resp, int first, int second, Class<?> cls, String urlstring, String tag) {
    }

    /**
     * Sets the navbar title to the thread name, or the fixed "Commenti" when none was passed, in
     * the configured icon colour, and hides the progress dialog.
     */
    private void init() {
        String app_navbar_icons_color = IPConstants.getKeySafely("app_navbar_icons_color");

        int navColor = ColorParser.parseColor(app_navbar_icons_color);

        if (title_name != null && title_name.length() > 0) {
            ableNavTextColor(title_name, navColor);
        } else {
            ableNavTextColor("Commenti", navColor);
        }

        hideProgressDialog();
    }

    private void showKeyboardIfNeeded() {
        // Any non-empty SHOW_KEYBOARD value asks the window to show the soft keyboard and then
        // clears focus from the comment box.
        if (show_keyboard != null && show_keyboard.length() > 0) {
            // show keyboard
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);


            comment.clearFocus();
        }
    }

}
