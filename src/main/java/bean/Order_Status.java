/*
 * Order status codes 1 to 6, from awaiting payment through evaluation and completion to cancelled,
 * each with a Chinese display label.
 */
package bean;

public class Order_Status {
    public final static int WAIT_PAY = 1;
    public final static int WAIT_SHIP = 2;
    public final static int WAIT_RECEIVE = 3;

    public final static int WAIT_EVALUATE = 4;
    public final static int OK = 5;
    public final static int CANCEL = 6;

    /**
     * Returns the label for a known code. Any other value, 0 included, returns an empty string.
     */
    public static String get_stutas(int status) {
        switch (status) {
            case WAIT_PAY:
                return "待付款";
            case WAIT_SHIP:
                return "待发货";
            case WAIT_RECEIVE:
                return "待收货";
            case WAIT_EVALUATE:
                return "待评价";
            case OK:
                return "已完成";
            case CANCEL:
                return "已取消";
        }
        return "";
    }
}
