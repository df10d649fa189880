/*
 * Shows a swipeable, optionally zoomable gallery of images in a ViewPager, with an "n/total"
 * counter and a scrim that darkens toward the bottom. Options are read once from the component's
 * args when the view is built. The image list and the current index arrive later through the
 * onImagesList and onImageIndex receptors. onImagesList either uses the received strings as URLs
 * or turns each name into a CDN URL, hands the result to the inner adapter and resets the counter.
 * Tapping a page fires the raw list and the tapped index back out as signals, and an index that
 * arrives before the pager exists is held until images or the ready callback come in.
 */
package com.zentetix.miacore.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.PhotoView;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.widgets.HackyViewPager;

import org.json.JSONArray;

@Receptors({
        @Receptor({"r_images_list", "onImagesList"}),
        @Receptor({"r_image_index", "onImageIndex"})
})
@Signals({
        @Signal({"s_images_list", "onImagesList"}),
        @Signal({"s_image_index", "onImageIndex"}),

})
public class MIAImageGallery extends MIABaseComponent {
    private HackyViewPager viewPager;
    private ImageGalleryAdapter imageGalleryAdapter;
    private TextView indicator;
    private View scrim;

    // The list exactly as received, before any CDN mapping; tap signals send this list, not the
    // URLs the adapter actually loads.
    private JSONArray raw_images_list = null;

    //CDN or URL
    private String images_list_type = "";
    // These option strings stay empty when args or the key is missing; where used, each is
    // compared case-insensitively against a fixed word such as "true", "false" or "aspect-fill".
    private String enable_images_zoom = "";
    private String show_scrim = "";
    private String hud_visibility = "";
    private String images_gravity = "";

    // Pending page index, with -1 meaning none; it is set only while the pager does not exist yet
    // and is reset to -1 once applied.
    private int laterPosition = -1;

    // Opacity of the dark end of the scrim, from 0 to 1; it stays 1 when images_scrim_alpha is
    // missing or not a number.
    private float scrimAlpha = 1f;

    @Override
    public boolean hasUI() {
        return true;
    }

    private FrameLayout root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        root = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.mia_image_gallery, container, false);
        viewPager = root.findViewById(R.id.view_pager);
        viewPager.setOffscreenPageLimit(0);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // During a drag, position is the page at the left edge, so when dragging from the
                // second page to the third the counter keeps showing 2/N until the third page has
                // fully arrived.
                setIndicatorPosition(position);
            }

            @Override
            public void onPageSelected(int position) {
                // Resets every loaded page to zoom 1, centred, so a page zoomed earlier is not
                // still zoomed when swiped back to; only RelativeLayout children that hold an
                // image_view are touched.
                setIndicatorPosition(position);
                int childCount = viewPager.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    // Errors are caught per child, so one failing page does not stop the rest from
                    // being reset.
                    try {
                        View childAt = viewPager.getChildAt(i);
                        if (childAt instanceof RelativeLayout) {
                            PhotoView pager_imageView = ((RelativeLayout) childAt).findViewById(R.id.image_view);
                            if (pager_imageView != null) {
                                pager_imageView.zoomTo(1.0f, 0.5f, 0.5f);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        indicator = root.findViewById(R.id.indicator);
        scrim = root.findViewById(R.id.scrim);
        // Starts with an empty list so the pager already has an adapter before any images arrive.
        imageGalleryAdapter = new ImageGalleryAdapter(getContext(), new JSONArray());
        viewPager.setAdapter(imageGalleryAdapter);

        // Each option is read in its own try, so a missing args object or key leaves that field at
        // its default instead of aborting view creation.
        try {
            images_list_type = getComponent().optJSONObject("args").optString("images_list_type");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            enable_images_zoom = getComponent().optJSONObject("args").optString("enable_images_zoom");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            show_scrim = getComponent().optJSONObject("args").optString("show_scrim");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            hud_visibility = getComponent().optJSONObject("args").optString("hud_visibility");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            images_gravity = getComponent().optJSONObject("args").optString("images_gravity");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // An empty or non-numeric value throws here, which keeps the default of 1.
            scrimAlpha = Float.parseFloat(getComponent().optJSONObject("args").optString("images_scrim_alpha"));
        } catch (
                Exception ex) {
            ex.printStackTrace();
        }

        // Example: an alpha of 0.5 gives (int) 127.5 = 127 for the alpha channel of the dark end.
        int scrimColorStart = Color.argb((int) (scrimAlpha * 255f), 0, 0, 0);
        int scrimColorEnd = Color.argb(0, 0, 0, 0);
        // The scrim is hidden only for the text "false"; an empty or any other value shows it.
        scrim.setVisibility(show_scrim != null && show_scrim.equalsIgnoreCase("false") ? View.GONE : View.VISIBLE);
        // Colours run from fully transparent at the top to the darkened colour at the bottom, so
        // only the lower part of the gallery is shaded.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{scrimColorEnd, scrimColorStart}));
        styleComponent(root);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Rebuilds the pages and sets the counter to 1/count, for example 1/0 while no images
        // exist, before telling the framework this component is ready.
        imageGalleryAdapter.notifyDataSetChanged();
        setIndicatorPosition(0);
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
        // Applies an index that came in before the pager existed, but only once there are pages to
        // move to.
        if (laterPosition != -1 && imageGalleryAdapter.getCount() > 0) {
            setViewPagerPosition(laterPosition);
            laterPosition = -1;
        }
    }

    private void onImagesList(Object sender) {
        // An empty or unknown images_list_type matches neither branch, so the list is ignored and
        // only the counter is reset.
        if (images_list_type.equalsIgnoreCase("url")) {
            // Any payload other than a JSONArray clears the gallery.
            if (sender != null && sender instanceof JSONArray) {
                raw_images_list = (JSONArray) sender;
                setImages(raw_images_list);
                setIndicatorPosition(0);
            } else {
                setImages(new JSONArray());
            }
        } else if (images_list_type.equalsIgnoreCase("cdn_image") || images_list_type.equalsIgnoreCase("image_cdn")) {
            if (sender != null && sender instanceof JSONArray) {
                raw_images_list = (JSONArray) sender;
                JSONArray mappedImages = new JSONArray();
                for (int i = 0; i < raw_images_list.length(); i++) {
                    String item = raw_images_list.optString(i);

                    // Example: with base_cdn "B", user id "U", a 1080-pixel-wide screen and item
                    // "a.jpg", this builds "BU/1080x0/a.jpg".
                    String mappedItem = IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id) + "/" + getResources().getDisplayMetrics().widthPixels + "x0/" + item;

                    try {
                        mappedImages.put(mappedItem);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                setImages(mappedImages);
                setIndicatorPosition(0);
            } else {
                setImages(new JSONArray());
            }
        }
        setIndicatorPosition(0);
    }

    // Replaces the adapter's list; because getItemPosition returns POSITION_NONE,
    // notifyDataSetChanged rebuilds every page instead of reusing old ones.
    private void setImages(JSONArray images) {
        imageGalleryAdapter.setImages(images);
        imageGalleryAdapter.notifyDataSetChanged();

        if (laterPosition != -1) {
            setViewPagerPosition(laterPosition);
            laterPosition = -1;
        }
    }

    private void onImageIndex(Object sender) {
        if (sender == null) {
            return;
        }
        // The index is parsed from the sender's text, so both 3 and "3" move to the fourth page;
        // non-numeric text throws NumberFormatException.
        int onlyPosition = Integer.parseInt(sender.toString());
        setViewPagerPosition(onlyPosition);
        setIndicatorPosition(onlyPosition);
    }

    // Jumps without animation; before onCreateView the pager is null, so the index is stored for
    // onComponentsReady or the next setImages.
    private void setViewPagerPosition(int index) {
        if (viewPager != null) {
            viewPager.setCurrentItem(index, false);
        } else {
            laterPosition = index;
        }
    }

    private void setIndicatorPosition(int position) {
        if (indicator != null) {
            // Shows a 1-based position over the count; for example, index 2 of 5 images shows
            // "3/5".
            indicator.setText((position + 1) + "/" + imageGalleryAdapter.getCount());
        }
    }

    @Override
    public Object onMessageReceived(String sender_uid, String message_id, Object message) {
        // Direct messages are not handled; this component acts only through its receptors.
        return null;
    }


    // Builds one page per string in images, each a PhotoView loaded by Glide and configured from
    // the outer component's zoom and gravity options.
    class ImageGalleryAdapter extends PagerAdapter {
        private Context context;
        private JSONArray images;
        private LayoutInflater inflater;

        public ImageGalleryAdapter(Context context, JSONArray images) {
            this.context = context;
            this.images = images;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object removed is the page view itself, because instantiateItem returns that
            // view as the page key.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return images.length();
        }

        /**
         * A null list is replaced by an empty one, so getCount always has an array to measure.
         */
        public void setImages(JSONArray images) {
            if (images == null) {
                this.images = new JSONArray();
            } else {
                this.images = images;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View imageLayout = inflater.inflate(R.layout.mia_image_gallery_item, container, false);
            PhotoView pager_imageView = imageLayout.findViewById(R.id.image_view);
            // Zoom is enabled only when enable_images_zoom is "true", and the zoomTo call starts a
            // new page at scale 1, centred.
            pager_imageView.setZoomable(hasZoom());
            if (hasZoom()) {
                pager_imageView.zoomTo(1.0f, 0.5f, 0.5f);
            }
            // "aspect-fill" fills the whole page and crops the image; any other value keeps the
            // whole image visible, sized to its width and centred.
            if (images_gravity.equalsIgnoreCase("aspect-fill")) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                pager_imageView.setLayoutParams(layoutParams);
                pager_imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                pager_imageView.setLayoutParams(layoutParams);
                pager_imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            }

            pager_imageView.setAllowParentInterceptOnEdge(true);
            // position is final, so each page's listener reports its own index when tapped.
            pager_imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // send the raw images list
                    fireSignal("onImagesList", raw_images_list);

                    // send the tapped index
                    fireSignal("onImageIndex", position);
                }
            });
            if (images.optString(position) != null) {
                // Each page starts loading its URL when it is created.
                Glide.with(context).load(images.optString(position)).into(pager_imageView);
            }
            container.addView(imageLayout, 0);
            return imageLayout;
        }

        private boolean hasZoom() {
            return enable_images_zoom != null && enable_images_zoom.equalsIgnoreCase("true");
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every page as stale, which is what makes notifyDataSetChanged recreate all
            // pages after setImages.
            return POSITION_NONE;
        }
    }
}
