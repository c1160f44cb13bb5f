/*
 * Response wrapping one FlowerData record, plus the Base status fields.
 */
package bean;

public class Flower extends Base {
    public FlowerData flower;
}
