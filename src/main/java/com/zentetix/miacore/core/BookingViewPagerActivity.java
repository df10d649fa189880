/*
 * Shows a swipeable set of booking day pages with a title strip above them. onCreate reads the
 * location, day list, selected day index and access token from the launching Intent. If the Intent
 * gives no token, it uses the authentication session's token. Each onResume styles the title
 * indicator from app settings. On the first pass it also builds the pager adapter from the Intent
 * values and binds the indicator to it at the selected day; later passes only ask the existing
 * adapter to refresh. A static field gives other code the live instance.
 */
package com.zentetix.miacore.core;

import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public final class BookingViewPagerActivity extends ZenteTixActivity{
 
    // custom title indicator
    private TitlePageIndicator indicator;
   
    private HashMap<String, String> loginMap = new HashMap<String, String>(5);
    private String default_location;
    private ArrayList<String> days;
	private int selectedDay;

    private String token;
    
    /**
     * Set in onCreate so getPagerActivity() can reach the latest instance. It is cleared in
     * onDestroy while it still points at that instance.
     */
    private static BookingViewPagerActivity pagerActivity;
    private BookingViewPagerAdapter mAdapter;
    private ViewPager mPager;
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.onChannel(Channel.DEBUG, "# onCreate() " + getClass().getSimpleName());
        this.setContentView(R.layout.pageviewer_pagetitles_events, R.id.pageviewer_pagetitles_events);
     
        // Set before the instance is registered below, so getPagerActivity returns this activity
        // from this point on.
        pagerActivity = this;
                
        String title = IPConstants.getKeySafely("app_std_booking_day_selector_view_title");

	    int color = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));

	    // The text title is shown when the logo setting is absent or equals "NO" ignoring case.
	    // Any other value leaves the header as it is.
	    if( IPConstants.app_settings.containsKey("app_navbar_uses_logo") ) {
	    	if( IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0 )
	    		ableNavText(title, color);
	    }else{
	    	ableNavText(title, color);
	    }
	    
	    ActivitiesHolder.iActivities.add(pagerActivity);
	    
	    default_location = getIntent().getStringExtra("default_location");
	    days = getIntent().getStringArrayListExtra("days");
		// Falls back to page 0 when the Intent carries no index.
		selectedDay = getIntent().getIntExtra("selectedDay", 0);
	    
	    token = getIntent().getStringExtra(UserData.KEY_TOKEN);
		// The session token is read only when the Intent token is empty, so a token passed by the
		// caller takes priority.
		if (Utils.isEmpty(token) && MIAAuthenticationService.getInstance().session.hasToken()) {
			token = MIAAuthenticationService.getInstance().session.getToken();
		}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
		// Runs on every resume, not only the first, so the indicator styling is reapplied each
		// time the activity comes back to the foreground.
		this.onCreateContentView();
    }
 
    @Override
    public void onCreateContentView() {
    	
		// A NumberFormatException anywhere in this block stops the rest of this pass and is only
		// printed, which can leave the pager without an adapter until the next resume.
		try {		
			indicator = (TitlePageIndicator) findViewById(R.id.indicator);
			indicator.setBackgroundDrawable(new
            ColorDrawable(ColorParser.parseColor(IPConstants.app_settings.get("app_booking_tabs_color"))));
		indicator.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_booking_tabs_color")));
		indicator.setSelectedColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_booking_tabs_color")));
		indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Triangle);
			indicator.setFooterIndicatorHeight(10f);
			indicator.setFooterLineHeight(5);
		indicator.setFooterColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_booking_tabs_color")));

			
			// A null or empty day list leaves the pager without an adapter, so no pages are shown.
			if (days != null) {
			    if( days.size() > 0 ) {
				    mPager = (ViewPager) findViewById(R.id.pager);
				    // The adapter is built only once per pager, with the location and token read
				    // in onCreate. Later passes just notify it; they do not hand it new values.
				    if( mPager.getAdapter() == null ) {
			    	mAdapter = new BookingViewPagerAdapter(getSupportFragmentManager(), default_location, days, token);
			        mPager.setAdapter(mAdapter);			        
					
					indicator.setViewPager(mPager, selectedDay);

				    } else {
				    	mPager.getAdapter().notifyDataSetChanged();
				    }
			    }
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}// catch

    }

	public static BookingViewPagerActivity getPagerActivity() {
		return pagerActivity;
	}

	@Override
	public void ableNavText(String title, int color) {

		TextView textView = (TextView) header.findViewById(R.id.text_center);
		ImageView imageView = (ImageView) header.findViewById(R.id.logo_container);
		imageView.setVisibility(View.GONE);
		textView.setVisibility(View.VISIBLE);
		textView.setText(title);
		Typeface font = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_navbar_title_font"));
		textView.setTypeface(font);
		// Float.parseFloat throws NumberFormatException when the size setting is not a number,
		// after the font has already been applied.
		textView.setTextSize(Float.parseFloat(IPConstants.getKeySafely("app_std_navbar_title_font_size")));
		textView.setTextColor(color);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    
@Override
protected void onStop() {
	super.onStop();
}
    
@Override
protected void onStart() {
super.onStart();
}
    

    @Override
    public void onDestroy() {
		// Releases the inherited manager and ad view before the framework teardown in
		// super.onDestroy.
		if(mManager != null ){
			mManager.release();
		}
		if (mAdView != null) {
			mAdView.release();
		}
		// Cleared only when it still points at this instance, so destroying an older activity does
		// not wipe the reference to a newer one.
		if (pagerActivity == this) {
			pagerActivity = null;
		}
		super.onDestroy();
    }
    
}
// BookingViewPagerActivity
