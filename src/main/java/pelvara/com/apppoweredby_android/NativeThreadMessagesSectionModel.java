/*
 * Holds one thread message for display: its sender, creation time, text and attachments, plus its
 * message id, sender id, content flag and encryption material. One constructor takes ready values.
 * The other parses a JSON object and keeps the default for any key that is missing, null or
 * unreadable. When an encrypted shared secret is present and a user identity is known, it also
 * decrypts that secret through CryptographyUtils. getDateCreated reformats the stored timestamp
 * each time it is called, and the text starts empty when built from JSON until setTextContent
 * fills it.
 */
package pelvara.com.apppoweredby_android;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeThreadMessagesSectionModel {
    private String senderName;
    private String dateCreated;
    private String textContent;
    /**
     * The first constructor stores the caller's list itself, so later changes to that list show
     * here; the JSON constructor starts with its own empty list.
     */
    private ArrayList<NativeMessageCentreAttachment> attachmentArrayList;

    //Additional Fields
    private Long msg_id;
    private String attachment_url;
    private Long sender_id;
    private String enc_shared_secret;
    private String iv;
    private int content_available;
    private String zip_path;
    private String shared_secret;
    /**
     * Used only by the JSON constructor, for the CryptographyUtils and UserSingleton lookups.
     */
    private Context mContext;

    /**
     * The additional fields keep their defaults here (ids 0, strings empty, content_available 1),
     * and no decryption is attempted.
     */
    public NativeThreadMessagesSectionModel(String senderName, String dateCreated, String textContent, ArrayList<NativeMessageCentreAttachment> attachmentArrayList, Context mContext) {
        this.senderName = senderName;
        this.dateCreated = dateCreated;
        this.textContent = textContent;
        this.attachmentArrayList = attachmentArrayList;

        //Initialize Additional Fields
        msg_id = 0L;
        attachment_url = "";
        sender_id = 0L;
        enc_shared_secret = "";
        iv = "";
        content_available = 1;
        zip_path = "";
        shared_secret = "";

        this.mContext = mContext;

    }


    /**
     * Every field gets its default first, so a null object or a key that fails to parse still
     * leaves a usable model rather than null fields.
     */
    public NativeThreadMessagesSectionModel(JSONObject sectionModel, Context mContext) {
        this.senderName = "";
        this.dateCreated = "";
        this.textContent = "";
        this.attachmentArrayList = new ArrayList<>();

        //Initialize Additional Fields
        msg_id = 0L;
        attachment_url = "";
        sender_id = 0L;
        enc_shared_secret = "";
        iv = "";
        content_available = 1;
        zip_path = "";
        shared_secret = "";

        this.mContext = mContext;

        // A null object yields the default model: empty sender, date and text, no attachments and
        // ids of 0.
        if(sectionModel != null) {

            //Handle Additional Fields
            if (sectionModel.has("msg_id") && !sectionModel.isNull("msg_id")) {
                try {
                    // org.json coerces a numeric string such as "42". A value that cannot be read
                    // as a number throws, and the exception is ignored, so msg_id stays 0.
                    msg_id = sectionModel.getLong("msg_id");
                } catch (JSONException e) {

                }
            }

            if (sectionModel.has("attachment_url") && !sectionModel.isNull("attachment_url")) {
                try {
                    attachment_url = "" + sectionModel.getString("attachment_url");
                } catch (JSONException e) {
                }
            }

            if (sectionModel.has("sender_id") && !sectionModel.isNull("sender_id")) {
                try {
                    sender_id = sectionModel.getLong("sender_id");
                } catch (JSONException e) {

                }
            }

            //DATE CREATED
            if (sectionModel.has("created_at") && !sectionModel.isNull("created_at")) {
                try {
                    // The raw string is kept here; getDateCreated parses it later, expecting the
                    // pattern yyyy-MM-dd HH:mm:ss.
                    dateCreated = "" + sectionModel.getString("created_at");
                } catch (JSONException e) {
                }
            }

            //ENC SHARED SECRET
            if (sectionModel.has("enc_shared_secret") && !sectionModel.isNull("enc_shared_secret")) {
                try {
                    enc_shared_secret = "" + sectionModel.getString("enc_shared_secret");
                } catch (JSONException e) {
                }
            }

            //IV
            if (sectionModel.has("iv") && !sectionModel.isNull("iv")) {
                try {
                    iv = "" + sectionModel.getString("iv");
                } catch (JSONException e) {
                }
            }

            //CONTENT AVAILABLE
            if (sectionModel.has("content_available") && !sectionModel.isNull("content_available")) {
                try {
                    content_available = sectionModel.getInt("content_available");
                } catch (JSONException e) {
                }
            }

            //ATTACHMENTS
            if (sectionModel.has("attachments") && !sectionModel.isNull("attachments")) {
                try {
                    // All attachments share one try block, so a malformed entry ends the loop:
                    // entries before it are kept, while it and every later one are dropped.
                    JSONArray attachments_array = sectionModel.getJSONArray("attachments");
                    for (int i = 0; i < attachments_array.length(); i++) {

                        JSONObject messageObj = attachments_array.getJSONObject(i);
                        NativeMessageCentreAttachment threadMessageAttachment = new NativeMessageCentreAttachment(messageObj);

                        // An attachment whose parsed msg_id is 0 is skipped, so an entry without a
                        // usable id never reaches the grid.
                        if(threadMessageAttachment.msg_id != 0) {
                            this.attachmentArrayList.add(threadMessageAttachment);
                        }
                    }
                } catch (JSONException e) {
                }


            }

            //Call for Shared Secret decrypt if any
            if(enc_shared_secret.length() > 0) {

                // Decryption runs only when an encrypted secret arrived and UserSingleton has a
                // non-empty identity; otherwise shared_secret stays empty.
                CryptographyUtils mCryptographyUtils = new CryptographyUtils(mContext);
                String cur_identity = UserSingleton.Instance(mContext).getIdentity();

                Log.d("Model", "identity = " + cur_identity);

                if(cur_identity.length() > 0) {
                    byte[] decryptedData_Hybrid_TempSharedSecret = mCryptographyUtils.decryptSharedSecretKeyForIdentity(cur_identity, enc_shared_secret);
                    // The decrypted bytes are decoded as UTF-8 text. This class only stores and
                    // exposes iv and shared_secret; it does not decrypt textContent itself.
                    shared_secret = new String(decryptedData_Hybrid_TempSharedSecret, StandardCharsets.UTF_8);
                }
            }



        }
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }


    /**
     * The value is reformatted on each call rather than cached, so whether it counts as today is
     * judged when the row is bound.
     */
    public String getDateCreated() {

        //Change the format of the date
        String converted_date = dateCreated;


        //UPDATE DATE FORMATTING IF TODAY IS THE DATE BEING DISPLAYED
        Date date_raw = Utils.convertTimeStringToDate(converted_date,"yyyy-MM-dd HH:mm:ss");

        // If parsing yields null, the stored string is returned unchanged, for example an empty
        // string when created_at was absent.
        if(date_raw != null) {
            // A timestamp from the current day shows only the 12-hour time with its AM/PM marker,
            // such as 09:05 PM; any other day shows day/month/year before the time.
            if (DateUtils.isToday(date_raw.getTime())) {
                converted_date = Utils.convertDateToTimeString(date_raw, "hh:mm a");
            } else {
                converted_date = Utils.convertDateToTimeString(date_raw, "dd/MM/yyyy hh:mm a");
            }
        }


        return converted_date;
    }

    /**
     * Returns the live list, not a copy; the section adapter passes it straight to the attachments
     * adapter.
     */
    public ArrayList<NativeMessageCentreAttachment> getAttachmentArrayList() {
        return attachmentArrayList;
    }

    public void setAttachmentArrayList(ArrayList<NativeMessageCentreAttachment> attachmentArrayList) {
        this.attachmentArrayList = attachmentArrayList;
    }

    public Long getMsg_id() {
        return msg_id;
    }

    public String getAttachment_url() {
        return attachment_url;
    }

    public Long getSender_id() {
        return sender_id;
    }

    public String getEnc_shared_secret() {
        return enc_shared_secret;
    }

    public String getIv() {
        return iv;
    }

    public int getContent_available() {
        return content_available;
    }

    public String getZip_path() {
        return zip_path;
    }

    public String getShared_secret() {
        return shared_secret;
    }
}
