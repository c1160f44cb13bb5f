/*
 * One member order inside a merge order: user, status, flower count, creation time and moid.
 */
package bean;

public class MergeOrder_OrderInfo {
    public String avatar;
    public int orderid;
    public int uid;
    public String username;
    public int status;

    public int moid;

    public int flower_num;

    public String create_time;
}
