/*
 * Holds one user's device identity and public key for a key exchange, and packages the encrypted
 * exchange for sending. The PEM text is parsed into a PublicKey both in the constructor and in
 * setPublicPEM. toSendKeyJSONObject sends only the user id, the device UUID and the encrypted
 * exchange, not the PEM or the key, so setEncryptedExchange has to be called before sending.
 */
package pelvara.com.apppoweredby_android;

import java.security.PublicKey;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeMessageCentreKeyExchangeModel {
	
	private String userID;
	private String userDeviceUUID;
	private String publicPEM;
	private String encryptedExchange;
	private PublicKey publicKey;
	
	public NativeMessageCentreKeyExchangeModel(String tempUserID, String tempUserDeviceUUID, String tempPublicPEM) {
		userID = tempUserID;
		userDeviceUUID = tempUserDeviceUUID;
		publicPEM = tempPublicPEM;
		// Starts empty, so the "enc_shared_secret" value is an empty string until
		// setEncryptedExchange is called.
		encryptedExchange = "";
		try {
			// A parse failure is only printed, which leaves publicKey null, so getPublicKey can
			// return null.
			publicKey = CryptographyUtils.getPublicKeyFromPEMString(publicPEM);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	public String getUserID() {
		return userID;
	}



	public void setUserID(String userID) {
		this.userID = userID;
	}



	public String getUserDeviceUUID() {
		return userDeviceUUID;
	}



	public void setUserDeviceUUID(String userDeviceUUID) {
		this.userDeviceUUID = userDeviceUUID;
	}



	public String getPublicPEM() {
		return publicPEM;
	}



	public void setPublicPEM(String publicPEM) {
		
		try {
			publicKey = CryptographyUtils.getPublicKeyFromPEMString(publicPEM);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		this.publicPEM = publicPEM;
	}



	public String getEncryptedExchange() {
		return encryptedExchange;
	}



	public void setEncryptedExchange(String encryptedExchange) {
		this.encryptedExchange = encryptedExchange;
	}



	public PublicKey getPublicKey() {
		return publicKey;
	}
	
	/**
	 * Returns the user id, device UUID and encrypted shared secret in JSON
	 */
	public JSONObject toSendKeyJSONObject() {
		
		JSONObject newM = new JSONObject();
		
		try {
		
			// A JSONException is only printed, so the object is still returned, possibly missing
			// later keys.
			newM.put("user_id", userID);
			newM.put("deviceUUID", userDeviceUUID);
			newM.put("enc_shared_secret", encryptedExchange);
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return newM;
	}
	
	/**
	 * Returns the user id, device UUID and encrypted shared secret as JSON string
	 */
	public String toSendKeyJSONString() {
		return this.toSendKeyJSONObject().toString();
	}
}
