/*
 * Response that holds a single token string and nothing else.
 */
package bean;

public class ImToken extends Base{
    public String token;
}
