/*
 * Page of User entries together with total and start values.
 */
package bean;

import java.util.ArrayList;

public class RegUserList extends Base{
    public ArrayList<User> users;
    public int total;
    public int start;
}
