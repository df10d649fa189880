/*
 * Parses a VAST ad XML document into fields that an ad player reads back through the getters, and
 * sends the tracking beacons collected from it. parseFromString builds a DOM and hands it to
 * parseDocument. That method finds a Wrapper or InLine ad, gathers error, impression, click and
 * event URLs into the shared tracker map, and reads the linear media file or non-linear resource
 * plus an optional icon menu extension. A Wrapper makes parseDocument fetch the next XML through
 * parseFromUri, which feeds parseFromString again on this same object, so trackers from every
 * level land in one map and only the last level reports to the ParserListener. If the XML cannot
 * be read at all, it is converted once with OISvast2wrapper.toVAST2 and retried as a display ad,
 * and callTracker or callTrackerAndDelete fire beacons by event name afterwards.
 */
package com.peltevel.android.model;

import com.peltevel.android.OIS;
import com.peltevel.android.utils.OIShttp;
import com.peltevel.android.utils.OISlog;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class OISvast2 {

    /**
     * Receives the outcome of a parse: parseDocument calls onParseComplete when no error has been
     * recorded and onParseError otherwise, and calls neither while it hands control to a wrapper's
     * URI; parseFromString and parseFromUri also call onParseError when the XML or its download
     * fails.
     */
    public interface ParserListener {
        void onParseComplete();
        void onParseError();
    }

    /**
     * One icon of the menu read from the SCLinearMenuExtension of an InLine ad; width and height
     * stay 0 and the strings stay empty when the XML omits them, and positions and the social
     * network type are lower-cased with the default locale.
     */
    public class SClinearIcon {

        public int width;
        public int height;
        public String xPos = "";
        public String yPos = "";
        /**
         * click holds the IconClickThrough URL, clickBack the IconClickFallback and clickTrack the
         * IconClickTracking, each taken from the first matching element under the icon.
         */
        public String click = "";
        public String clickBack = "";
        public String clickTrack = "";
        /**
         * resource is the first StaticResource child in document order, which may itself be the
         * one typed highlightImage that also fills hiResource.
         */
        public String resource = "";
        public String hiResource = "";
        public String resourceType = "";
        public String socialNetwork = "";
        public String socialMessage = "";
        public String socialURL = "";
        public String socialImage = "";
    }

    /**
     * Counts how many more wrapper URIs may be followed; every level of a wrapper chain parses
     * into this same object and shares the count, so in a chain of 11 wrappers the 11th one fails.
     */
    private int maxWrapper = 10;

    /**
     * Set once error beacons have been sent; from then on callTracker sends nothing for any event,
     * so error URLs go out at most once and no later events follow them.
     */
    private boolean error = false;
    private String wrapper = "";
    private String media = "";
    private String click = "";
    private int duration = 0;

    private String resource = "";
    /**
     * Maps an event name such as impression, click, error or a Tracking event attribute to its
     * beacon URLs; parsing only appends, so a wrapper's URLs and those of the ad it points to
     * share one list.
     */
    private Map<String,ArrayList<String>> tracker = new HashMap<>();
    private String xmlType = "";
    private String adSlotType = "";
    private String resourceType = "";
    private String creativeType = "";
    private String mediaType = "";
    /**
     * Both flags stay true unless a media file or NonLinear sets the attribute;
     * Boolean.parseBoolean turns any value other than "true", in any case, into false.
     */
    private boolean mediaScalable = true;
    private String apiFramework = "";
    private boolean mediaMaintainAspectRatio = true;
    private String reminder = "";
    private String xmlContent = "";
    /**
     * When non-empty it replaces the detected slot type of an InLine ad; a wrapper's follow-up
     * parse passes an empty type, so it applies only to XML handed straight to parseFromString.
     */
    private String forceType = "";
    /**
     * Becomes true when the XML first fails to parse and is retried as converted display XML; it
     * is never reset, so any later read failure on this object goes straight to onParseError, and
     * setAdType reports "display".
     */
    private boolean displayAd = false;
    /**
     * Once true it stays true for the life of the object and makes parseDocument report
     * onParseError.
     */
    private boolean hasErrors = false;
    /**
     * Empty until setAdType fills it just before onParseComplete; a value stored earlier through
     * setAdTypeTo is kept.
     */
    private String adType = "";

    private ArrayList<SClinearIcon> linearMenu = new ArrayList<>();
    /**
     * Menu defaults used when the Icons element or its attributes are absent: overlay position,
     * fade-out after 3000 ms lasting 500 ms, and icons at most 20 percent high.
     */
    private String linearMenuPosition = "overlay";
    private long linearMenuFadeOutAfter = 3000;
    private long linearMenuFadeOutDuration = 500;
    private int linearMenuMaxHeightPercent = 20;
    /**
     * Not derived from the XML; it stays 0 until setLinearMenuHeight stores a value.
     */
    private int linearMenuHeight = 0;

    /**
     * Locale used to lower-case menu attributes before they are compared with "bottom" and "top"
     * and stored on icons.
     */
    Locale loc = Locale.getDefault();

    private OIS.TrackingListener trackingListener;
    private ParserListener parserListener;
    /**
     * Reused by parseDocument for each XPath result in turn; every step overwrites it before
     * reading it.
     */
    private NodeList nodes;
    private int mediaWidth;
    private int mediaHeight;
    private int resourceWidth;
    private int resourceHeight;
    /**
     * DOM built by parseFromString and read by parseDocument, so parseDocument needs a document
     * set by an earlier parse.
     */
    private Document document;


    /**
     * <h1>Parse a VAST XML</h1>
     * <b>Always</b> call this as <b>first method</b> to parse a VAST XML.<br><br>
     * You will get a callback when the VAST XML is processed.<br>
     * See setParserListener().
     *
     * @param    xml valid VAST 2 or VAST 3 XML
     * @param    type if xml is <b>non</b> video and has to be forced to be parsed <br>
     *                "Linear" or "NonLinearAds"
     * @see      {@link ParserListener}
     * @see      #setParserListener(ParserListener)
     * @see      #getParserListener()
     */
    public void parseFromString(String xml, String type) {
        // The raw text is kept so parseDocument can store it as the reminder when a Linear ad also
        // has NonLinearAds.
        xmlContent = xml;
        forceType = type;
        String xmlAsVAST2 = "";
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setNamespaceAware(true);
            // do not resolve external entities of the received XML
            try {
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // feature not supported by this parser
            }
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            document = dBuilder.parse(new InputSource(new StringReader(xml)));
            parseDocument();
        } catch (Exception e) {
            // Reached when building the parser or reading the XML throws, or when a listener
            // callback inside parseDocument throws; displayAd is set before the retry with the
            // converted text, so this recursion goes at most one level deep and the next failure
            // reports onParseError.
            if (!displayAd) {
                displayAd = true;
                // try display ad
                xmlAsVAST2 = OISvast2wrapper.toVAST2(xml, 0, 0);
                parseFromString(xmlAsVAST2, type);
            } else {
                OISlog.w("parseFromString Failed");
                if (parserListener != null) {
                    parserListener.onParseError();
                }
            }
        }
    }

    /**
     * The TrackingListener is notified of every tracking event that is sent.
     *
     * @param   trackingListener callback
     */
    public void setTrackingListener(OIS.TrackingListener trackingListener) {
        this.trackingListener = trackingListener;
    }

    /**
     * Sets the optional ParserListener callback.<br><br>
     *
     * You will get a callback when the VAST XML is processed.<br>
     *
     * @param listener  callback
     * @see      {@link ParserListener}
     * @see      #getParserListener()
     */
    public void setParserListener(ParserListener listener) {
        parserListener = listener;
    }


    /**
     * returns the ParserListener optionally set with setParserListener()
     *
     * @see      {@link #setParserListener(ParserListener)}
     */
	public ParserListener getParserListener() {
		return parserListener;
	}


    /**
     * Downloads XML from uri with OIShttp and parses the response with no forced type; on an HTTP
     * error it fires the error beacons gathered so far, such as those of the wrapper that pointed
     * here, and reports onParseError.
     */
    public void parseFromUri(String uri) {
        OISlog.i("Parsing " + uri);
        OIShttp http = new OIShttp();
        http.setHttpListener(new OIShttp.HttpListener() {
            @Override
            public void onResponse(String content, String responseCode) {
                parseFromString(content, "");
            }

            @Override
            public void onError(String responseCode) {
                callTracker("error");
                if (parserListener != null) {
                    parserListener.onParseError();
                }
            }
        });
        http.get(uri);
    }


    /**
     * Reads the current document into this object's fields and ends in at most one listener
     * callback. callback stays true unless a wrapper URI is followed, in which case the nested
     * parse started by parseFromUri delivers the result instead.
     */
    public void parseDocument() {

        boolean callback = true;

        try {
            XPath xpath = XPathFactory.newInstance().newXPath();

            // VAST/Ad/Wrapper

            nodes = (NodeList) xpath.evaluate("/VAST/Ad/Wrapper", document, XPathConstants.NODESET);
            // Wrapper is checked before InLine, so an Ad holding both is treated as a wrapper; if
            // neither exists hasErrors is set but parsing goes on with xmlType unchanged, empty on
            // a first parse.
            if (nodes.getLength() > 0) {
                xmlType = "Wrapper";
            } else {
                nodes = (NodeList) xpath.evaluate("/VAST/Ad/InLine", document, XPathConstants.NODESET);
                if (nodes.getLength() > 0) {
                    xmlType = "InLine";
                } else {
                    hasErrors = true;
                }
            }
            OISlog.i("VAST2 found " + xmlType);
            nodes = (NodeList) xpath.evaluate("/VAST/Ad/" + xmlType + "/Error", document, XPathConstants.NODESET);
            // The "error" and "impression" lists are created even when no element matches, so once
            // these steps run getTracker returns an empty list for them rather than null.
            if (!tracker.containsKey("error")) {
                tracker.put("error", new ArrayList<>());
            }
            for (int i = 0; i < nodes.getLength(); i++) {
                tracker.get("error").add(nodes.item(i).getTextContent().trim());
            }
            nodes = (NodeList) xpath.evaluate("/VAST/Ad/" + xmlType + "/Impression", document, XPathConstants.NODESET);
            if (!tracker.containsKey("impression")) {
                tracker.put("impression", new ArrayList<>());
            }
            for (int i = 0; i < nodes.getLength(); i++) {
                tracker.get("impression").add(nodes.item(i).getTextContent().trim());
            }


            // Only InLine ads have their creatives read; a Wrapper goes straight to its tracking
            // events and VASTAdTagURI.
            if (xmlType.equals("InLine")) {

                // An InLine with both Linear and NonLinearAds creatives becomes Linear and keeps
                // the whole XML as reminder, one with only NonLinearAds becomes NonLinearAds, and
                // one with neither leaves adSlotType empty and reaches the error branch below.
                if (forceType.length() > 0) {
                    adSlotType = forceType;
                    OISlog.i("VAST2 force type " + adSlotType);
                } else if ((nodes = (NodeList) xpath.evaluate("/VAST/Ad/" + xmlType + "/Creatives/Creative/Linear", document, XPathConstants.NODESET)).getLength() > 0) {
                    adSlotType = "Linear";
                    if ((nodes = (NodeList) xpath.evaluate("/VAST/Ad/" + xmlType + "/Creatives/Creative/NonLinearAds", document, XPathConstants.NODESET)).getLength() > 0) {
                        this.reminder = xmlContent;
                        OISlog.i("VAST2 Typ Linear with Reminder");
                    } else {
                        OISlog.i("VAST2 Typ Linear");
                    }
                } else if ((nodes = (NodeList) xpath.evaluate("/VAST/Ad/" + xmlType + "/Creatives/Creative/NonLinearAds", document, XPathConstants.NODESET)).getLength() > 0) {
                    adSlotType = "NonLinearAds";
                    OISlog.i("VAST2 Typ NonLinear");
                }
                if (adSlotType.equals("Linear")) {
                    // getPath now points at the chosen creative, e.g.
                    // "/VAST/Ad/InLine/Creatives/Creative/Linear".
                    nodes = (NodeList) xpath.evaluate(this.getPath() + "/MediaFiles/MediaFile", document, XPathConstants.NODESET);
                    // Every MediaFile is visited and each accepted one overwrites media and
                    // mediaType, so the last accepted file in document order wins; width, height
                    // and the flags are taken from every file that carries them, whatever its
                    // type.
                    for (int i = 0; i < nodes.getLength(); i++) {
                        String type = "";
                        if (nodes.item(i).getAttributes().getNamedItem("type") != null) {
                            type = nodes.item(i).getAttributes().getNamedItem("type").getTextContent().trim();
                        }
                        if (nodes.item(i).getAttributes().getNamedItem("width") != null) {
                            mediaWidth = Integer.parseInt(nodes.item(i).getAttributes().getNamedItem("width").getTextContent().trim());
                        }
                        if (nodes.item(i).getAttributes().getNamedItem("height") != null) {
                            mediaHeight = Integer.parseInt(nodes.item(i).getAttributes().getNamedItem("height").getTextContent().trim());
                        }
                        if (nodes.item(i).getAttributes().getNamedItem("scalable") != null) {
                            mediaScalable = Boolean.parseBoolean(nodes.item(i).getAttributes().getNamedItem("scalable").getTextContent().trim());
                        }
                        if (nodes.item(i).getAttributes().getNamedItem("maintainAspectRatio") != null) {
                            mediaMaintainAspectRatio = Boolean.parseBoolean(nodes.item(i).getAttributes().getNamedItem("maintainAspectRatio").getTextContent().trim());
                        }
                        if (nodes.item(i).getAttributes().getNamedItem("apiFramework") != null) {
                            apiFramework = nodes.item(i).getAttributes().getNamedItem("apiFramework").getTextContent().trim();
                        }
                        String content = nodes.item(i).getTextContent().trim();

                        // Only MP4, MPEG, JPEG, PNG, GIF and x-javascript types are accepted, and
                        // any other file leaves media as it was; for x-javascript the URL is
                        // stored as both media and resource and the MIME type as creativeType.
                        if (type.equals("video/mp4") || type.equals("video/mpeg")) {
                            // Video
                            media = content;
                            mediaType = "video";
                        } else if (type.equals("image/jpeg") || type.equals("image/png") || type.equals("image/gif")) {
                            // GIF or Image
                            media = content;
                            mediaType = "image";
                        } else if (type.equals("application/x-javascript")) {
                            // VPAID
                            resource = content;
                            media = content;
                            mediaType = "vpaid";
                            creativeType = type;
                        }
                    }

                    // With no accepted file the ad is marked failed and its error beacons fire
                    // now, which also sets the error flag and blocks every later beacon on this
                    // object.
                    if (media.length() == 0) {
                        OISlog.w("VAST2 no supported MediaFile found!");
                        hasErrors = true;
                        callTracker("error");
                    }

                    // Every ClickTracking URL is appended to the "click" list, which is created
                    // even when there are none.
                    nodes = (NodeList) xpath.evaluate(this.getPath() + "/VideoClicks/ClickTracking", document, XPathConstants.NODESET);
                    if (!tracker.containsKey("click")) {
                        tracker.put("click", new ArrayList<>());
                    }
                    for (int i = 0; i < nodes.getLength(); i++) {
                        tracker.get("click").add(nodes.item(i).getTextContent().trim());
                    }

                    nodes = (NodeList) xpath.evaluate(this.getPath() + "/VideoClicks/ClickThrough", document, XPathConstants.NODESET);
                    // Only the first ClickThrough is kept as the click target.
                    if (nodes.getLength() > 0) {
                        click = nodes.item(0).getTextContent().trim();
                    }

                    nodes = (NodeList) xpath.evaluate(this.getPath() + "/Duration", document, XPathConstants.NODESET);
                    if (nodes.getLength() > 0) {
                        // Format hh:mm:ss
                        String durationText = nodes.item(0).getTextContent().trim();
                        // For example, "00:01:30" gives 30 + 1*60 + 0*3600 = 90 seconds. Any other
                        // number of parts leaves duration at 0. A fraction of a second, such as
                        // "15.5", is dropped.
                        String[] sec = durationText.split(":");
                        if (sec.length == 3) {
                            // A part that is not a number throws, and the catch below then fails
                            // the whole parse.
                            this.duration = (int) Double.parseDouble(sec[2]) + (Integer.parseInt(sec[1]) * 60) + (Integer.parseInt(sec[0]) * 3600);
                        }
                    }
                } else if (adSlotType.equals("NonLinearAds")) {
                    // The size is read from the first NonLinear only when it carries both width
                    // and height; the other attributes and the resource come from the first
                    // NonLinear as well.
                    nodes = (NodeList) xpath.evaluate(this.getPath() + "/NonLinear", document, XPathConstants.NODESET);
                    if (nodes.getLength() > 0 && nodes.item(0).getAttributes().getNamedItem("width") != null && nodes.item(0).getAttributes().getNamedItem("height") != null) {
                        resourceWidth = Integer.parseInt(nodes.item(0).getAttributes().getNamedItem("width").getTextContent().trim());
                        resourceHeight = Integer.parseInt(nodes.item(0).getAttributes().getNamedItem("height").getTextContent().trim());
                    }
                    if (nodes.item(0).getAttributes().getNamedItem("scalable") != null) {
                        mediaScalable = Boolean.parseBoolean(nodes.item(0).getAttributes().getNamedItem("scalable").getTextContent().trim());
                    }
                    if (nodes.item(0).getAttributes().getNamedItem("maintainAspectRatio") != null) {
                        mediaMaintainAspectRatio = Boolean.parseBoolean(nodes.item(0).getAttributes().getNamedItem("maintainAspectRatio").getTextContent().trim());
                    }
                    if (nodes.item(0).getAttributes().getNamedItem("apiFramework") != null) {
                        apiFramework = nodes.item(0).getAttributes().getNamedItem("apiFramework").getTextContent().trim();
                    }
                    // Resource kinds are tried in the order StaticResource, HTMLResource,
                    // IFrameResource and the first present one is used; only StaticResource
                    // supplies a creativeType.
                    nodes = (NodeList) xpath.evaluate(this.getPath() + "/NonLinear/StaticResource", document, XPathConstants.NODESET);
                    if (nodes.getLength() > 0) {
                        resource = nodes.item(0).getTextContent().trim();
                        resourceType = "StaticResource";
                        if (nodes.item(0).getAttributes().getNamedItem("creativeType") != null) {
                            creativeType = nodes.item(0).getAttributes().getNamedItem("creativeType").getTextContent().trim();
                        }
                    } else if ((nodes = (NodeList) xpath.evaluate(this.getPath() + "/NonLinear/HTMLResource", document, XPathConstants.NODESET)).getLength() > 0) {
                        resource = nodes.item(0).getTextContent().trim();
                        resourceType = "HTMLResource";
                    } else if ((nodes = (NodeList) xpath.evaluate(this.getPath() + "/NonLinear/IFrameResource", document, XPathConstants.NODESET)).getLength() > 0) {
                        resource = nodes.item(0).getTextContent().trim();
                        resourceType = "IFrameResource";
                    }

                    nodes = (NodeList) xpath.evaluate(this.getPath() + "/NonLinear/NonLinearClickThrough", document, XPathConstants.NODESET);
                    if (nodes.getLength() > 0) {
                        click = nodes.item(0).getTextContent().trim();
                    }
                } else {
                    // Also reached when a forced type is neither "Linear" nor "NonLinearAds",
                    // which then fails the parse.
                    OISlog.w("VAST2 no adSlot type found (capped?)");
                    hasErrors = true;
                }


            }

            // Tracking events are read for Wrapper and InLine ads alike, e.g. event="start"
            // appends its URL to the "start" list; for a Wrapper adSlotType is empty, so the path
            // ends in "Creative//TrackingEvents/Tracking", which XPath matches below any creative.
            nodes = (NodeList) xpath.evaluate(this.getPath() + "/TrackingEvents/Tracking", document, XPathConstants.NODESET);

            for (int i = 0; i < nodes.getLength(); i++) {
                String event = nodes.item(i).getAttributes().getNamedItem("event").getTextContent().trim();
                if (!tracker.containsKey(event)) {
                    tracker.put(event, new ArrayList<>());
                }
                tracker.get(event).add(nodes.item(i).getTextContent().trim());
            }

            // /VAST/Ad/Wrapper/VASTAdTagURI
            nodes = (NodeList) xpath.evaluate("/VAST/Ad/Wrapper/VASTAdTagURI", document, XPathConstants.NODESET);
            // At most maxWrapper (10) nested wrappers are followed, and each follow uses one. Past
            // the limit the error beacons are sent and the parse fails.
            if (nodes.getLength() > 0) {
                if (maxWrapper > 0) {
                    wrapper = nodes.item(0).getTextContent().trim();
                    maxWrapper--;
                    // This level stays silent so that the nested parse reports to the listener
                    // once the chain ends.
                    callback = false;
                    parseFromUri(wrapper);
                } else {
                    // Wrapper limit reached !
                    hasErrors = true;
                    callTracker("error");
                }
            }

            // read SClinear menu

            Node icons = (Node) xpath.evaluate("/VAST/Ad/InLine/Extensions/Extension[@name=\'SCLinearMenuExtension\']/Icons", document, XPathConstants.NODE);
            // The menu is read only from an InLine ad's SCLinearMenuExtension; a position other
            // than bottom or top, or none at all, means overlay.
            if (icons != null) {
                Node attribute = icons.getAttributes().getNamedItem("position");
                if (attribute != null) {
                    String text = attribute.getTextContent().toLowerCase(loc).trim();
                    if (text.equals("bottom") || text.equals("top")) {
                        linearMenuPosition = text;
                    } else  {
                        linearMenuPosition = "overlay";
                    }
                } else {
                    linearMenuPosition = "overlay";
                }
                attribute = icons.getAttributes().getNamedItem("fadeOutAfter");
                if (attribute != null) {
                    String text = attribute.getTextContent().toLowerCase(loc).trim();
                    // Fade times are given in seconds and stored as whole milliseconds, truncated:
                    // "2.5" gives 2500 and "0.0004" gives 0.
                    linearMenuFadeOutAfter =  Double.valueOf(Double.valueOf(text)*1000).longValue();
                }
                attribute = icons.getAttributes().getNamedItem("fadeOutAnimationDuration");
                if (attribute != null) {
                    String text = attribute.getTextContent().toLowerCase(loc).trim();
                    linearMenuFadeOutDuration =  Double.valueOf(Double.valueOf(text)*1000).longValue();
                }
                attribute = icons.getAttributes().getNamedItem("maxIconHeightPercent");
                if (attribute != null) {
                    String text = attribute.getTextContent().toLowerCase(loc).trim();
                    // maxIconHeightPercent must be a whole number; a value such as "20.5" throws
                    // and fails the parse.
                    linearMenuMaxHeightPercent =  Integer.valueOf(text);
                }
            }

            nodes = (NodeList) xpath.evaluate("/VAST/Ad/InLine/Extensions/Extension[@name=\'SCLinearMenuExtension\']/Icons/Icon", document, XPathConstants.NODESET);

            // Each Icon element adds one SClinearIcon in document order; the lookups below are
            // relative to the icon node, so they read only its own children.
            for (int i = 0; i < nodes.getLength(); i++) {

                Node node = nodes.item(i);

                SClinearIcon icon = new SClinearIcon();

                if (node.getAttributes().getNamedItem("width") != null) {
                    icon.width = Integer.parseInt(node.getAttributes().getNamedItem("width").getTextContent().trim());
                }

                if (node.getAttributes().getNamedItem("height") != null) {
                    icon.height = Integer.parseInt(node.getAttributes().getNamedItem("height").getTextContent().trim());
                }

                if (node.getAttributes().getNamedItem("xPosition") != null) {
                    icon.xPos = node.getAttributes().getNamedItem("xPosition").getTextContent().toLowerCase(loc).trim();
                }

                if (node.getAttributes().getNamedItem("yPosition") != null) {
                    icon.yPos = node.getAttributes().getNamedItem("yPosition").getTextContent().toLowerCase(loc).trim();
                }

                // The network type comes from the first SocialMedia child, and text, URL and image
                // from the first element matching each path.
                Node socialMedia = (Node) xpath.evaluate("SocialMedia", node, XPathConstants.NODE);
                if (socialMedia != null) {
                    if (socialMedia.getAttributes().getNamedItem("type") != null) {
                        icon.socialNetwork = socialMedia.getAttributes().getNamedItem("type").getTextContent().toLowerCase(loc).trim();
                    }
                }

                socialMedia = (Node) xpath.evaluate("SocialMedia/SocialMediaText", node, XPathConstants.NODE);
                if (socialMedia != null) {
                    icon.socialMessage = socialMedia.getTextContent().trim();
                }

                socialMedia = (Node) xpath.evaluate("SocialMedia/SocialMediaURL", node, XPathConstants.NODE);
                if (socialMedia != null) {
                    icon.socialURL = socialMedia.getTextContent().trim();
                }

                socialMedia = (Node) xpath.evaluate("SocialMedia/StaticResource", node, XPathConstants.NODE);
                if (socialMedia != null) {
                    icon.socialImage = socialMedia.getTextContent().trim();
                }

                Node click = (Node) xpath.evaluate("IconClicks/IconClickThrough", node, XPathConstants.NODE);
                if (click != null) {
                    icon.click = click.getTextContent().trim();
                }

                click = (Node) xpath.evaluate("IconClicks/IconClickFallback", node, XPathConstants.NODE);
                if (click != null) {
                    icon.clickBack = click.getTextContent().trim();
                }

                click = (Node) xpath.evaluate("IconClicks/IconClickTracking", node, XPathConstants.NODE);
                if (click != null) {
                    icon.clickTrack = click.getTextContent().trim();
                }

                Node resource = (Node) xpath.evaluate("StaticResource", node, XPathConstants.NODE);
                if (resource != null) {
                    icon.resource = resource.getTextContent().trim();
                    if (resource.getAttributes().getNamedItem("creativeType") != null) {
                        icon.resourceType = resource.getAttributes().getNamedItem("creativeType").getTextContent().trim();
                    }
                }

                resource = (Node) xpath.evaluate("StaticResource[@type='highlightImage']", node, XPathConstants.NODE);
                if (resource != null) {
                    icon.hiResource = resource.getTextContent().trim();
                }
                linearMenu.add(icon);
            }

        } catch (Exception e) {
            // Any exception in the steps above, such as a malformed number, marks the parse failed
            // and fires the error beacons; fields read before it keep their values.
            hasErrors = true;
            OISlog.w("parseDocument Failed");
            callTracker("error");
        }
        // this is the master callback
        if (this.parserListener != null && callback && !hasErrors) {
            // setAdType runs only on success, so after a failed parse getAdType stays empty or
            // keeps what setAdTypeTo stored.
            this.setAdType();
			this.parserListener.onParseComplete();
		} else if (this.parserListener != null && callback && hasErrors) {
			this.parserListener.onParseError();
		}
    }

    /**
     * Picks the type once: "vast2" by default, "display" after the fallback conversion, and
     * "vpaid" whenever apiFramework is VPAID in any case, which wins over display; e.g. converted
     * XML whose MediaFile has apiFramework="vpaid" yields "vpaid".
     */
    private void setAdType() {
        if (adType.length() <= 0) {
            adType = "vast2";
            if (displayAd) {
                adType = "display";
            }
            if (getApiFramework().toUpperCase(Locale.ENGLISH).equals("VPAID")) {
                adType = "vpaid";
            }
        }
    }

    /**
     * Override the automatically detected ad type.
     *
     * @param type   ad type, e.g. display, vast2 or vpaid
     */
    public void setAdTypeTo(String type) {
        // setAdType only fills an empty adType, so a non-empty value stored before parsing
        // completes is kept, while an empty string lets detection run again.
        adType = type;
    }

    public String getAdType() {
        return adType;
    }

    /**
     * Depends on xmlType and adSlotType from the current parse, so it points at a creative only
     * after the InLine branch has chosen a slot type.
     */
    private String getPath()
    {
        return "/VAST/Ad/" + xmlType + "/Creatives/Creative/" + adSlotType;
    }

    /**
     * Media File / Video File (VAST)
     */
    public String getMediaFile()
    {
        return media;
    }
    public String getMediaType()
    {
        return mediaType;
    }
    public String getClickThrough()
    {
        return click;
    }

    /**
     * Resource/Banner (VAST)
     */
    public String getResource()
    {
        return resource;
    }
    public String getResourceType()
    {
        return resourceType;
    }
    public int getResourceWidth()
    {
        return resourceWidth;
    }

    public int getResourceHeight()
    {
        return resourceHeight;
    }

    public int getMediaWidth()
    {
        return mediaWidth;
    }
    public int getMediaHeight()
    {
        return mediaHeight;
    }
    public boolean isMediaScalable()
    {
        return mediaScalable;
    }
    public String getApiFramework()
    {
        return apiFramework;
    }
    public String getCreativeType()
    {  // e.g. image/png, application/x-javascript ...
        return creativeType;
    }
    public boolean isMediaMaintainAspectRatio()
    {
        return mediaMaintainAspectRatio;
    }

    /**
     * Sends all tracking beacons registered for the given event and notifies the TrackingListener.
     * Events are e.g. impression, click, error and the tracking events of the VAST XML.
     *
     * @param   event   event name
     */
    public void callTracker(String event)
    {
        // Beacons go out only when the event's list exists, its first URL is non-empty and no
        // error beacons were sent before; each URL gets its own OIShttp GET and then the listener
        // hears the event once. Firing "error" sets the flag before sending, so it blocks all
        // later events; e.g. "start" with two URLs sends two requests and one onEvent("start").
        if (tracker.containsKey(event) && error == false) {
            ArrayList<String> beacons = tracker.get(event);
            if (beacons.size() > 0 && beacons.get(0) != null && beacons.get(0).length() > 0) {
                OISlog.d("callTracker " + event);
                if ("error".equals(event)) {
                    error = true;
                }
                for (int i = 0; i < beacons.size(); i++) {
                    OIShttp http = new OIShttp();
                    http.get(beacons.get(i));
                }
                if (this.trackingListener != null) {
                    this.trackingListener.onEvent(event);
                }
            }
        }
    }

    /**
     * Send and delete a tracking event.
     *
     * @param   event  event
     */
    public void callTrackerAndDelete(String event) {
        // The list is removed even when callTracker sent nothing, e.g. after error beacons, so a
        // second call for the same event never sends.
        if (tracker.containsKey(event)) {
            callTracker(event);
            tracker.remove(event);
        }
    }

    /**
     * Use the information to process a tracking beacon by yourself.
     *
     * @param   event  event
     * @return  List of all trackers for the given event, or null if there are none.
     */
    public ArrayList<String> getTracker(String event)
    {
        // The list returned is the one held in the map, so changes made by a caller affect later
        // callTracker calls.
        if (tracker.containsKey(event)) {
            return tracker.get(event);
        }
        return null;
    }

    /**
     * Returns the whole VAST XML if a Linear ad also contains NonLinearAds.
     * This function might return an empty string.
     *
     * @return  reminder XML String
     *
     */
    public String getReminder()
    {
        return reminder;
    }


    /**
     * Seconds from the Linear Duration; 0 when the element is absent, has other than three parts,
     * or the ad is not Linear.
     */
    public int getDuration()
    {
        return duration;
    }

    /**
     * The list filled by parseDocument; a further parse on this object appends to it.
     */
    public ArrayList<SClinearIcon> getLinearMenu() {
        return linearMenu;
    }

    public String getLinearMenuPosition() {
        return linearMenuPosition;
    }

    public int getLinearMenuHeight() {
        return linearMenuHeight;
    }

    public void setLinearMenuHeight(int height) {
        linearMenuHeight = height;
    }

    public long getLinearMenuFadeOutAfter() {
        return linearMenuFadeOutAfter;
    }

    public long getLinearMenuFadeOutDuration() {
        return linearMenuFadeOutDuration;
    }

    public int getLinearMenuMaxHeightPercent() {
        return linearMenuMaxHeightPercent;
    }
}
