/*
 * Holds Intent extra keys and orientation values; startPay checks for the CP_ORFER_ID key and
 * fills it when it is missing.
 */
package cn.alrovan.flickerbean.wallet.sdk;

public class PPConstant {
	public static final String ORIENTATION = "orientation";
	public static final int ORIENTATION_LAND = 0;
	public static final int ORIENTATION_PORT = 1;
	
	public static final String APP_KEY="app_key";
	public static final String APP_ID="app_id";
	
	public static final String CP_ORFER_ID = "cp_order_id";//合作方交易流水号
}
