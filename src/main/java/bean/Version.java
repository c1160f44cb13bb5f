/*
 * Holds version data; file_size starts at -1 and downloadurl starts non-null until values are
 * assigned.
 */
package bean;

public class Version extends Base{
	public int version_code = 0;
	public String version_name;
	public String name;
	public String downloadurl = "";
	public int file_size = -1;
}
