-- Schema of the packaged database assets/databases/poweredbydatabase.db.
-- SQLiteAssetHelper copies it on first use (DatabaseHelper, DATABASE_VERSION 7, forced upgrade).
-- Columns are the ones DatabaseHelper reads (sqlString/sqlLong/sqlInt/sqlDouble), writes
-- (ContentValues.put) and filters on. Ids whose value db.insert returns and the code keeps
-- are INTEGER PRIMARY KEY AUTOINCREMENT (rowid aliases).

-- ---------------------------------------------------------------- native list module
CREATE TABLE List_Module (
    List_Module_Local_ID            INTEGER PRIMARY KEY AUTOINCREMENT,
    List_Module_ID                  INTEGER,
    List_Module_Domain              TEXT,
    List_Module_Name                TEXT,
    List_Module_Updated             INTEGER,
    List_Module_Version             INTEGER,
    List_Module_Schema_Url          TEXT,
    List_Module_Data_Url            TEXT,
    List_Module_OrderBy_Field_Name  TEXT,
    List_Module_OrderBy_Direction   TEXT,
    List_Module_Cell_Layout         INTEGER,
    List_Module_Always_Flush        INTEGER DEFAULT 0,
    List_Module_Always_Refresh      INTEGER DEFAULT 0
);
CREATE INDEX List_Module_Schema_Url_Name ON List_Module (List_Module_Schema_Url, List_Module_Name);

CREATE TABLE List_Module_Field (
    List_Module_Field_ID                 INTEGER PRIMARY KEY AUTOINCREMENT,
    fk_List_Module_Local_ID              INTEGER,
    List_Module_Field_Name               TEXT,
    List_Module_Field_Display_Title      TEXT,
    List_Module_Field_Display_Where      INTEGER,
    List_Module_Field_Display_Order      INTEGER,
    List_Module_Field_Type               TEXT,
    List_Module_Field_Default_Text_Size  INTEGER,
    List_Module_Field_Default_Text_Color TEXT,
    List_Module_Field_IsKey              INTEGER
);
CREATE INDEX List_Module_Field_fk ON List_Module_Field (fk_List_Module_Local_ID);

CREATE TABLE List_Module_Field_Detail (
    List_Module_Field_Detail_ID          INTEGER PRIMARY KEY AUTOINCREMENT,
    List_Module_Row_Linker_ID            INTEGER,
    fk_List_Module_Field_ID              INTEGER,
    List_Module_Field_Detail_Data        TEXT,
    List_Module_Field_Detail_Color       TEXT,
    List_Module_Field_Detail_Font_Size   INTEGER,
    List_Module_Field_Detail_Font_Weight INTEGER,
    List_Module_Field_Detail_Saved_File  TEXT
);
CREATE INDEX List_Module_Field_Detail_fk ON List_Module_Field_Detail (fk_List_Module_Field_ID, List_Module_Row_Linker_ID);

-- ---------------------------------------------------------------- location list module
CREATE TABLE Location_Module (
    Location_Module_Local_ID            INTEGER PRIMARY KEY AUTOINCREMENT,
    Location_Module_ID                  INTEGER,
    Location_Module_Domain              TEXT,
    Location_Module_Name                TEXT,
    Location_Module_Updated             INTEGER,
    Location_Module_Version             INTEGER,
    Location_Module_Schema_Url          TEXT,
    Location_Module_Data_Url            TEXT,
    Location_Module_OrderBy_Field_Name  TEXT,
    Location_Module_OrderBy_Direction   TEXT,
    Location_Module_Cell_Layout         INTEGER,
    Location_Module_Default_Map_Open    INTEGER DEFAULT 0,
    Location_Module_Always_Flush        INTEGER DEFAULT 0,
    Location_Module_Always_Refresh      INTEGER DEFAULT 0,
    Location_Module_Geosort             INTEGER DEFAULT 0
);
CREATE INDEX Location_Module_Schema_Url_Name ON Location_Module (Location_Module_Schema_Url, Location_Module_Name);

CREATE TABLE Location_Module_Field (
    Location_Module_Field_ID                 INTEGER PRIMARY KEY AUTOINCREMENT,
    fk_Location_Module_Local_ID              INTEGER,
    Location_Module_Field_Name               TEXT,
    Location_Module_Field_Display_Title      TEXT,
    Location_Module_Field_Display_Where      INTEGER,
    Location_Module_Field_Display_Order      INTEGER,
    Location_Module_Field_Type               TEXT,
    Location_Module_Field_Default_Text_Size  INTEGER,
    Location_Module_Field_Default_Text_Color TEXT,
    Location_Module_Field_IsKey              INTEGER
);
CREATE INDEX Location_Module_Field_fk ON Location_Module_Field (fk_Location_Module_Local_ID);

CREATE TABLE Location_Module_Field_Detail (
    Location_Module_Field_Detail_ID             INTEGER PRIMARY KEY AUTOINCREMENT,
    Location_Module_Row_Linker_ID               INTEGER,
    fk_Location_Module_Field_ID                 INTEGER,
    Location_Module_Field_Detail_Data           TEXT,
    Location_Module_Field_Detail_Color          TEXT,
    Location_Module_Field_Detail_Font_Size      INTEGER,
    Location_Module_Field_Detail_Font_Weight    INTEGER,
    Location_Module_Field_Detail_Saved_File     TEXT,
    -- the next four are named by the DatabaseTableStrings.LOCATION_MODULE_FIELD_DETAIL_TABLE_ACTION_* constants
    Location_Module_Field_Detail_Action_Link      TEXT,
    Location_Module_Field_Detail_Action_Native_ID INTEGER,
    Location_Module_Field_Detail_Action_Linker_ID INTEGER,
    Location_Module_Field_Detail_Action_Domain    TEXT
);
CREATE INDEX Location_Module_Field_Detail_fk ON Location_Module_Field_Detail (fk_Location_Module_Field_ID, Location_Module_Row_Linker_ID);

-- ---------------------------------------------------------------- native grid module
CREATE TABLE Gridview_Module (
    Gridview_Module_Local_ID            INTEGER PRIMARY KEY AUTOINCREMENT,
    Gridview_Module_ID                  INTEGER,
    Gridview_Module_Domain              TEXT,
    Gridview_Module_Name                TEXT,
    Gridview_Module_Updated             INTEGER,
    Gridview_Module_Version             INTEGER,
    Gridview_Module_Schema_Url          TEXT,
    Gridview_Module_Data_Url            TEXT,
    Gridview_Module_OrderBy_Field_Name  TEXT,
    Gridview_Module_OrderBy_Direction   TEXT,
    Gridview_Module_Cell_Layout         INTEGER,
    Gridview_Module_Always_Flush        INTEGER DEFAULT 0,
    Gridview_Module_Always_Refresh      INTEGER DEFAULT 0
);
CREATE INDEX Gridview_Module_Schema_Url_Name ON Gridview_Module (Gridview_Module_Schema_Url, Gridview_Module_Name);

CREATE TABLE Gridview_Module_Field (
    Gridview_Module_Field_ID             INTEGER PRIMARY KEY AUTOINCREMENT,
    fk_Gridview_Module_Local_ID          INTEGER,
    Gridview_Module_Field_Name           TEXT,
    Gridview_Module_Field_Display_Title  TEXT,
    Gridview_Module_Field_Display_Where  INTEGER,
    Gridview_Module_Field_Display_Order  INTEGER,
    Gridview_Module_Field_Type           TEXT,
    Gridview_Module_Field_IsKey          INTEGER
);
CREATE INDEX Gridview_Module_Field_fk ON Gridview_Module_Field (fk_Gridview_Module_Local_ID);

CREATE TABLE Gridview_Module_Layout (
    Gridview_Module_Layout_ID               INTEGER PRIMARY KEY AUTOINCREMENT,
    fk_Gridview_Module_Local_ID             INTEGER,
    Gridview_Module_Layout_Container_Width  REAL,
    Gridview_Module_Layout_LeftMargin       REAL,
    Gridview_Module_Layout_RightMargin      REAL,
    Gridview_Module_Layout_Min_Cell_Spacing REAL,
    Gridview_Module_Layout_Min_Line_Spacing REAL,
    Gridview_Module_Layout_Number_Columns   REAL
);
CREATE INDEX Gridview_Module_Layout_fk ON Gridview_Module_Layout (fk_Gridview_Module_Local_ID);

CREATE TABLE Gridview_Module_Field_Detail (
    Gridview_Module_Field_Detail_ID          INTEGER PRIMARY KEY AUTOINCREMENT,
    Gridview_Module_Row_Linker_ID            INTEGER,
    fk_Gridview_Module_Field_ID              INTEGER,
    Gridview_Module_Field_Detail_Data        TEXT,
    Gridview_Module_Field_Detail_Color       TEXT,
    Gridview_Module_Field_Detail_Font_Size   INTEGER,
    Gridview_Module_Field_Detail_Font_Weight INTEGER,
    Gridview_Module_Field_Detail_Saved_File  TEXT
);
CREATE INDEX Gridview_Module_Field_Detail_fk ON Gridview_Module_Field_Detail (fk_Gridview_Module_Field_ID, Gridview_Module_Row_Linker_ID);

-- ---------------------------------------------------------------- pending API calls (regions)
CREATE TABLE API_Pending (
    API_Pending_Droid_ID       INTEGER PRIMARY KEY AUTOINCREMENT,
    API_Pending_ID             TEXT,
    API_Pending_Creation_Date  INTEGER,
    API_Pending_Attempts       INTEGER NOT NULL DEFAULT 0,
    API_Pending_Last_Attempt   INTEGER NOT NULL DEFAULT 0,
    API_Pending_Link           TEXT,
    API_Pending_Success        INTEGER NOT NULL DEFAULT 0,
    API_Pending_Region_ID      TEXT
);

-- ---------------------------------------------------------------- message centre
CREATE TABLE Files (
    File_ID         INTEGER PRIMARY KEY AUTOINCREMENT,
    File_Name       TEXT,
    File_Extension  TEXT,
    File_Enc        TEXT,
    File_Path       TEXT,
    msg_id          TEXT,
    iv              TEXT,
    "key"           TEXT,
    key_owner       TEXT,
    created_at      TEXT DEFAULT CURRENT_TIMESTAMP
);
CREATE INDEX Files_msg_id ON Files (msg_id);

CREATE TABLE File_Transfer (
    File_Transfer_ID             INTEGER PRIMARY KEY AUTOINCREMENT,
    File_Transfer_Direction      INTEGER,
    File_Transfer_Internal_Path  TEXT,
    File_Transfer_External_Path  TEXT,
    File_Transfer_REST_Type      TEXT,
    File_Transfer_Native_Module  INTEGER,
    File_Transfer_Status         INTEGER NOT NULL DEFAULT 0
);

PRAGMA user_version = 7;
