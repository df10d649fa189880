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
     * A fragment becomes a page, since OISvpaidController adds its scripts before </head> and
     * starts the ad before </body>.
     */
    public static String toVPAID(String html) {
        String page = html != null ? html : "";
        if (!page.contains("</head>") || !page.contains("</body>")) {
            page = "<html><head></head><body style=\"margin: 0px; padding: 0px;\">" + page + "</body></html>";
        }
        return wrap(page, 0, 0, " apiFramework=\"MRAID\"");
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
