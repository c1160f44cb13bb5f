/*
 * Carries cart update values: a carts count starting at zero, plus cartid and num.
 */
package bean;

public class UpdateCartNum extends Base{
	public int carts = 0;
	public int cartid;
	public int num;
}
