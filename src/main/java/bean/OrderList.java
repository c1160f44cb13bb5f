/*
 * Page of OrderInfo rows together with total and start values.
 */
package bean;

import java.util.ArrayList;

public class OrderList extends Base{
    public int total;
    public int start;
    public ArrayList<OrderInfo> orders;
}
