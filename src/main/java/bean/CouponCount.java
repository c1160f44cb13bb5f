/*
 * Response with a coupon count that starts at 0.
 */
package bean;

public class CouponCount extends Base {
    public int count = 0;
}
