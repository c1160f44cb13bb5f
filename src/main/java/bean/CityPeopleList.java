/*
 * One page of User entries, with start and total counters.
 */
package bean;

import java.util.ArrayList;

public class CityPeopleList extends Base {
    public ArrayList<User> users;
    public int start;
    public int total;
}
