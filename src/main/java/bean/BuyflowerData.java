/*
 * Purchase line for one flower. Prices and weight are stored as integers in hundredths, and each
 * getter divides by 100 to give a double.
 */
package bean;

public class BuyflowerData {
    public String name=  "" ;
    public int fid ;
    public int weight = 100;
    public String avatar;
    public String level;
    public String color;
    public String variety;
    public int real_price = 0;
    public int pre_price;
    public int num = 0;
    public String desc_alt;
    public String status;
    public int real_num = -1;

    /**
     * Example: pre_price 1250 gives 12.5.
     */
    public  double get_pre_price()
    {
        return (double) pre_price / 100.0;
    }

    public  double get_real_price()
    {
        return (double) real_price/ 100.0;
    }

    public double get_weight()
    {
        return (double) weight/ 100.0;
    }
}
