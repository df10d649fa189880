package com.zentetix.miacore.core;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zentetix.miacore.utils.Utils;

/**
 * Clickable Text View Widget that shares this 
 * properties with all Text Views that are defined
 * in separated APPs. 
 */
public class ClickableTextView extends TextView implements IWidget 
{
	/**
	 * The On Press color is the main one, and then it defines
	 * the others such as Darken and Darker Colors. 
	 */
	private int onPressColor;
	
	/**
	 * The Context of the view.
	 */
	protected final Context mContext;
	
	public ClickableTextView(Context context) {
		super(context);
		this.mContext = context;
		init();
	}
	
	public ClickableTextView(Context context, AttributeSet attributes) {
		super(context, attributes);
		this.mContext = context;
		init();
	}

	@Override
	public void init() 
	{		
		// The pressed colour is read once, at construction. Later changes to the setting are not
		// picked up here.
		String onPress = IPConstants.getKeySafely("linked_textview_text_pressed_state_color");		
		onPressColor = ColorParser.parseColor(onPress);
		setValues();
	}
	/**
	 * Sets main properties to the View.
	 */
	private void setValues(){
		// This re-applies the current colour as a single colour, replacing any state list set from
		// XML.
		this.setTextColor(this.getCurrentTextColor());
		this.setSingleLine(true);		
	}
	
	/**
	 * Gets the darken color, which is the parameterized on press color.
	 * 
	 * @param colorInt Color of type integer.
	 * @return  Dark color Integer.
	 */
	@SuppressWarnings("unused")
	private int getDarkencolor(int colorInt) {
		// The argument is ignored, so the blended pressed and focused colours are both the
		// configured pressed colour.
		return onPressColor;
	}
	
	/**
	 * Gets the darker color, which is the parameterized on press color.
	 * 
	 * @param colorInt Color of type integer.
	 * @return  Dark color Integer.
	 */
	@SuppressWarnings("unused")
	private int getDarkercolor(int colorInt) {
		return onPressColor;
	}	
	
	/**
	 * Sets the state colors for Text elements from the color stored under a settings key.
	 * 
	 * @param colorKey Settings key of the font color.
	 */
	public void setStateColorsByKey(String colorKey){
		if(Utils.isNotEmpty(colorKey))
		{
			// If the key is absent, the colours are left unchanged.
			if(IPConstants.app_settings.containsKey(colorKey)){
				setStateColors(ColorParser.parseColor(IPConstants.getKeySafely(colorKey)));
			}
		}
	}
	
	/**
	 * Sets the state colors for Text elements for Pressed, Focused & Normal colors.
	 * 
	 * @param colorInt Font color integer.
	 */
	public void setStateColors(final int colorInt){
		try {
			// Without the blend key, pressed uses the field colour and focused stays green. "YES"
			// sets both to the pressed colour. Any other value reads both from settings.
			boolean useSettings = false;
			int onPressColor = this.onPressColor;
			int focusedColor = Color.GREEN;
			//Use this to control if we should use automatic blend colors in App!
			if(IPConstants.app_settings.containsKey("use_automatic_blend_color")) {
				String useAutoBlendColor = IPConstants.getKeySafely("use_automatic_blend_color");
				if(Utils.isNotEmpty(useAutoBlendColor) && useAutoBlendColor.equalsIgnoreCase("YES")) {
					onPressColor = getDarkencolor(colorInt);
					focusedColor = getDarkercolor(colorInt);
				} else {
					useSettings = true;
				}
			}
			if(useSettings){
				//use linked_textview_text_pressed_state_color and linked_textview_text_focused_state_color to set the states
				if(IPConstants.app_settings.containsKey("linked_textview_text_pressed_state_color")){					
					String colorHexString = IPConstants.getKeySafely("linked_textview_text_pressed_state_color");
					if(Utils.isNotEmpty(colorHexString))
						onPressColor = ColorParser.parseColor(colorHexString);
				}
				//use linked_textview_text_focused_state_color to set the states
				if(IPConstants.app_settings.containsKey("linked_textview_text_focused_state_color")){					
					String colorHexString = IPConstants.getKeySafely("linked_textview_text_focused_state_color");
					if(Utils.isNotEmpty(colorHexString))
						focusedColor = ColorParser.parseColor(colorHexString);
				}
			}
			
			// Pressed is checked before focused, and the empty set comes last as the fallback. A
			// view that is both pressed and focused shows the pressed colour.
			ColorStateList textColors = new ColorStateList(
					new int[][] {
							new int[] { android.R.attr.state_pressed },//pressed
							new int[] { android.R.attr.state_focused }, //focused
							new int[] {}},
					new int[] { onPressColor, focusedColor, colorInt}
			);  
			
			setTextColor(textColors);			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
