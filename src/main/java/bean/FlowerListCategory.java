/*
 * Groups a list of Flower_Variety entries under one flower category id.
 */
package bean;

import java.util.ArrayList;

public class FlowerListCategory {
    public ArrayList <Flower_Variety> array_variety;  // 品种
    public int fcid;                               // 花材分类id
}
