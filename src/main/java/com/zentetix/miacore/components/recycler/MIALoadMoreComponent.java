package com.zentetix.miacore.components.recycler;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.zentetix.miacore.components.MIADataProvider;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.listeners.LoadMoreInsertedListener;
import com.zentetix.miacore.components.listeners.LoadMoreListener;
import com.zentetix.miacore.components.models.MessageModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Component that represents a load more footer. It's more or less
 * a component only with logic.
 */
public class MIALoadMoreComponent extends MIABaseComponent
{
	//Flags signaling that we are loading and that the view is locked
	private boolean locked = false;
	/**
	 * loading is set when a scroll triggers a load. lockLoadMore sets both flags.
	 * buildLoadMoreItem clears only loading. unlockLoadMore clears both. A footer detach clears
	 * locked when not loading.
	 */
	private boolean loading = false;

	//A unique id
	public static final String unique_id = "321654";

	//Data
	public static final String type = "footer";
	/**
	 * Together with unique_id, these fill the footer row. Scroll checks compare a row's "uniqueid"
	 * with unique_id to recognise the footer.
	 */
	public static final String title = "load_more_item";

	//The listener received from the parent
	private LoadMoreListener loadMoreListener;

	//Load more data
	private MIADataProvider dataProvider;

	private LoadMoreInsertedListener loadMoreInsertedListener = new LoadMoreInsertedListener()
	{
		@Override
		public JSONObject notifyBottomViewInserted()
		{
			//Result
			JSONObject result = new JSONObject();

			//Inject keys
			try
			{
				result.put("uniqueid", unique_id);
				result.put("title", title);
				result.put("type", type);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			//Return
			return result;
		}
	};

	/**
	 * Get the instance of the LoadMoreInsertedListener
	 *
	 * @return a LoadMoreInsertedListener
	 */
	public LoadMoreInsertedListener getLoadMoreInsertedListener()
	{
		return loadMoreInsertedListener;
	}

	@Override
	public boolean hasUI()
	{
		// No view of its own; the footer row reaches the list through the data provider built in
		// onCreate.
		return false;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//Retain state
		setRetainInstance(true);

		//Create the template data
		JSONArray jsonArray = new JSONArray();

		//Fill the json
		JSONObject content = new JSONObject();
		// Bindings hold one "load_more_footer" template named "load_more".
		try
		{
			content.put("template", "load_more_footer");
			content.put("name", "load_more");
			jsonArray.put(content);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		//Create the data
		JSONArray contentArray = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		// The data array holds exactly one row, the footer.
		contentArray.put(loadMoreInsertedListener.notifyBottomViewInserted());

		//Fill the json
		try
		{
			jsonObject.put("data", contentArray);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		//Inject the bindings
		try
		{
			jsonObject.put("bindings", jsonArray);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		//Build the data provider
		dataProvider = new MIADataProvider(getActivity(), jsonObject, jsonArray, getComponent(), null, true);

		//Make the component ready
		componentIsReady();
	}

	@Override
	public void onComponentsReady()
	{
		//Signalize the parent we are listening for a scroll
		MessageModel messageModel = new MessageModel();
		// The parent is first asked for its load-more callback. The data provider is then sent
		// with "FORCE_ARRIVAL".
		messageModel.setTrigger_event("loadMoreCallbackRequest");
		getDispatcher().dispatchMessage(onParentUidRequested(), messageModel);

		//Signalize parent of the data provider I've just built
		MessageModel providerMessage = new MessageModel();
		providerMessage.setTrigger_event("loadMoreDataProvider");
		providerMessage.setExtra_info(dataProvider);
		getDispatcher().dispatchMessage(onParentUidRequested(), providerMessage, "FORCE_ARRIVAL");
	}

	@Override
	public Object onMessageReceived(@NonNull String sender_component_id, @NonNull String group_id, @NonNull Object deliverable)
	{
		//Get the deliverable
		MessageModel delive = new MessageModel();
		// A deliverable that is not a MessageModel is replaced by an empty MessageModel.
		if (deliverable instanceof MessageModel)
		{
			delive = (MessageModel) deliverable;
		}

		//Check if we have a load more request
		String trigger_event = delive.getTrigger_event();
		// All trigger names are compared ignoring case.
		if (trigger_event.compareToIgnoreCase("loadMoreCallbackResponse") == 0)
		{
			if (delive.getExtra_info() instanceof LoadMoreListener)
			{
				//Get the load more request
				loadMoreListener = (LoadMoreListener) delive.getExtra_info();

				//Check if the target is a miarecyclerview
				if (loadMoreListener.onLoadMoreTargetRequested() instanceof MIARecyclerView)
				{
					//Get the recyclerview and the adapter
					final MIARecyclerView target = (MIARecyclerView) loadMoreListener.onLoadMoreTargetRequested();
					// These casts require the MIA adapter and layout manager types; any other type
					// throws ClassCastException. Each such message adds another scroll listener
					// and attach listener to the target.
					final MIARecyclerViewAdapter adapter = (MIARecyclerViewAdapter) target.getAdapter();

					//Get the layout manager
					final MIARecyclerViewLayoutManager layoutManager = (MIARecyclerViewLayoutManager) target.getLayoutManager();

					//We register the targetview's scroll listener
					target.addOnScrollListener(new RecyclerView.OnScrollListener()
					{
						@Override
						public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState)
						{
							super.onScrollStateChanged(recyclerView, newState);

							// On idle, the listener decides whether the bottom is reached and a
							// load is needed.
							if (newState == RecyclerView.SCROLL_STATE_IDLE)
							{
								targetHasReachedBottom();
							}
						}
					});

					//Register the listener for last view attached on the window
					target.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener()
					{
						// A child attaching while neither loading nor locked, with the footer as
						// the last visible row, triggers a load.
						@Override
						public void onChildViewAttachedToWindow(@NonNull View view)
						{
							//Get the last visible view statement
							if (!loading && !locked && layoutManager != null && adapter != null && adapter.getItemCount() > 0)
							{
								//Get the last visible layoutmanager view position
								int lastPos = layoutManager.findLastVisibleItemPosition();

								//If it's on the border
								if (lastPos == target.getAdapter().getItemCount() - 1)
								{
									// Stays "" when any step of the lookup fails, so no match is
									// made.
									String data = "";
									try
									{
										// The adapter position is used directly as the index into
										// the model's "data" array.
										data = adapter.getDataProvider().getModel().optJSONArray("data").optJSONObject(lastPos).optString("uniqueid");
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
									if (data != null && data.equalsIgnoreCase(unique_id))
									{
										loadMoreListener.onLoadMore();
									}
								}
							}
						}

						// A child detaching while locked and not loading clears the lock, if the
						// footer is still the last visible row.
						@Override
						public void onChildViewDetachedFromWindow(@NonNull View view)
						{
							//Get the last visible view statement
							if (!loading && locked && layoutManager != null && adapter != null)
							{
								//Get the last visible layoutmanager view position
								int lastPos = layoutManager.findLastVisibleItemPosition();

								//If it's on the border
								if (lastPos == target.getAdapter().getItemCount() - 1)
								{
									String data = "";
									try
									{
										data = adapter.getDataProvider().getModel().optJSONArray("data").optJSONObject(lastPos).optString("uniqueid");
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
									if (data != null && data.equalsIgnoreCase(unique_id))
									{
										locked = false;
									}
								}
							}
						}
					});
				}
			}
		}
		else
			if (trigger_event.compareToIgnoreCase("buildLoadMoreItem") == 0)
			{
				//Unlock the view second step
				loading = false;

				//Return the components so the parent can use
				//it's view as a layout for the recyclerview
				MessageModel messageModel = new MessageModel();
				// Returns this component so the parent can use its view as the footer layout.
				messageModel.setExtra_info(MIALoadMoreComponent.this);

				return messageModel;
			}
			else
				if (trigger_event.compareToIgnoreCase("unlockLoadMore") == 0)
				{
					//Unlock the view and loading so we can check for other events
					locked = false;
					// Clears both flags so scroll and attach checks can fire again.
					loading = false;
				}
				else
					if (trigger_event.compareToIgnoreCase("lockLoadMore") == 0)
					{
						//Lock the view and loading
						locked = true;
						// Blocks both the attach trigger and the detach unlock until unlocked.
						loading = true;
					}

		//Return null
		return null;
	}

	/**
	 * Check if the target has reached bottom
	 */
	private void targetHasReachedBottom()
	{
		// Without a listener from the parent, nothing happens.
		if (loadMoreListener != null)
		{
			if (loadMoreListener.hasReachedBottom())
			{
				if (loadMoreListener.needsLoadMore(null))
				{
					// Set before onLoadMore so attach events during the load do not trigger a
					// second load.
					loading = true;
					loadMoreListener.onLoadMore();
				}
			}
		}
	}
}
