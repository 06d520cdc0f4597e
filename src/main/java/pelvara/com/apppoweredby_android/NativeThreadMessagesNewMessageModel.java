/*
 * Holds one outgoing message while it is composed and encrypts its content with a single random
 * AES key made when the object is built. Text given to setPlain_text is encrypted at once with
 * that key and the message IV into hex. Attachments passed to addAttachment are encrypted as files
 * with the same key and their own IV. setKeysToExchange RSA-encrypts the key for each receiving
 * device, and the two JSON getters serialise the device keys and the attachments for sending.
 * Because the key is fixed at construction, the setters can be called in any order.
 */
package pelvara.com.apppoweredby_android;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.ArrayList;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONArray;

public class NativeThreadMessagesNewMessageModel {
    private static String TAG = "NewMessageModel";

    /**
     * The message's AES key, with its hex form, shared by the text and by every attachment added
     * through addAttachment.
     */
    private byte[] plain_key;
    private String plain_key_hex;
    private byte[] text_iv;
    private String text_iv_hex;

    private String plain_text;
    private String enc_text;

    private ArrayList<NativeMessageCentreKeyExchangeModel> keysToExchange;
    private ArrayList<NativeMessageCentreAttachment> mAttachments;

    public NativeThreadMessagesNewMessageModel() {
        plain_text = "";
        enc_text = "";
        keysToExchange = new ArrayList<NativeMessageCentreKeyExchangeModel>();
        mAttachments = new ArrayList<NativeMessageCentreAttachment>();

        text_iv = CryptographyUtils.generateAESRandomIV();

        try {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            // A 256-bit key is 32 bytes, so plain_key_hex is 64 hex characters.
            keyGen.init(256);

            // Generate key
            SecretKey key = keyGen.generateKey();
            plain_key = key.getEncoded();
            plain_key_hex = CryptographyUtils.encodeHexString(plain_key);

            text_iv_hex = CryptographyUtils.encodeHexString(text_iv);
            Log.d(TAG, "text_iv_hex = " + text_iv_hex);

        } catch (NoSuchAlgorithmException e) {
        }
    }

    public String getText_iv_hex() {
        return text_iv_hex;
    }

    public byte[] getText_iv() {
        return text_iv;
    }

    public String getPlain_key_hex() {
        return plain_key_hex;
    }

    public byte[] getPlain_key() {
        return plain_key;
    }

    public String getPlain_text() {
        return plain_text;
    }

    public void setPlain_text(String plain_text) {
        byte[] orig = plain_text.getBytes(StandardCharsets.UTF_8);
        byte[] enc = CryptographyUtils.encryptByteArray(orig, getText_iv(), getPlain_key());
        // When encryption returns null, enc_text keeps its earlier value, which starts as the
        // empty string, while plain_text is still replaced.
        if (enc != null) {
            this.enc_text = CryptographyUtils.encodeHexString(enc);
            Log.d(TAG, "enc_text = " + enc_text);
        }
        this.plain_text = plain_text;
    }

    public String getEnc_text() {
        return enc_text;
    }

    public ArrayList<NativeMessageCentreKeyExchangeModel> getKeysToExchange() {
        return keysToExchange;
    }

    public void setKeysToExchange(ArrayList<NativeMessageCentreKeyExchangeModel> keysToExchange) {
        this.keysToExchange = keysToExchange;

        // Each new list is encrypted at once, so its entries hold encrypted keys without a further
        // call.
        encryptKeyForExchange();
    }

    public boolean haveDevicesOfKeyExchangeBeenAdded() {
        return this.keysToExchange != null && this.keysToExchange.size() != 0;
    }

    /**
     * True when at least one device entry has a non-empty encrypted key, not necessarily all of
     * them.
     */
    public boolean haveDevicesOfKeyExchangeBeenGivenEncryptedKey() {
        if (this.keysToExchange != null && this.keysToExchange.size() != 0) {
            boolean anyDeviceHasEncKey = false;
            for (int i=0;i<this.keysToExchange.size();i++) {
                NativeMessageCentreKeyExchangeModel mccedm = this.keysToExchange.get(i);
                if (mccedm.getEncryptedExchange() != null && mccedm.getEncryptedExchange().length() > 0) {
                    anyDeviceHasEncKey = true;
                }
            }
            return anyDeviceHasEncKey;
        } else {
            return false;
        }
    }

    public void encryptKeyForExchange() {

        if (haveDevicesOfKeyExchangeBeenAdded()) {
            // The RSA input is the UTF-8 bytes of the 64-character hex string, not the 32 raw key
            // bytes, so a receiver gets hex text after decrypting.
            byte[] origKey = this.getPlain_key_hex().getBytes(StandardCharsets.UTF_8);
            NativeMessageCentreKeyExchangeModel mccedm;
            for (int i=0;i<this.keysToExchange.size();i++) {
                mccedm = this.keysToExchange.get(i);
                PublicKey publicKey = mccedm.getPublicKey();
                // Entries without a public key, or whose RSA call returns null, keep whatever
                // encrypted key they already had.
                if (publicKey != null) {

                    byte[] encKey = CryptographyUtils.encryptUsingRSA(publicKey, origKey);
                    if (encKey != null) {
                        // set encrypted key
                        String hex_enc = CryptographyUtils.encodeHexString(encKey);
                        mccedm.setEncryptedExchange(hex_enc);
                        Log.d(TAG, "Setting " + hex_enc);
                    }
                }
            }

            // This check only writes a log line; the method ends the same way in both branches.
            if (haveDevicesOfKeyExchangeBeenGivenEncryptedKey()) {
                Log.d(TAG, "IT WORKED");
            } else {
                Log.d(TAG, "IT DID NOT WORKED");
            }
        }
    }

    public String getSendKeysJSONString() {
        // A null or empty list yields the literal "[]" instead of building a JSONArray.
        if (this.keysToExchange != null && this.keysToExchange.size() != 0) {
            JSONArray jarr = new JSONArray();
            for (int i=0;i<this.keysToExchange.size();i++) {
                NativeMessageCentreKeyExchangeModel mccedm = this.keysToExchange.get(i);
                jarr.put(mccedm.toSendKeyJSONObject());
            }
            return jarr.toString();
        } else {
            return "[]";
        }
    }

    public ArrayList<NativeMessageCentreAttachment> getAttachments() {
        return mAttachments;
    }

    public void setAttachments(ArrayList<NativeMessageCentreAttachment> mAttachments) {
        this.mAttachments = mAttachments;
    }

    public void addAttachment(NativeMessageCentreAttachment nmca, Context context) {

        // An attachment lacking an id, an extension or a source path is not added to the list at
        // all.
        if (nmca.attachment_id.length() > 0 && nmca.ext.length() > 0 && nmca.path.length() > 0) {
            // An attachment that already has an encrypted path is added as it is, without being
            // encrypted again.
            if (nmca.enc_path.length() == 0) {
                // An IV already on the attachment is reused; only an empty one is replaced with a
                // fresh random IV.
                if (nmca.getIv().length() == 0) {
                    nmca.setIv_bytes(CryptographyUtils.generateAESRandomIV());
                }
                Utils utils = new Utils();
                File send_temp_dir = utils.getUploadDirectory(context);
                // The encrypted copy is named from id and extension, so id a1 with ext pdf becomes
                // a1.pdf in the upload directory.
                String send_temp_f_name = nmca.attachment_id + "." + nmca.ext;
                File f_in = new File(nmca.path);
                File f_out = new File(send_temp_dir, send_temp_f_name);
                // Removing an old file of that name makes the exists check after encryption
                // reflect only this run.
                if (f_out.exists()) {
                    f_out.delete();
                }
                if (f_in.exists() && f_in.isFile()) {
                    boolean success = CryptographyUtils.encryptFile(f_in, f_out, nmca.getIv_bytes(), this.plain_key);
                    // enc_path is set only when encryption reports success and the output file
                    // exists; otherwise the attachment is still added with an empty enc_path.
                    if (success && f_out.exists() && f_out.isFile()) {
                        nmca.setEnc_path(f_out.getAbsolutePath());
                    }
                }

            }
            mAttachments.add(nmca);
        }
    }

    /**
     * Deletes both the source file and its encrypted copy from disk, but leaves the attachment in
     * mAttachments.
     */
    public void deleteAttachment(NativeMessageCentreAttachment nmca) {

        if (nmca.getPath().length() > 0) {
            File f = new File(nmca.getPath());
            if (f.exists() && f.isFile()) {
                f.delete();
            }
        }

        if (nmca.getEnc_path().length() > 0) {
            File f = new File(nmca.getEnc_path());
            if (f.exists() && f.isFile()) {
                f.delete();
            }
        }

        String attachment_id = nmca.attachment_id;
        String ext = nmca.ext;

        Utils utils = new Utils();
    }

    public String getSendAttachmentsJSONString() {
        if (this.mAttachments != null && this.mAttachments.size() != 0) {
            JSONArray jarr = new JSONArray();
            for (int i=0;i<this.mAttachments.size();i++) {
                NativeMessageCentreAttachment mcca = this.mAttachments.get(i);
                jarr.put(mcca.toSendAttachmentsJSONObject());
            }
            return jarr.toString();
        } else {
            return "[]";
        }
    }
}
