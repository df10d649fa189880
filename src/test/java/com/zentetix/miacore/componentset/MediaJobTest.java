/*
 * Each test registers a section description, opens it through AppDriver and polls with idle until
 * its views exist, then acts on those views. The description lists components, and each junction
 * wires one component's signal to another's receiver. The gallery test sends a JSON string through
 * a decoder into the pager and pinches the visible page with synthetic two-finger events from
 * twoFingers. The image test polls displayed bitmaps through shown. The web tests call the WebView
 * client's callbacks by hand and then assert on the intents the section starts.
 */
package com.zentetix.miacore.componentset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAWebViewComponent;
import com.zentetix.miacore.core.LazyImageView;
import com.zentetix.miacore.core.PhotoView;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Media: an image list decoded from JSON fills the gallery pager, whose counter follows the page and whose
 * pinched page is reset by a page change; a CDN image
 * and a camera photo (as JPEG bytes) in image views; the web view's page, its js-call action and its JS bridge; the
 * browser and mail apps.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaJobTest extends ComponentSetTestSupport {

    @Test
    public void aDecodedImageListFillsTheGalleryAndTheCounterFollowsThePage() throws Exception {
        // On a button press the box emits its text, the decoder's r_decode receives it, and the
        // decoded s_array becomes the gallery's image list; zoom is enabled so the pinch below can
        // scale a page.
        JSONObject description = description(new JSONArray()
                        .put(textBox("box"))
                        .put(new JSONObject().put("name", "json_decoder").put("uid", "dec"))
                        .put(new JSONObject().put("name", "image_gallery").put("uid", "gal")
                                .put("args", new JSONObject().put("images_list_type", "url").put("enable_images_zoom", "true").put("images_gravity", "aspect-fill")
                                        .put("layout_params", new JSONObject().put("height", "300")))))
                .put("junctions", new JSONArray()
                        .put(junction("box", "button_press", "box", "textfield_emitText"))
                        .put(junction("box", "textfield_value", "dec", "r_decode"))
                        .put(junction("dec", "s_array", "gal", "r_images_list")));
        AppDriver.addSections(section("cc_gallery", "Gallery", description));
        Activity screen = AppDriver.openSection("cc_gallery");
        View root = screen.getWindow().getDecorView();
        // Polls in 100 ms idle steps, at most 50 times, until both the button and the pager exist;
        // a timeout ends the loop without failing, and the lookups after it then fail instead.
        for (int i = 0; i < 50 && (root.findViewWithTag("button") == null || root.findViewById(R.id.view_pager) == null); i++) AppDriver.idle(100);
        ((EditText) root.findViewWithTag("textfield")).setText("[\"http://cdn.example/a.jpg\",\"http://cdn.example/b.jpg\",\"http://cdn.example/c.jpg\"]");
        // One click drives the whole chain through the three junctions: emit text, decode, fill
        // the gallery.
        root.findViewWithTag("button").performClick();
        AppDriver.idle(300);
        ViewPager pager = root.findViewById(R.id.view_pager);
        // Three URLs in the text give three pages, and the counter starts at 1/3 on the first.
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(AppDriver.visibleText(screen).contains("1/3"));
        PhotoView photo = null;
        // The page on screen is the child whose left edge equals the pager's scroll position; if
        // no child matches, photo stays null and the touch dispatch below throws.
        for (int i = 0; i < pager.getChildCount(); i++) if (pager.getChildAt(i).getLeft() == pager.getScrollX()) photo = pager.getChildAt(i).findViewById(R.id.image_view);
        long t = SystemClock.uptimeMillis();
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 110, 150, 0));
        // Step 0 puts the second finger down as pointer index 1 at span 100, and steps 1 to 5 move
        // with spans 130, 160, 190, 220, 250, so the fingers spread apart around x 160.
        for (int i = 0; i <= 5; i++) photo.dispatchTouchEvent(twoFingers(t, t + 10 + 10 * i, i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE, 100 + 30 * i));
        // The second finger lifts at span 250; the first then lifts at x 35, which is 160 - 250 /
        // 2, exactly where the last event placed it.
        photo.dispatchTouchEvent(twoFingers(t, t + 70, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 250));
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 35, 150, 0));
        // The spread is read as a zoom in, so the page's view is scaled above 1.
        assertTrue(photo.getScaleX() > 1f);
        // Going to the second page without animation must move the counter to 2/3 and reset the
        // first page's view, still held in photo, back to scale 1.
        pager.setCurrentItem(1, false);
        AppDriver.idle(200);
        assertTrue(AppDriver.visibleText(screen).contains("2/3"));
        assertEquals(1f, photo.getScaleX(), 0f);
    }

    /** Two fingers on a line, {@code span} apart about x 160. */
    private static MotionEvent twoFingers(long down, long time, int action, float span) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        properties[1].id = 1;
        // Both fingers keep y 150 and their midpoint stays at x 160, so only their distance
        // changes; span 100 puts them at x 110 and 210.
        coords[0].x = 160 - span / 2;
        coords[1].x = 160 + span / 2;
        coords[0].y = coords[1].y = 150;
        // Two pointers, metaState and buttonState 0, x and y precision 1, then device id, edge
        // flags, source and flags all 0.
        return MotionEvent.obtain(down, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Returns the bitmap of the index-th image view tagged imageView, in the order views collects
     * them, or null while that view is not visible or has no BitmapDrawable yet, so callers can
     * poll it until the image arrives.
     */
    private static Bitmap shown(View root, int index) {
        List<View> images = new ArrayList<>();
        views(root, ImageView.class, images);
        // Views without the imageView tag are dropped, so index counts only the tagged views; an
        // index past the end throws.
        images.removeIf(v -> !"imageView".equals(v.getTag()));
        ImageView image = (ImageView) images.get(index);
        return image.getVisibility() == View.VISIBLE && image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    @Test
    public void theCdnImageAndTheCameraPhotoAsJpegBytesAreShown() throws Exception {
        // Each component gets its own copy of this object via new JSONObject(height.toString()),
        // so no two args objects are the same instance.
        JSONObject height = new JSONObject().put("layout_params", new JSONObject().put("height", "80"));
        // The text button's value names the image for the loader and its press starts the load
        // into the cdn view; the shoot button's touch-up asks the camera for a photo, whose image
        // is converted to data and set on the photo view.
        JSONObject description = description(new JSONArray()
                        .put(new JSONObject().put("name", "text_button").put("uid", "box").put("args", new JSONObject(height.toString())))
                        .put(new JSONObject().put("name", "button").put("uid", "shoot").put("args", new JSONObject(height.toString())))
                        .put(new JSONObject().put("name", "image_loader").put("uid", "loader"))
                        .put(new JSONObject().put("name", "image_view").put("uid", "cdn").put("args", new JSONObject(height.toString())))
                        .put(new JSONObject().put("name", "camera_picker").put("uid", "cam"))
                        .put(new JSONObject().put("name", "image_data").put("uid", "jpeg"))
                        .put(new JSONObject().put("name", "image_view").put("uid", "photo").put("args", new JSONObject(height.toString())))
                        .put(new JSONObject().put("name", "simple_image").put("uid", "simple").put("args", new JSONObject(height.toString()))))
                .put("junctions", new JSONArray()
                        .put(junction("box", "button_press", "box", "textfield_emitText"))
                        .put(junction("box", "textfield_value", "loader", "set_image_name"))
                        .put(junction("box", "button_press", "loader", "load"))
                        .put(junction("loader", "image", "cdn", "r_image"))
                        .put(junction("shoot", "s_touched_up", "cam", "r_take_photo"))
                        .put(junction("cam", "s_image", "jpeg", "r_convert"))
                        .put(junction("jpeg", "s_data", "photo", "image_view.set_data_image")));
        AppDriver.addSections(section("cc_images", "Images", description));
        Activity screen = AppDriver.openSection("cc_images");
        View root = screen.getWindow().getDecorView();
        for (int i = 0; i < 50 && root.findViewWithTag("title") == null; i++) AppDriver.idle(100);
        List<View> lazy = new ArrayList<>();
        views(root, LazyImageView.class, lazy);
        // Only one component in this section builds a LazyImageView; shown() finds images by their
        // imageView tag instead.
        assertEquals(1, lazy.size());

        // the CDN answers the image at the size of the display, an image added after its start too
        StubServerListener.call("POST", "/__stub/patch?name=components",
                new JSONObject().put("cdn", new JSONArray().put(new JSONObject().put("name", "autumn_banner.png").put("color", "#2E7D32"))).toString());
        ((EditText) root.findViewWithTag("textfield")).setText("autumn_banner.png");
        // The press reaches the loader twice: through textfield_value it gets the name, and
        // through button_press it gets the load call.
        root.findViewWithTag("button").performClick();
        for (int i = 0; i < 50 && shown(root, 0) == null; i++) AppDriver.idle(100);
        Bitmap banner = shown(root, 0);
        assertEquals(screen.getResources().getDisplayMetrics().widthPixels, banner.getWidth());
        assertEquals(screen.getResources().getDisplayMetrics().heightPixels, banner.getHeight());
        // The pixel at (5, 5) must carry exactly the colour the CDN entry was given.
        assertEquals(Color.parseColor("#2E7D32"), banner.getPixel(5, 5));

        // the camera writes its picture where it was asked to, and answers OK
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ((View) root.findViewWithTag("title").getParent().getParent()).performClick();
        // The click must start an ACTION_IMAGE_CAPTURE intent, returned once it is started, and it
        // carries the output URI that the picker reads back.
        Intent capture = AppDriver.waitForStartedActivity(screen);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap picture = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 40, 40));
        // (the picker's file provider shares files/pictures as "photos"; Robolectric opens no provider streams)
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A path such as /photos/a.jpg maps to pictures/a.jpg under the files dir, which is where
        // the JPEG is written before the result is sent.
        File file = new File(screen.getFilesDir(), output.getPath().replaceFirst("^/photos/", "pictures/"));
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result intent is empty, so the picker must read the photo from the file at the
        // output URI rather than from the intent.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, new Intent());
        for (int i = 0; i < 50 && shown(root, 1) == null; i++) AppDriver.idle(100);
        Bitmap photo = shown(root, 1);
        // The photo keeps its own 120 by 90 size, unlike the CDN image, which matches the display.
        assertEquals(120, photo.getWidth());
        assertEquals(90, photo.getHeight());
        // JPEG at quality 90 is lossy, so the centre pixel (60, 45) is tested against ranges
        // around rgb(200, 40, 40) rather than for an exact match.
        assertTrue(Color.red(photo.getPixel(60, 45)) > 150 && Color.green(photo.getPixel(60, 45)) < 100);
        // the picker keeps its copy in the app's pictures folder of the device's storage
        String app = screen.getString(R.string.app_name);
        // The folder is <external storage>/<app name>/<app name> Pictures; list() returns null
        // when the folder is missing, so both null and empty fail.
        String[] kept = new File(Environment.getExternalStorageDirectory(), app + "/" + app + " Pictures").list();
        assertTrue(kept != null && kept.length > 0);
    }

    @Test
    public void theWebPageRunsItsJsCallResizesThroughTheBridgeAndOpensInTheBrowser() throws Exception {
        // The query carries the item id and the section its js-call link opens.
        String page = "/components/page.php?item=it_02&detail=cc_item";
        // Load requests from the page go to the action component, and its s_jscall output is set
        // into the text box; did_end_load hands the URL to the browser app, which the button
        // opens.
        JSONObject description = description(new JSONArray()
                        .put(textBox("box"))
                        .put(new JSONObject().put("name", "web_view").put("uid", "web").put("args", new JSONObject()
                                .put("context_url", "https://content.example" + page).put("layout_params", new JSONObject().put("height", "wrap_content"))))
                        .put(new JSONObject().put("name", "web_action_component").put("uid", "act"))
                        .put(new JSONObject().put("name", "browser_app").put("uid", "browser")))
                .put("junctions", new JSONArray()
                        .put(junction("web", "web_view.load_request", "act", "web_action_component.handle_request"))
                        .put(junction("act", "s_jscall", "box", "textfield_setText"))
                        .put(junction("web", "web_view.did_end_load", "browser", "r_url_string"))
                        .put(junction("box", "button_press", "browser", "r_open")));
        // cc_item displays $mia.context.uniqueid, so its text shows the context that the js-call
        // link hands over.
        AppDriver.addSections(section("cc_web", "Web", description),
                section("cc_item", "Item", description(new JSONArray().put(new JSONObject().put("name", "simple_text").put("uid", "txt")
                        .put("args", new JSONObject().put("text", "$mia.context.uniqueid"))))));
        Activity screen = AppDriver.openSection("cc_web");
        View root = screen.getWindow().getDecorView();
        String url = "https://content.example" + page;
        // Polls until the shadow records the context URL as the last loaded one.
        for (int i = 0; i < 50 && (root.findViewWithTag("webview") == null || !url.equals(shadowOf((WebView) root.findViewWithTag("webview")).getLastLoadedUrl())); i++) AppDriver.idle(100);
        WebView web = root.findViewWithTag("webview");
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // the page loads (Robolectric's WebView fetches nothing: the client hears what a browser would tell it)
        String html = StubServerListener.call("GET", page, null);
        assertTrue(html.contains("Blue Note Club"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The client callbacks are called in the order a browser would make them.
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        AppDriver.idle(100);
        // The component reacts to the finished page by loading a javascript: URL that calls
        // MIAWebView.resize.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:MIAWebView.resize("));
        // the page's script answers through the bridge the component registered
        ((MIAWebViewComponent) shadowOf(web).getJavascriptInterface("MIAWebView")).resize(120f);
        AppDriver.idle(100);
        // The value passed to resize is in dp: 120 at density 2.0 gives a layout height of 240 px,
        // and the result is rounded.
        assertEquals(Math.round(120f * screen.getResources().getDisplayMetrics().density), web.getLayoutParams().height);

        // the user taps the page's js-call link: the action opens the section it names
        Matcher link = Pattern.compile("href='(js-call:[^']+)'").matcher(html);
        // The first single-quoted js-call href found in the page markup is the link tapped below.
        assertTrue(link.find());
        // True means the client consumed the URL, so the WebView itself does not navigate to it.
        assertTrue(client.shouldOverrideUrlLoading(web, link.group(1)));
        Intent item = AppDriver.waitForStartedActivity(screen);
        assertEquals("cc_item", item.getStringExtra("instance_id"));
        // The new section's controller_context JSON holds uniqueid it_02, taken from the page's
        // link rather than from this section.
        assertEquals("it_02", new JSONObject(item.getStringExtra("controller_context")).getString("uniqueid"));
        // The same call also went out on s_jscall and landed in the text box.
        assertTrue(((EditText) root.findViewWithTag("textfield")).getText().toString().contains("it_02"));

        // the page opens in the browser
        root.findViewWithTag("button").performClick();
        Intent browser = AppDriver.waitForStartedActivity(screen);
        // The browser receives the URL that did_end_load reported for the page.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());

        // the section the link opened shows the context value it handed on
        assertTrue(AppDriver.visibleText(AppDriver.open(item)).contains("it_02"));
    }

    @Test
    public void aWebViewWithoutLayoutParamsFinishesItsPage() throws Exception {
        // Unlike the previous test, the web view gets no layout_params here.
        String url = "https://content.example/components/page.php?item=it_02&detail=cc_item";
        JSONObject description = description(new JSONArray()
                        .put(textBox("box"))
                        .put(new JSONObject().put("name", "web_view").put("uid", "web").put("args", new JSONObject().put("context_url", url))))
                .put("junctions", new JSONArray().put(junction("web", "web_view.did_end_load", "box", "textfield_setText")));
        AppDriver.addSections(section("cc_web", "Web", description));
        View root = AppDriver.openSection("cc_web").getWindow().getDecorView();
        for (int i = 0; i < 50 && root.findViewWithTag("webview") == null; i++) AppDriver.idle(100);
        WebView web = root.findViewWithTag("webview");
        // Only onPageFinished is called, with no onPageStarted before it, and that alone must emit
        // did_end_load.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        AppDriver.idle(100);
        // The finished page's URL is set into the text box unchanged.
        assertEquals(url, ((EditText) root.findViewWithTag("textfield")).getText().toString());
    }

    @Test
    public void theMailAppOpensAMailToTheRecipientItWasGiven() throws Exception {
        // The text box's value becomes the mail recipient, and the same press then opens the mail
        // app.
        JSONObject description = description(new JSONArray()
                        .put(textBox("box"))
                        .put(new JSONObject().put("name", "mail_app").put("uid", "mail")))
                .put("junctions", new JSONArray()
                        .put(junction("box", "button_press", "box", "textfield_emitText"))
                        .put(junction("box", "textfield_value", "mail", "r_recipient"))
                        .put(junction("box", "button_press", "mail", "r_open")));
        AppDriver.addSections(section("cc_mail", "Mail", description));
        Activity screen = AppDriver.openSection("cc_mail");
        View root = screen.getWindow().getDecorView();
        for (int i = 0; i < 50 && root.findViewWithTag("button") == null; i++) AppDriver.idle(100);
        ((EditText) root.findViewWithTag("textfield")).setText("info@example.org");
        root.findViewWithTag("button").performClick();
        // The started intent is ACTION_SENDTO with the recipient written as a mailto: URI.
        Intent mail = AppDriver.waitForStartedActivity(screen);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@example.org", mail.getDataString());
    }
}
