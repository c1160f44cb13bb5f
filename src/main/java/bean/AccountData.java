/*
 * Response carrying a coupon count and a score, plus the Base status fields.
 */
package bean;

public class AccountData extends Base {
    public int coupon_count;
    public int score;
}
