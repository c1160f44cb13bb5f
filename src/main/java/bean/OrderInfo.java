/*
 * List-row form of an order with contact, status, amounts, weights, express numbers, flowers and
 * the merge-order ids moid and premoid. Amounts are integers scaled by 100, and the get_ methods
 * return them divided by 100.
 */
package bean;

import java.util.ArrayList;

public class OrderInfo {
    public int orderid;
    public int uid;

    public String name;
    public String city;
    public String phone;
    public int express_type = 0;

    public String prepay_type;
    public int real_price;
    public int weight;

    public int pre_shipment;
    public int shipment;
    public int pre_flower_price;

    public int flower_price;

    public int couponed_price;

    public int pre_price;
    public int pre_weight;
    public int moid = 0;

    public int status;
    public String create_time;
    public ArrayList<String> express_no;
    public ArrayList<BuyflowerData> flowers;
    public int premoid = 0;

    /**
     * pre_price 4500 returns 45.0, and the remaining get_ methods apply the same division to their
     * fields.
     */
    public double get_pre_price() {
        return (double)pre_price/100.0;
    }
    public double get_pre_flower_price() {
        return (double)pre_flower_price/100.0;
    }
    public double get_pre_shipment() {
        return (double)pre_shipment/100.0;
    }

    public double get_real_price() {
        return (double)real_price/100.0;
    }

    public double get_couponed_price() {
        return (double)couponed_price/100.0;
    }

    public double get_flower_price() {
        return (double)flower_price/100.0;
    }
    public double get_shipment() {
        return (double)shipment/100.0;
    }
}
