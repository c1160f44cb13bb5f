/*
 * Carries a single unread message count, zero until a value is assigned.
 */
package bean;

public class TopicMessageUnReadNum extends Base {
	public int unread_count = 0;
}
