package bean;

import java.util.ArrayList;

import util.General;

/**
 * A page of coupons with start and total counters. Each CouponInfo keeps its amounts in fen and
 * reports them in whole yuan.
 */
public class CouponList extends Base {
    public ArrayList <CouponInfo> coupons;
    public int total;
    public int  start;

    public static class CouponInfo {

        public int coupon_id;  //折扣券ID
        public int uid;  // 所属用户ID
        public int money; // 折扣券面额(分)
        public int money_limit = 0; // 使用门槛(分)
        public String endtime;  // 截止时间
        public String source;  // 优惠券的来源

        /**
         * Integer division drops the remainder: 1999 fen gives 19.
         */
        public int get_money() {
            return money / 100;
        }

        public int get_money_limit()
        {
            return money_limit / 100;
        }

        /**
         * A null or empty endtime means no expiry and yields 永久; otherwise General.make_time_limit
         * formats endtime.
         */
        public String get_time_limit() {

            if (endtime != null && !endtime.isEmpty()) { return General.make_time_limit(endtime); }

            return "永久";
        }
    }
}
