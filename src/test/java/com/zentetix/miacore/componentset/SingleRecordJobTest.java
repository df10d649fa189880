/*
 * Data sources and single-record components wired to them by target_uid are built into one
 * section, which is opened with a controller context and polled until its rows appear. The test
 * then checks the visible text and decodes the code view's bitmap with ZXing. It also signs in
 * through MIAAuthenticationService, then checks the profile's points and the card intent its
 * button starts. component, binding and api are small builders for the section JSON.
 */
package com.zentetix.miacore.componentset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.Md5Encoder;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.services.authentication.UserInfo;
import com.zentetix.miacore.testsupport.AppDriver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Single-record views on one container screen: the info view shows the row its data source
 * loads for the context's id; summary and loyalty product show a record with its bindings; the
 * header stands alone; the code view shows the QR of the context's vcode; the profile card shows
 * the signed-in user's points and its button opens the card with them.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleRecordJobTest extends ComponentSetTestSupport {

    /**
     * Every component gets height wrap_content; put changes the passed args object in place, and
     * target_uid is added only when target is not null.
     */
    private static JSONObject component(String name, String uid, String target, JSONObject args) throws Exception {
        JSONObject c = new JSONObject().put("name", name).put("uid", uid)
                .put("args", args.put("layout_params", new JSONObject().put("height", "wrap_content")));
        return target == null ? c : c.put("target_uid", target);
    }

    /**
     * fieldTarget holds pairs of field then target, so ("title", "label0", "text", "label1") gives
     * two descriptor entries; an odd count throws at fieldTarget[i + 1].
     */
    private static JSONArray binding(String template, String... fieldTarget) throws Exception {
        JSONArray descriptor = new JSONArray();
        for (int i = 0; i < fieldTarget.length; i += 2) descriptor.put(new JSONObject().put("field", fieldTarget[i]).put("target", fieldTarget[i + 1]));
        return new JSONArray().put(new JSONObject().put("name", "row").put("template", template).put("descriptor", descriptor));
    }

    /**
     * Wraps a GET request to url with its args in the api object a data source reads.
     */
    private static JSONObject api(String url, JSONObject args) throws Exception {
        return new JSONObject().put("api", new JSONObject().put("method", "GET").put("end_point", url).put("args", args));
    }

    @Test
    public void theRecordViewsShowTheirRowsAndTheProfileOpensTheCardWithThePoints() throws Exception {
        // A static record whose title, text and points are bound to three labels of HeaderTmpl1.
        JSONObject product = new JSONObject().put("data", new JSONArray().put(new JSONObject()
                        .put("title", "Espresso mug").put("text", "Stoneware, 300 ml").put("points", "250 points")))
                .put("bindings", binding("HeaderTmpl1", "title", "label0", "text", "label1", "points", "label2"));
        // ds asks for the row of the context's uniqueid, rec holds the static product, and pts
        // asks the loyalty endpoint with the app token; summary, loyalty product and code view all
        // read rec, while profile and detail segue read pts.
        JSONObject description = description(new JSONArray()
                        .put(component("data_source", "ds", null, api("http://api.builder.example/components/items.php",
                                new JSONObject().put("uniqid", "$mia.context.uniqueid"))))
                        .put(component("data_source", "rec", null, new JSONObject().put("static_data", product)))
                        .put(component("data_source", "pts", null, api("https://api.appbuilder.example/v2/loyalty/loyaltymanager.php",
                                new JSONObject().put("token", "$mia.app_settings.token").put("task", "dailyaccess"))))
                        .put(component("info_view", "info", "ds", new JSONObject()
                                .put("bindings", binding("MIASimpleCell", "title", "headlineLabel", "subtitle", "subheadLabel"))))
                        .put(component("stand_alone_header", "hdr", null, new JSONObject().put("bindings", binding("HeaderTmpl1", "title", "label0"))))
                        .put(component("summary", "sum", "rec", new JSONObject()))
                        .put(component("loyalty_detail_product", "prod", "rec", new JSONObject()))
                        .put(component("code_view", "code", "rec", new JSONObject()))
                        .put(component("profile_view", "prof", "pts", new JSONObject()))
                        .put(component("detail_segue", "card", "pts", new JSONObject().put("instance_id", "cc_card"))));
        // The context supplies the uniqueid for ds and the vcode for the code view; cc_card is
        // only the target of the segue.
        AppDriver.addSections(section("cc_record", "Record", description)
                        .put("controller_context", new JSONObject().put("uniqueid", "it_03").put("vcode", "VC-2024-0042").put("status", "2").toString()),
                section("cc_card", "Card"));
        Activity screen = AppDriver.openSection("cc_record");
        View root = screen.getWindow().getDecorView();
        // City Gym comes from the row ds loads, so the wait lasts until the request has answered.
        for (int i = 0; i < 50 && !AppDriver.visibleText(screen).contains("City Gym"); i++) AppDriver.idle(100);

        List<String> shown = AppDriver.visibleText(screen);
        assertTrue(shown.toString(), shown.contains("City Gym") && shown.contains("Sport, street 3"));
        assertTrue(shown.contains("stand_alone_header"));
        // Exactly two copies of the title appear, since rec feeds both the summary and the loyalty
        // product.
        assertEquals(2, shown.stream().filter("Espresso mug"::equals).count());
        assertTrue(shown.contains("250 points") && shown.contains("it_03") && shown.contains("Silver"));
        Bitmap qr = ((BitmapDrawable) ((ImageView) root.findViewById(R.id.code)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // Decodes the QR from the view's pixels and compares its text with the context's vcode.
        assertEquals("VC-2024-0042", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
        // The login button is shown while no user is signed in.
        assertTrue(root.findViewById(R.id.login_btn).isShown());

        // signed in: the profile shows the user and the points the loyalty centre answers
        MIAAuthenticationService.getInstance().login(new UserInfo.Builder().setAppId(screen.getString(R.string.user_id))
                .setLogin(Md5Encoder.encode("anna.rossi@example.com")).setPassword(Md5Encoder.encode("Secret-42")).build());
        TextView points = root.findViewById(R.id.pointsLbl);
        // Polls until the points label reads 10, which pts loads once the user has signed in.
        for (int i = 0; i < 50 && !"10".equals(points.getText().toString()); i++) AppDriver.idle(100);
        assertEquals("10", points.getText().toString());
        assertTrue(points.isShown() && AppDriver.visibleText(screen).contains("Anna Rossi"));

        root.findViewById(R.id.showCardBtn).performClick();
        Intent card = AppDriver.waitForStartedActivity(screen);
        // The started intent must target the same component as the intent NavigationFactory builds
        // for cc_card.
        assertEquals(NavigationFactory.getInstance().getIntentByInstance(RuntimeEnvironment.getApplication(), "cc_card").getComponent(), card.getComponent());
        // The card receives the points in its components_context JSON.
        assertEquals("10", new JSONObject(card.getStringExtra("components_context")).getString("points"));
    }

    @Test
    public void theProfileGreetsASignedInUserWithNoStoredGenderWithoutATitle() throws Exception {
        // A section holding only the loyalty data source and the profile that reads it.
        AppDriver.addSections(section("cc_profile", "Profile", description(new JSONArray()
                .put(component("data_source", "pts", null, api("https://api.appbuilder.example/v2/loyalty/loyaltymanager.php",
                        new JSONObject().put("token", "$mia.app_settings.token").put("task", "dailyaccess"))))
                .put(component("profile_view", "prof", "pts", new JSONObject())))));
        Activity screen = AppDriver.openSection("cc_profile");
        View root = screen.getWindow().getDecorView();
        for (int i = 0; i < 50 && root.findViewById(R.id.login_btn) == null; i++) AppDriver.idle(100);

        // the stand-in's login answer carries no gender
        MIAAuthenticationService.getInstance().login(new UserInfo.Builder().setAppId(screen.getString(R.string.user_id))
                .setLogin(Md5Encoder.encode("anna.rossi@example.com")).setPassword(Md5Encoder.encode("Secret-42")).build());
        for (int i = 0; i < 50 && !AppDriver.visibleText(screen).contains("Anna Rossi"); i++) AppDriver.idle(100);
        assertTrue(AppDriver.visibleText(screen).contains("Anna Rossi"));
        // With no gender stored, the greeting label is the bare Welcome without a title.
        assertEquals("Welcome", ((TextView) root.findViewById(R.id.welcomeLbl)).getText().toString());
    }
}
