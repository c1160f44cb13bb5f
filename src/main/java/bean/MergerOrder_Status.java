/*
 * Status codes of a merge order, 1 to 4 plus 6 for cancelled, each with a Chinese display label.
 */
package bean;

public class MergerOrder_Status {
    public final static int MERGER_ORDER_WAIT = 1;
    public final static int MERGER_SHIP = 2;
    public final static int MERGER_RECEIVE = 3;

    public final static int MERGER_OK = 4;
    public final static int MERGER_CANCEL = 6;

    /**
     * Code 5 has no case here, so like every unknown value it yields an empty string.
     */
    public static String get_stutas(int status) {
        switch (status) {
            case MERGER_ORDER_WAIT:
                return "拼单中";
            case MERGER_SHIP:
                return "待发货";
            case MERGER_RECEIVE:
                return "待收货";
            case MERGER_OK:
                return "已完成";
            case MERGER_CANCEL:
                return "已取消";
        }

        return "";
    }
}
