/*
 * Holds a token string together with the user id it belongs to.
 */
package bean;

/**
 * 融云加入用户 token
 */

public class RongToken extends Base{
    public String token;
    public String userId;
}
