/*
 * Account credentials and account timestamps, all held as plain strings.
 */
package bean;

public class Account {
    public String account;
    public String password;
    public String account_type;
    public String login_time;
    public String reg_time;

}
