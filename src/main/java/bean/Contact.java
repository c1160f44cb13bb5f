/*
 * Response carrying one phone number, plus the Base status fields.
 */
package bean;

public class Contact extends Base {
    public String phone;
}
