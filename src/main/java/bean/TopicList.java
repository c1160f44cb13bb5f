/*
 * Page of TopicBrief entries together with start and total values.
 */
package bean;

import java.util.ArrayList;

public class TopicList extends Base{
    public int start;
    public int total;
    public ArrayList<TopicBrief> topics;
}
