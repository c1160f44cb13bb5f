/*
 * List of purchasable flowers, where each PurchaseData adds to FlowerData three counters that all
 * default to zero.
 */
package bean;

import java.util.ArrayList;

public class PurchaseList extends Base {
    public ArrayList<PurchaseData> flowers;

    public static class PurchaseData extends FlowerData {
        public int max_num = 0;
        //最多可采购件数
        public int total_num = 0;
        //总共申请多少件
        public int last_num = 0;
        //最新申请件数、
    }

}
