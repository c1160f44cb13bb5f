/*
 * Holds the cart entries picked for settlement, starting as an empty list.
 */
package bean;

import java.util.ArrayList;

public class Settle {
    public ArrayList<ShopCart.ShopCartData> shopCartDatas = new ArrayList<ShopCart.ShopCartData>();
}
