/*
 * Login response with a token, an int expires value and a long end time.
 */
package bean;

public class Login extends Base {
    public String token;
    public int expires;
    public long end_time;
}
