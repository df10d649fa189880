/*
 * Builds one page of the share panel in code: a vertical stack of rows, each split into equal
 * cells and filled in order with the targets set on it. The setters configure rows, columns,
 * targets and the listener, and they must run before the view is created, since onCreateView reads
 * them once. Tapping a filled cell passes its target to the listener, and onViewCreated tells the
 * listener the page is built.
 */
package com.zentetix.miacore.social;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zentetix.miacore.R;

import java.util.ArrayList;

/**
 * One page of share targets: a grid of rows x columns cells, each the target's icon and label.
 * Tells the panel once it is built, and which target was tapped.
 */
public class SharePageFragment extends Fragment {

    /**
     * Defaults to a single cell; rows times columns caps how many targets show, and targets beyond
     * that are not drawn.
     */
    private int rows = 1;
    private int columns = 1;
    private int pageIndex;
    private ArrayList<ResolveInfo> resolveInfos = new ArrayList<>();
    private SharePageFragmentInterface sharePageFragmentInterface;

    /**
     * The arguments stay an empty bundle; the page's data lives only in the fields the setters
     * fill.
     */
    public static SharePageFragment newInstance() {
        SharePageFragment fragment = new SharePageFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setResolveInfos(ArrayList<ResolveInfo> resolveInfos) {
        this.resolveInfos = resolveInfos != null ? resolveInfos : new ArrayList<ResolveInfo>();
    }

    public void setSharePageFragmentInterface(SharePageFragmentInterface sharePageFragmentInterface) {
        this.sharePageFragmentInterface = sharePageFragmentInterface;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PackageManager pm = getActivity().getPackageManager();
        LinearLayout grid = new LinearLayout(getActivity());
        grid.setOrientation(LinearLayout.VERTICAL);
        int iconWidth = getResources().getDimensionPixelSize(R.dimen.share_panel_icon_width);
        int iconHeight = getResources().getDimensionPixelSize(R.dimen.share_panel_icon_height);
        for (int r = 0; r < rows; r++) {
            LinearLayout row = new LinearLayout(getActivity());
            row.setOrientation(LinearLayout.HORIZONTAL);
            // A height of 0 with weight 1 shares the page height equally between rows.
            grid.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            for (int c = 0; c < columns; c++) {
                // Targets fill the grid row by row: with 4 columns, row 1 column 2 shows target
                // 1*4+2 = 6.
                int index = r * columns + c;
                LinearLayout cell = new LinearLayout(getActivity());
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.CENTER);
                // A width of 0 with weight 1 splits the row equally, and empty cells are still
                // added so a short last page keeps the grid's shape.
                row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
                // Cells past the last target stay blank and get no click listener; with 2 rows of
                // 4 and 5 targets, cells 5 to 7 are blank.
                if (index >= resolveInfos.size()) continue;
                // Declared final so the click listener captures this cell's own target.
                final ResolveInfo info = resolveInfos.get(index);
                ImageView icon = new ImageView(getActivity());
                TextView label = new TextView(getActivity());
                label.setGravity(Gravity.CENTER);
                label.setMaxLines(1);
                label.setEllipsize(TextUtils.TruncateAt.END);
                // The builtin SDK entry gets a fixed label and no icon image in place of what the
                // package manager would load.
                if (isBuiltinFacebook(info)) {
                    label.setText("Facebook");
                } else {
                    icon.setImageDrawable(info.loadIcon(pm));
                    label.setText(info.loadLabel(pm));
                }
                cell.addView(icon, new LinearLayout.LayoutParams(iconWidth, iconHeight));
                cell.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (sharePageFragmentInterface != null) sharePageFragmentInterface.onIntentClicked(info);
                    }
                });
            }
        }
        return grid;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has returned the grid, so the listener is told only once the
        // cells exist.
        if (sharePageFragmentInterface != null) sharePageFragmentInterface.onFragmentLoaded();
    }

    /**
     * Package-private and static so SharePanel.dispatch chooses the sharer with the same test. All
     * four conditions must hold, so an ordinary entry from the same package with a named activity
     * does not match.
     */
    static boolean isBuiltinFacebook(ResolveInfo info) {
        return info.activityInfo != null && info.activityInfo.applicationInfo != null
                && info.activityInfo.applicationInfo.uid == PackageRetriever.SDK_BUILTIN_FACEBOOK_CODE
                && PackageRetriever.FACEBOOK_PACKAGE.equals(info.activityInfo.packageName)
                && TextUtils.isEmpty(info.activityInfo.name);
    }
}
