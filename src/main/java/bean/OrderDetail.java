/*
 * Full detail of one order: contact and address, payment kinds, weights, the pre and final amounts
 * for flowers, shipment, service charge and coupon, status, flowers and express numbers. Money
 * fields are integers scaled by 100, and each get_ method returns its field divided by 100 as a
 * double.
 */
package bean;

import java.util.ArrayList;

public class OrderDetail extends Base{
    public int orderid;
    public int uid;
    public String name;
    public String city;
    public String address;
    public String phone;
    public int express_type = 0;

    public String prepay_type="";
    public String realpay_type="";
    public int real_price=0;
    public int weight;

    public int pre_shipment=0;

    public int shipment=0;
    public int pre_flower_price=0;

    public int flower_price=0;

    public int couponed_price=0;

    public int service_charge = 0;
    public int pre_service_charge = 0;

    public int pre_price;
    public int pre_weight;
    public int moid = 0;

    public int status;
    public String create_time;
    public String sign;
    public ArrayList<BuyflowerData> flowers;

    /**
     * The default text is used until some other value replaces it.
     */
    public String shipping_details = "祝生意兴隆";

    /**
     * real_price 1999 comes back as 19.99, and the other get_ methods below convert their fields
     * the same way.
     */
    public double get_price() {
        return (double)real_price/100.0;
    }

    public double get_pre_price() {
        return (double)pre_price/100.0;
    }

    public double get_service_charge() {
        return (double)service_charge/100.0;
    }

    public double get_pre_service_charge() {
        return (double)pre_service_charge/100.0;
    }

    public double get_coupon_price() {
        return (double)couponed_price/100.0;
    }

    public double get_pre_flower_price() {
        return (double)pre_flower_price/100.0;
    }

    public double get_flower_price() {
        return (double)flower_price/100.0;
    }

    public double get_pre_shipment() {
        return (double)pre_shipment/100.0;
    }

    public double get_shipment() {
        return (double)shipment/100.0;
    }

    public ArrayList<String> express_no;

    /**
     * An empty value falls back to the same greeting with a full-width exclamation mark added, and
     * any non-empty text is returned unchanged.
     */
    public String get_shipping_details() {
        if(shipping_details.isEmpty()) {
            return "祝生意兴隆！";
        }
        return shipping_details;
    }

    /**
     * Maps the codes "ali" and "weixin" to display names and anything else to an empty string. The
     * "" initializer lets equals run when no value was assigned.
     */
    public String getPrepay_type() {
        if(prepay_type.equals("ali")) {
            return "支付宝";
        }else if(prepay_type.equals("weixin")) {
            return "微信支付";
        }else {
            return "";
        }
    }
    /**
     * Same mapping as getPrepay_type, applied to realpay_type.
     */
    public String getRealpay_type() {
        if(realpay_type.equals("ali")) {
            return "支付宝";
        }else if(realpay_type.equals("weixin")) {
            return "微信支付";
        }else {
            return "";
        }
    }
}
