/*
 * Page of TopicComment entries together with total and start values.
 */
package bean;

import java.util.ArrayList;

public class TopicCommentList extends Base{
    public ArrayList<TopicComment> comments;
    public int total;
    public int start;
}
