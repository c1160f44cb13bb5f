/*
 * Shows the user's merge orders in a pull-to-refresh list and pages more in from the server.
 * load_data fetches ten at a time with the user's token. The first successful reply becomes
 * orderList, and later replies append only orders whose moid is not yet in mapMergeOrder, while
 * orderList.start tracks the next offset. The adapter and ViewHolder draw rows from orderList, and
 * the click listeners read the row position or moid stored in each view's tag to open the detail
 * screen or copy the id. MyRunnable ends the refresh or load-more indicator two seconds after it
 * runs.
 */
package fragment;

import adapter.BaseViewHolder;

import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.FlowerApp;

import bean.MergeOrderBrief;
import bean.MergeOrderBriefList;
import bean.MergerOrder_Status;

import com.facebook.drawee.view.SimpleDraweeView;

import custview.rfview.AnimRFRecyclerView;
import custview.rfview.manager.AnimRFLinearLayoutManager;

import flower.flower.MergerOrderDetailActivity;
import flower.flower.R;

import http.FlowerRestClient;

import httpapi.OrderApi;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.General;

public class FragmentAddMergeOrder extends Fragment {
	MergeOrderBriefList orderList;
	AnimRFRecyclerView recyclerView;
	MergeOrderApdater adpater;
	private Handler mHandler = new Handler();
	/**
	 * Set of moids already present in orderList, used to drop orders that a later page repeats.
	 */
	HashMap<Integer, Boolean> mapMergeOrder = new HashMap<>();
	View.OnClickListener clickListener;
	View.OnClickListener avatarclickListener;
	View.OnClickListener copylistener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			// The tag holds the row's moid, set in onBindViewHolder, and it is copied to the
			// clipboard as plain text.
			int moid = (int) view.getTag();
			ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
			{
				cmb.setPrimaryClip(ClipData.newPlainText("text", String.valueOf(moid)));
			}
			Toast.makeText(getActivity(), "已复制", Toast.LENGTH_SHORT).show();

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		recyclerView = new AnimRFRecyclerView(getActivity());
		recyclerView.setHasFixedSize(true);
		AnimRFLinearLayoutManager layoutManager = new AnimRFLinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setColor(Color.RED, Color.BLUE);
		recyclerView.setHeaderImageDurationMillis(300);
		recyclerView.setHeaderImageMinAlpha(0.6f);
		adpater = new MergeOrderApdater();
		recyclerView.setAdapter(adpater);
		recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
			@Override
			public void onRefresh() {
				// Refresh only ends the indicator after the delay; it sends no request.
				new Thread(new MyRunnable(true)).start();
			}

			@Override
			public void onLoadMore() {
				if (orderList != null) {
					// orderList.start is the offset after all rows received so far, e.g. 10 after
					// a first page of ten.
					int start = orderList.start;
					load_data(start, 10);
				} else {
					load_data(0, 10);
				}
				// The indicator ends after two seconds whether or not the request has returned.
				new Thread(new MyRunnable(false)).start();
			}
		});

		avatarclickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int pos = (int) view.getTag();
				final Bundle bundle = new Bundle();
				if (pos < orderList.merge_orders.size()) {
					MergeOrderBrief mo = orderList.merge_orders.get(pos);
				}
			}
		};

		clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int pos = (int) view.getTag();
				final Bundle bundle = new Bundle();
				// The tag holds the adapter position; the bounds check guards against a list
				// shorter than the tapped row.
				if (pos < orderList.merge_orders.size()) {
					bundle.putParcelable("mergeorder", orderList.merge_orders.get(pos));
					FlowerApp.startActivity(getActivity(), MergerOrderDetailActivity.class, bundle);
				}
			}
		};
		load_data(0, 10);

		return recyclerView;
	}

	class MyRunnable implements Runnable {
		public MyRunnable(boolean isrefresh) {
			isRefresh = isrefresh;
		}

		boolean isRefresh;

		@Override
		public void run() {
			// The thread only posts to mHandler, so the indicator calls run two seconds later on
			// the looper of the thread that created the fragment.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isRefresh == true) {
						recyclerView.refreshComplate();
					} else {
						recyclerView.loadMoreComplate();
					}
				}
			}, 2000);
		}
	}

	class MergeOrderApdater extends RecyclerView.Adapter<ViewHolder> {
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
			View convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mergerorder_brief_item, viewGroup, false);
			ViewHolder holder = new ViewHolder(convertView);
			return holder;
		}

		@Override
		public int getItemCount() {
			// Zero rows until the first successful reply arrives, or when that reply carried no
			// list.
			if (orderList == null) {
				return 0;
			}
			if (orderList.merge_orders == null) {
				return 0;
			}
			return orderList.merge_orders.size();
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			// The row, its click target and its copy button all read the same entry of orderList
			// at this position.
			holder.refresh(orderList.merge_orders.get(position));
			holder.sd_head.setTag(position);
			holder.sd_head.setOnClickListener(avatarclickListener);

			holder.itemView.setTag(position);
			holder.itemView.setOnClickListener(clickListener);

			holder.bt_copy.setTag(orderList.merge_orders.get(position).moid);
			holder.bt_copy.setOnClickListener(copylistener);
		}

		@Override
		public int getItemViewType(int position) {
			// Returning the position makes every row its own view type, so RecyclerView never
			// reuses a holder for a different position.
			return position;
		}
	}

	class ViewHolder extends BaseViewHolder {
		TextView tv_create_time, tv_status, tv_creater;
		TextView tv_num, tv_mergeorder;
		SimpleDraweeView sd_head;
		Button bt_copy;

		public ViewHolder(View v) {
			super(v);
			tv_create_time = (TextView) v.findViewById(R.id.tv_create_time);                //订单时间
			tv_status = (TextView) v.findViewById(R.id.tv_status);                            //订单状态
			tv_num = (TextView) v.findViewById(R.id.tv_num);                                //花单数量
			tv_creater = (TextView) v.findViewById(R.id.tv_creater);            //花主姓名
			tv_mergeorder = (TextView) v.findViewById(R.id.tv_orderid);                //合单id
			bt_copy = (Button) v.findViewById(R.id.bt_copy);                                //复制按钮
			sd_head = (SimpleDraweeView) v.findViewById(R.id.iv_avatar);
		}

		void refresh(MergeOrderBrief mo) {
			// A null entry leaves the row's views exactly as they were.
			if (mo == null) {
				return;
			}
			sd_head.setImageURI(General.parseUri(mo.avatar));
			tv_mergeorder.setText(String.valueOf(mo.moid));
			// The count shown is the number of orders inside this merge order, or 0 when that list
			// is null.
			if (mo.orders != null) {
				tv_num.setText(String.valueOf(mo.orders.size()));
			} else {
				tv_num.setText(String.valueOf(0));
			}
			tv_status.setText(MergerOrder_Status.get_stutas(mo.status));
			tv_create_time.setText(mo.create_time);
			tv_creater.setText(mo.username);
		}
	}

	void load_data(int start, int limit) {
		// Requests up to limit merge orders from offset start, using the logged-in user's token.
		Call<MergeOrderBriefList> c = FlowerRestClient.create_retrofit().create(OrderApi.class).get_mergeorder_list(FlowerApp.getInstance().getPeople().get_token(), start, limit);
		c.enqueue(new Callback<MergeOrderBriefList>() {
			@Override
			public void onResponse(Call<MergeOrderBriefList> call, Response<MergeOrderBriefList> response) {
				MergeOrderBriefList b = response.body();
				// A null body, a null list or a reply that is not ok leaves the list unchanged,
				// and a failed call is ignored.
				if (b != null) {
					if (b.merge_orders != null) {
						if (b.isOk()) {
							//...防止重复合单
							if (orderList != null)//...适用下拉刷新和上到加载
							{
								for (int i = 0; i < b.merge_orders.size(); i++) {
									int moid = b.merge_orders.get(i).moid;
									if (mapMergeOrder.get(moid) == null) {
										mapMergeOrder.put(moid, true);
										orderList.merge_orders.add(b.merge_orders.get(i));
									}
								}
							} else {
								// The first reply becomes orderList itself, and its moids seed the
								// duplicate set.
								mapMergeOrder.clear();
								orderList = b;
								for (int i = 0; i < orderList.merge_orders.size(); i++) {
									mapMergeOrder.put(orderList.merge_orders.get(i).moid, true);
								}
							}

							// The offset grows by the rows received, not the rows added: a page of
							// 10 with 2 repeated moids adds 8 rows but moves start by 10.
							orderList.start = orderList.start + b.merge_orders.size();
							recyclerView.getAdapter().notifyDataSetChanged();
						}
					}
				}
			}

			@Override
			public void onFailure(Call<MergeOrderBriefList> call, Throwable t) {
			}
		});

	}
}
