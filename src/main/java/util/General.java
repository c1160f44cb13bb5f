package util;

import android.net.Uri;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers. Times travel as "yyyy-MM-dd HH:mm:ss" strings.
 */
public class General {
    private static SimpleDateFormat format() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    }

    /** Null for a null or empty string, so Fresco shows its placeholder. */
    public static Uri parseUri(String s) {
        if (TextUtils.isEmpty(s)) return null;
        return Uri.parse(s.trim());
    }

    /** MD5 as 32 lowercase hex digits. */
    public static String toMd5Ex(byte[] data) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : md5) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Now, in the server's create_time format. */
    public static String get_create_time() {
        return format().format(new Date());
    }

    /** A friendly time: 刚刚, N分钟前, N小时前, 昨天 HH:mm, MM-dd HH:mm or the date. */
    public static String make_create_time(String create_time) {
        Date date;
        try {
            date = format().parse(create_time);
        } catch (Exception e) {
            // null, "" and the parcel's "ganggang" all land here.
            return "刚刚";
        }
        long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
        if (minutes < 1) return "刚刚";
        if (minutes < 60) return minutes + "分钟前";
        if (minutes < 24 * 60) return (minutes / 60) + "小时前";
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (then.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
            return "昨天 " + new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
        }
        if (then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
            return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(date);
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }

    /** The order number shown to users: the create date's digits, then the id padded to 6. */
    public static String make_order_id(int orderid, String create_time) {
        String day = create_time == null ? "" : create_time.replaceAll("\\D", "");
        if (day.length() > 8) day = day.substring(0, 8);
        return day + String.format(Locale.CHINA, "%06d", orderid);
    }

    /** A coupon's expiry: the date part of endtime. */
    public static String make_time_limit(String endtime) {
        return endtime.length() > 10 ? endtime.substring(0, 10) : endtime;
    }
}
