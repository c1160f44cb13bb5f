/*
 * Wraps one result map: the SDK's resultStatus and result, plus the orderid, extra_orderid, score
 * and come entries that AliPay.payV2 adds. The numeric entries are parsed once, in the
 * constructor.
 */
package pay;

import java.util.Map;

/**
 * Reads the Alipay SDK's result map (resultStatus, result) and the order fields AliPay adds.
 */
public class PayResult {
    /**
     * These keys are shared with AliPay.payV2, which writes the map that this class reads.
     */
    static final String ORDERID = "orderid";
    static final String EXTRA_ORDERID = "extra_orderid";
    static final String SCORE = "score";
    static final String COME = "come";

    private String resultStatus;
    private String result;
    private String orderid;
    private String extraorderid;
    private int score;
    private int come;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        orderid = rawResult.get(ORDERID);
        extraorderid = rawResult.get(EXTRA_ORDERID);
        // Integer.parseInt throws on a null or non-numeric entry, so the map must carry score and
        // come as payV2 writes them.
        score = Integer.parseInt(rawResult.get(SCORE));
        come = Integer.parseInt(rawResult.get(COME));
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getOrderid() {
        return orderid;
    }

    public String getExtraorderid() {
        return extraorderid;
    }

    public int getScore() {
        return score;
    }

    public int getCome() {
        return come;
    }
}
