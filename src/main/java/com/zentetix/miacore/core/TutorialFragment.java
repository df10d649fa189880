/*
 * Builds one tutorial page in code: a vertical, centred LinearLayout with 16 dp padding holding an
 * optional image and, unless the type is "image", a title and a subtitle. The four setters must be
 * called before the view is created. The values are saved in onSaveInstanceState and read back in
 * onCreate so a recreated fragment shows the same page. The image comes from ImageManager's stored
 * images when found, otherwise LazyImageView loads it.
 */
package com.zentetix.miacore.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * One tutorial page: its image (a settings image key, else an image URL), its text and its
 * subtitle, centred one under the other. A page of type "image" shows the image alone, filling
 * the page.
 */
public class TutorialFragment extends Fragment {

    private String tutorial_type;
    private String text_s;
    private String subtitle_s;
    private String image_s;

    public void setTutorial_type(String tutorial_type) {
        this.tutorial_type = tutorial_type;
    }

    public void setText_s(String text_s) {
        this.text_s = text_s;
    }

    public void setSubtitle_s(String subtitle_s) {
        this.subtitle_s = subtitle_s;
    }

    public void setImage_s(String image_s) {
        this.image_s = image_s;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated fragment has not had its setters called, so the saved values fill the null
        // fields. A new fragment gets a null bundle and keeps what the setters stored.
        if (savedInstanceState != null) {
            tutorial_type = savedInstanceState.getString("tutorial_type");
            text_s = savedInstanceState.getString("text_s");
            subtitle_s = savedInstanceState.getString("subtitle_s");
            image_s = savedInstanceState.getString("image_s");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tutorial_type", tutorial_type);
        outState.putString("text_s", text_s);
        outState.putString("subtitle_s", subtitle_s);
        outState.putString("image_s", image_s);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The type is matched ignoring case, so "Image" also counts, and a null type means a
        // normal page.
        boolean imageOnly = "image".equalsIgnoreCase(tutorial_type);
        LinearLayout page = new LinearLayout(getActivity());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        page.setPadding(padding, padding, padding, padding);

        // No image view is added when image_s is null or empty.
        if (image_s != null && image_s.length() > 0) {
            LazyImageView image = new LazyImageView(getActivity());
            // An image-only page crops the image to fill the whole page. Otherwise the whole image
            // fits, and adjustViewBounds lets its height follow its aspect ratio inside the
            // wrap-content height.
            image.setScaleType(imageOnly ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            image.setAdjustViewBounds(!imageOnly);
            // A stored bitmap is shown at once, and image_s goes to loadImage only when none is
            // found.
            Bitmap stored = new ImageManager(getActivity()).getImageF(image_s);
            if (stored != null) {
                image.setImageBitmap(stored);
            } else {
                image.loadImage(image_s, true);
            }
            page.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    imageOnly ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // An image-only page ignores text_s and subtitle_s even when they are set.
        if (!imageOnly) {
            // The title is 22 sp above a 16 sp subtitle, and each is skipped when empty.
            addText(page, text_s, 22);
            addText(page, subtitle_s, 16);
        }
        return page;
    }

    private void addText(LinearLayout page, String text, float size) {
        if (text == null || text.length() == 0) {
            return;
        }
        TextView view = new TextView(getActivity());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.DKGRAY);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        // An 8 dp top padding separates each text from the view above it.
        view.setPadding(0, (int) (8 * getResources().getDisplayMetrics().density), 0, 0);
        page.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
