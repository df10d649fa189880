/*
 * Shows a button that runs a configured JSON action only after another component reports consent.
 * onCreateView inflates the layout, reads "title_button" and "action" from the args, dims the view
 * to half opacity and sets a click handler. An "onCheckboxSelected" message whose extra is a
 * string turns the action on or off and updates the opacity on the main thread. While off, a click
 * shows the accept-privacy dialog; while on, it runs the action. onActionListener chains a
 * response that has a "class" key as a further action, and it sends failure "error" objects to
 * child components as "onJsonError" messages.
 */
package com.zentetix.miacore.components;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.actions.BaseAction;
import com.zentetix.miacore.components.actions.MIAActionsManager;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;

import org.json.JSONObject;

public class MIAConfirmButtonComponent extends MIABaseComponent {
	private View view;
	private LinearLayout confirmButton;
	private TextView buttonLabel;
	private JSONObject action;
	/**
	 * Consent flag set by onMessageReceived and read by the click handler and the opacity
	 * runnable.
	 */
	private boolean canPerfomAction = false;
	/**
	 * Both alphas stay 0 until onCreateView sets them to 1.0 and 0.5.
	 */
	private float active_button_alpha = 0;
	private float disable_button_alpha = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		view = inflater.inflate(R.layout.miaconfirmbuttoncomponenttmpl, container, false);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// Reset on each view creation, so a new view starts disabled even if consent was given
		// earlier.
		canPerfomAction = false;
		
		// Get action JSON object
		try	{
			// Missing args throw and give an empty action. A missing "action" key leaves action
			// null, and clicks then only log.
			action = getComponent().optJSONObject("args").optJSONObject("action");
		} catch (Exception e) {
			e.printStackTrace();
			action = new JSONObject();
		}
		
		try {
			String title = getComponent().optJSONObject("args").optString("title_button");
			
			confirmButton = (LinearLayout) view.findViewById(R.id.button);
			buttonLabel = (TextView) view.findViewById(R.id.buttonLabel);
			
			buttonLabel.setText(StringUtils.localize(getContext(), title));
			// The listener goes on the whole inflated view, not only on the button layout.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without consent the click shows the privacy notice and nothing else.
					if (!canPerfomAction) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(getContext().getResources().getString(R.string.accept_privacy));
						builder.setPositiveButton(getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.show();
						return;
					} else {
						if (action != null) {
							if (canPerfomAction) {
								MIAActionsManager.executeAction(getActivity(), action, onActionListener, getDispatcher());
							} else {
								Logger.onChannel(Channel.DEBUG, "# CANNOT PERFORM ACTION");
							}
						} else {
							Logger.onChannel(Channel.DEBUG, "# ACTION IS NULL");
						}
					}
				}
			});
			
			active_button_alpha = (float) 1.0;
			disable_button_alpha = (float) 0.5;
			// The view starts at 0.5 opacity to show the disabled state.
			view.setAlpha(disable_button_alpha);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Style
		styleComponent(view);
		
		// Button background
		JSONObject confirmButtonRules = getRules().optJSONObject("confirmButton");
		// The "confirmButton" rule's background colour is used for both colour arguments of the
		// custom drawable. It is applied only when both the rule and a view tagged "confirmButton"
		// exist.
		View confirmButtonView = view.findViewWithTag("confirmButton");
		if (confirmButtonRules != null && confirmButtonView != null) {
			int active_backgorund_color = ColorParser.parseColor(confirmButtonRules.optString("background-color"));
			Drawable backDr = Utils.getCustomDrawable(getContext(), active_backgorund_color, active_backgorund_color, 0, (float)0.0, (float)2.0, (float)0.0);
			confirmButtonView.setBackgroundDrawable(backDr);
		}
		
		return view == null ? new View(getActivity()) : view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Ready is reported only once the view exists, because later messages change its alpha and
		// listener.
		componentIsReady();
	}
	
	@Override
	public void onComponentsReady() {
	}
	
	@Override
	public Object onMessageReceived(String action_id, String from_component, Object message) {
		MessageModel messageModel = new MessageModel();
		if (message instanceof MessageModel) {
			messageModel = (MessageModel) message;
		}
		
		String trigger_event = messageModel.getTrigger_event();
		if (trigger_event.equalsIgnoreCase("onCheckboxSelected")) {
			Object messageObject = messageModel.getExtra_info();
			if (messageObject instanceof String) {
				// Only "TRUE", in any case, enables the button; any other string disables it, and
				// non-string extras change nothing.
				canPerfomAction = ((String) messageObject).equalsIgnoreCase("TRUE");
				try	{
					// Alpha is set through a main-looper handler because this message may arrive
					// off the UI thread; consent gives 1.0 and its absence 0.5.
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							float alpha_to_assign = canPerfomAction ? active_button_alpha:disable_button_alpha;
							Logger.onChannel(Channel.DEBUG, "# ALPHA TO ASSIGN : " + alpha_to_assign);
							view.setAlpha(alpha_to_assign);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (trigger_event.equalsIgnoreCase("onClickInterfaceGiven")) {
			Object equired_information = messageModel.getExtra_info();
			if (equired_information instanceof View.OnClickListener) {
				// Replaces the consent-checking listener, so later clicks no longer check
				// canPerfomAction or show the privacy dialog.
				view.setOnClickListener(((View.OnClickListener) equired_information));
			}
		}
		
		return null;
	}
	
	@Override
	public boolean hasUI() {
		return true;
	}
	
	/**
	 * Kept as a field so chained actions reuse the same listener.
	 */
	private BaseAction.OnActionListener onActionListener = new BaseAction.OnActionListener() {
		@Override
		public void onActionComplete(String response) {
			// A response that is not a JSON object leaves an empty object, so neither branch below
			// runs.
			JSONObject responseObject = new JSONObject();
			try {
				responseObject = new JSONObject(response);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (responseObject.has("loyalty_center")) {
				try {
					String pointsGot = responseObject.optJSONObject("loyalty_center").optString("points").toString();
					@SuppressWarnings("unused")
					int pgot = Integer.parseInt(pointsGot);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// A response that has a "class" key is run again as an action with this same listener,
			// so chains continue until a response has no "class" key.
			if (responseObject.has("class")) {
				MIAActionsManager.executeAction(getActivity(), responseObject, onActionListener, getDispatcher());
			}
		}
		
		@Override
		public void onActionFail(String errorMessage) {
			try {
				// Only an error message that is JSON with an "error" object is forwarded; anything
				// else is printed and dropped.
				JSONObject jsonObject = new JSONObject(errorMessage);
				if (jsonObject.optJSONObject("error") != null) {
					MessageModel response = new MessageModel(jsonObject.optJSONObject("error"), null, "onJsonError");
					getDispatcher().dispatchMessageToAllChilds(getComponent(), response);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
