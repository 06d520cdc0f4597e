/*
 * Mutable record of one stored file, holding its name, extension, path, encoded content, message
 * id, iv, key, key owner and creation time. Every field is public and also has a matching getter
 * and setter, so callers can use either. The constructor fills every field so that none starts
 * null; setters accept anything, null included.
 */
package pelvara.com.apppoweredby_android;

public class NativeDatabaseFileModel {

    /**
     * A boxed Long, unlike the other id-like fields, which are strings.
     */
    public Long File_ID;
    public String File_Name;
    public String File_Extension;
    public String File_Enc;
    public String File_Path;
    public String msg_id;
    public String iv;
    public String key;
    public String key_owner;
    public String created_at;

    /**
     * File_ID defaults to 0L, while msg_id and key_owner default to the string "0". All other
     * fields default to "".
     */
    public NativeDatabaseFileModel(){
        File_ID = 0L;
        File_Name = "";
        File_Extension = "";
        File_Enc = "";
        File_Path = "";
        msg_id = "0";
        iv = "";
        key = "";
        key_owner = "0";
        created_at = "";
    }

    public Long getFile_ID() {
        return File_ID;
    }

    public void setFile_ID(Long file_ID) {
        File_ID = file_ID;
    }

    public String getFile_Name() {
        return File_Name;
    }

    public void setFile_Name(String file_Name) {
        File_Name = file_Name;
    }

    public String getFile_Extension() {
        return File_Extension;
    }

    public void setFile_Extension(String file_Extension) {
        File_Extension = file_Extension;
    }

    public String getFile_Enc() {
        return File_Enc;
    }

    public void setFile_Enc(String file_Enc) {
        File_Enc = file_Enc;
    }

    public String getFile_Path() {
        return File_Path;
    }

    public void setFile_Path(String file_Path) {
        File_Path = file_Path;
    }

    public String getMsg_id() {
        return msg_id;
    }

    public void setMsg_id(String msg_id) {
        this.msg_id = msg_id;
    }

    public String getIv() {
        return iv;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey_owner() {
        return key_owner;
    }

    public void setKey_owner(String key_owner) {
        this.key_owner = key_owner;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

}
