/*
 * Common base for server responses: an id, plus a status code and message fields read through
 * isOk, isUnlogin and getDesc.
 */
package bean;

public class Base {
    public int id;
    private int code;
    private String msg;
    private String msg_desc = "未知错误";

    /**
     * isOk is true only for code 101 and isUnlogin only for 106; any other code makes both false.
     */
    public boolean isOk() {
        if (code == 101) {
            return true;
        }

        return false;
    }

    public boolean isUnlogin() {
        if (code == 106)
            return true;

        return false;
    }

    public String getDesc()
    {
        return msg_desc;
    }
}
