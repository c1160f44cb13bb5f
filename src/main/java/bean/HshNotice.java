/*
 * Notice made of a title, notice text and an integer end time.
 */
package bean;

public class HshNotice extends Base {
    public String title;
    public String notice;
    public int endtime;
}
