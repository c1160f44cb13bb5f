/*
 * Refreshed token string together with its expires value.
 */
package bean;

public class RefreshToken extends Base {
    public String token;
    public int expires;
}
