/*
 * Handles page events for the VPAID WebView. Each finished page is reported to the ClientListener,
 * then the view is made transparent and given a software layer. Links with the tel or sms scheme
 * open the dialer or messaging app instead of loading in the page, while other URLs load as usual.
 */
package com.peltevel.android.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peltevel.android.model.OISmodel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OISvpaidWebViewClient extends WebViewClient {

	private ClientListener cListener;
	
	public interface ClientListener {
		void onFinish();
	}
	
	public void setClientListener(ClientListener cListener){
		this.cListener = cListener;
	}
	
	@Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        
        if(cListener != null){
        	cListener.onFinish();
        }

        view.setBackgroundColor(0x00000000);
        setLayerType(view);
    }
	
    private void setLayerType (WebView view) {
        try {
            Method method = view.getClass().getMethod( "setLayerType", int.class, android.graphics.Paint.class );
            // A null Paint is passed. A missing method is ignored, while other reflection failures
            // are only printed.
            method.invoke( view, View.LAYER_TYPE_SOFTWARE, null );
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

	// user open a phone number as a link of call, sms
	@Override
    public boolean shouldOverrideUrlLoading (WebView view, String url) {
        // ACTION_DIAL only fills in the number; the user still places the call. True is returned
        // even when no app handles the intent, so the WebView never loads the link.
        if(Uri.parse(url).getScheme().equals("tel")) {
        	try {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(url));
                OISmodel.getContext().startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
            
            return true;
        	
        } else if(Uri.parse(url).getScheme().equals("sms")) {
        	try {
	            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
	            
	            // parse out address and query strings
	            final String addressAndQuery = url.substring(4); // sms:
	            final String address;
	            // E.g. sms:+123?body=hi%20there gives address +123 and query body=hi%20there,
	            // whose decoded body "hi there" becomes the sms_body extra.
	            final int queryStart = addressAndQuery.indexOf('?');
	            if (queryStart == -1) 
	            	address = addressAndQuery;
	            else {
	                address = addressAndQuery.substring(0, queryStart);
	                final String query = addressAndQuery.substring(queryStart + 1); // ?
	                final String body = new Uri.Builder().encodedQuery(query).build().getQueryParameter("body");
	                if (body != null) {
	                    intent.putExtra("sms_body", body);
	                }
	            }
	            intent.setData(Uri.parse("sms:"+address));
	            intent.putExtra("address", address);
	            intent.setType("vnd.android-dir/mms-sms");
	            OISmodel.getContext().startActivity(intent);
        	} catch (ActivityNotFoundException ignored) {
            }
        	
        	return true;
        }

        // False lets the WebView load every other scheme itself.
        return false;
    }

}
