/*
 * Shows an award popup whose layout is picked by ui_tmpl when show() is called: a boxed card, a
 * full view with a circle-clipped background image, or a full-screen video view. Callers must set
 * the message, points value, optional title and JSON payload through the setters before show(),
 * because init() reads them while it builds and fills the views. In the video layout the message
 * and continue button fade in once the clip starts playing, or after the payload delay when no
 * matching raw resource exists. The continue button publishes a dismiss notification on the event
 * bus, starting that service first when needed, then fades the container out and dismisses; onStop
 * releases the media player.
 */
package com.zentetix.miacore.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.services.eventbus.MIAEventBusService;
import com.zentetix.miacore.services.eventbus.OnServiceStartListener;

import java.util.Iterator;

import org.json.JSONObject;

public class AchievementDialog extends Dialog {
    /**
     * ui_tmpl selects the layout and msg fills the title label. val must be a numeric string,
     * because each layout that shows points parses it with Float.parseFloat. animation_tmpl
     * defaults to "zoom_animation" and is only stored and returned here.
     */
    private String ui_tmpl = "", msg = "", val = "",  animation_tmpl ="zoom_animation";
    private JSONObject payload = new JSONObject();
    private ImageView star;
    private TextView titleLabel, pointsLabel, pointsKindLabel;
    private Button continueButton;
    private LinearLayout messageContainer;
    private MediaPlayer mediaPlayer;
    private SurfaceView videoView;
    /**
     * delay holds whole seconds read from the payload "delay" key, and setupMessageWithAnimation
     * multiplies it by 1000.
     */
    private int topRoundCorners = 0, delay = 0;
    /**
     * A non-empty title replaces the points text, but only in the box layout.
     */
    private String title = null;


    public static final String ACHIEVEMENT_DIALOG_ON = "achievement_dialog_on";


    public AchievementDialog(Context context) {
        super(context);
    }

    public AchievementDialog(Context context, int theme) {
        super(context, theme);
    }

    public AchievementDialog(Context context, boolean cancelable,
                             OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    public void show() {
        init();
        super.show();
    }

    @Override
    protected void onStop() {
        // Releasing the player frees the decoder when the dialog stops. Nulling the field makes
        // the surfaceChanged null check skip playback from then on.
        super.onStop();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    private void init() {
        topRoundCorners = getContext().getResources().getDimensionPixelOffset(R.dimen.default_margin);
        // Matching ignores case. Any other value, including the default empty string, sets no
        // content view, so only the transparent window background is applied.
        if (ui_tmpl.equalsIgnoreCase("award_box_view")) {
            init_award_box();
        } else if (ui_tmpl.equalsIgnoreCase("award_full_view")) {
            init_award_full();
        }else if (ui_tmpl.equalsIgnoreCase("award_video_view")) {
            init_award_video();
        }
        // The transparent window background lets the layout's own backgrounds show without the
        // default dialog frame.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }


    /**
     * Dialog keeps a single dismiss listener, so this replaces any listener set earlier.
     */
    public void addNewDismissListener(OnDismissListener listener) {
        setOnDismissListener(listener);
    }


    private void init_award_box() {
        // The no-title feature has to be requested before setContentView is called.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.achievement_dialog_layout);
        messageContainer = (MIACroppableLinearLayout) findViewById(R.id.message_container);
        star  = (ImageView) findViewById(R.id.star);
        continueButton = (Button) findViewById(R.id.continueButton);
        titleLabel = (TextView) findViewById(R.id.titleLabel);
        pointsLabel = (TextView) findViewById(R.id.pointsLabel);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        titleLabel.setText(msg);
        // When a title is given, the points line shows it and val is not parsed. Otherwise a val
        // of "12.9" goes through float and then int, giving 12, followed by the localized points
        // word. A non-numeric val throws NumberFormatException out of show().
        if (title != null && title.length() > 0) {
            pointsLabel.setText(title);
        } else {
            float pntsFloat = Float.parseFloat(val);
            int points = (int) pntsFloat;
            pointsLabel.setText(points + " " + getContext().getResources().getString(R.string.points));
        }
        Drawable background = BitmapLoader.getImage(IPConstants.getKeySafely("app_std_beacon_pop_up_award_bg_image"), getContext());
        Drawable beaconStar = BitmapLoader.getImage(IPConstants.getKeySafely("app_std_beacon_pop_up_award_beacon_star"), getContext());
        messageContainer.setBackgroundDrawable(background);
        star.setBackgroundDrawable(beaconStar);
        // Brings the star to the front so it draws above its siblings in the same parent.
        star.bringToFront();


        titleLabel.setTypeface(FontManager.getInstance(getContext()).getFont("HelveticaNeue"), Typeface.ITALIC);
        pointsLabel.setTypeface(FontManager.getInstance(getContext()).getFont("HelveticaNeue"), Typeface.BOLD);
        continueButton.setTypeface(FontManager.getInstance(getContext()).getFont("HelveticaNeue"), Typeface.ITALIC);

        // The button text color comes from a configuration key that ColorParser turns into a color
        // value.
        continueButton.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_award_pop_up_button_title_color")));
        setAnimation();
    }

    private void init_award_video() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.achievement_dialog_video_layout);

        // The video popup fills the whole window.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().getDecorView().setBackgroundColor(Color.GREEN);
        String videoToPlay = payload.optString("video_file", "");
        // Raw resource names have no extension, so "win.mp4" becomes "win". Because lastIndexOf is
        // used, "a.b.mp4" becomes "a.b". The indexOf > 0 test leaves a name that starts with a dot
        // unchanged.
        if (videoToPlay.indexOf(".") > 0) {
            videoToPlay = videoToPlay.substring(0, videoToPlay.lastIndexOf("."));
        }
        // A delay value that is not an integer throws NumberFormatException out of show().
        delay = Integer.parseInt(payload.optString("delay", "0"));
        messageContainer = (LinearLayout) findViewById(R.id.message_container);
        titleLabel = (TextView) findViewById(R.id.titleLabel);
        pointsLabel = (TextView) findViewById(R.id.pointsLabel);
        pointsKindLabel = (TextView) findViewById(R.id.pointsKindLabel);
        continueButton = (Button) findViewById(R.id.continueButton);
        videoView = (SurfaceView)findViewById(R.id.videoView);
        // The style JSON comes from configuration. When the string is missing or fails to parse,
        // the exception is printed and the views keep the styling from the layout.
        try {
            JSONObject popupStyles = new JSONObject(IPConstants.getKeySafely("loyalty_video_popup_style"));
            applyPopupStyle(popupStyles);
        }catch (Exception e) {
            e.printStackTrace();
        }

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Publishing requires a running event bus. If it has to be started and the start
                // fails, the dialog still closes, just without publishing.
                if (MIAEventBusService.isRunning()) {
                    publishMessageAndDismiss();
                } else {
                   MIAEventBusService.startService(MIABundle.getInstance().getApplicationContext(), new OnServiceStartListener() {
                       @Override
                       public void onSuccess() {
                           publishMessageAndDismiss();
                       }

                       @Override
                       public void onError() {
                          dismiss();
                       }
                   });
                }
            }
        });


        // getIdentifier returns 0 when no raw resource has that name. In that case no player is
        // created and the message animation is scheduled right away instead of after playback
        // starts.
        int videoId = getContext().getResources().getIdentifier(videoToPlay, "raw", getContext().getPackageName());
        if (videoId > 0) {
            mediaPlayer = MediaPlayer.create(getContext(), videoId);
        } else {
            setupMessageWithAnimation();
        }
        // Playback starts in surfaceChanged, which runs once the surface has a size. The holder is
        // given a transparent pixel format.
        SurfaceHolder videoHolder = videoView.getHolder();
        videoHolder.setFormat(PixelFormat.TRANSPARENT);
        videoHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {

            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {
                videoView.setBackgroundColor(Color.TRANSPARENT);
                // Without a video the message animation was already started
                if (mediaPlayer == null) {
                    return;
                }
                // The display surface must be attached before start() so that frames have
                // somewhere to render.
                mediaPlayer.setDisplay(surfaceHolder);
                mediaPlayer.start();
                mediaPlayer.setLooping(false);

                // Starting the message animation here makes the payload delay count from the
                // moment playback begins.
                setupMessageWithAnimation();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

            }


        });

        titleLabel.setText(msg);
        // The video layout always parses val and ignores title; the points number and the points
        // word go into separate labels.
        float pntsFloat = Float.parseFloat(val);
        int points = (int) pntsFloat;
        pointsLabel.setText(points + "");
        pointsKindLabel.setText(getContext().getResources().getString(R.string.points));
    }

    /**
     * After delay * 1000 ms the container fades to alpha 1 over 500 ms, and 1000 ms after that
     * fade begins, the continue button fades in over 300 ms. For example, a delay of 2 starts the
     * container at 2 s and the button at 3 s. setListener(null) clears any listener left on each
     * view's shared animator.
     */
    private void setupMessageWithAnimation() {
        messageContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                messageContainer.animate().alpha(1).setDuration(500).setListener(null);
                continueButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        continueButton.animate().alpha(1).setDuration(300).setListener(null);
                    }
                }, 1000);
            }
        }, delay * 1000);
    }

    private void publishMessageAndDismiss() {
        // The notification is published before the fade. The 300 ms fade of the container then
        // ends by calling dismiss(). The container id is looked up in the video layout, the only
        // layout whose button reaches this method.
        MIAEventBusService.getInstance().publish("kMIAMainControllerDismissServiceControllerNotification", true);
        RelativeLayout container = (RelativeLayout) findViewById(R.id.container);
        container.animate().alpha(0).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }


    /**
     * Each top-level key that names one of the four views, ignoring case, has its JSON object
     * passed to MIAStyler.bindStyle, and any other key is skipped. getJSONObject throws for a
     * value that is not an object; the exception is caught per key, so the remaining keys are
     * still applied.
     */
    private void applyPopupStyle(JSONObject styles) {
        Iterator<String> iterator = styles.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key != null) {
                try {
                    if (styles.getJSONObject(key) != null) {
                        if (key.equalsIgnoreCase("titleLabel")) {
                            MIAStyler.bindStyle(getContext(), titleLabel, styles.getJSONObject(key));
                        } else if (key.equalsIgnoreCase("pointsLabel")) {
                            MIAStyler.bindStyle(getContext(), pointsLabel, styles.getJSONObject(key));
                        } else if (key.equalsIgnoreCase("pointsKindLabel")) {
                            MIAStyler.bindStyle(getContext(), pointsKindLabel, styles.getJSONObject(key));
                        } else if (key.equalsIgnoreCase("continueButton")) {
                            MIAStyler.bindStyle(getContext(), continueButton, styles.getJSONObject(key));
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }


    /**
     * The platform toast window animation is used whatever animation_tmpl holds.
     */
    private void setAnimation() {
        WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        layoutParams.windowAnimations = android.R.style.Animation_Toast;
        this.getWindow().setAttributes(layoutParams);
    }

    private void init_award_full() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.achievement_dialog_random_layout);
        titleLabel = (TextView) findViewById(R.id.titleLabel);
        pointsLabel = (TextView) findViewById(R.id.pointsLabel);
        titleLabel.setText(msg);
        float pntsFloat = Float.parseFloat(val);
        int points = (int) pntsFloat;
        pointsLabel.setText(points + " " + getContext().getResources().getString(R.string.points));
        titleLabel.setTypeface(FontManager.getInstance(getContext()).getFont("HelveticaNeue"), Typeface.ITALIC);
        pointsLabel.setTypeface(FontManager.getInstance(getContext()).getFont("HelveticaNeue"), Typeface.BOLD);
        ImageView background = (ImageView) findViewById(R.id.background);
        String imageLink = IPConstants.getKeySafely("app_std_beacon_pop_up_award_bg_image");
        // The background image is loaded as a bitmap so it can be redrawn through a circular clip
        // before being shown.
        Bitmap bitmap = BitmapLoader.getImageBitmap(imageLink, getContext());
        background.setImageBitmap(getBitmapClippedCircle(bitmap));
        setAnimation();
    }

    /**
     * Copies the bitmap into a new ARGB_8888 bitmap of the same size, drawing through a circular
     * clip so pixels outside the circle stay transparent. The center is (width / 2, height / 2)
     * and the radius is min(width, height / 2), all in integer division before the float casts.
     * For example, 200 x 100 gives center (100, 50) and radius 50. A null bitmap throws at
     * getWidth.
     */
    public static Bitmap getBitmapClippedCircle(Bitmap bitmap) {

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        final Path path = new Path();
        path.addCircle(
                (float) (width / 2)
                , (float) (height / 2)
                , (float) Math.min(width, (height / 2))
                , Path.Direction.CCW);

        final Canvas canvas = new Canvas(outputBitmap);
        canvas.clipPath(path);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return outputBitmap;
    }


    public String getUi_tmpl() {
        return ui_tmpl;
    }

    public void setUi_tmpl(String ui_tmpl) {
        this.ui_tmpl = ui_tmpl;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }

    public JSONObject getPayload() {
        return payload;
    }

    public void setPayload(JSONObject payload) {
        this.payload = payload;
    }

    public String getAnimation_tmpl() {
        return animation_tmpl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAnimation_tmpl(String animation_tmpl) {
        // Null or empty input is ignored, and the previous value, initially "zoom_animation", is
        // kept.
        if(animation_tmpl!=null && animation_tmpl.length()>0) {
            this.animation_tmpl = animation_tmpl;
        }
    }
}
