/*
 * Holds shared billing constants and a helper that pulls product-id lists out of a JSON string.
 * The constants are the product-type keys and the numeric billing response codes. getItemsId
 * parses the JSON object, reads the array stored under the given type key and returns its strings
 * in order. If the JSON is malformed or the key is missing, it logs the error and returns whatever
 * it collected before the failure, which may be an empty list.
 */
package com.galsarex.bill;

import com.galsarex.function.RareFunction;
import com.galsarex.record.Error_log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBill {
	/**
	 * Static, so one map is shared by every user of this class.
	 */
	public static HashMap<String, String> items = new HashMap<String, String>();
    public static final String GOODTYPE_VIP = "vip";
    public static final String GOODTYPE_ADVANCEDVIP = "advancedvip";
    public static final String GOODTYPE_LOVEPLAN = "loveplan";
    public static final String GOODTYPE_DIAMOND = "diamond";
    public static final String GOODTYPE_MEETYOU = "interest";
    public static final String GOODTYPE_CHAT = "chat";
    public static final String GOODTYPE_ICOIN = "icoin";
    /**
     * Billing response codes.
     */
    public static final byte BILLING_RESPONSE_RESULT_OK = 0;
    public static final byte BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final byte BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final byte BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final byte BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final byte BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final byte BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final byte BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    
    /**
     * The items parameter hides the static field of the same name. Example: for {"vip":["a","b"]}
     * and type "vip" it returns [a, b]; for type "chat" getJSONArray throws, the error is logged
     * and an empty list is returned.
     */
    public static ArrayList<String> getItemsId(String items, String type)
	{
		ArrayList<String> it = new ArrayList<String>();
		try {
			JSONObject json = new JSONObject(items);
			JSONArray attArr = json.getJSONArray(type);
			for (byte i=0; i<attArr.length(); i++)
			{
				RareFunction.debug("item:"+attArr.getString(i), 3);
				it.add(attArr.getString(i));
			}
			// Logs the final count, which matches the array length when no element failed.
			RareFunction.debug("item count:"+it.size(), 3);
		} catch (JSONException e) {
			Error_log.ipart_ErrProcess(e);
		}
		return it;
	}
}
