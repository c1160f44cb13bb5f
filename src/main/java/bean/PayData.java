package bean;

/**
 * Payment response with optional ali and weixin payloads and an arrears order string that is null
 * by default.
 */
public class PayData extends Base {

    public PayAli ali;
    public PayWeixin weixin;
    public String arrears_order = null;
}
