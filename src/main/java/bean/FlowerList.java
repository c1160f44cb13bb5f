/*
 * Response that carries its payload as a raw json string.
 */
package bean;

public class FlowerList extends Base {

    public String json;
}
