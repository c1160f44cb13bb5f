/*
 * Payment parameters with app and partner ids, prepay id, nonce, timestamp, sign and package
 * value, plus an int order id, score and extra order id.
 */
package bean;

public class PayWeixin {
    public String appid;
    public String partnerid;

    public int orderid;
    public int score = 0;
    public String extra_orderid = "";
    public String timestamp;
    public String sign;
    public String noncestr;
    public String prepayid;
    public String packageValue;
    public String extData;
}
