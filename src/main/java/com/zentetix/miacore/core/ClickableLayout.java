package com.zentetix.miacore.core;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Layout class element to create a clickable text area. 
 */
public final class ClickableLayout extends FrameLayout implements IWidget, IAppViewJSON{
	
	private final Context mContext;
	
	private Button trigger;
	/**
	 * Main Views inside the layout.
	 */
	private AwesomeImageView ivIcon;
	private AwesomeTextView	tvIcon;
	private ClickableTextView tvLinkText;
	
	private HashMap<String, Object> btnStyleMap = new HashMap<String, Object>();
	
	/*
	 Variable to control and adjust bottom bar. 
	*/
	private int offSet = 10;
	private int bottomOffSet = 5;	
	private String mButtonComponent = "";	
	protected int cornerRadius = 0; 
	protected int strokeWidth = 2;
	
	public ClickableLayout(Context context) {
		super(context);
		this.mContext = context;
		init();
	}
	public ClickableLayout(Context context, AttributeSet attributes) {
		super(context, attributes);
		this.mContext = context;
		init();
	}
	
	public ClickableLayout(Context context, String componentName) {
		super(context);
		this.mContext = context;
		this.mButtonComponent = componentName;
		init();
	}

	@Override
	public void init() {
		// The order matters. Inflating must come before findViews. findViews must come before
		// setStyles, which touches tvIcon. setStyles fills btnStyleMap, which
		// setBackgroundDrawables reads. controlLayoutWidth sets offSet before the padding is
		// applied.
		LayoutInflater.from(mContext).inflate(R.layout.clickable_layout, this, true);
		controlLayoutWidth();
		findViews();
		setStyles();		
		setBackgroundDrawables();
		setMainLayoutParams(bottomOffSet);
	}
	
	/**
	 * Set the icon FontAwesome on the image icon
	 *  
	 * @param charIcon
	 */
	public void setAwesomeFontIcon(FontAwesomeIcons charIcon){
		ivIcon.setAwesomeFontIcon(charIcon);
	}	
	
	private void controlLayoutWidth(){
		try {
			// A missing or non-numeric radius falls back to 0.
			cornerRadius = Integer.parseInt(IPConstants.getKeySafely("app_std_border_radius"));
		} catch (Exception e) {
			e.printStackTrace();
			cornerRadius = 0;
		}
		// Full-width mode overrides the parsed radius and removes the side offset and stroke.
		if(IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("YES")){
			offSet = 0;
			strokeWidth = 0;
			cornerRadius = 0;
		}		
	}	
    /**
     * Apply background drawables to the link text.
     */
	private void setBackgroundDrawables() {
		try {
			
			GradientDrawable nd = CustomGradientDrawable.getShapedDrawable(GradientDrawable.RECTANGLE, 
											  btnStyleMap.get("border_radius"), 
											  ((ArrayList<Integer>)btnStyleMap.get("bgcolor")), 
											  CustomGradientDrawable.TOP_BOTTOM, 
											  btnStyleMap.get("border_color"), 
											  btnStyleMap.get("border_width"),
											  null);
			
			GradientDrawable pd = CustomGradientDrawable.getShapedDrawable(GradientDrawable.RECTANGLE, 
											  btnStyleMap.get("border_radius"), 
											  ((ArrayList<Integer>)btnStyleMap.get("selected_bgcolor")), 
											  CustomGradientDrawable.TOP_BOTTOM, 
											  btnStyleMap.get("border_color"), 
											  btnStyleMap.get("border_width"),
											  null);


			StateListDrawable stateListDrawable = new StateListDrawable();			
			// The pressed state must be added before the empty catch-all state. StateListDrawable
			// uses the first matching entry, so reversing the order would never show the pressed
			// drawable.
			stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, pd);
			stateListDrawable.addState(new int[] { },nd);
			tvLinkText.setBackgroundDrawable(stateListDrawable);			
		} catch (NumberFormatException e) {
			e.printStackTrace();			
		}
	}
	/**
	 * Apply location background drawables to the link text.
	 */
	public void setBackgroundDrawablesLocation() {
		try {
			HashMap<String,Object>  map = new HashMap<String, Object>();
			map = StyleJSONParser.getButtonStyleMap(getButtonJSONKey("default_style_location"),
						  			   				getButtonJSONKey(mButtonComponent));
			GradientDrawable nd = CustomGradientDrawable.getShapedDrawable(GradientDrawable.RECTANGLE, 
											  map.get("border_radius"), 
											  ((ArrayList<Integer>)map.get("bgcolor")), 
											  CustomGradientDrawable.TOP_BOTTOM, 
											  map.get("border_color"), 
											  map.get("border_width"),
											  null);
			
			GradientDrawable pd = CustomGradientDrawable.getShapedDrawable(GradientDrawable.RECTANGLE, 
											  map.get("border_radius"), 
											  ((ArrayList<Integer>)map.get("selected_bgcolor")), 
											  CustomGradientDrawable.TOP_BOTTOM, 
											  map.get("border_color"), 
											  map.get("border_width"),
											  null);


			StateListDrawable stateListDrawable = new StateListDrawable();			
			// The pressed state comes first for the same reason: the empty state set matches
			// everything.
			stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, pd);
			stateListDrawable.addState(new int[] { },nd);
			tvLinkText.setBackgroundDrawable(stateListDrawable);
			
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}    
	/**
	 * Gets the dark color for a specific color with a fixed percentage.
	 * 
	 * @param colorInt Color of type integer.
	 * @return  Dark color Integer.
	 */
	public static int getDarkencolor(int colorInt) {
		final float darker = (float) 0.80;
		float[] hsv = new float[3];
		Color.colorToHSV(colorInt, hsv);
		// Only the HSV value is scaled; hue and saturation stay the same. For example, white has
		// value 1.0, which becomes 0.8, giving 0.8 × 255 = 204, about #CCCCCC.
		hsv[2] *= darker;
		return Color.HSVToColor(hsv);
	}	
	/**
	 * Gets the dark color for a specific text color with a fixed percentage.
	 * 
	 * @param colorInt Color of type integer.
	 * @return  Dark color Integer.
	 */	
	private int getDarkenTextColor(int colorInt) {
		final float darker = (float) 0.80;
		float[] hsv = new float[3];
		Color.colorToHSV(colorInt, hsv);
		hsv[2] *= darker;
		return Color.HSVToColor(hsv);
	}	
	/**
	 * Set the char icon and text.
	 * 
	 * @param charIcon A String containing a String with format "&#f2f2 ..."
	 * @param textResId A resourceString containing the text to display looking the id.
	 */
	public void setTexts(final String charIcon, int textResId) {
		String text = mContext.getString(textResId);
		setTexts(charIcon, text);
	}		
	/**
	 * Set the char icon and text.
	 * 
	 * @param charIcon A String containing a String with format "&#f2f2 ..." 
	 * @param text A String containing the text to display.
	 */
	public void setTexts(final String charIcon, final String text) {
		try {
			if (Utils.isNotEmpty(charIcon)) {
				tvIcon.setIcon(charIcon);
				setIconStyles();
			}else{				
				// With no charIcon, the style's icon_char is used and the icon styles are not
				// applied.
				tvIcon.setIcon((String) btnStyleMap.get("icon_char"));
			}
			
			// text
			if (Utils.isNotEmpty(text)) {
				tvLinkText.setText(text);
				setLinkTextStyles();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This runs after the block above. Any char found under the component's "icon" entry
		// replaces the icon text set there.
		try {
			JSONObject icon = new JSONObject(IPConstants.getKeySafely(getButtonJSONKey(mButtonComponent))).optJSONObject("icon");
			if (icon != null) {
				String def_char = icon.optString("char");
				if (Utils.isNotEmpty(def_char)) {
					tvIcon.setText(def_char);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Method to set the bottom bar visual.
	 * @param visibility
	 */
	public void setVisibilityOfBottomBar(final int visibility) {
		try {
			// A visible bottom bar removes the bottom padding. Any other value restores
			// bottomOffSet.
			if(visibility ==  View.VISIBLE){
				setMainLayoutParams(0);
			}else{				
				setMainLayoutParams(this.bottomOffSet);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}		
	/**
	 * Set styles for the Icon TextView
	 */
	private void setIconStyles(){
		try {
			if(this.btnStyleMap!= null && btnStyleMap.size() > 0){
				//set color for text
				if (btnStyleMap.containsKey("icon_font_color") && btnStyleMap.containsKey("icon_font_size")) {
					tvIcon.setStateColors(ColorParser.parseColor((String)btnStyleMap.get("icon_font_color")));
					tvIcon.setTextSize(Integer.valueOf((String)btnStyleMap.get("icon_font_size")));
				}
				GradientDrawable sd = CustomGradientDrawable.getShapedDrawable(GradientDrawable.OVAL, 
															   btnStyleMap.get("icon_border_radius"), 
															   ((ArrayList<Integer>)btnStyleMap.get("icon_bgcolor")), 
															   CustomGradientDrawable.TOP_BOTTOM, 
															   btnStyleMap.get("icon_border_color"), 
															   btnStyleMap.get("icon_border_width"),
															   null);
				tvIcon.setBackgroundDrawable(sd);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();			
		}		
	}
	/**
	 * Set styles to the link text view
	 */
	private void setLinkTextStyles(){
		try {
			//font family
			Typeface font = null;
			String fontName = "";
			// Font keys are tried in order: font_family, font-family, font-name. The first
			// non-empty value wins.
			try {
				fontName = (String) btnStyleMap.get("font_family");
			} catch (Exception e) {
				e.printStackTrace();
			}			
			if(fontName == null || fontName.equalsIgnoreCase("")){
				try {
					fontName = (String) btnStyleMap.get("font-family");
				} catch (Exception e) {
					e.printStackTrace();
				}								
			}
			if(fontName== null || fontName.equalsIgnoreCase("")){
				try {
					fontName = (String) btnStyleMap.get("font-name");
				} catch (Exception e) {
					e.printStackTrace();
				}								
			}
			
			font = FontManager.getInstance(mContext).getFont(fontName);
			
			if(font != null){
				tvLinkText.setTypeface(font);
			}
			//font size
			if (btnStyleMap.containsKey("font_size")) {
				// A non-numeric size aborts the method here, so the state colours below are not
				// set.
				tvLinkText.setTextSize(Float.valueOf((String) btnStyleMap.get("font_size")));
			}
			//set color for text
			//set normal, on press and disable state colors
			int color = getLinkTextColor();
			tvLinkText.setStateColors(color);
			tvIcon.setStateColors(color);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Return the parameterized font color
	 * 
	 * @return colorInt Color of type integer.
	 */
	private int getLinkTextColor()
	{
		String hex = (String) btnStyleMap.get("font_color");
		// The value "clear" maps to transparent; any other value goes to ColorParser.
		if (hex.equalsIgnoreCase("clear")) {
			return Color.TRANSPARENT;
		}
		return ColorParser.parseColor(hex);
	}	
	/**
	 * Set the styles from JSON file to the objects. (Font color, size, family, etc.)
	 */
	private void setStyles(){
		this.tvIcon.setSingleLine(true);
        this.tvLinkText.setSingleLine(true);
		// This replaces the initial empty map with the style built from the default and component
		// keys.
		btnStyleMap = StyleJSONParser.getButtonStyleMap(getButtonJSONKey("default_style"),
				   										getButtonJSONKey(mButtonComponent));	


				   		setTriggerBackground("app_std_comments_post_button");
	}
	
	/**
	 * Returns the key to find to obtain the JSON representation of Style.
	 * 
	 * @param buttonKey String button key. 
	 */
	private String getButtonJSONKey(String buttonKey) {
		// For example, "share" becomes "customButton_share". An empty key yields null.
		if(Utils.isNotEmpty(buttonKey)){
			return "customButton_" + buttonKey;
		}
		return null;
	}	
	
	/**
	 * To find the Views elements in the XML and add them to parameters to manage.
	 */
	private void findViews() {
		this.trigger = (Button) findViewById(R.id.trigger);
		this.ivIcon = (AwesomeImageView) findViewById(R.id.ivIcon);	
		this.tvIcon = (AwesomeTextView) findViewById(R.id.tvIcon);
		this.tvLinkText = (ClickableTextView) findViewById(R.id.tvLinkText);
	}
	/**
	 * Text colors.
	 */
	private void setLinkTextColors() {
		try {
			// Pressed comes before the default state so that it wins; the pressed colour is the
			// link colour at 80% brightness.
			ColorStateList textColors = new ColorStateList(
					new int[][] {
							new int[] { android.R.attr.state_pressed },
							new int[] {}},
					new int[] { getDarkenTextColor(getLinkTextColor()), getLinkTextColor()});
			tvIcon.setTextColor(textColors);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Method to set Padding for view, based on offset
	 * @param offset bottom padding
	 */
	public void setMainLayoutParams(int offset){
		try {
			// The top padding is always 0. The sides use offSet, which is 10, or 0 in full-width
			// mode. The bottom comes from the argument.
			setPadding(this.offSet, 0, this.offSet, offset);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * This will reduce the space between Icon and LinkText
	 */
	private void setLayoutElementsParameters() {
		try {			
			LinearLayout.LayoutParams icon = (LinearLayout.LayoutParams) tvIcon.getLayoutParams();
			icon.setMargins(0, 0, 0, 0);
			tvIcon.setLayoutParams(icon);
			
			LinearLayout.LayoutParams link = (LinearLayout.LayoutParams) tvLinkText.getLayoutParams();
			link.setMargins(0, 0, 0, 0);
			tvLinkText.setLayoutParams(link);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		super.setOnClickListener(l);
		// The listener is forwarded so a tap on any child fires the same listener as the layout.
		// The trigger keeps its own listener.
		this.ivIcon.setOnClickListener(l);
		this.tvIcon.setOnClickListener(l);
		this.tvLinkText.setOnClickListener(l);
	}

	public void setOnTriggerClickListener(View.OnClickListener l){
		this.trigger.setOnClickListener(l);

	}

	public void setTriggerVisible(boolean isVisible){
		if(trigger != null){
			if(isVisible){
				trigger.setVisibility(VISIBLE);
			}else {
				trigger.setVisibility(GONE);
			}
		}
	}

	/**
	 * Updates the background color using external key
	 *
	 * @param layoutKey
	 */
	public void setTriggerBackground(String layoutKey){
		if(trigger != null){
			String style = IPConstants.getKeySafely(layoutKey);

			// When no style is found, the trigger keeps its current background.
			if(style != null){
				StyleModel myModel = StyleJSONParser.getButtonStyleMap(style);
				StateListDrawable sd = Utils.getButtonStateDrawable(Utils.parseColorFromString(myModel.getFirstBgcolor()), Utils.parseColorFromString(myModel.getSelected_first_bgcolor()));
				trigger.setBackgroundDrawable(sd);
			}
		}
	}

	/**
	 * To change the string that appear in the trigger button.
	 * @param string // text
	 */
	public void setTriggerText(String string){
		if(trigger != null){
			trigger.setText(string);
		}
	}

	/**
	 * Visibility for the awesome-image
	 *  
	 * @param visibility to show or hide an image or text depending the visual settings.
	 */
	private void setVisibilityOfImageIcon(final int visibility) {
		try {
			AwesomeTextView tvIcon = this.tvIcon;
			AwesomeImageView ivIcon = this.ivIcon;
			if (ivIcon != null) {
				// INVISIBLE is ignored; only VISIBLE or GONE is applied.
				if (visibility == View.VISIBLE || visibility == View.GONE) {
					ivIcon.setVisibility(visibility);
				}
			}		
			
			if (tvIcon != null) {
				// The text icon is hidden whenever the image icon shows, so only one of them is
				// visible.
				if (ivIcon.getVisibility() == View.VISIBLE) {
					tvIcon.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setIconByKey(String iconKey) {
		ivIcon.setImageByKey(iconKey);
		setVisibilityOfImageIcon(View.VISIBLE);
	}
}
