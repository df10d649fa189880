/*
 * Displays one image inside a transparent, flat CardView and fires a tap signal with the ImageView
 * when it is clicked. The ImageView is hidden after styling and becomes visible only when an image
 * is set. Images arrive as a Drawable or Bitmap through setImage, as encoded bytes through
 * setDataImage, as a name through setImageWithResourceName, or as a Bitmap in a "setImage"
 * message. When all components are ready, an "image" or "setting_image" arg is resolved by name in
 * the same way, and the click listener is attached.
 */
package com.zentetix.miacore.components;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.BitmapLoader;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

@Receptors({
        @Receptor({"r_image", "setImage"}),
        @Receptor({"image_view.set_image", "setImage"}),
        @Receptor({"image_view.set_data_image", "setDataImage"}),
        @Receptor({"r_resource_name", "setImageWithResourceName"}),
})
@Signals({
        @Signal({"s_tap", "tap"})
})
public class MIAImageViewComponent extends MIABaseComponent {

    private CardView cardView;
    private ImageView imageView;
    // Holds the last message received; the UI runnable works on its own copy.
    private MessageModel request;
    // Holds the most recent bitmap decoded by setDataImage.
    private Bitmap bitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        cardView = new CardView(getContext());

        ViewGroup.LayoutParams cvParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        cardView.setLayoutParams(cvParams);
        // A transparent card with no elevation adds no visible frame, and clipping is turned off
        // so child drawing is not cut at the card's bounds.
        cardView.setCardBackgroundColor(Color.TRANSPARENT);
        cardView.setCardElevation(0);
        cardView.setMaxCardElevation(0);
        cardView.setClipChildren(false);
        cardView.setClipToPadding(false);

        imageView = new ImageView(getContext());
        imageView.setTag("imageView");
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(layoutParams);
        // Keeps the image's aspect ratio when the view sizes itself to it.
        imageView.setAdjustViewBounds(true);

        cardView.addView(imageView);
        return cardView != null ? cardView : new View(getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Styling runs once both views exist; the image is then hidden until content arrives, so
        // an empty component shows nothing.
        styleComponent(cardView); // styling done by the styling engine
        styleComponent(imageView); // styling done by the styling engine

        imageView.setVisibility(View.GONE);
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String sender_uid, String message_id, Object message) {
        request = new MessageModel();
        if (message instanceof MessageModel) {
            request = (MessageModel) message;
        }
        if (request.getTrigger_event().equalsIgnoreCase("setImage")) {
            // Copied to a final local so that a later message replacing the request field cannot
            // change what this runnable shows.
            final MessageModel req = request;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The view is shown before the payload is checked, so a message without a
                    // Bitmap still makes it visible.
                    imageView.setVisibility(View.VISIBLE);
                    if (req.getMessage() != null) {
                        Object image = req.getMessage();
                        if (image instanceof Bitmap) {
                            imageView.setImageBitmap((Bitmap) req.getMessage());
                        }
                    }
                }
            });
        }

        return null;
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public void onComponentsReady() {
        JSONObject args = getComponent().optJSONObject("args");
        // A missing "image" key yields null and falls back to "setting_image"; if both are
        // missing, no image is set.
        String image = args.optString("image", null);
        if (image == null) {
            image = args.optString("setting_image", null);
        }
        if (image != null) {
            setImageWithResourceName(image);
        }
        // The listener is attached here rather than at view creation, so taps fire only after all
        // components are ready.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireSignal("tap", imageView);
            }
        });
    }

    private void setImageWithResourceName(Object sender) {
        if (sender != null) {
            String msg = sender.toString();
            // Empty names are ignored.
            if (msg != null && !msg.equalsIgnoreCase("") && msg.length() > 0) {
                Drawable drawable = null;

                try {
                    // First tries the image stored under the value IPConstants gives for the name;
                    // a failure is logged and falls through to the app's drawable resources.
                    drawable = BitmapLoader.getImage(IPConstants.getKeySafely(msg), getActivity());
                } catch (
                        Exception ex) {
                    ex.printStackTrace();
                }
                if (drawable == null) {
                    try {
                        // getIdentifier returns 0 when no drawable has that name, so only a
                        // positive id is loaded; for example, "logo" resolves only if a drawable
                        // named logo exists.
                        int resourceId = getContext().getApplicationContext().getResources().getIdentifier(msg, "drawable", getContext().getPackageName());
                        if (resourceId > 0) {
                            drawable = getContext().getResources().getDrawable(resourceId);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // When neither source knows the name, the current image is left unchanged.
                if (drawable != null) {
                    this.setImage(drawable);
                }
            }
        }
    }

    // Accepts only a Drawable or a Bitmap; null and other types are ignored. Both branches post
    // the change to the UI thread, so this can be called from any thread.
    private void setImage(Object bitmap) {
        if (bitmap != null) {
            if (bitmap instanceof Drawable) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageDrawable((Drawable) bitmap);
                    }
                });
                return;
            }

            if (bitmap instanceof Bitmap) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageBitmap((Bitmap) bitmap);
                    }
                });
            }
        }
    }

    private void setDataImage(Object sender) {
        if (sender != null) {
            // Only byte arrays are handled; decodeByteArray returns null for bytes it cannot
            // decode, which leaves the view unchanged.
            if (sender instanceof byte[]) {
                byte[] imgBytes = (byte[]) sender;
                try {
                    bitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                } catch (Exception dx) {
                    bitmap = null;
                }
                if (bitmap != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        }
    }
}
