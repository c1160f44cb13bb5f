/*
 * Shipping price and service charge for one city.
 */
package bean;

public class ShipMent extends Base {
    public String city;
    public int price;
    //单位分
    public int service_charge;

    /**
     * Both values are stored times 100, so 800 returns 8.0.
     */
    public double get_price() {
        return (double)price/100.0;
    }

    public double get_service_charge() {
        return (double)service_charge/100.0;
    }
}
