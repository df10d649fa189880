/*
 * Feeds a pager with one ImageView per page, created when the pager asks for it and removed when
 * the page is destroyed. Each page loads its URL with Glide, cropped to fill. A tap opens the
 * full-screen pager with the whole names list and the tapped index as "position". mUrls alone sets
 * the page count, so mNames must line up with it index by index.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * The picture pager of a detail: each page shows a thumbnail URL; a tap opens
 * PhotoGalleryViewPagerActivity on the image names at that page.
 */
public class PhotoViewPagerAdapter extends PagerAdapter {
    private final Context mContext;
    private final ArrayList<String> mUrls;
    private final ArrayList<String> mNames;

    public PhotoViewPagerAdapter(Context context, ArrayList<String> urls, ArrayList<String> names) {
        this.mContext = context;
        this.mUrls = urls;
        this.mNames = names;
    }

    @Override
    public int getCount() {
        // A null URL list gives no pages.
        return mUrls == null ? 0 : mUrls.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(mContext).load(mUrls.get(position)).placeholder(ImageUtils.getAppIcon(mContext)).into(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PhotoGalleryViewPagerActivity.class);
                intent.putStringArrayListExtra("imageList", mNames);
                // The full-screen pager opens at this index of its own name list. By its own rules
                // it stays on the first page for 0 or for an index outside that list.
                intent.putExtra("position", position);
                mContext.startActivity(intent);
            }
        });
        // The page must add its view here. The same view is returned as the page key, which
        // isViewFromObject compares by identity.
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
