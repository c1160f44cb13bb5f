/*
 * Flower record with its price in fen and an int weight. get_price converts the price to yuan, and
 * get_weight returns the weight unchanged.
 */
package bean;

public class FlowerData {
    public int fid;                        // 花卉id
    public String name;                                 // 名字
    public int weight = 0;                                 // 权重
    /**
     * Starts at 1 when the data leaves it unset.
     */
    public int min_quantity = 1;                              // 最小下单量
    public String avatar;                    // 花材图片
    public String level;                     // 等级
    public String color;                           // 颜色
    public String desc;                     // 描述

    public String desc_alt;
    public String status;                  // 状态
    public int price;                  // 价格(分)

    public int fcid;                   // 分类ID
    public String variety;

    /**
     * Example: price 1580 gives 15.8.
     */
    public double get_price() {
        return (double) price / 100.0;
    }

    public int get_weight() {
        return weight;
    }
}
