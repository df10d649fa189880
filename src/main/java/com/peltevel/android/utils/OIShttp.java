/*
 * Builds request URLs from templates and fetches them asynchronously. setPlaceholder swaps
 * bracket-form or percent-form macros for a timestamp and for device values from OISenv, then runs
 * encodeURI, which percent-escapes characters outside a URL-safe set while leaving existing
 * escapes alone. get hands the resulting URL to a private AsyncTask. That task follows redirects
 * by hand, sends cookies from the WebView CookieManager for each host and stores the cookies it
 * receives back. The body and content type then go to the registered HttpListener on the UI
 * thread, or onError is called with an empty string when the fetch fails.
 */
package com.peltevel.android.utils;

import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.peltevel.android.OIS;
import com.peltevel.android.model.OISenv;
import com.peltevel.android.model.OISmodel;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class OIShttp {



    /**
     * ASCII letters, digits, the characters in mark and '%' are kept as they are, so existing
     * escapes pass through. Other ASCII characters become %XX, and characters above 127 are
     * converted to UTF-8 with each byte escaped. For example, "a b" becomes "a%20b" and "é"
     * becomes "%C3%A9".
     */
    public static String encodeURI(String s) {
        StringBuilder sb = new StringBuilder();
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (((c >= '0') && (c <= '9')) ||
                    ((c >= 'a') && (c <= 'z')) ||
                    ((c >= 'A') && (c <= 'Z')) ||
                    (mark.indexOf(c) != -1)||(c == '%') ) {
                sb.append(c);
            } else if (c > 127) {
                // A high surrogate is encoded together with the next char, so the pair yields one
                // four-byte UTF-8 sequence; i is then moved past both chars.
                int end = (Character.isHighSurrogate(c) && i + 1 < chars.length) ? i + 2 : i + 1;
                for (byte b : new String(chars, i, end - i).getBytes(Charset.forName("UTF-8"))) {
                    appendEscaped(sb, (char) (b & 0xff));
                }
                i = end - 1;
            } else {
                appendEscaped(sb, c);
            }
        }
        return sb.toString();
    }



    /**
     * URI punctuation that encodeURI passes through untouched.
     */
    private static final String mark = "-._~:/?#[]@!$&'()*+,;=";
    private static final char[] hex = "0123456789ABCDEF".toCharArray();


    private static void appendEscaped(StringBuilder sb, char c) {
        if (c <= 15) {
            sb.append("%");
            sb.append('0');
            sb.append(hex[c]);
        } else if (c <= 255) {
            sb.append("%");
            sb.append(hex[(c >> 4)]);
            sb.append(hex[(c & 0x0f)]);
        } else {
            sb.append('\\');
            sb.append('u');
            sb.append(hex[(c >> 12)]);
            sb.append(hex[((c >> 8) & 0x0f)]);
            sb.append(hex[((c >> 4) & 0x0f)]);
            sb.append(hex[(c & 0x0f)]);
        }
    }

    /**
     * Every macro in the timestamp group gets the same millisecond value, so all of them match
     * within one URL. Device values are URL-encoded before they are inserted, and the whole result
     * passes through encodeURI at the end.
     */
    public static String setPlaceholder(String url){
        String result = url;


        String rnd = String.valueOf(System.currentTimeMillis());
        // Doubled percent signs collapse to one before the percent-form macros are matched, so
        // "%%random%%" becomes "%random%" and is then replaced.
        result = result.replaceAll("%%","%");
        result = result.replaceAll("\\[timestamp\\]", rnd);
        result = result.replaceAll("\\[cachebuster\\]", rnd);
        result = result.replaceAll("\\[random\\]", rnd);
        result = result.replaceAll("\\[randnum\\]", rnd);

        result = result.replaceAll("%timestamp%", rnd);
        result = result.replaceAll("%cachebuster%", rnd);
        result = result.replaceAll("%random%", rnd);
        result = result.replaceAll("%randnum%", rnd);


        // Each device value is fetched only when one of its two macro forms is found past index 0,
        // and both forms are then replaced with the same encoded value.
        if( result.indexOf("[os]")>0 || result.indexOf("%os%")>0) {
            String value = URLEncoder.encode(OISenv.os());
            result = result.replaceAll("\\[os\\]", value);
            result = result.replaceAll("%os%", value);
        }

        if( result.indexOf("[os_version]")>0 || result.indexOf("%os_version%")>0){
            String value = URLEncoder.encode(OISenv.osVersion());
            result = result.replaceAll("\\[os_version\\]", value);
            result = result.replaceAll("%os_version%", value);
        }

        if( result.indexOf("[screen_res]")>0 || result.indexOf("%screen_res%")>0) {
            String value = URLEncoder.encode(OISenv.screenRes());
            result = result.replaceAll("\\[screen_res\\]", value);
            result = result.replaceAll("%screen_res%", value);
        }

        if( result.indexOf("[carrier]")>0 || result.indexOf("%carrier%")>0) {
            String value = URLEncoder.encode(OISenv.carrier());
            result = result.replaceAll("\\[carrier\\]", value);
            result = result.replaceAll("%carrier%", value);
        }

        if( result.indexOf("[connection_type]")>0 || result.indexOf("%connection_type%")>0) {
            String value = URLEncoder.encode(OISenv.connectionType());
            result = result.replaceAll("\\[connection_type\\]", value);
            result = result.replaceAll("%connection_type%", value);
        }

        if( result.indexOf("[orientation]")>0 || result.indexOf("%orientation%")>0) {
            String value = URLEncoder.encode(OISenv.orientation());
            result = result.replaceAll("\\[orientation\\]", value);
            result = result.replaceAll("%orientation%", value);
        }

        if( result.indexOf("[sdk_version]")>0 || result.indexOf("%sdk_version%")>0) {
            String value = URLEncoder.encode("1.8.2");
            result = result.replaceAll("\\[sdk_version\\]", value);
            result = result.replaceAll("%sdk_version%", value);
        }

        if( result.indexOf("[app_name]")>0 || result.indexOf("%app_name%")>0) {
            String value = URLEncoder.encode(OISenv.appName());
            result = result.replaceAll("\\[app_name\\]", value);
            result = result.replaceAll("%app_name%", value);
        }

        if( result.indexOf("[geo_lat]")>0 || result.indexOf("%geo_lat%")>0) {
            String value = URLEncoder.encode(OISenv.geoLat());
            result = result.replaceAll("\\[geo_lat\\]", value);
            result = result.replaceAll("%geo_lat%", value);
        }

        if( result.indexOf("[geo_long]")>0 || result.indexOf("%geo_long%")>0) {
            String value = URLEncoder.encode(OISenv.geoLong());
            result = result.replaceAll("\\[geo_long\\]", value);
            result = result.replaceAll("%geo_long%", value);
        }
        if( result.indexOf("[scdid]")>0 || result.indexOf("%scdid%")>0){
            String value = "";
            // The kind of device ID comes from OISmodel's configured source; any other source
            // replaces the macro with an empty string.
            switch (OISmodel.getDeviceIdSource()){
                case ANDROIDID:
                    value = URLEncoder.encode(OISenv.androidId());
                    break;
                case EMEI:
                    value = URLEncoder.encode(OISenv.imei());
                    break;
                case MACID:
                    value = URLEncoder.encode(OISenv.macId());
                    break;
                case CUSTOM:
                    value = URLEncoder.encode(OISenv.customDeviceId());
                    break;
                default:
                    value="";
                    break;
            }
            result = result.replaceAll("\\[scdid\\]", value);
            result = result.replaceAll("%scdid%", value);
        }

        return encodeURI(result);
    }

    /**
     * Replaces both forms of the count macro with the decimal counter and does no encoding. For
     * example, "n=[count]" with 3 gives "n=3".
     */
    public static String setCounterPlaceholder(String url, int counter){
        String res = url.replaceAll("\\[count\\]", String.valueOf(counter));
        res = res.replaceAll("%count%", String.valueOf(counter));
        return res;
    }



    /**
     * Fills the macros first, then starts a new task for each call; the result arrives later
     * through httpListener.
     */
    public void get( String url) {
        AsyncHttpClient task = new AsyncHttpClient();
        task.execute(setPlaceholder(url));
    }

    /**
     * Read in onPostExecute, so the listener in place when a request finishes receives the result,
     * not the one that was set when get was called.
     */
    private HttpListener httpListener;

    public void setHttpListener(HttpListener aHttpListener){
        httpListener=aHttpListener;
    }

    /**
     * Both callbacks run on the UI thread from onPostExecute.
     */
    public interface HttpListener{
        void onResponse(String response, String contentType);
        void onError(String error);
    }

    private class AsyncHttpClient extends AsyncTask<String, Void, AsyncHttpClientResponse>{
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected AsyncHttpClientResponse doInBackground(String... strings) {
            // Uses the app-wide WebView cookie store, so cookies persist across requests; expired
            // ones are removed before use.
            CookieManager cookieManager;
            cookieManager = CookieManager.getInstance();
            CookieSyncManager.createInstance(OISmodel.getContext());
            cookieManager.removeExpiredCookie();
            cookieManager.setAcceptCookie(true);

            String url = strings[0];
            OISlog.v("GET " + url);




            // Automatic redirects are off, so every hop goes through the loop below and gets its
            // own host's cookies. Each request uses a fresh BasicCookieStore.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            httpClient.setCookieStore(new BasicCookieStore());
            HttpParams httpParams = httpClient.getParams();
            httpParams.setParameter("http.protocol.handle-redirects", false);

            int counter = 0;
            HttpGet httpGet = null;
            HttpResponse httpResponse = null;
            String cookies[] = null;
            String content;
            try {
                // follows up to 10 redirects manually so cookies are handled on each hop
                while (counter <= 10 && url.length() > 0) {
                    // counter counts the redirects followed. The loop ends when url is set to ""
                    // or after the request made with counter at 10, which allows eleven requests
                    // in all.
                    httpGet = new HttpGet(url);
                    String host = Uri.parse(url).getHost();


                    httpGet.addHeader("User-Agent", OISenv.appName() + ", OIS v" + "1.8.2" + ", " + OISenv.os() + " v" + OISenv.osVersion());

                    //sending cookies
                    if (cookieManager.getCookie(host) != null) {
                        // Each "name=value" piece of the stored cookie string becomes its own
                        // Cookie header; pieces without "=", or starting with it, are skipped.
                        cookies = cookieManager.getCookie(host).split(";");
                        for (int i = 0; i < cookies.length; i++) {
                            String cookie = cookies[i];
                            int position = cookie.indexOf("=");
                            if (position > 0) {
                                String key = cookie.substring(0, position).trim();
                                String value = cookie.substring(position + 1).trim();
                                OISlog.v("send cookie: (" + key + ")");
                                httpGet.addHeader("Cookie", key + "=" + value);
                            }
                        }
                    }

                    httpResponse = httpClient.execute(httpGet);

                    if(httpResponse.getStatusLine().getStatusCode()!=200) {
                        Header locationHeader[] = httpResponse.getHeaders("Location");
                        if (locationHeader != null && locationHeader.length != 0) {
                            String newUrl = locationHeader[locationHeader.length - 1].getValue();
                            counter++;
                            url = new URL(new URL(url), newUrl).toString();
                            if(httpResponse.getEntity()!=null){
                                // The redirect body is consumed so the client can send the next
                                // request.
                                httpResponse.getEntity().consumeContent();
                            }
                        } else {
                            url = "";
                        }
                    }else{
                        url = "";
                    }

                    //receiving cookies
                    Header allHeads[] = httpResponse.getHeaders("Set-Cookie");
                    // Set-Cookie values are stored under host, which was taken from the URL at the
                    // start of this hop, not from the redirect target.
                    saveCookiesFromHeader(cookieManager, host, allHeads);

                }

                if(httpResponse == null) return null;

                // The final response body is read as text, and UTF-8 is used only when the
                // response declares no charset.
                content = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

            }catch (Exception e){
                OISlog.w("OIShttp.get " + url + " failed" );
                e.printStackTrace();
                // Any failure returns null, which onPostExecute reports through onError.
                return null;
            }

            // Runs only after a successful fetch and syncs the cookie store.
            CookieSyncManager.getInstance().sync();

            AsyncHttpClientResponse response = new AsyncHttpClientResponse();
            response.content = content;
            response.contentType = "";
            // The content type stays "" when the header is missing.
            if(httpResponse!=null && httpResponse.getFirstHeader("Content-Type")!=null){
                response.contentType = httpResponse.getFirstHeader("Content-Type").getValue();
            }

            return response;
        }

        @Override
        protected void onPostExecute(AsyncHttpClientResponse response) {
            // With no listener set, the result is dropped.
            if(httpListener!=null) {
                if (response != null) {
                    httpListener.onResponse(response.content, response.contentType);
                } else {
                    httpListener.onError("");
                }
            }
        }


        private void saveCookiesFromHeader(CookieManager manager, String domain, Header[] headers){
            for(int i=0; i<headers.length; i++){
                String cookie = headers[i].getValue();
                OISlog.v("get cookie: " + domain);
                manager.setCookie(domain, cookie);
            }
        }
    }

    /**
     * Carries the body and the Content-Type from the background thread to onPostExecute.
     */
    private class AsyncHttpClientResponse {
        public String content;
        public String contentType;
    }
}
