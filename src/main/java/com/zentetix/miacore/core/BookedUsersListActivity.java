/*
 * Lists the users booked on a class from a remote call and stores nothing. listUrl builds the
 * request from the "instance_id" extra and the session token. onRows forwards the rows to
 * populateListView, which shows either the "nodata" state or an adapter that binds name, city and
 * avatar for each user. offlineListView shows the "nonet" state instead.
 */
package com.zentetix.miacore.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.utils.Utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The other users booked on a class (extra instance_id): avatar with a border by gender, name and
 * city. Needs the network; the list is not stored.
 */
public final class BookedUsersListActivity extends RemoteListActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTableHeaderTitle("scheduler");
        onCreateContentView();
    }

    @Override
    protected void onRows(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows) {
        // A null result becomes an empty list, so the no-data message shows instead of a failure.
        populateListView(rows != null ? rows : new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>());
    }

    @Override
    protected String listUrl(AsyncTask task) {
        // Without a session token the token parameter is sent empty. The instance_id extra is
        // appended unencoded; if it is absent, string concatenation writes "null".
        String token = MIAAuthenticationService.getInstance().session.hasToken()
                ? MIAAuthenticationService.getInstance().session.getToken() : "";
        return task.getBaseUrl("getbookedusers") + "&instance_id=" + getIntent().getStringExtra("instance_id") + "&token=" + token;
    }

    @Override
    public void offlineListView() {
        handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
    }

    @Override
    public void populateListView(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows) {
        // An empty list shows the "nodata" message and leaves the list view untouched.
        if (rows.isEmpty()) {
            handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
            return;
        }
        // Hides any earlier offline or no-data message before the list is shown.
        offlineBody.setVisibility(View.GONE);
        mListView.setAdapter(new ArrayAdapter<ConcurrentHashMap<String, String>>(this, getRowLayout(), rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row when there is one, so every field below must be set on
                // each call to clear old values.
                View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(getRowLayout(), parent, false);
                ConcurrentHashMap<String, String> user = getItem(position);
                ((TextView) row.findViewById(R.id.title)).setText(Utils.capitalizeFirstLetters(Utils.isNotEmpty(user.get("name")) ? user.get("name") : ""));
                ((TextView) row.findViewById(R.id.subtitle)).setText(Utils.isNotEmpty(user.get("city")) ? user.get("city") : "");
                CircularImageView avatar = (CircularImageView) row.findViewById(R.id.user_image);
                // The tag always records the URL this row now shows, including an empty one, so a
                // recycled row never keeps a previous user's URL.
                avatar.setTag(user.get("image_url"));
                if (Utils.isNotEmpty(user.get("image_url"))) {
                    avatar.setVisibility(View.VISIBLE);
                    // Loads the avatar asynchronously into the view, passing the user's gender.
                    new LoadImageForBookedUser(BookedUsersListActivity.this, 3, user.get("gender"), true).execute(avatar);
                } else {
                    // INVISIBLE rather than GONE keeps the avatar's space, so text lines up with
                    // rows that have one.
                    avatar.setVisibility(View.INVISIBLE);
                }
                return row;
            }
        });
        mListView.setVisibility(View.VISIBLE);
    }

    @Override
    public int getRowLayout() {
        return R.layout.booked_users_list_row;
    }
}
