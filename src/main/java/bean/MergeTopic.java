/*
 * Merge-order post with an address, phone, status defaulting to 0, content, sign and a show_phone
 * flag.
 */
package bean;

public class MergeTopic{
    public int moid;
    public String name;
    public String city;
    public String address;
    public String phone;
    public int status = 0;
    public String content;
    public String sign;
    public int show_phone;
}
