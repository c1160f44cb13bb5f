/*
 * Response that carries a single carts count.
 */
package bean;

public class TipNum extends Base{
    public int carts;
}
