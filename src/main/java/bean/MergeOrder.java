/*
 * Merge order with an id, shipping contact, status, member count defaulting to 0, creation time,
 * sign, creator and its member orders.
 */
package bean;

import java.util.ArrayList;

public class MergeOrder extends Base{
    public int moid;
    public String name;
    public String city;
    public String address;
    public String phone;
    public int status;
    public int num = 0;
    public String create_time;

    public String sign;
    public Author creater;
    public ArrayList<MergeOrder_OrderInfo> orders;
}
