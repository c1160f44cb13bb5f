/*
 * Response wrapping one Flower filter entry; its level field holds a list of Flower_Level items.
 */
package bean;

import java.util.ArrayList;

public class FlowerFilter extends Base {
    public static class Flower {
        public int name;
        public ArrayList <Flower_Level> level;           // 等级
        public String color;
        public String desc;
        public String avatar;
        public String status;
        public String variety;
    }

    public Flower flower;
}
