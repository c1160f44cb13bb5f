/*
 * Shows a paged list of "essence" topics for one group, whose id comes from the "gid" fragment
 * argument and defaults to 0. onCreateView builds the animated recycler, installs a fresh
 * GroupTopicAdapter and requests the first page of 10. A pull or a load-more gesture starts a
 * thread that only schedules work on mHandler two seconds later. That work requests data and then
 * ends the recycler's animation. Responses fill or extend the list held by whichever adapter the
 * adapter field points to when they arrive, and a refresh swaps that adapter out.
 */
package fragment;

import adapter.GroupTopicAdapter;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bean.TopicList;

import custview.ScrollAbleFragment;
import custview.rfview.AnimRFRecyclerView;
import custview.rfview.AnimRFRecyclerView.LoadDataListener;
import custview.rfview.manager.AnimRFLinearLayoutManager;

import flower.flower.R;

import http.FlowerRestClient;

import httpapi.TopicApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentGoodTopic extends ScrollAbleFragment {
	private AnimRFRecyclerView recyclerView;
	/**
	 * Replaced by refreshComplate on each pull, so a response reads whichever adapter is current
	 * when it arrives, not the one in place when it was requested.
	 */
	GroupTopicAdapter adapter;
	public int gid = 0;

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			gid = getArguments().getInt("gid");
		}
	};

	/**
	 * Created during field initialisation, so it is bound to the looper of the thread that
	 * constructs the fragment; MyRunnable's short-lived thread posts here.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Uses the current list's start as the next offset. When start has reached total (for example
	 * start 20 of total 20) it returns without a request; with no adapter or no list yet it asks
	 * for offset 0.
	 */
	public void loadMoreComplate() {
		int start = 0;
		if (adapter != null) {
			TopicList topicList = adapter.getTopicList();
			if (topicList != null) {
				start = topicList.start;
				if (start >= topicList.total) {
					return;
				}
			}
		}
		requestAddData(gid, start, 10, false);
	}

	@Override
	public View getScrollableView() {
		return recyclerView;
	};

	public void refreshComplate() {
		// A pull reloads the first page into a new list.
		adapter = new GroupTopicAdapter();
		recyclerView.setAdapter(adapter);
		// Passes false so that the response is actually applied to the new adapter.
		requestAddData(gid, 0, 10, false);
	}

	class MyRunnable implements Runnable {
		boolean isRefresh;

		public MyRunnable(boolean isRefresh) {
			this.isRefresh = isRefresh;
		}

		@Override
		public void run() {
			// The delayed block does the real work after 2000 ms; the caller's thread ends as soon
			// as this is posted.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isRefresh) {
						refreshComplate();
						recyclerView.refreshComplate();
					} else {
						loadMoreComplate();
						recyclerView.loadMoreComplate();
					}
				}
			}, 2000);
		}
	}

	/**
	 * start is the offset and count the page size. A null body or a call that is not OK changes
	 * nothing, failures are dropped, and a response with isRefresh true is never applied.
	 */
	public void requestAddData(int gid, int start, int count, final boolean isRefresh) {
		FlowerRestClient.create_retrofit().create(TopicApi.class)
				.get_topic_brief_list(gid, "essence", start, count)
				.enqueue(new Callback<TopicList>() {

					@Override
					public void onResponse(Call<TopicList> call, Response<TopicList> response) {
						// Retrofit on Android delivers this callback on the main thread, so the
						// adapter and views can be touched here.
						TopicList topicList = response.body();
						if (topicList == null) {
							return;
						}
						if (topicList.isOk() && !isRefresh) {
							// The first page installs the list; later pages are appended through
							// add_topic.
							if (adapter.getTopicList() == null) {
								adapter.setTopicList(topicList);
							} else {
								adapter.add_topic(topicList);
							}
							// Notifies through the recycler, which holds the same adapter that was
							// just changed.
							recyclerView.getAdapter().notifyDataSetChanged();
						}
					}

					@Override
					public void onFailure(Call<TopicList> call, Throwable t) {
					}

				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_group_topic, null);
		this.recyclerView = (AnimRFRecyclerView) view
				.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		RecyclerView.LayoutManager linearLayoutManager = new AnimRFLinearLayoutManager(
				this.getActivity());
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setColor(Color.RED, Color.BLUE);
		recyclerView.setHeaderImageDurationMillis(300);
		recyclerView.setHeaderImageMinAlpha(0.6f);
		adapter = new GroupTopicAdapter();
		recyclerView.setAdapter(adapter);

		LoadDataListener loadDataListener = new LoadDataListener() {

			@Override
			public void onRefresh() {
				new Thread(new MyRunnable(true)).start();
			}

			@Override
			public void onLoadMore() {
				new Thread(new MyRunnable(false)).start();
			}
		};
		recyclerView.setLoadDataListener(loadDataListener);

		// Loads the first page at offset 0 as soon as the view exists, before any gesture.
		requestAddData(gid, 0, 10, false);

		return view;
	}
}
