package com.zentetix.miacore.components;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.ColorParser;

import java.util.List;

import org.json.JSONObject;

/**
 * Page dots for the pager its target_uid names (shown in the activity's paged_layout): one dot
 * per page, the current one filled; a tap on a dot moves the pager there. Colours from
 * args.page_color and args.current_page_color.
 */
public class MIAPagerIndicatorComponent extends MIABaseComponent {

    private LinearLayout dots;
    private int current = 0;

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dots = new LinearLayout(getContext());
        dots.setOrientation(LinearLayout.HORIZONTAL);
        dots.setGravity(Gravity.CENTER);
        int padding = (int) (8 * getContext().getResources().getDisplayMetrics().density);
        dots.setPadding(padding, padding, padding, padding);
        styleComponent(dots);
        return dots;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        Object titles = getDispatcher().dispatchMessage(onTargetUidRequested(), new MessageModel(null, null, "getTitles"));
        int count = titles instanceof List ? ((List<?>) titles).size() : 0;
        buildDots(count);
        ViewPager pager = getActivity() != null ? (ViewPager) getActivity().findViewById(R.id.mia_pager) : null;
        if (pager != null) {
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    select(position);
                }
            });
        }
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object data) {
        return null;
    }

    private void buildDots(int count) {
        dots.removeAllViews();
        float density = getContext().getResources().getDisplayMetrics().density;
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (8 * density), (int) (8 * density));
            params.leftMargin = params.rightMargin = (int) (4 * density);
            dot.setLayoutParams(params);
            final int page = i;
            dot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDispatcher().dispatchMessage(onTargetUidRequested(), page);
                    select(page);
                }
            });
            dots.addView(dot);
        }
        select(current);
    }

    private void select(int position) {
        current = position;
        JSONObject args = getComponent().optJSONObject("args") != null ? getComponent().optJSONObject("args") : new JSONObject();
        int pageColor = args.has("page_color") ? ColorParser.parseColor(args.optString("page_color")) : Color.LTGRAY;
        int currentColor = args.has("current_page_color") ? ColorParser.parseColor(args.optString("current_page_color")) : Color.DKGRAY;
        for (int i = 0; i < dots.getChildCount(); i++) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(i == position ? currentColor : pageColor);
            dots.getChildAt(i).setBackgroundDrawable(circle);
        }
    }
}
