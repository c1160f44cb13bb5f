/*
 * Holds the view holders for the topic page, along with the view-type codes TopicAdapter uses.
 * ContentViewHolder renders the topic header, including its comment count and one image view per
 * picture. CommentViewHolder renders one floor: its number, author, time and text, plus previews
 * of at most the first two replies. When there are more than two replies it also adds a "more
 * replies" link. It returns that link so the adapter can attach its own click listener.
 */
package adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bean.TopicBrief;
import bean.TopicComment;
import bean.TopicReply;

import com.facebook.drawee.view.SimpleDraweeView;

import custview.CustWrapContentDraweeView;

import flower.flower.R;

import util.DensityUtil;
import util.General;

public class TopicViewHolder {
    /**
     * Position 0 uses the content type and every later position the comment type.
     */
    public static final int enum_viewholder_content=0;
    public static final int enum_viewholder_comment=1;
    /**
     * Common base so TopicAdapter's type parameter covers both concrete holders.
     */
    public static abstract class ViewHolder extends RecyclerView.ViewHolder
    {
        public ViewHolder(View view)
        {
            super(view);
        }
    }
    public static class MaryaneViewHolder extends ViewHolder
    {
        public MaryaneViewHolder(View view)
        {
            super(view);
        }
    }
    public static class ContentViewHolder extends ViewHolder
    {
        public SimpleDraweeView avatar;
        public TextView name;
        public TextView time;
        public TextView title;
        public TextView content;
        public LinearLayout ll_media;
        public TextView comments;
        public ContentViewHolder(View view)
        {
            super(view);
            name=(TextView)view.findViewById(R.id.tv_name1);
            time=(TextView)view.findViewById(R.id.tv_time);
            title=(TextView)view.findViewById(R.id.tv_title);
            content=(TextView)view.findViewById(R.id.tv_content);
            avatar=(SimpleDraweeView)view.findViewById(R.id.iv_avatar);
            ll_media=(LinearLayout)view.findViewById(R.id.ll_fumeiti);
            comments=(TextView)view.findViewById(R.id.tv_comments);
        }
        public void refresh(TopicBrief brief)
        {
            // With a null brief the views keep whatever they showed before.
            if(brief==null) return;
            if(brief.author!=null){
                name.setText(brief.author.name);
                avatar.setImageURI(General.parseUri(brief.author.avatar));
            }
            // The topic time is shown as given, while comment times pass through
            // General.make_create_time.
            time.setText(brief.create_time);
            title.setText(brief.title);
            content.setText(brief.content);

            // For example, 12 comments renders 全部回帖(12).
            String tcs="全部回帖("+brief.comments+")";
            comments.setText(tcs);
            if(brief.pic!= null && brief.pic.size() > 0)
            {
                // Earlier images are cleared first. Then one full-width, wrap-height image view is
                // added per picture URI, each with a 5dp top margin.
                ll_media.removeAllViews();
                for(int i=0;i<brief.pic.size();++i)
                {
                    LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    layoutParams.setMargins(0, DensityUtil.dip2Px(ll_media.getContext(),5),0,0);
                    CustWrapContentDraweeView view=new CustWrapContentDraweeView(ll_media.getContext());
                    view.setLayoutParams(layoutParams);
                    view.setImageURI(General.parseUri(brief.pic.get(i)));
                    ll_media.addView(view);
                }
            }
        }
    }
    public static class CommentViewHolder extends ViewHolder {
        public SimpleDraweeView avatar;
        public TextView name;
        public TextView time;
        public TextView content;
        public ImageView reply;
        public LinearLayout ll_reply;
        public View content_below;
        public TextView lc;
        public View finish_below;
        public CommentViewHolder(View view) {
            super(view);
            name=(TextView)view.findViewById(R.id.tv_name1);
            avatar=(SimpleDraweeView)view.findViewById(R.id.iv_avatar);
            time=(TextView)view.findViewById(R.id.tv_create_time);
            reply=(ImageView)view.findViewById(R.id.iv_reply);
            content=(TextView)view.findViewById(R.id.tv_content);
            ll_reply=(LinearLayout)view.findViewById(R.id.ll_reply);
            content_below=view.findViewById(R.id.content_space);
            finish_below=view.findViewById(R.id.reply_space);
            lc=(TextView)view.findViewById(R.id.tv_lc);
        }
        /**
         * Builds a one-line reply preview without a timestamp. The 回复 marker and the c_author name
         * appear whenever the two authors' uids differ. Unlike ReplyViewHolder, there is no
         * comment-author check here.
         */
        void set_reply(TopicReply reply,TextView view)
        {
            SpannableStringBuilder style = new SpannableStringBuilder();
            String cName = reply.c_author.name;
            String uName = reply.r_author.name;
            String content = reply.content;
            //setting uName span
            SpannableString strun = new SpannableString(uName);
            strun.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {

                }
            }, 0, uName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            strun.setSpan(new ForegroundColorSpan(Color.BLUE), 0,
                    uName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            //setting rName span
            SpannableString strrn = null;
            SpannableString strhf = null;
            if(reply.c_author.uid != reply.r_author.uid) {
                strhf = new SpannableString("回复");
                strrn = new SpannableString(cName);
                strrn.setSpan(new ForegroundColorSpan(Color.BLUE),0,
                        cName.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            //setting content span
            SpannableString strct = new SpannableString(content);

            style.append(strun);
            if(strhf != null) style.append(strhf);
            if(strrn != null) style.append(strrn);
            style.append(new SpannableString(":"));
            style.append(strct);
            view.setText(style);
        }
        public View refresh(TopicComment comment,int position) {

            // The floor label is the adapter position, e.g. position 3 shows "F3".
            lc.setText("F"+position);
            avatar.setImageURI(General.parseUri(comment.author.avatar));
            time.setText(General.make_create_time(comment.create_time));
            name.setText(comment.author.name);
            content.setText(comment.content);

            // The container is emptied on every bind so a recycled holder does not keep the
            // previous comment's previews.
            ll_reply.removeAllViews();
            int reply_size = 0;
            if(comment.reply != null && comment.reply.replys != null)
            {
                reply_size = comment.reply.replys.size();
            }
            if(reply_size > 0)
            {
                // a recycled holder may have hidden these for a comment without replies
                ll_reply.setVisibility(View.VISIBLE);
                finish_below.setVisibility(View.VISIBLE);
                TextView tv0 = null;
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(DensityUtil.dip2Px(ll_reply.getContext(),ViewGroup.LayoutParams.WRAP_CONTENT), ViewGroup.LayoutParams.WRAP_CONTENT));
                // The first preview sits 13dp below the content, the second 15dp below the first.
                float v=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13.0f, ll_reply.getResources().getDisplayMetrics());
                layoutParams.setMargins(0, (int)v, 0,0);
                tv0 = new TextView(ll_reply.getContext());
                tv0.setLayoutParams(layoutParams);
                ll_reply.addView(tv0);
                this.set_reply(comment.reply.replys.get(0),tv0);
                if(reply_size > 1)
                {
                    LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(DensityUtil.dip2Px(ll_reply.getContext(),ViewGroup.LayoutParams.WRAP_CONTENT), ViewGroup.LayoutParams.WRAP_CONTENT));
                    v=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, ll_reply.getResources().getDisplayMetrics());
                    layoutParams1.setMargins(0, (int)v, 0,0);
                    TextView tv1 = new TextView(ll_reply.getContext());
                    tv1.setLayoutParams(layoutParams1);
                    ll_reply.addView(tv1);
                    this.set_reply(comment.reply.replys.get(1),tv1);
                }
                if(reply_size > 2)
                {
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(DensityUtil.dip2Px(ll_reply.getContext(),ViewGroup.LayoutParams.WRAP_CONTENT), ViewGroup.LayoutParams.WRAP_CONTENT));
                    // The link has a 30dp top margin and a 10px right margin, and is
                    // right-aligned.
                    v=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0f, ll_reply.getResources().getDisplayMetrics());
                    layoutParams2.setMargins(0, (int)v, 10,0);
                    layoutParams2.gravity = Gravity.RIGHT;
                    TextView tv2 = new TextView(ll_reply.getContext());
                    tv2.setLayoutParams(layoutParams2);
                    tv2.setTextColor(Color.BLUE);
                    ll_reply.addView(tv2);
                    tv2.setText("更多回复");
                    tv2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    // The caller's setOnClickListener on this returned view replaces the listener
                    // set just above.
                    return tv2;
                }
            }
            else
            {
                // GONE removes the reply area and its spacer from layout entirely when the comment
                // has no replies.
                ll_reply.setVisibility(View.GONE);
                finish_below.setVisibility(View.GONE);
            }
            // Null means two or fewer replies, so there is no link for the adapter to wire.
            return null;
        }
    }
}
