/*
 * Response listing Express delivery options, with a default_express value that starts at 0.
 */
package bean;

import java.util.ArrayList;

public class ExpressList extends Base {
    public int default_express = 0;
    public ArrayList <Express> expresss;

    public class Express {
        public int type;                              // 物流ID
        public String name;                                  // 物流名字
        /**
         * These three fields are package-private, so only code in package bean can read them.
         */
        int start_price;                         // 基础费用
        int unit_price;                               // 单位价格
        String image;                              // 物流图标
    }
}
