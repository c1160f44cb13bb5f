/*
 * Holds a fixed in-memory table of built-in chat groups keyed by gid; init rebuilds it, and
 * get_group_info and isArticleGroup read it. init clears the map first, so calling it again resets
 * the table to the same ten entries instead of adding duplicates. Each entry has a display name, a
 * description, an avatar drawable resource and a category_id of 0 or 1, and isArticleGroup picks
 * out category 1. A lookup made before init, or for any gid outside 100–109, finds nothing.
 */
package bean;

import flower.flower.R;

import java.util.HashMap;

public class CommonGroup {

    /**
     * Static and unsynchronized, shared by every caller in the process, and keyed by the same gid
     * stored in each GroupInfo.
     */
    static HashMap<Integer, GroupInfo> groupInfoMap = new HashMap<Integer, GroupInfo>();

    public static void init() {
        // Clearing first means repeated init calls always leave exactly these entries.
        groupInfoMap.clear();

        {
            GroupInfo groupInfo = new GroupInfo();

            // gids 100–103 and 109 use category 0; gids 104–108 use category 1.
            groupInfo.gid = 100;
            groupInfo.about = "关于生意，关于花艺，关于生活和爱";
            groupInfo.name = "行业交流";
            groupInfo.avatar = R.drawable.group_trade_head;
            groupInfo.category_id = 0;

            groupInfoMap.put(groupInfo.gid, groupInfo);

        }

        {

            GroupInfo groupInfo = new GroupInfo();

            groupInfo.gid = 101;
            groupInfo.about = "花艺切磋，晒晒作品";
            groupInfo.name = "学花艺";
            groupInfo.avatar = R.drawable.group_art_head;
            groupInfo.category_id = 0;
            groupInfoMap.put(groupInfo.gid, groupInfo);

        }

        {

            GroupInfo groupInfo = new GroupInfo();

            groupInfo.gid = 102;
            groupInfo.about = "我急缺花，你没用完，合适的价格转给我吧";
            groupInfo.name = "同城花材调度";
            groupInfo.avatar = R.drawable.group_dispatch_head;
            groupInfo.category_id = 0;
            groupInfoMap.put(groupInfo.gid, groupInfo);

        }

        {

            GroupInfo groupInfo = new GroupInfo();

            groupInfo.gid = 103;
            groupInfo.about = "搜搜同城聊聊天，下次进货一起拼单吧";
            groupInfo.name = "同城花友";
            groupInfo.avatar = R.drawable.group_city_head;
            groupInfo.category_id = 0;
            groupInfoMap.put(groupInfo.gid, groupInfo);

        }

        {

            GroupInfo groupInfo = new GroupInfo();
            groupInfo.gid = 104;
            groupInfo.about = "每日花价，最新行情";
            groupInfo.name = "每日花价";
            groupInfo.avatar = R.drawable.group_small_price;
            groupInfo.category_id = 1;
            groupInfoMap.put(groupInfo.gid, groupInfo);
        }

        {

            GroupInfo groupInfo = new GroupInfo();
            groupInfo.gid = 105;
            groupInfo.about = "婚礼人的日常，婚礼动态";
            groupInfo.name = "婚礼前沿";
            groupInfo.avatar = R.drawable.small_wedding;
            groupInfo.category_id = 1;
            groupInfoMap.put(groupInfo.gid, groupInfo);

        }

        {

            GroupInfo groupInfo = new GroupInfo();
            groupInfo.gid = 106;
            groupInfo.about = "亚洲花都，斗南最新资讯";
            groupInfo.name = "斗南资讯";
            groupInfo.avatar = R.drawable.small_dounan_advisory;
            groupInfo.category_id = 1;
            groupInfoMap.put(groupInfo.gid, groupInfo);

        }

        {

            GroupInfo groupInfo = new GroupInfo();
            groupInfo.gid = 107;
            groupInfo.about = "经营一家有格调的花店";
            groupInfo.name = "花店经营";
            groupInfo.avatar = R.drawable.small_florist_business;
            groupInfo.category_id = 1;
            groupInfoMap.put(groupInfo.gid, groupInfo);

        }

        {

            GroupInfo groupInfo = new GroupInfo();
            groupInfo.gid = 108;
            groupInfo.about = "那些值得关注的花艺流行趋势";
            groupInfo.name = "花艺潮流";
            groupInfo.avatar = R.drawable.small_flower_trend;
            groupInfo.category_id = 1;
            groupInfoMap.put(groupInfo.gid, groupInfo);

        }

        {

            // Entry 109 has the same name, description and avatar as entry 102 but is stored under
            // its own key.
            GroupInfo groupInfo = new GroupInfo();
            groupInfo.gid = 109;
            groupInfo.about = "我急缺花，你没用完，合适的价格转给我吧";
            groupInfo.name = "同城花材调度";
            groupInfo.avatar = R.drawable.group_dispatch_head;
            groupInfo.category_id = 0;
            groupInfoMap.put(groupInfo.gid, groupInfo);

        }


    }


    /**
     * Returns null for a gid that is not in the table.
     */
    public static GroupInfo get_group_info(int gid) {

        return groupInfoMap.get(gid);
    }

    /**
     * Example: gid 104 gives true; gid 100 gives false because its category is 0; gid 999 gives
     * false because the lookup is null.
     */
    public static boolean isArticleGroup(int gid)
    {
        GroupInfo groupInfo= groupInfoMap.get(gid);

        if (groupInfo != null && groupInfo.category_id == 1)
        {
            return true;
        }

        return false;
    }
}
