package com.peltevel.android.model;

/**
 * Turns an ad server answer that is not VAST into a VAST 2 document OISvast2 can read: one InLine
 * ad with a NonLinear creative whose HTMLResource holds the answer as it came.
 */
public class OISvast2wrapper {

    /**
     * A display answer (HTML, script or text). OISvast2 types the result "display".
     */
    public static String toVAST2(String content, int width, int height) {
        return wrap(content, width, height, "");
    }

    /**
     * MRAID markup; the caller has typed the ad "mraid", the markup is played in the VPAID view.
     */
    public static String toVPAID(String html) {
        return wrap(html, 0, 0, " apiFramework=\"MRAID\"");
    }

    private static String wrap(String content, int width, int height, String attributes) {
        // "]]>" would end the CDATA section early, so it is split over two sections.
        String data = (content != null ? content : "").replace("]]>", "]]]]><![CDATA[>");
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<VAST version=\"2.0\"><Ad id=\"ois\"><InLine>"
                + "<AdSystem>OIS</AdSystem><AdTitle>ad</AdTitle>"
                + "<Creatives><Creative><NonLinearAds>"
                + "<NonLinear width=\"" + width + "\" height=\"" + height + "\"" + attributes + ">"
                + "<HTMLResource><![CDATA[" + data + "]]></HTMLResource>"
                + "</NonLinear></NonLinearAds></Creative></Creatives>"
                + "</InLine></Ad></VAST>";
    }
}
