/*
 * Page of MergeOrderBrief entries together with a start value.
 */
package bean;

import java.util.ArrayList;

public class MergeOrderBriefList extends Base{
    public int start;
    public ArrayList<MergeOrderBrief> merge_orders;
}
