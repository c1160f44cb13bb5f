/*
 * Holds a page of TopicReply records, with total and start counts starting at zero.
 */
package bean;

import java.util.ArrayList;

public class TopicReplyList extends Base {
	public int total = 0;
	public int start = 0; 
	
	public ArrayList<TopicReply> replys;

}
