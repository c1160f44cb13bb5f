/*
 * Cart contents, where each ShopCartData adds a cart id, item count and creation time to
 * FlowerData.
 */
package bean;

import java.util.ArrayList;

public class ShopCart extends Base{
    public ArrayList<ShopCartData> flowers;

    public static class ShopCartData extends FlowerData {
        public int cartid;
        public int num;
        public String create_time;
    }
}
