/*
 * Shows a set of locations as pins on a map screen. onCreateContentView collects rows into ds_data
 * from one row built from the intent extras, from rows of another table filtered by category when
 * a table extra names one, and from a list left in ObjectStore under "ds_data". If any row's
 * "class" is LocationsListActivity, tapping a pin opens a detail screen filled with that row's
 * values. Rows for which MIADefaultLocationBinder finds a location become pins, and the map view
 * is then created, initialised and added to map_layout, together with a re-centre button and a
 * location permission request.
 */
package com.zentetix.miacore.core;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.policies.MIABaseBindingLocation;
import com.zentetix.miacore.components.policies.MIADefaultLocationBinder;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class LocationsOnMapActivity extends ZenteTixActivity
{

    private ArrayList<HashMap<String, Object>> ds_data = new ArrayList<HashMap<String, Object>>();
    private boolean isLocationsList = false;
    private MIAMapView mapView = null;

    /**
     * All setup steps share one try, so if onCreateContentView throws, setLeftMenu and
     * hideProgressDialog are skipped and the exception is only printed.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        try
        {

            setContentView( R.layout.locations_on_map, R.id.map_layout );

            onCreateContentView();

            setLeftMenu();

            hideProgressDialog();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }


    }

    @Override
    public void onCreateContentView()
    {
        mapView = new MIAMapView( getActivity() );

        ds_data = new ArrayList<HashMap<String, Object>>();
        try
        {
            JSONObject jsonObject = new JSONObject();

            // The intent row is added before any other source, so it is index 0 of ds_data; a
            // failure while building it skips only that row.
            jsonObject.put( "lat", Utils.getBundleValue( getIntent(), "lat" ) );
            jsonObject.put( "lng", Utils.getBundleValue( getIntent(), "lng" ) );
            jsonObject.put( "name", Utils.getBundleValue( getIntent(), "name" ) );
            jsonObject.put( "title", Utils.getBundleValue( getIntent(), "title" ) );
            jsonObject.put( "image", Utils.getBundleValue( getIntent(), "image" ) );
            jsonObject.put( "address", Utils.getBundleValue( getIntent(), "address" ) );

            ds_data.add( JSONUtils.JSONObjectToHashMap( jsonObject ) );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        ObjectStore objectStore = new ObjectStore(this);

        // A list of another table (events, news) sends its table and category: its stored rows are the pins.
        String table = getIntent().getStringExtra( "table" );
        if ( table != null && !table.trim().equalsIgnoreCase( QueryFactory.TABLE_NAME_LOCATIONS ) )
        {
            // Removing the stored list here means the ObjectStore branch below finds nothing, so
            // the pins are the intent row plus the table rows. Example: a table extra of " events
            // " is trimmed, compared case-insensitively with the locations table name, and then
            // read with the category extra.
            objectStore.remove( "ds_data" );
            android.database.Cursor rows = SQLiteHelper.getInstance( this ).select( table.trim(), "category", getIntent().getStringExtra( "category" ) );
            for ( java.util.Map<String, String> row : Utils.converter( rows ) )
                ds_data.add( new HashMap<String, Object>( row ) );
            rows.close();
        }

        if(objectStore.contains("ds_data"))
        {
            final ArrayList<Object> obj_list = objectStore.get( "ds_data", ArrayList.class );

            for(int i = 0; i < obj_list.size(); i++){
                // Stored entries may be plain HashMaps or Gson LinkedTreeMaps, which are
                // converted; elements of any other type are skipped.
                if(obj_list.get( i ) instanceof HashMap<?, ?>){
                    ds_data.add( ( HashMap<String, Object> ) obj_list.get( i ) );
                }
                else if(obj_list.get( i ) instanceof LinkedTreeMap<?, ?>){
                    ds_data.add( HashMapUtils.linkedTreeMapToHashMap( ( LinkedTreeMap ) obj_list.get( i ) ) );
                }
            }

            // The stored list is removed once read, so it feeds only this screen.
            objectStore.remove("ds_data");
        }
        else
        {
            Logger.onChannel(Channel.DEBUG, "# DS_DATA OBJECT NOT PASSED IN");
        }

        try
        {
            for ( int i = 0; i < ds_data.size(); i++ )
            {
                HashMap hashMap = ds_data.get( i );
                // One matching row switches the whole screen to list mode, so the scan stops at
                // the first match; the null check keeps toString from being called on a null
                // value.
                if ( hashMap.containsKey( "class" ) && hashMap.get( "class" ) != null && hashMap.get( "class" ).toString().equalsIgnoreCase( "LocationsListActivity" ) )
                {
                    isLocationsList = true;
                    break;
                }
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        Logger.onChannel(Channel.DEBUG, "# IS LOCATIONS LIST MODE ? "+isLocationsList);

        try
        {
            MIABaseBindingLocation binder = null;

            mapView.setId( R.id.mia_map_view );
            mapView.setOnMapListener( new MIAMapView.OnMapListener()
            {
                @Override
                public void onClickListener( View view, LatLng latLng, LatLng latLng1 )
                {
                    new MessageModel().setTrigger_event( "hide" );
                }

                @Override
                public void onAnnotationSelected( View view )
                {

                }

                @Override
                public void onAnnotationUnselected( View view )
                {

                }
            } );

            // A marker handler already set on the view is kept; this one is installed only when
            // none exists.
            if ( mapView.getOnLoadMarkerView() == null )
                mapView.setOnLoadMarkerView( new MIAMapView.OnLoadMarkerView()
                {
                    @Override
                    public Intent getMarkerIntent( int position )
                    {
                        // isLocationsList is read when a pin is used, after the scan above has set
                        // it; outside list mode no intent is returned for any pin.
                        if ( !isLocationsList )
                            return null;

                        try
                        {
                            Class intentClass = Factory.of( Controller.class ).getControllerClass( "LocationDetailAdvancedViewController" );
                            Intent intent = new Intent( LocationsOnMapActivity.this, intentClass );

                            // position is the pin's stored ds_data index; when it is out of range
                            // the intent carries only the isChild flag.
                            if ( ds_data != null && ds_data.size() > position )
                            {
                                Utils.copyBundleValues( ds_data.get( position ), intent );
                            }

                            Utils.copyBundleValue("isChild", true, intent);

                            return intent;
                        }
                        catch ( Exception e )
                        {
                            e.printStackTrace();
                        }
                        return null;
                    }
                } );

            ArrayList<MIAMapViewItem> items = new ArrayList<MIAMapViewItem>();

            if ( ds_data != null )
            {
                if ( ds_data.size() > 0 )
                {
                    // The binder and initMapView both get ds_data converted in the same order, so
                    // binder index i and ds_data.get(i) name the same row.
                    binder = new MIADefaultLocationBinder( JSONUtils.ArrayListToJSONArray( ds_data ) );

                    Logger.onChannel(Channel.DEBUG, "# LOADING MAP PINS");

                    for ( int i = 0; i < ds_data.size(); i++ )
                    {
                        LatLng latLng = binder.getLocation( i );
                        // Rows without a location get no pin, so an item's index in items can
                        // differ from its row index, which is why each item stores i.
                        if ( latLng != null )
                        {
                            BitmapDrawable image = BitmapLoader.getScaledImageDrawable( R.drawable.map_pin, 1, getActivity() );
                            MIAMapViewItem item = new MIAMapViewItem( latLng, image );
                            item.setList_position( i );
                            items.add( item );
                        }
                    }
                }
            }

            LayoutInflater mInflater = ( LayoutInflater ) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );

            mapView.createMapView( this, null );
            mapView.initMapView( getActivity(), binder, JSONUtils.ArrayListToJSONArray( ds_data ), mInflater, null, items, true );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        // This runs outside the try above, so the map view is added to the layout even when its
        // setup failed.
        RelativeLayout layout = ( RelativeLayout ) findViewById( R.id.map_layout );
        layout.addView( mapView, new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT ) );

        AwesomeTextView myLocation = (AwesomeTextView) findViewById( R.id.tvbtn_center_map );

        if(myLocation != null){
            // Colour 0 makes the button background transparent; the glyph is drawn in webFont at
            // 22sp in the navbar icon colour.
            myLocation.setBackgroundColor(0);
            myLocation.setVisibility(View.VISIBLE);
            myLocation.setText(Html.fromHtml("&#xf041"));
            myLocation.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
            myLocation.setTypeface(webFont);
            myLocation.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            myLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapView.centerOnPins();
                }
            });
        }

        // The location permission group is requested for this activity; an exception while
        // building the request is printed and the screen stays as it was set up.
        try {
            //request permission to user location
            PermissionManager.getInstance().buildRequest(activity, new String[]{Manifest.permission_group.LOCATION}, new ResponseCallback() {
                @Override
                public void onResponseReady(ArrayList<String> permissionGroups, ArrayList<Permission> userDenied, ArrayList<Permission> userPending) {
                    if ((userDenied.size() <= 0) && (userDenied.size() != userPending.size())) {
                        permissionGroups.contains(Manifest.permission_group.LOCATION);
                    }
                }
            });
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
