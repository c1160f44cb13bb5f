/*
 * Payment request data: a string order id, an extra order id, a score and a request argument.
 */
package bean;

public class PayAli {
    public String orderid;
    public String extra_orderid = "";
    public int score = 0;
    public String req_arg;
}
