/*
 * Response that holds a list of image URL strings and nothing else.
 */
package bean;

import java.util.ArrayList;

public class ImgUrlList extends Base{
    public ArrayList<String> urls;
}
