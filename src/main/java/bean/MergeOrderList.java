/*
 * Page of MergeOrder entries together with total and start values.
 */
package bean;

import java.util.ArrayList;

public class MergeOrderList extends  Base{
    public int total;
    public int start;
    public ArrayList<MergeOrder> merge_orders;
}
