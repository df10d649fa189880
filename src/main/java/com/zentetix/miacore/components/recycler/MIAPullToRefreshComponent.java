package com.zentetix.miacore.components.recycler;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;

/**
 * No UI of its own. Configures the SwipeRefreshLayout handed over by a list component and relays
 * refresh requests to that component.
 */
public class MIAPullToRefreshComponent extends MIABaseComponent
{
	//The listview's uid
	private String listViewUid = "";

	//The swiperefresh control
	private SwipeRefreshLayout swipeRefreshLayout;
	private Handler handler;
	private Runnable runnable;

	@Override
	public boolean hasUI()
	{
		return false;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//Retain state
		swipeRefreshLayout = null;
		// Retained across configuration changes, so the stored list uid survives.
		setRetainInstance(true);

		//Make the component ready
		componentIsReady();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		swipeRefreshLayout = null;
	}

	@Override
	public void onComponentsReady() {}

	@Override
	public Object onMessageReceived(@NonNull String sender_component_id, @NonNull String group_id, @NonNull Object deliverable)
	{
		//Get the deliverable
		MessageModel delive = new MessageModel();
		if (deliverable instanceof MessageModel)
		{
			delive = (MessageModel) deliverable;
		}

		//Check if we have a pull to refresh request
		String trigger_event = delive.getTrigger_event();
		if (trigger_event.equalsIgnoreCase("buildPullToRefresh"))
		{
			if (listViewUid == null) listViewUid = "";
			// Once a uid is stored, only a buildPullToRefresh that brings a SwipeRefreshLayout is
			// honored. The sender uid is stored even when no SwipeRefreshLayout comes with it.
			if (listViewUid.length() > 0 && !(delive.getExtra_info() instanceof SwipeRefreshLayout)) return null;

			//Get the listview's uid
			listViewUid = delive.getSender_component_id();

			if (delive.getExtra_info() != null)
			{
				if (delive.getExtra_info() instanceof SwipeRefreshLayout)
				{
					//Get the SwipRefreshLayout
					swipeRefreshLayout = (SwipeRefreshLayout) delive.getExtra_info();

					//Prepare the swiperefreshlayout
					swipeRefreshLayout.setColorSchemeColors(
							getContext().getResources().getColor(R.color.zentetix_color_primary),
							getContext().getResources().getColor(R.color.zentetix_color_accent));
					swipeRefreshLayout.setEnabled(true);

					swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
					{
						@Override
						public void onRefresh()
						{
							//When the pull to refresh is called, we propagate the message to listview
							MessageModel messageModel = new MessageModel();
							messageModel.setTrigger_event("startRefreshing");
							// The refresh is forwarded to the component that sent
							// buildPullToRefresh.
							getDispatcher().dispatchMessage(listViewUid, messageModel);

							//Start the refreshlayout
							swipeRefreshLayout.setRefreshing(true);
						}
					});
				}
			}
		}
		else
			//Check if we must stop (responding to listviewcomponent)
			if (trigger_event.compareToIgnoreCase("pullToRefreshStopRefresh") == 0)
			{
				// A normal stop and an error both end the spinner.
				launchStopRefresh();
			}
			else if (trigger_event.compareToIgnoreCase("errorCodeReceived") == 0)
			{
				//In case of error, we must stop the swipe to refresh
				launchStopRefresh();
			}

		//Return null
		return null;
	}

	private void launchStopRefresh()
	{
		//Create the handler and the runnable if needed
		if (handler == null) handler = new Handler(Looper.getMainLooper());
		// The handler and runnable are created once and reused. Stopping always runs on the main
		// looper and does nothing if no layout was ever received.
		if (runnable == null) runnable = new Runnable()
		{
			@Override
			public void run()
			{
				//Stop the swipe to refresh
				if (swipeRefreshLayout != null)
				{
					swipeRefreshLayout.setRefreshing(false);
				}
			}
		};

		//Post a runnable to cancel the swiperefresh loading
		handler.post(runnable);
	}
}
