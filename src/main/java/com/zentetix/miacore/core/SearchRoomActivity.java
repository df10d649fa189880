/*
 * Room-search form: the user picks a city, check-in and check-out days and a guest count, then the
 * form opens HotelListActivity with those values as extras. onCreate builds everything in
 * onCreateContentView, which binds views, wires click handlers, sets default dates through
 * initCalendar and applies fonts. The chosen dates are kept only as Calendar tags on the two
 * day-label views. updateCheckin and updateCheckout write those tags, and the search button and
 * the date-picker handlers read them back. Tapping the city field opens SearchRoomViewActivity,
 * whose returned title fills the field, and one DatePicker serves both dates by swapping its
 * listener before each show.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.zentetix.miacore.R;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class SearchRoomActivity extends ZenteTixActivity {
    /**
     * One picker shared by both date containers. The container tapped last sets which listener it
     * calls.
     */
    private DatePicker calendar;

    private LinearLayout checkin_container,checkout_container;
    private TextView checkin_day_label,checkin_day_number,checkin_month_name,checkout_month_name,checkout_day_number,checkout_day_label;

    private TextView checkin_label,checkout_label,person_label,person_count_display,title;
    private EditText search_view;
    private Button person_plus,person_minus,search_btn;

    private String controller_args;
    private ImageView search_icon;
    private HashMap<String, Object> values;


    // /////////////////////////////////////////////////////////////////////
    //
    // SYSTEM relation
    //
    // /////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateContentView();
    }



    // /////////////////////////////////////////////////////////////////////
    //
    // PUBLIC callback
    //
    // /////////////////////////////////////////////////////////////////////
    @Override
    public void onCreateContentView() {
        setContentView(R.layout.search_room_layout, R.id.container);
        hideProgressDialog();

        calendar                = new DatePicker(this,null);

        title                   = (TextView) findViewById(R.id.title);
        checkin_label           = (TextView) findViewById(R.id.checkin_label);
        checkout_label          = (TextView) findViewById(R.id.checkout_label);
        person_label            = (TextView) findViewById(R.id.personLabel);

        search_view             = (EditText) findViewById(R.id.search);
        search_icon             = (ImageView)findViewById(R.id.search_icon);

        IconDrawable iconDrawable = new IconDrawable(mContext, FontAwesomeIcons.fa_search);
        iconDrawable.color(ColorParser.parseColor("9a9a9a"));
        search_icon.setImageDrawable(iconDrawable);
        // Requires the launching intent to carry extras. Without them getExtras returns null and
        // this line throws.
        controller_args         = getIntent().getExtras().getString("controller_args");


        search_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses request code 100. onActivityResult accepts the reply based on the result
                // code.
                Intent searchView = new Intent(SearchRoomActivity.this,SearchRoomViewActivity.class);
                startActivityForResult(searchView,100);
            }
        });

        checkin_container       = (LinearLayout) findViewById(R.id.checkin_container);
        checkout_container      = (LinearLayout) findViewById(R.id.checkout_container);
        checkin_day_label       = (TextView) findViewById(R.id.checkin_day_label);
        checkin_day_number      = (TextView) findViewById(R.id.checkin_day_number);
        checkin_month_name      = (TextView) findViewById(R.id.checkin_month_name);
        checkout_day_label      = (TextView) findViewById(R.id.checkout_day_label);
        checkout_day_number     = (TextView) findViewById(R.id.checkout_day_number);
        checkout_month_name     = (TextView) findViewById(R.id.checkout_month_name);

        person_minus            = (Button) findViewById(R.id.personMinus);
        person_plus             = (Button) findViewById(R.id.personPlus);
        person_count_display    = (TextView) findViewById(R.id.personCountDisplay);

        person_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                subPerson();
            }
        });

        person_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addPerson();
            }
        });

        search_btn              = (Button) findViewById(R.id.search_btn);
        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Reads the Calendar tags set by updateCheckin and updateCheckout. Dates are
                // checked before the city, so when both are wrong only the date error appears.
                if(!isValidDate((Calendar) checkin_day_label.getTag(),(Calendar)checkout_day_label.getTag())){
                    showDatePickerError();
                    return;
                }

                String city = search_view.getText().toString();
                if(city == null || city.length() == 0){
                    showCityPickerError();
                    return;
                }

                Calendar checkInDay = (Calendar) checkin_day_label.getTag();
                Calendar checkOutDay = (Calendar) checkout_day_label.getTag();

                // Calendar months are zero-based, hence the +1. A single digit gets a leading
                // zero, so month index 2 becomes "03".
                String beginMonth = String.valueOf(checkInDay.get(Calendar.MONTH) + 1);
                if(beginMonth.length() == 1)
                {
                    beginMonth = "0" + beginMonth;
                }

                String endMonth = String.valueOf(checkOutDay.get(Calendar.MONTH) + 1);

                if(endMonth.length() == 1)
                {
                    endMonth = "0" + endMonth;
                }

                // The day of month is not padded: month index 2, day 5 of year Y gives Y-03-5.
                String checkInDate      = checkInDay.get(Calendar.YEAR) + "-" + beginMonth + "-" + checkInDay.get(Calendar.DAY_OF_MONTH);
                String checkOutDate     = checkOutDay.get(Calendar.YEAR) + "-" + endMonth + "-" + checkOutDay.get(Calendar.DAY_OF_MONTH);

                // The guest count is sent as the displayed text, not as a number.
                String person = person_count_display.getText().toString();
                Intent searchRoom = new Intent(mContext,HotelListActivity.class);
                searchRoom.putExtra("city",city);
                searchRoom.putExtra("network","myroomnetwork");
                searchRoom.putExtra("checkin_date",checkInDate);
                searchRoom.putExtra("checkout_date",checkOutDate);
                searchRoom.putExtra("pax",person);

                startActivity(searchRoom);
            }
        });

        checkin_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set again on each tap so that the shared picker sends its selection to check-in.
                calendar.setOnSelectedDateListener(new DatePicker.OnSelectedDateListener() {
                    @Override
                    public void onSelectedDate(Calendar date) {
                        updateCheckin(date);
                        // Cloned because add changes the Calendar in place; without the copy the
                        // check-in tag would also move forward two days. Picking a check-in always
                        // resets check-out to two days later and replaces any earlier check-out.
                        Calendar checkout = (Calendar) date.clone();
                        checkout.add(Calendar.DAY_OF_YEAR,2);
                        updateCheckout(checkout);
                    }
                });
                // Opens the picker on the check-in day currently chosen.
                calendar.setStartDate((Calendar) checkin_day_label.getTag());
                calendar.show();
            }
        });
        checkout_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                calendar.setOnSelectedDateListener(new DatePicker.OnSelectedDateListener() {
                    @Override
                    public void onSelectedDate(Calendar date) {
                        // Only check-out changes here. A check-out that is not after check-in is
                        // caught when the user searches.
                        updateCheckout(date);
                    }
                });
                calendar.setStartDate((Calendar) checkout_day_label.getTag());
                calendar.show();
            }
        });


        // Must come after the view lookups above, because it writes into those views and sets the
        // tags that the search handler reads.
        initCalendar();
        applySettings();
    }

    // /////////////////////////////////////////////////////////////////////
    //
    // PRIVATE METHOD
    //
    // /////////////////////////////////////////////////////////////////////

    private void applySettings(){

        FontManager fontManager         = FontManager.getInstance(mContext);
        fontManager.getFont("HelveticaNeue-Italic.otf");
        Typeface fontLightLight         = fontManager.getFont("HelveticaNeue-LightLight.otf");
        Typeface fontLightRegular       = fontManager.getFont("HelveticaNeue-LightRegular.otf");
        Typeface fontLightMedium        = fontManager.getFont("HelveticaNeue-LightMedium.otf");

        title.setTypeface(fontLightLight);
        search_view.setTypeface(fontLightLight);

        checkin_label.setTypeface(fontLightLight);
        checkout_label.setTypeface(fontLightLight);

        checkin_day_label.setTypeface(fontLightRegular);
        checkout_day_label.setTypeface(fontLightRegular);

        checkin_month_name.setTypeface(fontLightRegular);
        checkout_month_name.setTypeface(fontLightRegular);

        checkin_day_number.setTypeface(fontLightMedium);
        checkout_day_number.setTypeface(fontLightMedium);

        person_label.setTypeface(fontLightLight);
        person_count_display.setTypeface(fontLightLight);
        person_plus.setTypeface(fontLightLight);
        person_minus.setTypeface(fontLightLight);

        search_btn.setTypeface(fontLightLight);
    }

    /**
     * Keeps the count at 1 or more. Example: display 2 gives count 1, which is shown and gives
     * minus the disabled background. Display 1 gives 0, which is not shown, so the value stays 1.
     * The disabled look is only a background; the button still responds to clicks and relies on
     * these checks.
     */
    private void subPerson(){

        int count = Integer.parseInt(person_count_display.getText().toString()) - 1;
        if(count > 0){
            person_count_display.setText(String.valueOf(count));
            person_plus.setBackgroundResource(R.drawable.person_btn_normal);
        }
        if(count < 2){
            person_minus.setBackgroundResource(R.drawable.person_btn_disabled);
        }
    }

    private void addPerson(){
        // Keeps the count at 99 or less: from 99 the count would be 100, so the display stays 99
        // and plus gets the disabled background instead.
        int count = Integer.parseInt(person_count_display.getText().toString()) + 1;
        if(count < 100){
            person_count_display.setText(String.valueOf(count));
            person_minus.setBackgroundResource(R.drawable.person_btn_normal);
        }
        else {
            person_plus.setBackgroundResource(R.drawable.person_btn_disabled);
        }
    }

    /**
     * Strictly later, so equal instants fail. Both Calendars carry a time of day as well as a
     * date, because initCalendar starts from the current moment.
     */
    private boolean isValidDate(Calendar start,Calendar end){

        Date startDate = start.getTime();
        Date endDate   = end.getTime();
        return endDate.after(startDate);
    }



    private void initCalendar(){
        // Defaults are check-in today and check-out two days later. Each gets its own Calendar, so
        // changing one does not affect the other.
        Calendar checkin = Calendar.getInstance(Locale.getDefault());
        updateCheckin(checkin);
        Calendar checkout = Calendar.getInstance(Locale.getDefault());
        checkout.add(Calendar.DAY_OF_YEAR,2);
        updateCheckout(checkout);
    }

    /**
     * Show calendar error for user to know they need to choose correct begin-end date
     */
    private void showDatePickerError(){
        showErrorDialog(mContext.getString(R.string.book_room_check_date));
    }
    private void showCityPickerError(){
        showErrorDialog(mContext.getString(R.string.book_room_missing_city));
    }

    /**
     * Stores the given Calendar object itself as the tag, so any later change to that object also
     * changes the stored check-in. Day and month names are upper-cased in the default locale.
     */
    private void updateCheckin(Calendar checkin){
        String day = checkin.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        checkin_day_label.setText(day.toUpperCase());

        String month = checkin.getDisplayName(Calendar.MONTH, Calendar.LONG ,Locale.getDefault());
        checkin_month_name.setText(month.toUpperCase());

        checkin_day_number.setText(String.valueOf(checkin.get(Calendar.DATE)));

        checkin_day_label.setTag(checkin);
    }
    /**
     * Same as updateCheckin, but for the check-out views and tag.
     */
    private void updateCheckout(Calendar checkout){

        String day = checkout.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        checkout_day_label.setText(day.toUpperCase());

        String month = checkout.getDisplayName(Calendar.MONTH, Calendar.LONG ,Locale.getDefault());
        checkout_month_name.setText(month.toUpperCase());

        checkout_day_number.setText(String.valueOf(checkout.get(Calendar.DATE)));

        checkout_day_label.setTag(checkout);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Tests the result code for 100 and ignores the request code. The returned title replaces
        // the city text only when it is present.
        if (resultCode == 100){

            if(data != null){
                String description = data.getExtras().getString("title");
                if(description != null)
                    search_view.setText(description);
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
