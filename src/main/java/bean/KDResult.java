/*
 * Result with business, shipper and logistic codes, a Success string, a Reason, a numeric State,
 * and KDTraces entries, each with an accept time, a station and a remark.
 */
package bean;

import java.util.ArrayList;

public class KDResult extends Base {
	public String EBusinessID;
	public String ShipperCode;
	public String LogisticCode;
	public String Success;
	public String Reason;
	public int State;
	public ArrayList<KDTraces> Traces;

    public class KDTraces {
		public String AcceptTime;
		public String AcceptStation;
		public String Remark;
	}
}
