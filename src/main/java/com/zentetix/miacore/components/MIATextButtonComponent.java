/*
 * Builds, in code, a horizontal row of a single-line text field and a clickable text label. The
 * field's hint comes from args.placeholder, and its background is removed when
 * args.dyn_style.textfield.border_style is "none". Pressing the keyboard action fires
 * "didEndEditing" and tapping the label fires "onButtonPressed". The "textfield_emitText" receptor
 * fires "onValue" with the current text, and "textfield_setText" replaces that text. Focus moves
 * to the field once all components are ready.
 */
package com.zentetix.miacore.components;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

@Signals({ @Signal({"button_press", "onButtonPressed"}),
	@Signal({"textfield_didEndEditing", "didEndEditing"}),
	@Signal({"textfield_value", "onValue"})
})
@Receptors({
	@Receptor({"textfield_emitText", "emitText"}),
	@Receptor({"textfield_setText", "setText"})
})
public class MIATextButtonComponent extends MIABaseComponent implements View.OnClickListener
{
	private EditText        text;
	private TextView        button;
	private LinearLayout    horizontal;
	private String          placeholder;
	private String          border_style;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		try
		{
			// If args is missing the call throws, placeholder stays null and no hint is shown.
			placeholder = getComponent().optJSONObject("args").optString("placeholder");
		} 
		catch (Exception e)
		{
			placeholder = null;
		}
		
		try 
		{
			// A missing level anywhere in this chain throws and falls back to "none"; a textfield
			// object without border_style yields an empty string, which keeps the background.
			border_style = getComponent().optJSONObject("args").optJSONObject("dyn_style").optJSONObject("textfield").optString("border_style");
		} 
		catch (Exception e) 
		{
			border_style = "none";
		}

		
		horizontal = new LinearLayout(getContext());
		horizontal.setOrientation(LinearLayout.HORIZONTAL);
		ViewGroup.LayoutParams horizontalParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		horizontal.setLayoutParams(horizontalParams);
		
		// EDIT TEXT
		text = new EditText(getContext());
		text.setTag("textfield");
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		text.setTextColor(Color.BLACK);
		text.setHintTextColor(0xffAAAAAA);
		text.setHint(placeholder);
		text.setTypeface(FontManager.getInstance(getContext()).getFont("helveticaneue"));
		text.setSingleLine(true);
		// Width 0 with weight 1 gives the field all the width the wrap-content button leaves.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		text.setLayoutParams(params);
		text.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		text.setInputType(InputType.TYPE_CLASS_TEXT);
		text.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Fires for every editor action, not only search; returning true marks the action
				// handled.
				fireSignal("didEndEditing", null);
				return true;
			}
		});
		horizontal.addView(text);

		// CLICKABLE TEXT BUTTON
		button = new TextView(getContext());
		button.setTag("button");
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		button.setTextColor(Color.BLACK);
		button.setTypeface(FontManager.getInstance(getContext()).getFont("helveticaneue"));
		button.setSingleLine(true);
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		button.setLayoutParams(buttonParams);
		// The fragment is the click listener, and onClick checks that the source is this button.
		button.setOnClickListener(this);
		horizontal.addView(button);

		if (border_style != null && border_style.equalsIgnoreCase("none"))
		{
			text.setBackgroundDrawable(null);
		}
		
		styleComponent(horizontal);
		return horizontal;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Like the other UI components, ready once its view exists (the container waits for it).
		componentIsReady();
	}

	@Override
	public void onComponentsReady()
	{
		super.onComponentsReady();
		// Focus waits until all components are ready rather than until this view is created.
		text.requestFocus();
	}
	
	// Method hooked
	private void emitText(Object value) {
		// The receptor argument is ignored; the text is read from the field.
		String text = this.text.getEditableText().toString();
		fireSignal("onValue", text);
	}
	
	// Method hooked
	private void setText(Object value) {
		// Non-string values are converted with String.valueOf, and a null value is passed on as
		// null.
		String text = null;
		if (value instanceof String) {
			text = (String) value;
		} else {
			if (value != null) {
				text = String.valueOf(value);
			}
		}
		
		this.text.setText(text);
	}
	
	@Override
	public void onClick(View view) {
		if (view == button) {
			fireSignal("onButtonPressed", null);
		}
	}
	
	@Override
	public boolean hasUI()
	{
		return true;
	}
	
	@Override
	public Object onMessageReceived(String targetUid, String source, Object message) 
	{
		return null;
	}
}
