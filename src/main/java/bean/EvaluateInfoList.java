/*
 * A page of evaluations with start and total counters; each entry holds a time, an author, the
 * text and a list of images.
 */
package bean;

import java.util.ArrayList;

public class EvaluateInfoList extends Base {
    public  int start;
    public  int total;
    public ArrayList<EvaluateInfo> evaluates;

    /**
     * Non-static inner class, so each instance belongs to an enclosing EvaluateInfoList.
     */
    public class EvaluateInfo {

        public String create_time;               // 评价时间

        public Author author;                          // 作者
        public String content;             // 评价内容


        public ArrayList<String> evaluate_alt;      // 评价图片
    }
}
