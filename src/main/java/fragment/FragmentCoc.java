/*
 * Builds the community tab. It holds four fixed group entries that open topic, dispatch or city
 * screens, a badge with the unread topic-message count, and a nested PrivateMessageFragment added
 * under a fixed tag. onCreateView inflates the layout and wires the entries in init_view. It
 * attaches the child fragment only if it is absent, then requests the unread count, which is
 * written into the badge that init_view located. onDetach clears the support Fragment's child
 * fragment manager field by reflection and sets detached, which load_conversation checks;
 * onCreateView clears the flag again.
 */
package fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.FlowerApp;

import bean.TopicMessageUnReadNum;

import custview.TipImageView;

import flower.flower.CityDispatchActivity;
import flower.flower.CityGroupActivity;
import flower.flower.GroupTopicActivity;
import flower.flower.R;
import flower.flower.TopicMessageActivity;

import http.FlowerRestClient;

import httpapi.TopicApi;

import java.lang.reflect.Field;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentCoc extends Fragment {
    RecyclerView recyclerView;
    /**
     * The tag lets onCreateView find a child fragment the child manager already holds, so it does
     * not add a second copy.
     */
    String NESTED_FRAGMENT_TAG = "FLOWER_RONG_CONVERSATIONLIST";
    /**
     * Each entry has a fixed group id: 100 industry, 101 floristry, 102 dispatch and 103 city.
     * Only industry and floristry pass theirs on when tapped.
     */
    GroupViewHolder industry = new GroupViewHolder(100);
    GroupViewHolder floristry = new GroupViewHolder(101);
    GroupViewHolder dispatch = new GroupViewHolder(102);
    GroupViewHolder im_group;
    GroupViewHolder city = new GroupViewHolder(103);
    /**
     * True from onDetach until the next onCreateView; it guards child-manager lookups in that
     * window.
     */
    boolean detached = false;
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }
    TipImageView iv_topic_msg;
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Reads a private field of the support library Fragment. If the field is missing or
            // inaccessible, the wrapped RuntimeException propagates out of onDetach.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            // Nulling the field means the fragment no longer holds the child manager from this
            // attachment.
            childFragmentManager.set(this, null);
            detached = true;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = null;
        try {
            rootView = inflater.inflate(R.layout.fragment_flower_coc,viewGroup,false);
        } catch (InflateException e) {
            // A failed inflate returns no view at all, which skips init_view, the child fragment
            // and the unread request.
            return null;
        }

        init_view(rootView);
        PrivateMessageFragment cFragment = (PrivateMessageFragment)getChildFragmentManager().findFragmentByTag(NESTED_FRAGMENT_TAG);
        // The conversation list is added only when the child manager has nothing under the tag;
        // after a state restore it may already exist.
        if (cFragment == null) {
            cFragment = new PrivateMessageFragment();
            getChildFragmentManager().beginTransaction().add(R.id.rong_content,cFragment,NESTED_FRAGMENT_TAG).commit();
        }
        load_discussion_unread_count();
        detached = false;
        // This call must follow init_view, because its response writes into iv_topic_msg.
        request_unread_message();
        return rootView;
    }

    void request_unread_message() {
        TopicApi api = FlowerRestClient.create_retrofit().create(TopicApi.class);
        api.get_topicmessage_unread_num(FlowerApp.getInstance().getPeople().get_token()).enqueue(new Callback<TopicMessageUnReadNum>() {
            @Override
            public void onResponse(Call<TopicMessageUnReadNum> call, Response<TopicMessageUnReadNum> response) {
                TopicMessageUnReadNum unReadNum = response.body();
                if (unReadNum != null) {
                    if (unReadNum.isOk()) {
                        // Only an OK reply updates the badge. Empty bodies and failed calls leave
                        // the previous number shown.
                        iv_topic_msg.setNum(unReadNum.unread_count);
                    }
                }
            }

            @Override
            public void onFailure(Call<TopicMessageUnReadNum> call, Throwable throwable) {

            }
        });
    }
    public void load_conversation() {
        // Skips the child lookup while detached, when onDetach has cleared the child manager
        // field.
        if (!detached) {
            PrivateMessageFragment flowerConverstationListFragment = null;
            flowerConverstationListFragment = (PrivateMessageFragment) getChildFragmentManager().findFragmentByTag(NESTED_FRAGMENT_TAG);
        }
        load_discussion_unread_count();
    }
    public void load_discussion_unread_count() {

    }
    void init_view(View view) {
        industry.layout = (RelativeLayout)view.findViewById(R.id.rl_group_1);
        dispatch.layout = (RelativeLayout)view.findViewById(R.id.rl_group_2);
        floristry.layout = (RelativeLayout)view.findViewById(R.id.rl_group_3);
        city.layout = (RelativeLayout)view.findViewById(R.id.rl_group_5);
        iv_topic_msg = (TipImageView)view.findViewById(R.id.iv_topic_msg);
        iv_topic_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlowerApp.startActivity(getActivity(),TopicMessageActivity.class,null);
            }
        });

        // Industry and floristry open the same GroupTopicActivity and are told apart only by the
        // gid in the bundle.
        industry.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("gid", industry.groupid);
                FlowerApp.startActivity(getActivity(), GroupTopicActivity.class,bundle);
            }
        });

        dispatch.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlowerApp.startActivity(getActivity(), CityDispatchActivity.class,null);
            }
        });

        floristry.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("gid",floristry.groupid);
                FlowerApp.startActivity(getActivity(), GroupTopicActivity.class,bundle);
            }
        });

        city.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlowerApp.startActivity(getActivity(), CityGroupActivity.class,null);
            }
        });
    }

    /**
     * Pairs one entry's views with its fixed group id. Only layout is assigned, in init_view.
     */
    class GroupViewHolder {
        public RelativeLayout layout;
        public ImageView avatar;

        public TextView name;
        public TextView about;
        public int groupid;
        public GroupViewHolder(int id) {
            this.groupid = id;
        }
    }
}
