/*
 * Holds one page of topic reply messages, each carrying up to three Author references and a read
 * flag defaulting to false, with total and start counts that start at zero.
 */
package bean;

import java.util.ArrayList;

public class TopicMessageReplyList extends Base {
	
	public ArrayList<TopicReplyMsg> replys;
	public static class TopicReplyMsg{
		public int id;
		public int mark;
		public int comment_id;
		public int reply_id;
		public int topic_id;
		public int group_id;
		public Author author;
		public Author c_author;
		public Author t_author;
		public String content;
		public String create_time;
		public boolean read = false;
	}
	public int total = 0;
	public int start = 0;

}
