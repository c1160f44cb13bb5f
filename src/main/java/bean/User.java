/*
 * Holds a user's profile and account figures; counters such as score, balance and carts start at
 * zero, while string fields stay null until assigned.
 */
package bean;

public class User extends Base {
	public int uid;
	public String avatar;
	public String name;
	public int def_address = 0;
	public int score = 0;
	public int balance = 0;
	public int carts = 0;
	public int coupon_num = 0;
	public int referral_score = 0;
	public String city;
	public String sign;
	public String create_time;

}
