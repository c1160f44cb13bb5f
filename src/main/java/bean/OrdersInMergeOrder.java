/*
 * Orders that belong to one merge order, identified by its moid.
 */
package bean;

import java.util.ArrayList;

public class OrdersInMergeOrder extends Base {
    public int moid;
    public ArrayList<MergeOrder_OrderInfo> orders;
}
