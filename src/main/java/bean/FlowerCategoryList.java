package bean;

import java.util.ArrayList;

/**
 * Response holding the list of flower categories; each category has an id, a name and a help flag
 * that starts at 0.
 */
public class FlowerCategoryList extends Base {
    public static class Folower_Category {

        public int fcid;                     // 花材分类
        public String name;                  // 花材分类名字
        public int help = 0;                    // 是否辅料
    }

    public ArrayList <Folower_Category> categories;
}
