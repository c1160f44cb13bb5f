/*
 * Group record with an id, name, about text, numeric avatar and category id.
 */
package bean;

public class GroupInfo {
    public int gid;
    public String name;
    public String about;
    public int avatar;
    public int category_id;
}
