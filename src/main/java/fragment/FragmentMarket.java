/*
 * Builds a market screen with three parts: a notice marquee, a row of five fixed category tiles,
 * and a paged list of advisory topics. init_view wires all views, then fetches the first topic
 * page and the notice. Topic state is shared between refresh_data and load_data. topicList holds
 * the rows shown, and its start field is rewritten as the next offset to request. topicMap indexes
 * the same topics by tid so repeated pages don't add duplicates. A refresh puts the newest page on
 * top, while a load-more appends. The marquee is hidden until a valid notice arrives, and again
 * when its end time passes.
 */
package fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.FlowerApp;

import bean.CommonGroup;
import bean.HshNotice;
import bean.TopicBrief;
import bean.TopicList;

import custview.CustWrapContentDraweeView;
import custview.MarqueeTextView;
import custview.rfview.AnimRFRecyclerView;
import custview.rfview.AnimRFRecyclerView.LoadDataListener;
import custview.rfview.manager.AnimRFLinearLayoutManager;

import flower.flower.ArticleTopicActivity;
import flower.flower.GroupArticleActivity;
import flower.flower.R;
import flower.flower.TopicActivity;

import http.FlowerRestClient;

import httpapi.ClientApi;
import httpapi.TopicApi;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.DensityUtil;
import util.General;

public class FragmentMarket extends Fragment {
	/**
	 * Page size used both for the first page and for each load-more request.
	 */
	static final int topic_count_per_request = 10;
	private AnimRFRecyclerView recyclerView;
	/**
	 * Same TopicBrief objects as in topicList.topics, keyed by tid; used to detect topics already
	 * shown.
	 */
	HashMap<Integer, TopicBrief> topicMap = new HashMap<Integer, TopicBrief>();
	TopicList topicList;
	View.OnClickListener clickListener;

	GridView gridView;
	ArrayList<GridData> gridDatas;

	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	};

	View ll_marquee;
	MarqueeTextView tv_marquee;

	CountDownTimer countDownTimer;

	/**
	 * Hides the marquee after time milliseconds. The interval equals the total, so onTick does
	 * nothing useful and only onFinish matters. Cancelling the old timer keeps a single pending
	 * hide.
	 */
	public void setTime(long time) {
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		countDownTimer = new CountDownTimer(time, time) {
			@Override
			public void onFinish() {
				ll_marquee.setVisibility(View.GONE);
			}

			@Override
			public void onTick(long millisUntilFinished) {
			}
		};
		countDownTimer.start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_market, container,
				false); // 解析布局
		init_view(view);
		return view;
	}

	public void request_notice() {
		FlowerRestClient.create_retrofit().create(ClientApi.class)
				.get_hsh_notice().enqueue(new Callback<HshNotice>() {
					@Override
					public void onResponse(Call<HshNotice> call,
							Response<HshNotice> response) {
						HshNotice hshNotice = response.body();
						// A missing or failed notice hides the marquee and drops any pending hide.
						if (hshNotice == null || !hshNotice.isOk()) {
							if (countDownTimer != null) {
								countDownTimer.cancel();
							}
							ll_marquee.setVisibility(View.GONE);
							return;
						}
						long nowTime = System.currentTimeMillis();
						// An endtime of 0 means the notice never expires. A nonzero endtime
						// already in the past hides the marquee, just as empty text does.
						if (hshNotice.notice.isEmpty()
								|| ((hshNotice.endtime <= nowTime) && (hshNotice.endtime != 0))) {
							if (countDownTimer != null) {
								countDownTimer.cancel();
							}
							ll_marquee.setVisibility(View.GONE);
						} else {
							ll_marquee.setVisibility(View.VISIBLE);
							tv_marquee.setText(hshNotice.notice);
							tv_marquee.setTitle(hshNotice.title);
							tv_marquee.startScroll();
							// Only a future end time arms the timer. For example, endtime 60000 ms
							// ahead gives setTime(60000), and with endtime 0 no timer starts.
							if (hshNotice.endtime > nowTime)
								setTime(hshNotice.endtime - nowTime);
						}
					}

					@Override
					public void onFailure(Call<HshNotice> call, Throwable t) {
						// Make it silent
					}
				});
	}

	public void init_view(View view) {
		ll_marquee = view.findViewById(R.id.ll_marquee);
		tv_marquee = (MarqueeTextView) view.findViewById(R.id.tv_marquee);
		// Stays hidden until request_notice finds a notice to show.
		ll_marquee.setVisibility(View.GONE);
		ll_marquee.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the marquee shows its title and full text in a dialog whose two buttons
				// only close it.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(tv_marquee.getTitle());
				builder.setMessage(tv_marquee.getMargueeString());
				builder.setNegativeButton("取消", null);
				builder.setPositiveButton("确定", null);
				builder.show();
			}
		});
		// Five fixed tiles; each gid is handed to GroupArticleActivity by onClickItem.
		gridDatas = new ArrayList();
		GridData gridData = new GridData();
		gridData.head_resid = R.drawable.flower_price_everyday;
		gridData.name = "每日花价";
		gridData.gid = 104;
		gridDatas.add(gridData);
		gridData = new GridData();
		gridData.head_resid = R.drawable.dounan_advisory;
		gridData.name = "斗南资讯";
		gridData.gid = 106;
		gridDatas.add(gridData);
		gridData = new GridData();
		gridData.head_resid = R.drawable.flower_trend;
		gridData.name = "花艺潮流";
		gridData.gid = 108;
		gridDatas.add(gridData);
		gridData = new GridData();
		gridData.head_resid = R.drawable.florist_business;
		gridData.name = "花店经营";
		gridData.gid = 107;
		gridDatas.add(gridData);
		gridData = new GridData();
		gridData.head_resid = R.drawable.wedding_frontier;
		gridData.name = "婚庆前沿";
		gridData.gid = 105;
		gridDatas.add(gridData);
		gridView = (GridView) view.findViewById(R.id.gridView);

		recyclerView = (AnimRFRecyclerView) view
				.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		RecyclerView.LayoutManager linearLayoutManager = new AnimRFLinearLayoutManager(
				this.getActivity());
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setColor(Color.RED, Color.BLUE);
		recyclerView.setHeaderImageDurationMillis(300);
		recyclerView.setHeaderImageMinAlpha(0.6f);

		RecyclerView.Adapter adapter = new MarketApdater();
		recyclerView.setAdapter(adapter);
		LoadDataListener loadDataListener = new LoadDataListener() {

			@Override
			public void onRefresh() {
				refresh_data();
				new Thread(new MyRunnable(true)).start();
			}

			@Override
			public void onLoadMore() {
				int startId = 0;
				// With no list yet, startId stays 0 and the first page is loaded. Otherwise the
				// assignment reads the stored next offset. When that offset reaches total (for
				// example 30 of 30), only the load-more animation is ended.
				if (topicList == null
						|| ((startId = topicList.start) < topicList.total)) {
					load_data(startId, topic_count_per_request);
					// The animation is ended after a fixed 2 s whether or not the request has
					// finished.
					new Thread(new MyRunnable(false)).start();
				} else {
					recyclerView.loadMoreComplate();
				}
			}
		};
		recyclerView.setLoadDataListener(loadDataListener);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onClickItem(position);
			}
		});
		GridViewAdapter gridViewAdapter = new GridViewAdapter();
		gridView.setAdapter(gridViewAdapter);

		clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is the adapter position set in onBindViewHolder.
				int position = (int) v.getTag();
				TopicBrief topicBrief = topicList.topics.get(position);
				Bundle bundle = new Bundle();
				bundle.putParcelable("topic", topicBrief);
				// Article groups open ArticleTopicActivity and all others open TopicActivity; both
				// get the topic under the key "topic".
				if (CommonGroup.isArticleGroup(topicBrief.gid)) {
					FlowerApp.startActivity(getActivity(),
							ArticleTopicActivity.class, bundle);
				} else {
					FlowerApp.startActivity(getActivity(), TopicActivity.class,
							bundle);
				}
			}
		};
		// The first list page and the notice are requested together, and each fills its part of
		// the view when it arrives.
		refresh_data();
		request_notice();
	}

	public final class GridViewHolder {
		public ImageView avatar;
		public TextView name;
	}

	/**
	 * Backs the category grid from gridDatas; getItem returns the position itself, not a GridData.
	 */
	private class GridViewAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return gridDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			GridViewHolder holder = null;
			if (view == null) {
				view = LayoutInflater.from(FragmentMarket.this.getActivity())
						.inflate(R.layout.advisory_grid_view, parent, false);
				int with = DensityUtil
						.get_with_px(FragmentMarket.this.getActivity());
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) FragmentMarket.this.gridView
						.getLayoutParams();
				// Splits the screen width evenly across the tiles after the grid's start and end
				// margins and the gaps between tiles. With 1080 px, margins 20+20, spacing 10 and
				// 5 tiles: (1080 - 40 - 40) / 5 = 200 px. This runs only when a new view is
				// inflated.
				int width = (with - (params.getMarginStart() + params
						.getMarginEnd())
						- FragmentMarket.this.gridView.getHorizontalSpacing()
						* (gridDatas.size() - 1))
						/ gridDatas.size();
				ViewGroup.LayoutParams gridviewItemparams = view.getLayoutParams();
				gridviewItemparams.width = width;
				view.setLayoutParams(gridviewItemparams);
				holder = new GridViewHolder();
				holder.avatar = (ImageView) view.findViewById(R.id.iv_head);
				holder.name = (TextView) view.findViewById(R.id.tv_title);

				view.setTag(holder);
			} else {
				holder = (GridViewHolder) view.getTag();
			}
			GridData gridData = gridDatas.get(position);
			holder.avatar.setImageResource(gridData.head_resid);
			holder.name.setText(gridData.name);

			return view;
		}
	}

	/**
	 * head_resid is the tile's drawable and gid the group opened on click.
	 */
	public static class GridData {
		public int head_resid;
		public int gid;
		public String name;
	}

	void onClickItem(int position) {
		GridData gridData = gridDatas.get(position);
		Bundle bundle = new Bundle();
		bundle.putInt("gid", gridData.gid);
		FlowerApp.startActivity(getActivity(), GroupArticleActivity.class,
				bundle);
	}

	class MarketApdater extends RecyclerView.Adapter<ViewHolder> {
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.market_item, parent, false);
			ViewHolder holder = new ViewHolder(view);
			return holder;
		}

		/**
		 * Every position gets its own view type, so a holder is only reused for the row at the
		 * same position.
		 */
		public int getItemViewType(int position) {
			return position;
		}

		public void onBindViewHolder(final ViewHolder holder, int position) {
			holder.refresh(topicList.topics.get(position));
			// The position stored here is what clickListener uses to find the topic.
			holder.itemView.setTag(position);
			holder.itemView.setOnClickListener(clickListener);
		}

		public int getItemCount() {
			// Zero rows until the first successful page has been stored.
			if (topicList == null)
				return 0;
			else
				return topicList.topics.size();
		}
	}

	class ViewHolder extends RecyclerView.ViewHolder {
		public TextView title;
		public CustWrapContentDraweeView head;
		public TextView comment_count;
		public TextView name;

		public ViewHolder(View view) {
			super(view);
			title = (TextView) itemView.findViewById(R.id.tv_title);
			head = (CustWrapContentDraweeView) itemView
					.findViewById(R.id.iv_head);
			comment_count = (TextView) itemView
					.findViewById(R.id.tv_comment_count);
			name = (TextView) itemView.findViewById(R.id.tv_name);
		}

		/**
		 * The author's name is set only when an author is present. The image comes from head_pic
		 * when it is non-empty, otherwise from the first entry in pic. When neither is present, a
		 * fixed resource URI is used.
		 */
		public void refresh(TopicBrief topic) {
			boolean has_image = false;
			if (topic.author != null) {
				name.setText(topic.author.name);
			}
			comment_count.setText(String.valueOf(topic.comments));
			title.setText(topic.title);
			if (topic.head_pic != null && !topic.head_pic.isEmpty()) {
				head.setImageURI(General.parseUri(topic.head_pic));
				has_image = true;
			} else if (topic.pic != null && topic.pic.size() > 0) {
				head.setImageURI(General.parseUri(topic.pic.get(0)));
				has_image = true;
			}
			if (!has_image) {
				head.setImageURI(General
						.parseUri("res://flower.flower/2131165372"));
			}
		}
	}

	private Handler mHandler = new Handler();

	/**
	 * Only ends the recycler's refresh or load-more animation after 2000 ms. The data requests are
	 * made separately by the listener, so this timing does not follow the response.
	 */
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
					if (isRefresh) {
						recyclerView.refreshComplate();
					} else {
						recyclerView.loadMoreComplate();
					}
				}
			}, 2000);
		}
	}

	/**
	 * Always fetches the first page, offset 0, so that new topics appear at the top.
	 */
	void refresh_data() {
		FlowerRestClient.create_retrofit().create(TopicApi.class)
				.get_advisory_topic(0, topic_count_per_request)
				.enqueue(new Callback<TopicList>() {

					@Override
					public void onResponse(Call<TopicList> call,
							Response<TopicList> response) {
						TopicList topicList = response.body();
						if (topicList == null) {
							return;
						}
						if (!topicList.isOk()) {
							return;
						}
						// On the first response, the list is adopted, every tid is indexed, and
						// start becomes the returned start plus the page size (for example 0 + 10
						// = 10).
						if (FragmentMarket.this.topicList == null) {
							topicMap.clear();
							FragmentMarket.this.topicList = topicList;
							for (int i = 0; i < topicList.topics.size(); i++) {
								TopicBrief topic = topicList.topics.get(i);
								topicMap.put(topic.tid, topic);
							}
							FragmentMarket.this.topicList.start = topicList.start
									+ topicList.topics.size();
						} else {
							// Walking the page from its end and inserting each topic at index 0
							// keeps the page's own order at the top. A topic with a known tid has
							// its old entry removed first, so it moves rather than repeats. start
							// is left unchanged here.
							for (int i = topicList.topics.size() - 1; i >= 0; i--) {
								TopicBrief topic = topicList.topics.get(i);
								if (topic == null) {
									continue;
								}
								// 去重
								TopicBrief topicOld = topicMap.get(topic.tid);
								if (topicOld != null) {
									FragmentMarket.this.topicList.topics
											.remove(topicOld);
								}
								topicMap.put(topic.tid, topic);
								FragmentMarket.this.topicList.topics.add(0,
										topic);
							}
						}
						// total always takes the server's latest value, so a later load-more
						// compares against it.
						FragmentMarket.this.topicList.total = topicList.total;
						recyclerView.getAdapter().notifyDataSetChanged();
					}

					@Override
					public void onFailure(Call<TopicList> call, Throwable t) {
					}
				});
	}

	void load_data(int start, int count) {
		FlowerRestClient.create_retrofit().create(TopicApi.class)
				.get_advisory_topic(start, count)
				.enqueue(new Callback<TopicList>() {
					@Override
					public void onResponse(Call<TopicList> call,
							Response<TopicList> response) {
						TopicList topicList = response.body();
						if (topicList == null) {
							return;
						}
						if (!topicList.isOk()) {
							return;
						}
						// An empty page changes nothing, which leaves start and total as they
						// were.
						if (topicList.topics == null
								|| topicList.topics.size() <= 0) {
							return;
						}
						if (FragmentMarket.this.topicList == null) {
							topicMap.clear();
							FragmentMarket.this.topicList = topicList;
							for (int i = 0; i < topicList.topics.size(); i++) {
								TopicBrief topic = topicList.topics.get(i);
								topicMap.put(topic.tid, topic);
							}
						} else {
							// Appends only topics whose tid is not yet indexed; unlike
							// refresh_data, later copies are dropped rather than replacing the
							// shown ones.
							for (int i = 0; i < topicList.topics.size(); i++) {
								TopicBrief topic = topicList.topics.get(i);
								// 去重
								if (topicMap.get(topic.tid) == null) {
									topicMap.put(topic.tid, topic);
									FragmentMarket.this.topicList.topics
											.add(topic);
								}
							}

						}
						recyclerView.getAdapter().notifyDataSetChanged();
						// The offset advances by the whole page, including dropped duplicates. For
						// example, start 10 with 10 returned gives 20, so the next request moves
						// past this page.
						FragmentMarket.this.topicList.start = topicList.start
								+ topicList.topics.size();
						FragmentMarket.this.topicList.total = topicList.total;
					}

					@Override
					public void onFailure(Call<TopicList> call, Throwable t) {
					}
				});
	}
}
