/*
 * Holds a message thread and its members. It can be built empty, from JSON text or from a
 * JSONObject, and both parsing constructors repeat the same field-by-field steps, with defaults
 * kept for any key that is missing, null or mistyped. Members left with user_id "0" are never
 * added. The lookup methods match user ids ignoring case and return a fresh default member instead
 * of null. toJSONObject writes the same keys back, so its output can be parsed again by either
 * constructor.
 */
package pelvara.com.apppoweredby_android;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeMessageCentreThreadData {
	
	
	public long thread_id;
	public String thread_title;
	public String created_at;
	public String msg_created_at;
	public int thread_type;
	//members
	public ArrayList<NativeMessageCentreMember> members;
	
	//constructor
	public NativeMessageCentreThreadData() {
		
		thread_id = 0;
		thread_title = "";
		created_at = "";
		msg_created_at = "";
		// The thread type defaults to 1, not 0, in all three constructors.
		thread_type = 1;
		members = new ArrayList<NativeMessageCentreMember>();
	}
	
	//alternative constructor
	public NativeMessageCentreThreadData(String messageData) {
		
		JSONObject newM = new JSONObject();
		// messageData must not be null, because length() is called on it. Empty or unparseable
		// text leaves newM as an empty object, so every field keeps its default instead of
		// throwing.
		if (messageData.length() > 0) {
			
			try {
				newM = new JSONObject(messageData);
			} catch (JSONException e) {
				
			}
		}
		
		thread_id = 0;
		thread_title = "";
		created_at = "";
		msg_created_at = "";
		thread_type = 1;
		
		members = new ArrayList<NativeMessageCentreMember>();
		
		if (newM.has("thread_id") && !newM.isNull("thread_id")) {
			
			try {
				// getLong also coerces numeric strings such as "42". Any other value throws, the
				// exception is swallowed and thread_id stays 0.
				thread_id = newM.getLong("thread_id");
			} catch (JSONException e) {
				
			}
		}
		if (newM.has("thread_title") && !newM.isNull("thread_title")) {
			
			try {
				thread_title = newM.getString("thread_title");
			} catch (JSONException e) {
				
			}
		}
		if (newM.has("thread_type") && !newM.isNull("thread_type")) {
			
			try {
				thread_type = newM.getInt("thread_type");
			} catch (JSONException e) {
				
			}
		}
		if (newM.has("created_at") && !newM.isNull("created_at")) {
			
			try {
				created_at = newM.getString("created_at");
			} catch (JSONException e) {
				
			}
		}
		if (newM.has("msg_created_at") && !newM.isNull("msg_created_at")) {
			
			try {
				msg_created_at = newM.getString("msg_created_at");
			} catch (JSONException e) {
				
			}
		}
		
		
		//members
		if (newM.has("members") && !newM.isNull("members")) {
			
			// A JSONException inside the loop ends it but keeps the members already added. For
			// example, in [{"user_id":"7"}, 5, {...}] the entry 5 is not an object, so only member
			// 7 is kept.
			try {
				JSONArray messageMembers = newM.getJSONArray("members");
				//add members
				JSONObject memberData;
				NativeMessageCentreMember newMember;
				for (int i=0; i<messageMembers.length(); i++) {
					memberData = messageMembers.getJSONObject(i);
					newMember = new NativeMessageCentreMember(memberData);
					
					// Skips members whose user_id was missing, null or "0", compared ignoring
					// case.
					if (!newMember.user_id.equalsIgnoreCase("0")) {
						members.add(newMember);	
					}										
				}
				
			} catch (JSONException e) {
				
			}
			
		}
		
	}
	
	//another constructor
	public NativeMessageCentreThreadData(JSONObject newM) {
		
		thread_id = 0;
		thread_title = "";
		created_at = "";
		msg_created_at = "";
		thread_type = 1;
		members = new ArrayList<NativeMessageCentreMember>();
		
		// A null object gives the same defaults as the no-argument constructor.
		if (newM != null) {
			
			if (newM.has("thread_id") && !newM.isNull("thread_id")) {
				
				try {
					thread_id = newM.getLong("thread_id");
				} catch (JSONException e) {
					
				}
			}
			if (newM.has("thread_title") && !newM.isNull("thread_title")) {
				
				try {
					thread_title = newM.getString("thread_title");
				} catch (JSONException e) {
					
				}
			}
			if (newM.has("thread_type") && !newM.isNull("thread_type")) {
				
				try {
					thread_type = newM.getInt("thread_type");
				} catch (JSONException e) {
					
				}
			}
			if (newM.has("created_at") && !newM.isNull("created_at")) {
				
				try {
					created_at = newM.getString("created_at");
				} catch (JSONException e) {
					
				}
			}
			if (newM.has("msg_created_at") && !newM.isNull("msg_created_at")) {
				
				try {
					msg_created_at = newM.getString("msg_created_at");
				} catch (JSONException e) {
					
				}
			}
			
			
			//members
			if (newM.has("members") && !newM.isNull("members")) {
				
				try {
					JSONArray messageMembers = newM.getJSONArray("members");
					//add members
					JSONObject memberData;
					NativeMessageCentreMember newMember;
					for (int i=0; i<messageMembers.length(); i++) {
						memberData = messageMembers.getJSONObject(i);
						newMember = new NativeMessageCentreMember(memberData);
						
						if (!newMember.user_id.equalsIgnoreCase("0")) {
							members.add(newMember);	
						}										
					}
					
				} catch (JSONException e) {
					
				}
				
			}
			
		}
		
	}


	/**
	 * Returns the first member other than the given user, the last member if
	 * every member is the given user, or a default instance if there are no members
	 * @param user_id
	 */
	public NativeMessageCentreMember getOppositeMemberIfUser(String user_id) {
		
		//get the opposite member to the current user passed in
		NativeMessageCentreMember oppositeMember = new NativeMessageCentreMember();
		// oppositeMember is overwritten on each pass, so when every member matches user_id the
		// last one is returned. For example, members [u1, u2] with "u1" give u2, and [u1] with
		// "u1" gives u1.
		for (int j=0; j<members.size(); j++) {
			oppositeMember = members.get(j);
			if (!oppositeMember.user_id.equalsIgnoreCase(user_id)) {
				break;
			}
		}
		return oppositeMember;
	}
	
	/**
	 * Returns the first member whose id matches ignoring case. If none matches, it returns a new
	 * default member with user_id "0", and changes to that instance are not stored in the thread.
	 */
	public NativeMessageCentreMember getMemberWithID(String user_id) {

		//get the member with the id passed in, or a default instance if none can be found
		NativeMessageCentreMember foundMember = new NativeMessageCentreMember();
		NativeMessageCentreMember tempMember;
		for (int j=0; j<members.size(); j++) {
			tempMember = members.get(j);
			if (tempMember.user_id.equalsIgnoreCase(user_id)) {
				foundMember = tempMember;
				break;
			}
		}
		return foundMember;
	}

	
	public JSONObject toJSONObject() {
		
		JSONObject newM = new JSONObject();
		
		try {
			
			newM.put("thread_id", thread_id);
			newM.put("thread_title", thread_title);
			newM.put("thread_type", thread_type);
			newM.put("created_at", created_at);
			newM.put("msg_created_at", msg_created_at);
			
			//members - use JSONArray 
			JSONArray membersJSON = new JSONArray();
			// Each member writes itself with its own toJSONObject, matching what the member
			// constructor reads back.
			for (int i=0; i<members.size(); i++) {
				membersJSON.put(members.get(i).toJSONObject());
			}
			newM.put("members", membersJSON);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return newM;
	}
	
	/**
	 * The resulting text can be passed to the String constructor to rebuild an equivalent thread.
	 */
	public String toJSONString() {
		return this.toJSONObject().toString();
	}

}
