/*
 * Lists a group's topics for the user's city with pull-to-refresh and paged loading through
 * GroupTopicAdapter, ten topics per request. gid is read from the fragment arguments, and the
 * first page is requested in onCreateView. On load-more, a thread posts a two-second delayed task.
 * The task calls loadMoreComplate, which fetches from the adapter's TopicList start until start
 * reaches total, and then it closes the footer.
 */
package fragment;

import adapter.GroupTopicAdapter;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.FlowerApp;

import bean.TopicList;

import custview.ScrollAbleFragment;
import custview.rfview.AnimRFRecyclerView;
import custview.rfview.manager.AnimRFLinearLayoutManager;

import flower.flower.R;

import http.FlowerRestClient;

import httpapi.TopicApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentFlowerSupply extends ScrollAbleFragment {

	/**
	 * Remains 0 unless a "gid" argument is supplied.
	 */
	public int gid = 0;
	GroupTopicAdapter adapter;

	private AnimRFRecyclerView recyclerView;
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		if(getArguments() != null ){
			gid = getArguments().getInt("gid");
		}
	}
	@Override
	public View getScrollableView() {
		return recyclerView;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.fragment_group_topic, null);
		recyclerView = (AnimRFRecyclerView) v.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		AnimRFLinearLayoutManager layoutManager = new AnimRFLinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setColor(Color.RED, Color.BLUE);
		recyclerView.setHeaderImageDurationMillis(300);
		recyclerView.setHeaderImageMinAlpha(0.6f);

		adapter = new GroupTopicAdapter();
		recyclerView.setAdapter(adapter);	
		recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
			@Override
			public void onRefresh() {
				Thread thread = new Thread(new MyRunnable(true));
				thread.start();
				return;
			}

			@Override
			public void onLoadMore() {
				Thread thread = new Thread(new MyRunnable(false));
				thread.start();
			}
		});
		requestAddData(gid, 0, 10, false);

	    
		
		return v;
	}
	/**
	 * Runs from the delayed task; the offset is 0 until the adapter holds a TopicList. Example:
	 * start 20 with total 25 requests topics from offset 20.
	 */
	public void loadMoreComplate() {
		int start = 0;
		if (adapter != null) {
			TopicList list = adapter.getTopicList();
			if (list != null) {
				start = list.start;
				//是否加载完毕
				if (start >= list.total) {
					return;
				}
			}
		}
		requestAddData(gid, start, 10, false);
	}
	public void refreshComplate() {

	}

	/**
	 * After the status checks, a reply is dropped when refresh is true. The first accepted page is
	 * stored in the adapter and later pages are appended with add_topic, and network failures are
	 * ignored.
	 */
	public void requestAddData(int gid, int start, int limit, final boolean refresh) {
		TopicApi groupTopicApi = FlowerRestClient.create_retrofit()
				.create(TopicApi.class);
		Call<TopicList> call = groupTopicApi.get_topic_city_list(gid, start, limit,
				FlowerApp.getInstance().getPeople().get_city());
		call.enqueue(new Callback<TopicList>() {

			@Override
			public void onResponse(Call<TopicList> call, Response<TopicList> response) {
				TopicList list = response.body();
				if (list == null) {
					return;
				}
				if (!list.isOk()) {
					return;
				}
				if (refresh) {
					return;
				}
				if (adapter.getTopicList() == null) {
					adapter.setTopicList(list);
				} else {
					adapter.add_topic(list);
				}
				recyclerView.getAdapter().notifyDataSetChanged();
			}
			
			@Override
			public void onFailure(Call<TopicList> call, Throwable t) {
			}
		});
	}
	class MyRunnable implements Runnable {
		boolean isRefresh;
		public MyRunnable(boolean isRefresh) {
			this.isRefresh = isRefresh;
		}
		@Override
		public void run() {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// refreshComplate does nothing here, so a pull-to-refresh just closes the
					// indicator.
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

	private Handler mHandler = new Handler();
}
