/*
 * Pairs a topic's brief with its list of comments.
 */
package bean;

public class Topic extends Base {
    public TopicBrief brief;
    public TopicCommentList comment;
}
