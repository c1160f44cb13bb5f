/*
 * Holds one page of topic comment messages: a list of comment entries, each with ids, two authors,
 * content and a read flag, plus total and start counts that place the page.
 */
package bean;

import java.util.ArrayList;

public class TopicMessageCommentList extends Base {

	public ArrayList<TopicCommentMsg> comments;
	public static class TopicCommentMsg{
		public int id;
		public int mark;
		public int comment_id;
		public int topic_id;
		public int group_id;
		public Author author;
		public Author t_author;
		public String content;
		public String create_time = "";
		public boolean read;
	}
	public int total;
	public int start;
}
