/*
 * Response wrapping a single Address, plus the Base status fields.
 */
package bean;

public class CurAddress extends Base {
    public Address address;
}
