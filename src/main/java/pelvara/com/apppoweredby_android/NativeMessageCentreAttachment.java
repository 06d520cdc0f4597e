/*
 * Holds one message attachment: its id, file extension and AES IV, which is kept both as a hex
 * string and as raw bytes. An instance is built either from server JSON or locally with a freshly
 * generated random IV. setIv and setIv_bytes each update both forms of the IV together. The JSON
 * constructor sets only the hex form, so iv_bytes stays null after it. Only the id, extension and
 * hex IV are serialised for sending.
 */
package pelvara.com.apppoweredby_android;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeMessageCentreAttachment {


    public String attachment_id = "";
    public String ext = "";
    public String iv  = "";


    public String path = "";
    public Long msg_id = 0l;
    public String thumbnail_path = "";
    public String enc_path = "";

    /**
     * Raw IV bytes. Null after the no-argument or JSON constructor until setIv or setIv_bytes
     * runs.
     */
    public byte[] iv_bytes;

    public NativeMessageCentreAttachment() {

    }

    /**
     * Each key is copied only when it is present and not JSON null. A value that cannot be
     * converted leaves the field at its default.
     */
    public NativeMessageCentreAttachment( JSONObject dataObj ) {

        if ( dataObj.has("app_attachment_id") && !dataObj.isNull("app_attachment_id") ) {
            try {
                this.attachment_id = dataObj.getString("app_attachment_id");
            } catch (JSONException e) {

            }
        }

        if ( dataObj.has("msg_id") && !dataObj.isNull("msg_id") ) {
            try {
                // getLong accepts a number or a numeric string. Anything else falls to the catch
                // and keeps 0.
                this.msg_id = dataObj.getLong("msg_id");
            } catch (JSONException e) {

            }
        }

        if ( dataObj.has("ext") && !dataObj.isNull("ext") ) {
            try {
                this.ext = dataObj.getString("ext");

            } catch (JSONException e) {

            }
        }
        if ( dataObj.has("iv") && !dataObj.isNull("iv") ) {
            try {
                this.iv = dataObj.getString("iv");

            } catch (JSONException e) {

            }
        }

    }


    /**
     * Local constructor that creates a new random IV and hex-encodes it, so both forms agree.
     * msg_id stays 0 and the thumbnail and encrypted paths stay empty until they are set.
     */
    public NativeMessageCentreAttachment(  String attachment_id, String ext, String path ) {
        this.attachment_id = attachment_id;
        this.ext = ext;

        // Random IV
        this.iv_bytes = CryptographyUtils.generateAESRandomIV();

        this.iv = CryptographyUtils.encodeHexString( this.iv_bytes );


        this.path = path;
        this.msg_id = 0l;
        this.thumbnail_path = "";
        this.enc_path = "";

    }




    // Getters & Setters
    public String getAttachment_id() {
        return attachment_id;
    }

    public void setAttachment_id(String attachment_id) {
        this.attachment_id = attachment_id;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getIv() {
        return iv;
    }

    public void setIv(String iv) {
        // Decodes the hex before storing it, so iv_bytes always follows the new string.
        this.iv_bytes = CryptographyUtils.decodeHexString( iv );
        this.iv = iv;
    }


    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Long getMsg_id() {
        return msg_id;
    }

    public void setMsg_id(Long msg_id) {
        this.msg_id = msg_id;
    }

    public String getThumbnail_path() {
        return thumbnail_path;
    }

    public void setThumbnail_path(String thumbnail_path) {
        this.thumbnail_path = thumbnail_path;
    }

    public String getEnc_path() {
        return enc_path;
    }

    public void setEnc_path(String enc_path) {
        this.enc_path = enc_path;
    }

    public byte[] getIv_bytes() {
        return iv_bytes;
    }

    public void setIv_bytes(byte[] iv_bytes) {
        this.iv_bytes = iv_bytes;
        // Re-encodes the bytes, so the hex form sent by toSendAttachmentsJSONObject matches them.
        this.iv = CryptographyUtils.encodeHexString( iv_bytes );
    }

    /**
     * The path fields and msg_id are left out. If a put fails, the stack trace is printed and the
     * object is returned with the keys added so far.
     */
    public JSONObject toSendAttachmentsJSONObject() {
        JSONObject attach_item = new JSONObject( );

        try {
            attach_item.put("attachment_id", this.attachment_id );
            attach_item.put("ext", this.ext );
            attach_item.put("iv", this.iv );

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return attach_item;
    }

    public String toSendAttachmentsJSONString(){

        return toSendAttachmentsJSONObject().toString();
    }

}
