/*
 * Response holding a list of Address entries and an int def that starts at 0.
 */
package bean;

import java.util.ArrayList;

public class AddressList extends Base {
    public ArrayList <Address> addresses;
    public int def = 0;
}
