/*
 * List of search hits, each an inner Flower with an id, texts, images, unit, weight and quantity
 * limits.
 */
package bean;

import java.util.ArrayList;

public class SearchFlowerList extends Base{

    public ArrayList<Flower> searchs;

    /**
     * Non-static inner class, so each instance is tied to an enclosing SearchFlowerList.
     */
    public class Flower {
        public int fid;
        public String name;
        public String variety;
        public String level;
        public String status;
        public String color;
        public String avatar;
        public ArrayList<String> desc_alt;
        public String unit;
        public int weight;
        public int min_quantity = 1;
        public int max_quantity = 0;
        public int price;
        /**
         * price is scaled by 100, so 350 returns 3.5.
         */
        public double get_price() {
            return (double)price/100.0;
        }
    }
}
