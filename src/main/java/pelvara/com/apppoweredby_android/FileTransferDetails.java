package pelvara.com.apppoweredby_android;

/**
 * One queued file transfer, a row of the File_Transfer table (see
 * DatabaseHelper.getAllFileTransfersRequiringAction). Direction 1 is an upload of
 * File_Transfer_Internal_Path to the URL File_Transfer_External_Path with the HTTP method
 * File_Transfer_REST_Type. Status 0 is pending; FileTransferForegroundService sets 1 once the transfer is done.
 */
public class FileTransferDetails {

    public long File_Transfer_ID = 0;
    public long File_Transfer_Direction = 0;
    public long File_Transfer_Native_Module = 0;
    public long File_Transfer_Status = 0;

    public String File_Transfer_Internal_Path = "";
    public String File_Transfer_External_Path = "";
    public String File_Transfer_REST_Type = "";

    public FileTransferDetails() {
    }
}
