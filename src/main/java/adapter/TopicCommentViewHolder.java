/*
 * Holds the view holders for the comment page, along with the two view-type codes
 * TopicCommentAdapter uses to choose between them. CommentViewHolder fills avatar, name, formatted
 * time and text for the comment itself. ReplyViewHolder renders each reply as one spanned line.
 * That line gives the author, optionally the 回复 marker and a target name, then a colon, the
 * content and the formatted time.
 */
package adapter;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bean.TopicComment;
import bean.TopicReply;

import com.facebook.drawee.view.SimpleDraweeView;

import flower.flower.R;

import util.General;

public class TopicCommentViewHolder {
    /**
     * Row 0 uses the comment type and every later row the reply type.
     */
    public static final int enum_viewholder_type_comment=0;
    public static final int enum_viewholder_type_reply=1;
    public static class CommentViewHolder extends BaseViewHolder
    {
        public SimpleDraweeView avatar;
        public TextView name;
        public TextView time;
        public TextView content;
        public ImageView sex;
        public ImageView reply;
        public LinearLayout ll_reply;
        public View content_below;
        public TextView lc;
        public CommentViewHolder(View view)
        {
            super(view);
            name=(TextView)view.findViewById(R.id.tv_name1);
            avatar=(SimpleDraweeView)view.findViewById(R.id.iv_avatar);
            time=(TextView)view.findViewById(R.id.tv_create_time);
            reply=(ImageView)view.findViewById(R.id.iv_reply);
            content=(TextView)view.findViewById(R.id.tv_content);
            ll_reply=(LinearLayout)view.findViewById(R.id.ll_reply);
            content_below=view.findViewById(R.id.content_space);
        }
        public void refresh(TopicComment comment)
        {
            avatar.setImageURI(General.parseUri(comment.author.avatar));
            time.setText(General.make_create_time(comment.create_time));
            name.setText(comment.author.name);
            // INVISIBLE hides the spacer but keeps its space in the layout.
            content_below.setVisibility(View.INVISIBLE);
            content.setText(comment.content);
        }
    }
    public static class ReplyViewHolder extends BaseViewHolder
    {
        public TextView replyView;
        public ReplyViewHolder(View view)
        {
            super(view);
            replyView=(TextView)view.findViewById(R.id.tv_reply);
        }
        public void refresh(TopicReply reply,int comment_author_uid)
        {
            // The writer comes from r_author and the target from c_author. Example: writer A,
            // target B, content hi, time t builds "A回复B:hi   t", or "A:hi   t" when the target is
            // omitted.
            SpannableStringBuilder style = new SpannableStringBuilder();
            String create_time = General.make_create_time(reply.create_time);
            String rName = reply.c_author.name;
            String uName = reply.r_author.name;
            String content = reply.content;
            //setting uName span
            SpannableString strun = new SpannableString(uName);
            strun.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {

                }
            }, 0, uName.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Colors the writer's name blue across its full length.
            strun.setSpan(new ForegroundColorSpan(Color.BLUE), 0,
                    uName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            //setting rName span
            SpannableString strrn = null;
            SpannableString strhf = null;
            // The marker and c_author name are left out when both authors share a uid, or when
            // c_author is the comment's own author.
            if(reply.c_author.uid == reply.r_author.uid || reply.c_author.uid==comment_author_uid) {}
            else
            {
                strhf = new SpannableString("回复");
                strrn = new SpannableString(rName);
                // The target name is also shown in blue, with no click span attached.
                strrn.setSpan(new ForegroundColorSpan(Color.BLUE),0,rName.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            //setting content span
            SpannableString strct = new SpannableString(content);

            style.append(strun);
            if(strhf != null) style.append(strhf);
            if(strrn != null) style.append(strrn);
            style.append(new SpannableString(":"));
            style.append(strct);
            // Three spaces separate the content from the formatted creation time.
            style.append(new SpannableString("   "+create_time));
            replyView.setText(style);
        }
    }
}
