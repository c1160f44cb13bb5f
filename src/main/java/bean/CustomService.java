package bean;

/**
 * When the data leaves them out, name defaults to "客服" and avatar to an empty string.
 */
public class CustomService extends Base {
    public String phone ;                  // 电话
    public int servicer = 0;               // 存在客户id  0 电话
    public String name = "客服";                    // 姓名
    public String avatar = "";                  // 头像
}
