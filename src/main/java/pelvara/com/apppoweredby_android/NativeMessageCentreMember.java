/*
 * Holds one member of a message thread, read from a JSON object and written back with the same
 * five keys. Any key that is missing, null or of the wrong type keeps its default value. Thread
 * parsing drops members whose user_id stays "0".
 */
package pelvara.com.apppoweredby_android;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeMessageCentreMember {
	
	/**
	 * "0" marks a member with no id, and it is also what a lookup returns when nothing matches.
	 */
	public String user_id = "0";
	public String contact_name = "";
	public String image_url = "";
	public int unseen_count = 0;
	public int latest_received = 0;
	

	//constructor
	public NativeMessageCentreMember(JSONObject memberData) {		
		
		// Each field is read on its own, so one bad value doesn't stop the rest. For example,
		// {"unseen_count":"3"} is coerced to 3, while {"unseen_count":"x"} throws, the exception
		// is swallowed and the count stays 0.
		if (memberData.has("user_id") && !memberData.isNull("user_id")) {
			
			try {
				user_id = memberData.getString("user_id");
			} catch (JSONException e) {
			}
		}
		
		if (memberData.has("contact_name") && !memberData.isNull("contact_name")) {
			
			try {
				contact_name = memberData.getString("contact_name");
			} catch (JSONException e) {
			}
		}
		
		if (memberData.has("image_url") && !memberData.isNull("image_url")) {
			
			try {
				image_url = memberData.getString("image_url");
			} catch (JSONException e) {
			}
		}
		
		if (memberData.has("unseen_count") && !memberData.isNull("unseen_count")) {
			
			try {
				unseen_count = memberData.getInt("unseen_count");
			} catch (JSONException e) {
			}
		}
		
		if (memberData.has("latest_received") && !memberData.isNull("latest_received")) {
			
			try {
				latest_received = memberData.getInt("latest_received");
			} catch (JSONException e) {
			}
		}
		
		
	}
	
	/**
	 * Simple constructor which keeps the default values
	 */
	public NativeMessageCentreMember() {
		
	}
	
	
	/**
	 * Writes the same keys the constructor reads, so passing this object back into the constructor
	 * gives the same field values.
	 */
	public JSONObject toJSONObject() {
		
		JSONObject newM = new JSONObject();
		
		try {
			
			newM.put("user_id", user_id);
			newM.put("contact_name", contact_name);
			newM.put("image_url", image_url);
			newM.put("unseen_count", unseen_count);
			newM.put("latest_received", latest_received);
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return newM;
	}
	
	public String toJSONString() {
		return this.toJSONObject().toString();
	}
	
	
}
