/*
 * Reads and writes the app's local SQLite store, a database shipped as an asset and opened through
 * SQLiteAssetHelper. Three parallel families of tables (List, Location and Gridview) each hold a
 * module row, field definitions, per-row field detail values and, for Gridview, layouts, and each
 * family has its own mirrored set of methods. A module row is inserted first to get a local ID.
 * Fields are then inserted against that ID and receive field IDs, and details are saved against a
 * field ID plus a row linker ID. The row builders join details by linker ID into display rows
 * keyed by field display order, while separate tables queue pending API calls, encrypted message
 * files and file transfers.
 */
package pelvara.com.apppoweredby_android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Every method gets its database from getReadableDatabase or getWritableDatabase on each call and
 * none closes it, so all calls share the helper's cached connection.
 */
public class DatabaseHelper extends SQLiteAssetHelper {
	
	private static String TAG = "DatabaseHelper";

	/**
	 * Raising this number triggers the forced upgrade set in the constructor, which replaces the
	 * installed database with the packaged copy.
	 */
	private static final int DATABASE_VERSION = 7;	
	private static final String DATABASE_NAME = "poweredbydatabase.db";

	public DatabaseHelper(Context context) {		
		super(context, DATABASE_NAME, null, DATABASE_VERSION);	
		// setForcedUpgrade makes SQLiteAssetHelper overwrite an older installed database with the
		// bundled asset instead of running upgrade scripts, so modules, fields, details and queued
		// calls saved on the device are lost whenever DATABASE_VERSION rises.
		setForcedUpgrade();
	}
	
	/**
	 * Returns a module whose schema URL and name start as the arguments. When List_Module rows
	 * match, their columns are copied in, and if several rows match, the do-while leaves the last
	 * row's values in place. With no match, every other field keeps whatever value a new
	 * NativeListModule starts with.
	 */
	public NativeListModule getNativeListModule(String native_schema_url,String native_name) {
				
		NativeListModule module = new NativeListModule();
		module.List_Module_Schema_Url = native_schema_url;
		module.List_Module_Name = native_name;

		// On the first open, SQLiteAssetHelper copies the packaged database into place before
		// returning it, so the first call on a fresh install does extra work.
		SQLiteDatabase db = this.getReadableDatabase();
		// we need to go get the available module information from the sqlite database (if there is a table)
		String query = "SELECT * FROM List_Module WHERE List_Module_Schema_Url = ? AND List_Module_Name = ?";
		
		// Both values are bound as arguments rather than spliced into the SQL. String.valueOf
		// turns a null argument into the text "null", so a null name only matches a row that
		// literally stores that text.
		Cursor cursor = db.rawQuery(query,new String[] {String.valueOf(native_schema_url), String.valueOf(native_name)});

		// For an empty result moveToFirst is false, so the loop body never runs and the module
		// keeps only the argument values and its starting defaults.
		if (cursor.moveToFirst()) {
			do {				
				module.List_Module_Local_ID = Application_PoweredBy.sqlLong(cursor,"List_Module_Local_ID");
				module.List_Module_ID = Application_PoweredBy.sqlLong(cursor,"List_Module_ID");
				
				String domain = Application_PoweredBy.sqlString(cursor, "List_Module_Domain");
				// sqlString results of length 0 leave the module's existing value alone. The same
				// guard appears on every text column read in this file.
				if(domain.length() > 0) {
					module.List_Module_Domain = domain;
				}
				
				// The Updated column holds whole seconds, as written by saveNativeListDateUpdated.
				module.List_Module_Updated = Application_PoweredBy.sqlLong(cursor,"List_Module_Updated");
				
				module.List_Module_Version = Application_PoweredBy.sqlLong(cursor,"List_Module_Version");
				
				String schemaurl = Application_PoweredBy.sqlString(cursor, "List_Module_Schema_Url");
				if(schemaurl.length() > 0) {
					// A stored schema URL replaces the argument, which matters only if the stored
					// text differs, such as in case, from the one that matched.
					module.List_Module_Schema_Url = schemaurl;
				}
				
				String data_url = Application_PoweredBy.sqlString(cursor, "List_Module_Data_Url");
				if(data_url.length() > 0) {
					module.List_Module_Data_Url = data_url;
				}
				
				String order_by = Application_PoweredBy.sqlString(cursor, "List_Module_OrderBy_Field_Name");
				if(order_by.length() > 0) {
					module.List_Module_OrderBy_Field_Name = order_by;
				}
				
				order_by = Application_PoweredBy.sqlString(cursor, "List_Module_OrderBy_Direction");
				if(order_by.length() > 0) {
					module.List_Module_OrderBy_Direction = order_by;
				}				
				
				// Flags are stored as integers but kept on the model as the strings "true" or
				// "false". Only a stored 1 reads as "true", so a stored 2 becomes "false" and
				// saveNativeListModule later writes it back as 0.
				module.List_Module_Always_Flush = Application_PoweredBy.sqlLong(cursor, "List_Module_Always_Flush") == 1 ? "true" : "false";
				module.List_Module_Always_Refresh = Application_PoweredBy.sqlLong(cursor, "List_Module_Always_Refresh") == 1 ? "true" : "false";
				
				module.List_Module_Cell_Layout = Application_PoweredBy.sqlLong(cursor,"List_Module_Cell_Layout");
				
			} while (cursor.moveToNext());
		}

		// Only the cursor is closed here; the database stays open for later calls.
		cursor.close();
		
		return module;
	}
	
	/**
	 * Performs the same lookup as the schema-URL overload of getNativeListModule, against
	 * Location_Module. It also reads the default-map flag and the geosort flag, which
	 * getLocationListRows uses to decide whether to sort.
	 */
	public LocationListModule getLocationListModule(String native_schema_url,String native_name) {
		
		LocationListModule module = new LocationListModule();
		module.Location_Module_Schema_Url = native_schema_url;
		module.Location_Module_Name = native_name;

		SQLiteDatabase db = this.getReadableDatabase();
		// we need to go get the available module information from the sqlite database (if there is a table)
		String query = "SELECT * FROM Location_Module WHERE Location_Module_Schema_Url = ? AND Location_Module_Name = ?";
		
		// Arguments are bound, and a null argument becomes the text "null" through String.valueOf,
		// as in the List lookup.
		Cursor cursor = db.rawQuery(query,new String[] {String.valueOf(native_schema_url), String.valueOf(native_name)});

		if (cursor.moveToFirst()) {
			do {
				module.Location_Module_Local_ID = Application_PoweredBy.sqlLong(cursor,"Location_Module_Local_ID");
				module.Location_Module_ID = Application_PoweredBy.sqlLong(cursor,"Location_Module_ID");
				
				String domain = Application_PoweredBy.sqlString(cursor, "Location_Module_Domain");
				if(domain.length() > 0) {
					module.Location_Module_Domain = domain;
				}
				
				module.Location_Module_Updated = Application_PoweredBy.sqlLong(cursor,"Location_Module_Updated");
				
				module.Location_Module_Version = Application_PoweredBy.sqlLong(cursor,"Location_Module_Version");
				
				String schemaurl = Application_PoweredBy.sqlString(cursor, "Location_Module_Schema_Url");
				if(schemaurl.length() > 0) {
					module.Location_Module_Schema_Url = schemaurl;
				}
				
				String data_url = Application_PoweredBy.sqlString(cursor, "Location_Module_Data_Url");
				if(data_url.length() > 0) {
					module.Location_Module_Data_Url = data_url;
				}
				
				String order_by = Application_PoweredBy.sqlString(cursor, "Location_Module_OrderBy_Field_Name");
				if(order_by.length() > 0) {
					module.Location_Module_OrderBy_Field_Name = order_by;
				}
				
				order_by = Application_PoweredBy.sqlString(cursor, "Location_Module_OrderBy_Direction");
				if(order_by.length() > 0) {
					module.Location_Module_OrderBy_Direction = order_by;
				}
				
				// Unlike the flush and refresh flags, any non-zero value counts as true here. A
				// stored 2 gives true and is written back as 1 by saveLocationListModule.
				module.Location_Module_MapDefault = Application_PoweredBy.sqlLong(cursor,"Location_Module_Default_Map_Open") != 0;
				
				// These flags stay strings on the model, and only a stored 1 becomes "true".
				module.Location_Module_Always_Flush = Application_PoweredBy.sqlLong(cursor, "Location_Module_Always_Flush") == 1 ? "true" : "false";
				module.Location_Module_Always_Refresh = Application_PoweredBy.sqlLong(cursor, "Location_Module_Always_Refresh") == 1 ? "true" : "false";
				
				// When this flag is true, getLocationListRows skips its comparator sort and
				// returns rows in linker ID order.
				module.Location_Module_Geosort = Application_PoweredBy.sqlLong(cursor, "Location_Module_Geosort") == 0 ? false : true;
				
				// The cell layout is kept as a raw long, with no mapping applied here.
				module.Location_Module_Cell_Layout = Application_PoweredBy.sqlLong(cursor,"Location_Module_Cell_Layout");
				
			} while (cursor.moveToNext());
		}

		cursor.close();
		
		return module;
	}
	
	/**
	 * Mirrors the schema-URL getNativeListModule for Gridview_Module. The local ID set here is the
	 * key that getNativeGridviewModuleLayouts, getNativeGridviewModuleFields and
	 * saveNativeGridviewModuleFields use.
	 */
	public NativeGridviewModule getNativeGridviewModule(String native_schema_url,String native_name) {
		
		NativeGridviewModule module = new NativeGridviewModule();
		module.Gridview_Module_Schema_Url = native_schema_url;
		module.Gridview_Module_Name = native_name;

		SQLiteDatabase db = this.getReadableDatabase();
		// we need to go get the available module information from the sqlite database (if there is a table)
		String query = "SELECT * FROM Gridview_Module WHERE Gridview_Module_Schema_Url = ? AND Gridview_Module_Name = ?";
		
		Cursor cursor = db.rawQuery(query,new String[] {String.valueOf(native_schema_url), String.valueOf(native_name)});

		// If several rows share this schema URL and name, the values of the last row read stay on
		// the module.
		if (cursor.moveToFirst()) {
			do {				
				module.Gridview_Module_Local_ID = Application_PoweredBy.sqlLong(cursor,"Gridview_Module_Local_ID");
				module.Gridview_Module_ID = Application_PoweredBy.sqlLong(cursor,"Gridview_Module_ID");
				
				String domain = Application_PoweredBy.sqlString(cursor, "Gridview_Module_Domain");
				if(domain.length() > 0) {
					module.Gridview_Module_Domain = domain;
				}
				
				module.Gridview_Module_Updated = Application_PoweredBy.sqlLong(cursor,"Gridview_Module_Updated");
				
				module.Gridview_Module_Version = Application_PoweredBy.sqlLong(cursor,"Gridview_Module_Version");
				
				String schemaurl = Application_PoweredBy.sqlString(cursor, "Gridview_Module_Schema_Url");
				if(schemaurl.length() > 0) {
					module.Gridview_Module_Schema_Url = schemaurl;
				}
				
				String data_url = Application_PoweredBy.sqlString(cursor, "Gridview_Module_Data_Url");
				if(data_url.length() > 0) {
					module.Gridview_Module_Data_Url = data_url;
				}
				
				String order_by = Application_PoweredBy.sqlString(cursor, "Gridview_Module_OrderBy_Field_Name");
				if(order_by.length() > 0) {
					module.Gridview_Module_OrderBy_Field_Name = order_by;
				}
				
				order_by = Application_PoweredBy.sqlString(cursor, "Gridview_Module_OrderBy_Direction");
				if(order_by.length() > 0) {
					module.Gridview_Module_OrderBy_Direction = order_by;
				}				
				
				// The same 1-only rule as the List module turns these integers into "true" or
				// "false".
				module.Gridview_Module_Always_Flush = Application_PoweredBy.sqlLong(cursor, "Gridview_Module_Always_Flush") == 1 ? "true" : "false";
				module.Gridview_Module_Always_Refresh = Application_PoweredBy.sqlLong(cursor, "Gridview_Module_Always_Refresh") == 1 ? "true" : "false";
				
				module.Gridview_Module_Cell_Layout = Application_PoweredBy.sqlLong(cursor,"Gridview_Module_Cell_Layout");
				
			} while (cursor.moveToNext());
		}

		cursor.close();
		
		return module;
	}
	
	/**
	 * Finds a List_Module by server module ID and domain instead of schema URL and name. The ID
	 * and domain on the result are always the arguments. This lookup copies fewer columns than the
	 * other overload: the flush and refresh columns are not read, so those fields keep the model's
	 * starting values.
	 */
	public NativeListModule getNativeListModule(long native_list_module_id, String native_domain) {

		NativeListModule module = new NativeListModule();
		module.List_Module_Domain = native_domain;
		module.List_Module_ID = native_list_module_id;

		SQLiteDatabase db = this.getReadableDatabase();
		// we need to go get the available module information from the sqlite database (if there is a table)
		String query = null;

		query = "SELECT * FROM List_Module WHERE List_Module_ID = ? AND List_Module_Domain = ?";
		// The long ID is turned into text by concatenation and bound as the first argument, with
		// the domain bound second.
		Cursor cursor = db.rawQuery(query,new String[] {"" + native_list_module_id, String.valueOf(native_domain)});

		if (cursor.moveToFirst()) {
			do {
				module.List_Module_Local_ID = Application_PoweredBy.sqlLong(cursor,"List_Module_Local_ID");

				// The name comes from the row here, because the lookup was by ID and domain rather
				// than by name.
				String name = Application_PoweredBy.sqlString(cursor, "List_Module_Name");
				if(name.length() > 0) {
					module.List_Module_Name = name;
				}

				module.List_Module_Updated = Application_PoweredBy.sqlLong(cursor,"List_Module_Updated");

				module.List_Module_Version = Application_PoweredBy.sqlLong(cursor,"List_Module_Version");		

				String schemaurl = Application_PoweredBy.sqlString(cursor, "List_Module_Schema_Url");
				if(schemaurl.length() > 0) {
					module.List_Module_Schema_Url = schemaurl;
				}

				String data_url = Application_PoweredBy.sqlString(cursor, "List_Module_Data_Url");
				if(data_url.length() > 0) {
					module.List_Module_Data_Url = data_url;
				}

				String order_by = Application_PoweredBy.sqlString(cursor, "List_Module_OrderBy_Field_Name");
				if(order_by.length() > 0) {
					module.List_Module_OrderBy_Field_Name = order_by;
				}

				order_by = Application_PoweredBy.sqlString(cursor, "List_Module_OrderBy_Direction");
				if(order_by.length() > 0) {
					module.List_Module_OrderBy_Direction = order_by;
				}

				module.List_Module_Cell_Layout = Application_PoweredBy.sqlLong(cursor,"List_Module_Cell_Layout");

			} while (cursor.moveToNext());
		}

		cursor.close();

		return module;
	}
	
	/**
	 * Loads the field definitions of one module by its local ID, in whatever order the cursor
	 * returns them. No ORDER BY is given, so display order is not applied here. The foreign key on
	 * each field is set from the argument rather than read from the row.
	 */
	public ArrayList<NativeListField> getNativeListModuleFields(long list_module_local_id) {		
		
		ArrayList<NativeListField> fields = new ArrayList<NativeListField>();
		
		SQLiteDatabase db = this.getReadableDatabase();

		String query = "SELECT * FROM List_Module_Field WHERE fk_List_Module_Local_ID = ?";
		// The local ID is bound as text made by concatenating it onto an empty string.
		Cursor cursor = db.rawQuery(query,new String[]{"" + list_module_local_id});

		if (cursor.moveToFirst()) {
			do {
				NativeListField field = new NativeListField();				
				
				field.fk_List_Module_Local_ID = list_module_local_id;				
				field.List_Module_Field_ID = Application_PoweredBy.sqlLong(cursor,"List_Module_Field_ID");				
				
				String name = Application_PoweredBy.sqlString(cursor, "List_Module_Field_Name");
				if(name.length() > 0) {
					field.List_Module_Field_Name = name;
				}				
				
				String title = Application_PoweredBy.sqlString(cursor, "List_Module_Field_Display_Title");
				if(title.length() > 0) {
					field.List_Module_Field_Display_Title = title;
				}				
				
				// Display Where is a placement code. The row builders treat 1 and 3 as positions
				// that can supply heading text, and this method passes it through unchanged.
				field.List_Module_Field_Display_Where = Application_PoweredBy.sqlLong(cursor,"List_Module_Field_Display_Where");				
				field.List_Module_Field_Display_Order = Application_PoweredBy.sqlLong(cursor,"List_Module_Field_Display_Order");								
				
				String type = Application_PoweredBy.sqlString(cursor, "List_Module_Field_Type");
				if(type.length() > 0) {
					field.List_Module_Field_Type = type;
				}
				
				field.List_Module_Field_Default_Text_Size = Application_PoweredBy.sqlLong(cursor,"List_Module_Field_Default_Text_Size");

				String color = Application_PoweredBy.sqlString(cursor, "List_Module_Field_Default_Text_Color");
				if(color.length() > 0) {
					field.List_Module_Field_Default_Text_Color = color;
				}

				// IsKey is kept as the stored long; nothing here restricts it to 0 or 1.
				field.List_Module_Field_IsKey = Application_PoweredBy.sqlLong(cursor,"List_Module_Field_IsKey");
				
				fields.add(field);

			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
		return fields;
	}
	
	/**
	 * Location counterpart of getNativeListModuleFields, with the same column set read from
	 * Location_Module_Field. It logs the query text before running it.
	 */
	public ArrayList<LocationListField> getLocationListModuleFields(long location_module_local_id) {		
		
		ArrayList<LocationListField> fields = new ArrayList<LocationListField>();
		
		SQLiteDatabase db = this.getReadableDatabase();

		String query = "SELECT * FROM Location_Module_Field WHERE fk_Location_Module_Local_ID = ?";
		Log.d(TAG, "query = " + query);
		Cursor cursor = db.rawQuery(query,new String[]{"" + location_module_local_id});

		if (cursor.moveToFirst()) {
			do {
				LocationListField field = new LocationListField();				
				
				field.fk_Location_Module_Local_ID = location_module_local_id;				
				field.Location_Module_Field_ID = Application_PoweredBy.sqlLong(cursor,"Location_Module_Field_ID");				
				
				String name = Application_PoweredBy.sqlString(cursor, "Location_Module_Field_Name");
				if(name.length() > 0) {
					field.Location_Module_Field_Name = name;
				}				
				
				String title = Application_PoweredBy.sqlString(cursor, "Location_Module_Field_Display_Title");
				if(title.length() > 0) {
					field.Location_Module_Field_Display_Title = title;
				}				
				
				field.Location_Module_Field_Display_Where = Application_PoweredBy.sqlLong(cursor,"Location_Module_Field_Display_Where");				
				field.Location_Module_Field_Display_Order = Application_PoweredBy.sqlLong(cursor,"Location_Module_Field_Display_Order");								
				
				String type = Application_PoweredBy.sqlString(cursor, "Location_Module_Field_Type");
				if(type.length() > 0) {
					field.Location_Module_Field_Type = type;
				}
				
				field.Location_Module_Field_Default_Text_Size = Application_PoweredBy.sqlLong(cursor,"Location_Module_Field_Default_Text_Size");

				String color = Application_PoweredBy.sqlString(cursor, "Location_Module_Field_Default_Text_Color");
				if(color.length() > 0) {
					field.Location_Module_Field_Default_Text_Color = color;
				}

				field.Location_Module_Field_IsKey = Application_PoweredBy.sqlLong(cursor,"Location_Module_Field_IsKey");
				
				fields.add(field);

			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
		return fields;
	}
	
	/**
	 * Gridview fields carry no default text size or color columns. Only ID, name, title,
	 * placement, display order, type and key flag are read.
	 */
	public ArrayList<NativeGridviewField> getNativeGridviewModuleFields(long gridview_module_local_id) {		
		
		ArrayList<NativeGridviewField> fields = new ArrayList<NativeGridviewField>();
		
		SQLiteDatabase db = this.getReadableDatabase();

		String query = "SELECT * FROM Gridview_Module_Field WHERE fk_Gridview_Module_Local_ID = ?";
		Cursor cursor = db.rawQuery(query,new String[]{"" + gridview_module_local_id});

		if (cursor.moveToFirst()) {
			do {
				NativeGridviewField field = new NativeGridviewField();				
				
				field.fk_Gridview_Module_Local_ID = gridview_module_local_id;				
				field.Gridview_Module_Field_ID = Application_PoweredBy.sqlLong(cursor,"Gridview_Module_Field_ID");				
				
				String name = Application_PoweredBy.sqlString(cursor, "Gridview_Module_Field_Name");
				if(name.length() > 0) {
					field.Gridview_Module_Field_Name = name;
				}				
				
				String title = Application_PoweredBy.sqlString(cursor, "Gridview_Module_Field_Display_Title");
				if(title.length() > 0) {
					field.Gridview_Module_Field_Display_Title = title;
				}				
				
				field.Gridview_Module_Field_Display_Where = Application_PoweredBy.sqlLong(cursor,"Gridview_Module_Field_Display_Where");				
				field.Gridview_Module_Field_Display_Order = Application_PoweredBy.sqlLong(cursor,"Gridview_Module_Field_Display_Order");								
				
				String type = Application_PoweredBy.sqlString(cursor, "Gridview_Module_Field_Type");
				if(type.length() > 0) {
					field.Gridview_Module_Field_Type = type;
				}

				field.Gridview_Module_Field_IsKey = Application_PoweredBy.sqlLong(cursor,"Gridview_Module_Field_IsKey");
				
				fields.add(field);

			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
		return fields;
	}
	
	/**
	 * Returns every layout of one Gridview module. The ORDER BY puts the widest container first,
	 * so iterating the list meets widths in decreasing order, for example 1024, 768, 320.
	 */
	public ArrayList<NativeGridviewLayout> getNativeGridviewModuleLayouts(long gridview_module_local_id) {		
		
		ArrayList<NativeGridviewLayout> layouts = new ArrayList<NativeGridviewLayout>();
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		String query = null;
		
		query = "SELECT * FROM Gridview_Module_Layout WHERE fk_Gridview_Module_Local_ID = ? ORDER BY Gridview_Module_Layout_Container_Width DESC";
		Cursor cursor = db.rawQuery(query,new String[] {"" + gridview_module_local_id});

		if (cursor.moveToFirst()) {
			do {
				NativeGridviewLayout layout = new NativeGridviewLayout();				
				
				layout.fk_Gridview_Module_Local_ID = gridview_module_local_id;				
				
				layout.Gridview_Module_Layout_ID = Application_PoweredBy.sqlLong(cursor,"Gridview_Module_Layout_ID");
				
				// The container width, margins, spacings and even the column count are all read as
				// doubles.
				layout.Gridview_Module_Layout_Container_Width = Application_PoweredBy.sqlDouble(cursor,"Gridview_Module_Layout_Container_Width");
				
				layout.Gridview_Module_Layout_LeftMargin = Application_PoweredBy.sqlDouble(cursor,"Gridview_Module_Layout_LeftMargin");
				layout.Gridview_Module_Layout_RightMargin = Application_PoweredBy.sqlDouble(cursor,"Gridview_Module_Layout_RightMargin");
				layout.Gridview_Module_Layout_Min_Cell_Spacing = Application_PoweredBy.sqlDouble(cursor,"Gridview_Module_Layout_Min_Cell_Spacing");
				layout.Gridview_Module_Layout_Min_Line_Spacing = Application_PoweredBy.sqlDouble(cursor,"Gridview_Module_Layout_Min_Line_Spacing");
				
				layout.Gridview_Module_Layout_Number_Columns = Application_PoweredBy.sqlDouble(cursor,"Gridview_Module_Layout_Number_Columns");
							
				layouts.add(layout);

			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
		return layouts;
	}
	
	/**
	 * Loads every List detail row whose field ID is in field_ids, across all row linkers. The IDs
	 * are joined into a literal IN list, so 4, 9, 12 becomes "(4,9,12)"; an empty list becomes
	 * "()".
	 */
	public ArrayList<NativeListFieldDetail> getAllNativeListModuleFieldDetails(ArrayList<Long> field_ids) {
		
		ArrayList<NativeListFieldDetail> details = new ArrayList<NativeListFieldDetail>();
		
		String fieldIds = "(";
		for(int k=0;k<field_ids.size();k++) {
			long field_id = field_ids.get(k);
			// The comma goes before every ID except the first, which keeps the list free of a
			// leading or trailing comma.
			if(k != 0) {
				fieldIds += ",";				
			}
			fieldIds += field_id;
		}
		fieldIds += ")";
		
		String query = "SELECT * FROM List_Module_Field_Detail WHERE fk_List_Module_Field_ID IN " + fieldIds;
		// The argument array is empty because the IN list is inlined into the SQL, leaving no
		// placeholders to bind.
		Cursor cursor = getReadableDatabase().rawQuery(query, new String [0]);

		if (cursor.moveToFirst()) {
			do {
				NativeListFieldDetail detail = new NativeListFieldDetail();
				
				detail.List_Module_Row_Linker_ID = Application_PoweredBy.sqlLong(cursor,"List_Module_Row_Linker_ID");
				detail.fk_List_Module_Field_ID = Application_PoweredBy.sqlLong(cursor,"fk_List_Module_Field_ID");
				
				String data = Application_PoweredBy.sqlString(cursor,"List_Module_Field_Detail_Data");				
				if(data.length() > 0) {
					detail.List_Module_Field_Detail_Data = data;
				}	
				
				String color = Application_PoweredBy.sqlString(cursor,"List_Module_Field_Detail_Color");				
				if(color.length() > 0) {
					detail.List_Module_Field_Detail_Color = color;
				}	

				// Only the font size is read for List details here; getNativeListDetail also reads
				// the font weight.
				detail.List_Module_Field_Detail_Font_Size = Application_PoweredBy.sqlLong(cursor,"List_Module_Field_Detail_Font_Size");
				
				String saved_file = Application_PoweredBy.sqlString(cursor,"List_Module_Field_Detail_Saved_File");		
				if(saved_file.length() > 0) {
					detail.List_Module_Field_Detail_Saved_File = saved_file;
				}	
				
				details.add(detail);

			} while (cursor.moveToNext());
		}

		cursor.close();
		
		return details;
	}
	
	/**
	 * Location counterpart of getAllNativeListModuleFieldDetails with the same inlined IN list. It
	 * also reads font weight, which the List and Gridview versions of this method do not.
	 */
	public ArrayList<LocationListFieldDetail> getAllLocationListModuleFieldDetails(ArrayList<Long> field_ids) {
		
		ArrayList<LocationListFieldDetail> details = new ArrayList<LocationListFieldDetail>();
		
		String field_idsstr = "(";
		for(int k=0;k<field_ids.size();k++) {
			long field_id = field_ids.get(k);
			if(k != 0) {
				field_idsstr += ",";				
			}
			field_idsstr += field_id;
		}
		field_idsstr += ")";
		
		String query = "SELECT * FROM Location_Module_Field_Detail WHERE fk_Location_Module_Field_ID IN " + field_idsstr;
		Cursor cursor = getReadableDatabase().rawQuery(query, new String [0]);

		if (cursor.moveToFirst()) {
			do {
				LocationListFieldDetail detail = new LocationListFieldDetail();
				
				detail.Location_Module_Row_Linker_ID = Application_PoweredBy.sqlLong(cursor,"Location_Module_Row_Linker_ID");
				detail.fk_Location_Module_Field_ID = Application_PoweredBy.sqlLong(cursor,"fk_Location_Module_Field_ID");
				
				String data = Application_PoweredBy.sqlString(cursor,"Location_Module_Field_Detail_Data");				
				if(data.length() > 0) {
					detail.Location_Module_Field_Detail_Data = data;
				}	
				
				String color = Application_PoweredBy.sqlString(cursor,"Location_Module_Field_Detail_Color");				
				if(color.length() > 0) {
					detail.Location_Module_Field_Detail_Color = color;
				}	

				detail.Location_Module_Field_Detail_Font_Size = Application_PoweredBy.sqlLong(cursor,"Location_Module_Field_Detail_Font_Size");
				detail.Location_Module_Field_Detail_Font_Weight = Application_PoweredBy.sqlLong(cursor,"Location_Module_Field_Detail_Font_Weight");
				
				String saved_file = Application_PoweredBy.sqlString(cursor,"Location_Module_Field_Detail_Saved_File");		
				if(saved_file.length() > 0) {
					detail.Location_Module_Field_Detail_Saved_File = saved_file;
				}	
				
				details.add(detail);

			} while (cursor.moveToNext());
		}

		cursor.close();
		
		return details;
	}
	
	
	/**
	 * Gridview counterpart of getAllNativeListModuleFieldDetails, with the same IN-list building
	 * and the same columns.
	 */
	public ArrayList<NativeGridviewFieldDetail> getAllNativeGridviewModuleFieldDetails(ArrayList<Long> field_ids) {
		
		ArrayList<NativeGridviewFieldDetail> details = new ArrayList<NativeGridviewFieldDetail>();
		
		String field_idsstr = "(";
		for(int k=0;k<field_ids.size();k++) {
			long field_id = field_ids.get(k);
			if(k != 0) {
				field_idsstr += ",";				
			}
			field_idsstr += field_id;
		}
		field_idsstr += ")";
		
		String query = "SELECT * FROM Gridview_Module_Field_Detail WHERE fk_Gridview_Module_Field_ID IN " + field_idsstr;
		Cursor cursor = getReadableDatabase().rawQuery(query, new String [0]);

		if (cursor.moveToFirst()) {
			do {
				NativeGridviewFieldDetail detail = new NativeGridviewFieldDetail();
				
				detail.Gridview_Module_Row_Linker_ID = Application_PoweredBy.sqlLong(cursor,"Gridview_Module_Row_Linker_ID");
				detail.fk_Gridview_Module_Field_ID = Application_PoweredBy.sqlLong(cursor,"fk_Gridview_Module_Field_ID");
				
				String data = Application_PoweredBy.sqlString(cursor,"Gridview_Module_Field_Detail_Data");				
				if(data.length() > 0) {
					detail.Gridview_Module_Field_Detail_Data = data;
				}	
				
				String color = Application_PoweredBy.sqlString(cursor,"Gridview_Module_Field_Detail_Color");				
				if(color.length() > 0) {
					detail.Gridview_Module_Field_Detail_Color = color;
				}	

				detail.Gridview_Module_Field_Detail_Font_Size = Application_PoweredBy.sqlLong(cursor,"Gridview_Module_Field_Detail_Font_Size");
				
				String saved_file = Application_PoweredBy.sqlString(cursor,"Gridview_Module_Field_Detail_Saved_File");		
				if(saved_file.length() > 0) {
					detail.Gridview_Module_Field_Detail_Saved_File = saved_file;
				}	
				
				details.add(detail);

			} while (cursor.moveToNext());
		}

		cursor.close();
		
		return details;
	}
	
	/**
	 * Inserts a new List_Module row and returns its row ID. Android's insert returns -1 on failure
	 * instead of throwing. The method never updates, so saving a module that is already stored
	 * adds a second row. Local_ID is not supplied here.
	 */
	public long saveNativeListModule(NativeListModule module) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		
		values.put("List_Module_ID", module.List_Module_ID);
		
		values.put("List_Module_Domain", module.List_Module_Domain);
		
		values.put("List_Module_Name", module.List_Module_Name);
		
		values.put("List_Module_Updated", module.List_Module_Updated);
		
		values.put("List_Module_Version", module.List_Module_Version);
		
		values.put("List_Module_Schema_Url", module.List_Module_Schema_Url);
		
		values.put("List_Module_Data_Url", module.List_Module_Data_Url);
		
		values.put("List_Module_OrderBy_Field_Name", module.List_Module_OrderBy_Field_Name);

		values.put("List_Module_OrderBy_Direction", module.List_Module_OrderBy_Direction);		
		
		values.put("List_Module_Cell_Layout", module.List_Module_Cell_Layout);
		
		// The strings go back to integers: null, or anything other than "true" in any case, stores
		// 0. So "TRUE" stores 1 and "yes" stores 0.
		values.put("List_Module_Always_Flush", (module.List_Module_Always_Flush != null && module.List_Module_Always_Flush.equalsIgnoreCase("true")) ? 1L : 0L);
		values.put("List_Module_Always_Refresh", (module.List_Module_Always_Refresh != null && module.List_Module_Always_Refresh.equalsIgnoreCase("true")) ? 1L : 0L);		
		
		long newRowId = db.insert(
				"List_Module",
				null,
				values);
		
		return newRowId;
	}
	
	/**
	 * Location counterpart of saveNativeListModule, which also writes the default-map and geosort
	 * booleans.
	 */
	public long saveLocationListModule(LocationListModule module) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		
		values.put("Location_Module_ID", module.Location_Module_ID);
		
		values.put("Location_Module_Domain", module.Location_Module_Domain);
		
		values.put("Location_Module_Name", module.Location_Module_Name);
		
		values.put("Location_Module_Updated", module.Location_Module_Updated);
		
		values.put("Location_Module_Version", module.Location_Module_Version);
		
		values.put("Location_Module_Schema_Url", module.Location_Module_Schema_Url);
		
		values.put("Location_Module_Data_Url", module.Location_Module_Data_Url);
		
		values.put("Location_Module_OrderBy_Field_Name", module.Location_Module_OrderBy_Field_Name);

		values.put("Location_Module_OrderBy_Direction", module.Location_Module_OrderBy_Direction);
		
		values.put("Location_Module_Cell_Layout", module.Location_Module_Cell_Layout);
		
		// MapDefault and Geosort are booleans on the model, so each maps straight to 1 or 0.
		values.put("Location_Module_Default_Map_Open", module.Location_Module_MapDefault ? 1L : 0L);
		
		values.put("Location_Module_Always_Flush", (module.Location_Module_Always_Flush != null && module.Location_Module_Always_Flush.equalsIgnoreCase("true")) ? 1L : 0L);
		values.put("Location_Module_Always_Refresh", (module.Location_Module_Always_Refresh != null && module.Location_Module_Always_Refresh.equalsIgnoreCase("true")) ? 1L : 0L);
		
		values.put("Location_Module_Geosort", module.Location_Module_Geosort ? 1L : 0L);
		
		long newRowId = db.insert(
				"Location_Module",
				null,
				values);
		
		return newRowId;
	}
	
	/**
	 * Gridview counterpart of saveNativeListModule, with the same string-to-integer flag mapping.
	 * Layouts are not written here; saveNativeGridviewModuleLayouts handles them.
	 */
	public long saveNativeGridviewModule(NativeGridviewModule module) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		
		values.put("Gridview_Module_ID", module.Gridview_Module_ID);
		
		values.put("Gridview_Module_Domain", module.Gridview_Module_Domain);
		
		values.put("Gridview_Module_Name", module.Gridview_Module_Name);
		
		values.put("Gridview_Module_Updated", module.Gridview_Module_Updated);
		
		values.put("Gridview_Module_Version", module.Gridview_Module_Version);
		
		values.put("Gridview_Module_Schema_Url", module.Gridview_Module_Schema_Url);
		
		values.put("Gridview_Module_Data_Url", module.Gridview_Module_Data_Url);
		
		values.put("Gridview_Module_OrderBy_Field_Name", module.Gridview_Module_OrderBy_Field_Name);

		values.put("Gridview_Module_OrderBy_Direction", module.Gridview_Module_OrderBy_Direction);		
		
		values.put("Gridview_Module_Cell_Layout", module.Gridview_Module_Cell_Layout);
		
		values.put("Gridview_Module_Always_Flush", (module.Gridview_Module_Always_Flush != null && module.Gridview_Module_Always_Flush.equalsIgnoreCase("true")) ? 1L : 0L);
		values.put("Gridview_Module_Always_Refresh", (module.Gridview_Module_Always_Refresh != null && module.Gridview_Module_Always_Refresh.equalsIgnoreCase("true")) ? 1L : 0L);		
		
		long newRowId = db.insert(
				"Gridview_Module",
				null,
				values);
		
		return newRowId;
	}
	
	/**
	 * Inserts each field against the module's local ID, which must already be set on
	 * structureResult.module. It writes both that ID and each new row ID back onto the field
	 * objects, then returns the same result object. All inserts share one transaction.
	 */
	public NativeListStructureResponseResult saveNativeListModuleFields(NativeListStructureResponseResult structureResult) {
				
		SQLiteDatabase db = this.getWritableDatabase();
		
		// This is the list held by structureResult, so the ID writes below reach the caller
		// through the returned object.
		ArrayList<NativeListField> fields = structureResult.fields;
		
		try {
			db.beginTransaction();
			            
            for (int i=0;i<fields.size();i++) {
            	NativeListField field = fields.get(i);
            
        		ContentValues values = new ContentValues();
        		values.put("fk_List_Module_Local_ID", structureResult.module.List_Module_Local_ID);
        		// The in-memory field receives the same foreign key as the row, so it matches what
        		// getNativeListModuleFields would read back.
        		field.fk_List_Module_Local_ID = structureResult.module.List_Module_Local_ID;
        		
        		values.put("List_Module_Field_Name", field.List_Module_Field_Name);
        		values.put("List_Module_Field_Display_Title", field.List_Module_Field_Display_Title);        		
        		values.put("List_Module_Field_Display_Where", field.List_Module_Field_Display_Where);
        		values.put("List_Module_Field_Display_Order", field.List_Module_Field_Display_Order);
        		
        		values.put("List_Module_Field_Type", field.List_Module_Field_Type);
        		values.put("List_Module_Field_Default_Text_Size", field.List_Module_Field_Default_Text_Size);
        		values.put("List_Module_Field_Default_Text_Color", field.List_Module_Field_Default_Text_Color);
        		
        		values.put("List_Module_Field_IsKey", field.List_Module_Field_IsKey);
        		
        		long result = db.insert(
        			"List_Module_Field",
        			null,
        			values);
        		
        		// insert returns -1 on failure instead of throwing, so a field that fails to
        		// insert gets ID -1 while the loop goes on to the next field.
        		field.List_Module_Field_ID = result;
            }

			// This line runs only when the loop finishes. endTransaction then commits; if an
			// SQLException skipped this line, endTransaction rolls back every insert of the batch.
			// Field objects keep any IDs already assigned before the exception.
			db.setTransactionSuccessful();
        } catch (SQLException e) { 
        	Log.d(TAG,"SQLException e = " + e);
        } finally { 
            db.endTransaction();
        } 
		
		return structureResult;
	}
	
	/**
	 * Location counterpart of saveNativeListModuleFields. Each field gets the module's local ID
	 * and its new row ID in place, inside one transaction.
	 */
	public LocationListStructureResponseResult saveLocationListModuleFields(LocationListStructureResponseResult structureResult) {

		SQLiteDatabase db = this.getWritableDatabase();
		
		ArrayList<LocationListField> fields = structureResult.fields;
		
		try {
			db.beginTransaction();
			            
            for (int i=0;i<fields.size();i++) {
            	LocationListField field = fields.get(i);
            		
        		ContentValues values = new ContentValues();
        		values.put("fk_Location_Module_Local_ID", structureResult.module.Location_Module_Local_ID);
        		field.fk_Location_Module_Local_ID = structureResult.module.Location_Module_Local_ID;
        		
        		values.put("Location_Module_Field_Name", field.Location_Module_Field_Name);
        		values.put("Location_Module_Field_Display_Title", field.Location_Module_Field_Display_Title);        		
        		values.put("Location_Module_Field_Display_Where", field.Location_Module_Field_Display_Where);
        		values.put("Location_Module_Field_Display_Order", field.Location_Module_Field_Display_Order);
        		
        		values.put("Location_Module_Field_Type", field.Location_Module_Field_Type);
        		values.put("Location_Module_Field_Default_Text_Size", field.Location_Module_Field_Default_Text_Size);
        		values.put("Location_Module_Field_Default_Text_Color", field.Location_Module_Field_Default_Text_Color);
        		
        		values.put("Location_Module_Field_IsKey", field.Location_Module_Field_IsKey);
        		
        		long result = db.insert(
        			"Location_Module_Field",
        			null,
        			values);
        		
        		// A failed insert leaves -1 on the field object.
        		field.Location_Module_Field_ID = result;
            }

			db.setTransactionSuccessful();
        } catch (SQLException e) { 
        	Log.d(TAG,"SQLException e = " + e);
        } finally { 
            db.endTransaction();
        } 
		
		return structureResult;
	}
	
	
	/**
	 * Gridview counterpart of saveNativeListModuleFields, writing only the columns that Gridview
	 * fields have.
	 */
	public NativeGridviewStructureResponseResult saveNativeGridviewModuleFields(NativeGridviewStructureResponseResult structureResult) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		ArrayList<NativeGridviewField> fields = structureResult.fields;
		
		try {
			db.beginTransaction();
			
            for(int i=0;i<fields.size();i++) {
            	NativeGridviewField field = fields.get(i);
            	
        		ContentValues values = new ContentValues();
        		values.put("fk_Gridview_Module_Local_ID", structureResult.module.Gridview_Module_Local_ID);
        		field.fk_Gridview_Module_Local_ID = structureResult.module.Gridview_Module_Local_ID;
        		
        		values.put("Gridview_Module_Field_Name", field.Gridview_Module_Field_Name);
        		values.put("Gridview_Module_Field_Display_Title", field.Gridview_Module_Field_Display_Title);        		
        		values.put("Gridview_Module_Field_Display_Where", field.Gridview_Module_Field_Display_Where);
        		values.put("Gridview_Module_Field_Display_Order", field.Gridview_Module_Field_Display_Order);
        		
        		values.put("Gridview_Module_Field_Type", field.Gridview_Module_Field_Type);
        		
        		values.put("Gridview_Module_Field_IsKey", field.Gridview_Module_Field_IsKey);
        		
        		long result = db.insert(
        			"Gridview_Module_Field",
        			null,
        			values);
        		
        		field.Gridview_Module_Field_ID = result;
            }

			db.setTransactionSuccessful();
        } catch (SQLException e) { 
        	Log.d(TAG,"SQLException e = " + e);
        } finally { 
            db.endTransaction();
        } 
		
		return structureResult;
	}
	
	/**
	 * Inserts each layout of structureResult against the module's local ID in one transaction and
	 * stores the new row IDs on the layout objects. It only inserts, so layouts already stored for
	 * the module stay unless deleteNativeGridviewLayouts runs first.
	 */
	public void saveNativeGridviewModuleLayouts(NativeGridviewStructureResponseResult structureResult) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		ArrayList<NativeGridviewLayout> layouts = structureResult.layouts;
		
		try {
			db.beginTransaction();
			
            for(int i=0;i<layouts.size();i++) {
            	NativeGridviewLayout layout = layouts.get(i);
            	
        		ContentValues values = new ContentValues();
        		values.put("fk_Gridview_Module_Local_ID", structureResult.module.Gridview_Module_Local_ID);
        		layout.fk_Gridview_Module_Local_ID = structureResult.module.Gridview_Module_Local_ID;
        		
        		values.put("Gridview_Module_Layout_Container_Width", layout.Gridview_Module_Layout_Container_Width);
        		
        		values.put("Gridview_Module_Layout_LeftMargin", layout.Gridview_Module_Layout_LeftMargin);
        		values.put("Gridview_Module_Layout_RightMargin", layout.Gridview_Module_Layout_RightMargin);
        		values.put("Gridview_Module_Layout_Min_Cell_Spacing", layout.Gridview_Module_Layout_Min_Cell_Spacing);
        		values.put("Gridview_Module_Layout_Min_Line_Spacing", layout.Gridview_Module_Layout_Min_Line_Spacing);
        		
        		values.put("Gridview_Module_Layout_Number_Columns", layout.Gridview_Module_Layout_Number_Columns);
        		
        		long result = db.insert(
        			"Gridview_Module_Layout",
        			null,
        			values);
        		
        		// The layout's own ID comes from the insert result, or -1 if the insert failed.
        		layout.Gridview_Module_Layout_ID = result;
            }

			db.setTransactionSuccessful();
        } catch (SQLException e) { 
        	Log.d(TAG,"SQLException e = " + e);
        } finally { 
            db.endTransaction();
        } 
	}
	
	/**
	 * Replaces stored List detail values for the incoming rows. It first deletes matching rows by
	 * linker ID and field ID, then inserts every incoming detail, including those flagged
	 * isDeleted. The TreeMaps serve as sorted sets of IDs, so duplicate linkers 5, 3, 5 collapse
	 * to "(3,5)".
	 */
	public void saveNativeListModuleFieldDetail(ArrayList<NativeListFieldDetail> details) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		//first we need to delete the rows that we might have already on
		
		TreeMap<Long,String> rowLinkerIDsTreeMap = new TreeMap<Long,String>();
		TreeMap<Long,String> fieldIDsTreeMap = new TreeMap<Long,String>();
		for(int f=0;f<details.size();f++) {
			NativeListFieldDetail detail = details.get(f);
			
			rowLinkerIDsTreeMap.put(detail.List_Module_Row_Linker_ID, "");			
			// A detail flagged isDeleted adds its linker ID but not its field ID. Its own row is
			// cleared for the field IDs of the non-deleted details in the same call or, when every
			// detail is deleted, for all fields of its module.
			if(!detail.isDeleted) {
				fieldIDsTreeMap.put(detail.fk_List_Module_Field_ID, "");
			}
		}
		// This loop runs only when no non-deleted detail supplied a field ID. It tries each detail
		// in turn and stops as soon as one lookup fills the map. With field IDs 0 and 12, the
		// lookup for 0 adds nothing and the next one adds every field of field 12's module.
		for(int f=0;f<details.size() && fieldIDsTreeMap.isEmpty();f++) {
			putModuleFieldIDs(db, "List", details.get(f).fk_List_Module_Field_ID, fieldIDsTreeMap);
		}
		
		String rowLinkerIDsStr = "(";
		for (Map.Entry<Long, ?> entry : rowLinkerIDsTreeMap.entrySet()) {
			Long rowLinkerID = entry.getKey();
			// A length over 1 means an ID already follows the opening parenthesis, so a comma goes
			// before the next one.
			if(rowLinkerIDsStr.length() > 1) {
				rowLinkerIDsStr += ",";
			}
			rowLinkerIDsStr += rowLinkerID;
		}		
		rowLinkerIDsStr += ")";
		
		String fieldIDsStr = "(";
		for (Map.Entry<Long, ?> entry : fieldIDsTreeMap.entrySet()) {
			Long fieldID = entry.getKey();
			if(fieldIDsStr.length() > 1) {
				fieldIDsStr += ",";
			}
			fieldIDsStr += fieldID;
		}		
		fieldIDsStr += ")";
				
		// The delete hits every combination of a listed linker and a listed field, not only the
		// exact incoming pairs. Linkers (3,5) and fields (7,8) also clear the row at linker 3,
		// field 8.
		String whereClause = "List_Module_Row_Linker_ID IN " + rowLinkerIDsStr + " AND fk_List_Module_Field_ID IN " + fieldIDsStr;
		// The delete runs before beginTransaction, so it takes effect on its own regardless of how
		// the inserts below turn out. The where arguments are empty because the IDs are inlined.
		db.delete("List_Module_Field_Detail", whereClause, new String[] {});  
		
		try {
			db.beginTransaction();
			
            int i=0;
            for (i=0;i<details.size();i++) {
            	NativeListFieldDetail detail = details.get(i);
            	            			
        		ContentValues values = new ContentValues();
        		
        		// Each detail is inserted with its own linker and field pair, so one incoming
        		// detail yields exactly one new row.
        		values.put("List_Module_Row_Linker_ID", detail.List_Module_Row_Linker_ID);
        		values.put("fk_List_Module_Field_ID", detail.fk_List_Module_Field_ID);
        		
        		values.put("List_Module_Field_Detail_Data", detail.List_Module_Field_Detail_Data);        		
        		values.put("List_Module_Field_Detail_Color", detail.List_Module_Field_Detail_Color);
        		
        		values.put("List_Module_Field_Detail_Font_Size", detail.List_Module_Field_Detail_Font_Size);
        		// The saved-file column is not part of this insert. updateNativeListImages is the
        		// method in this file that sets it.
        		values.put("List_Module_Field_Detail_Font_Weight", detail.List_Module_Field_Detail_Font_Weight);
        		
        		// The insert result is ignored, so a failed row insert is not reported to the
        		// caller.
        		db.insert(
        			"List_Module_Field_Detail",
        			null,
        			values);
            }

			// Reached only after every insert ran; the finally block then commits the batch.
			db.setTransactionSuccessful();
        } catch (SQLException e) { 
        	Log.d(TAG,"SQLException e = " + e);
        } finally { 
            db.endTransaction();
        } 
	}
	
	
	/**
	 * Uses the same delete-then-insert replacement as saveNativeListModuleFieldDetail, but without
	 * the putModuleFieldIDs fallback. If every detail is flagged deleted, the field list stays
	 * empty, so the delete covers no field IDs.
	 */
	public void saveLocationListModuleFieldDetail(ArrayList<LocationListFieldDetail> details) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		TreeMap<Long,String> rowLinkerIDsTreeMap = new TreeMap<Long,String>();
		TreeMap<Long,String> fieldIDsTreeMap = new TreeMap<Long,String>();
		for(int f=0;f<details.size();f++) {
			LocationListFieldDetail detail = details.get(f);
			
			rowLinkerIDsTreeMap.put(detail.Location_Module_Row_Linker_ID, "");			
			// Deleted details add their linker ID to the delete but not their field ID.
			if(!detail.isDeleted) {
				fieldIDsTreeMap.put(detail.fk_Location_Module_Field_ID, "");
			}
		}
		
		String rowLinkerIDsStr = "(";
		for (Map.Entry<Long, ?> entry : rowLinkerIDsTreeMap.entrySet()) {
			Long rowLinkerID = entry.getKey();
			if(rowLinkerIDsStr.length() > 1) {
				rowLinkerIDsStr += ",";
			}
			rowLinkerIDsStr += rowLinkerID;
		}		
		rowLinkerIDsStr += ")";
		
		String fieldIDsStr = "(";
		for (Map.Entry<Long, ?> entry : fieldIDsTreeMap.entrySet()) {
			Long fieldID = entry.getKey();
			if(fieldIDsStr.length() > 1) {
				fieldIDsStr += ",";
			}
			fieldIDsStr += fieldID;
		}		
		fieldIDsStr += ")";
				
		String whereClause = "Location_Module_Row_Linker_ID IN " + rowLinkerIDsStr + " AND fk_Location_Module_Field_ID IN " + fieldIDsStr;
		// As in the List version, this delete runs outside the transaction below.
		db.delete("Location_Module_Field_Detail", whereClause, new String[] {});  
		
		try {
			db.beginTransaction();
			
            int i=0;
            for (i=0;i<details.size();i++) {
            	LocationListFieldDetail detail = details.get(i);
            	            			
        		ContentValues values = new ContentValues();
        		
        		values.put("Location_Module_Row_Linker_ID", detail.Location_Module_Row_Linker_ID);
        		values.put("fk_Location_Module_Field_ID", detail.fk_Location_Module_Field_ID);
        		
        		values.put("Location_Module_Field_Detail_Data", detail.Location_Module_Field_Detail_Data);        		
        		values.put("Location_Module_Field_Detail_Color", detail.Location_Module_Field_Detail_Color);
        		
        		values.put("Location_Module_Field_Detail_Font_Size", detail.Location_Module_Field_Detail_Font_Size);
        		values.put("Location_Module_Field_Detail_Font_Weight", detail.Location_Module_Field_Detail_Font_Weight);
        		
        		// The action link, native ID, linker ID and domain columns are named through
        		// DatabaseTableStrings constants. Of the three detail tables, only
        		// Location_Module_Field_Detail is given these columns in this file.
        		values.put(DatabaseTableStrings.LOCATION_MODULE_FIELD_DETAIL_TABLE_ACTION_LINK, detail.Location_Module_Field_Detail_Action_Link);        		
        		values.put(DatabaseTableStrings.LOCATION_MODULE_FIELD_DETAIL_TABLE_ACTION_NATIVE_ID, detail.Location_Module_Field_Detail_Action_Native_ID);
        		values.put(DatabaseTableStrings.LOCATION_MODULE_FIELD_DETAIL_TABLE_ACTION_LINKER_ID, detail.Location_Module_Field_Detail_Action_Linker_ID);
        		values.put(DatabaseTableStrings.LOCATION_MODULE_FIELD_DETAIL_TABLE_ACTION_DOMAIN, detail.Location_Module_Field_Detail_Action_Domain);

        		db.insert(
        			"Location_Module_Field_Detail",
        			null,
        			values);
            }

			db.setTransactionSuccessful();
        } catch (SQLException e) { 
        	Log.d(TAG,"SQLException e = " + e);
        } finally { 
            db.endTransaction();
        } 
	}
	
	
	/**
	 * Adds the IDs of every field of the module that holds field_id, for the "List" or "Gridview"
	 * tables; a field_id of 0 (a deleted row's marker) adds none.
	 */
	private void putModuleFieldIDs(SQLiteDatabase db, String type, long field_id, TreeMap<Long,String> fieldIDs) {
		// The foreign-key column name is built from type, so "List" gives fk_List_Module_Local_ID.
		// type is concatenated into the SQL text, so it must be a table prefix like "List" or
		// "Gridview".
		String module = "fk_" + type + "_Module_Local_ID";
		// The inner select finds the module that owns field_id, and the outer select lists every
		// field of that module. If field_id matches no row, the inner select yields NULL and "=
		// NULL" matches nothing.
		Cursor cursor = db.rawQuery("SELECT " + type + "_Module_Field_ID FROM " + type + "_Module_Field WHERE " + module
				+ " = (SELECT " + module + " FROM " + type + "_Module_Field WHERE " + type + "_Module_Field_ID = ?)", new String[] {String.valueOf(field_id)});
		// Column 0 is the only selected column, the field ID. Putting it into the map drops any ID
		// already present.
		while(cursor.moveToNext()) {
			fieldIDs.put(cursor.getLong(0), "");
		}
		cursor.close();
	}

	/**
	 * Gridview counterpart of saveNativeListModuleFieldDetail. It uses the same module-wide
	 * fallback, calling putModuleFieldIDs with "Gridview".
	 */
	public void saveNativeGridviewModuleFieldDetail(ArrayList<NativeGridviewFieldDetail> details) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		//first we need to delete the rows that we might have already on
		
		TreeMap<Long,String> rowLinkerIDsTreeMap = new TreeMap<Long,String>();
		TreeMap<Long,String> fieldIDsTreeMap = new TreeMap<Long,String>();
		for(int f=0;f<details.size();f++) {
			NativeGridviewFieldDetail detail = details.get(f);
			
			rowLinkerIDsTreeMap.put(detail.Gridview_Module_Row_Linker_ID, "");			
			if(!detail.isDeleted) {
				fieldIDsTreeMap.put(detail.fk_Gridview_Module_Field_ID, "");
			}
		}
		// When no detail is live, this fills the field list with every field of the first module
		// that the lookup resolves.
		for(int f=0;f<details.size() && fieldIDsTreeMap.isEmpty();f++) {
			putModuleFieldIDs(db, "Gridview", details.get(f).fk_Gridview_Module_Field_ID, fieldIDsTreeMap);
		}
		
		String rowLinkerIDsStr = "(";
		for (Map.Entry<Long, ?> entry : rowLinkerIDsTreeMap.entrySet()) {
			Long rowLinkerID = entry.getKey();
			if(rowLinkerIDsStr.length() > 1) {
				rowLinkerIDsStr += ",";
			}
			rowLinkerIDsStr += rowLinkerID;
		}		
		rowLinkerIDsStr += ")";

		String fieldIDsStr = "(";
		for (Map.Entry<Long, ?> entry : fieldIDsTreeMap.entrySet()) {
			Long fieldID = entry.getKey();
			if(fieldIDsStr.length() > 1) {
				fieldIDsStr += ",";
			}
			fieldIDsStr += fieldID;
		}		
		fieldIDsStr += ")";
				
		String whereClause = "Gridview_Module_Row_Linker_ID IN " + rowLinkerIDsStr + " AND fk_Gridview_Module_Field_ID IN " + fieldIDsStr;
		// The delete runs before the insert transaction starts, so it takes effect even if an
		// insert later fails.
		db.delete("Gridview_Module_Field_Detail", whereClause, new String[] {});  
		
		try {
			db.beginTransaction();
			
            int i=0;
            for(i=0;i<details.size();i++) {
            	NativeGridviewFieldDetail detail = details.get(i);
            	            			
        		ContentValues values = new ContentValues();
        		
        		values.put("Gridview_Module_Row_Linker_ID", detail.Gridview_Module_Row_Linker_ID);
        		values.put("fk_Gridview_Module_Field_ID", detail.fk_Gridview_Module_Field_ID);
        		
        		values.put("Gridview_Module_Field_Detail_Data", detail.Gridview_Module_Field_Detail_Data);        		
        		values.put("Gridview_Module_Field_Detail_Color", detail.Gridview_Module_Field_Detail_Color);
        		
        		values.put("Gridview_Module_Field_Detail_Font_Size", detail.Gridview_Module_Field_Detail_Font_Size);
        		// As in the List version, the saved-file path is left for
        		// updateNativeGridviewImages to set.
        		values.put("Gridview_Module_Field_Detail_Font_Weight", detail.Gridview_Module_Field_Detail_Font_Weight);
        		
        		db.insert(
        			"Gridview_Module_Field_Detail",
        			null,
        			values);
            }

			db.setTransactionSuccessful();
        } catch (SQLException e) { 
        	Log.d(TAG,"SQLException e = " + e);
        } finally { 
            db.endTransaction();
        } 
	}
	
	/**
	 * Stores a module's update time as whole seconds. A Date of 1,700,000,123,456 ms gives
	 * 1,700,000,123, because the integer division drops the remaining milliseconds.
	 */
	public void saveNativeListDateUpdated(NativeListStructureResponseResult structureResult,Date updatedJavaDate) {
		Long updated = updatedJavaDate.getTime() / 1000;		
		// The seconds pass through a string into an Integer. Integer.valueOf throws
		// NumberFormatException if the value does not fit in an int, and that exception reaches
		// the caller.
		Integer updatedInt = Integer.valueOf("" + updated);

		
		SQLiteDatabase db = this.getWritableDatabase();
		
		// New value for one column
		ContentValues values = new ContentValues();
		values.put("List_Module_Updated", updatedInt);

		// Which row to update, based on the ID
		String selection = "List_Module_Local_ID = " + structureResult.module.List_Module_Local_ID;

		// Only the Updated column of the row with this local ID changes. The null where arguments
		// work because the ID is inlined.
		db.update("List_Module", values, selection, null);		
	}
	
	/**
	 * Location counterpart of saveNativeListDateUpdated, with the same seconds conversion.
	 */
	public void saveLocationListDateUpdated(LocationListStructureResponseResult structureResult,Date updatedJavaDate) {
		Long updated = updatedJavaDate.getTime() / 1000;		
		Integer updatedInt = Integer.valueOf("" + updated);
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		// New value for one column
		ContentValues values = new ContentValues();
		values.put("Location_Module_Updated", updatedInt);

		// Which row to update, based on the ID
		String selection = "Location_Module_Local_ID = " + structureResult.module.Location_Module_Local_ID;

		db.update("Location_Module", values, selection, null);		
	}
	
	/**
	 * Gridview counterpart of saveNativeListDateUpdated, with the same seconds conversion.
	 */
	public void saveNativeGridviewDateUpdated(NativeGridviewStructureResponseResult structureResult,Date updatedJavaDate) {
		Long updated = updatedJavaDate.getTime() / 1000;		
		Integer updatedInt = Integer.valueOf("" + updated);
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		// New value for one column
		ContentValues values = new ContentValues();
		values.put("Gridview_Module_Updated", updatedInt);

		// Which row to update, based on the ID
		String selection = "Gridview_Module_Local_ID = " + structureResult.module.Gridview_Module_Local_ID;

		db.update("Gridview_Module", values, selection, null);		
	}
	
	/**
	 * Loads all fields of the module by its local ID, inlined into the query. It reads the same
	 * columns as getNativeListModuleFields and sets each field's foreign key from the module
	 * rather than from the row.
	 */
	public ArrayList<NativeListField> getAllNativeListFields(NativeListModule module) {
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		//get all fields for this module
		String query = "SELECT * FROM List_Module_Field WHERE fk_List_Module_Local_ID = " + module.List_Module_Local_ID;
		
		ArrayList<NativeListField> fields = new ArrayList<NativeListField>();
		
		Cursor fieldcursor = db.rawQuery(query,new String[]{});
		if (fieldcursor.moveToFirst()) {
			do {

				NativeListField field = new NativeListField();
				
				field.fk_List_Module_Local_ID = module.List_Module_Local_ID;
				
				String list_module_field_name = Application_PoweredBy.sqlString(fieldcursor,"List_Module_Field_Name");
				if(list_module_field_name.length() > 0) {
					field.List_Module_Field_Name = list_module_field_name;				
				}	
				
				// The field ID is the key that the row builders use to match details to this
				// field.
				field.List_Module_Field_ID = Application_PoweredBy.sqlLong(fieldcursor,"List_Module_Field_ID");		
				
				String list_module_field_display_title = Application_PoweredBy.sqlString(fieldcursor,"List_Module_Field_Display_Title");
				if(list_module_field_display_title.length() > 0) {
					field.List_Module_Field_Display_Title = list_module_field_display_title;				
				}	
				
				field.List_Module_Field_Display_Where = Application_PoweredBy.sqlLong(fieldcursor,"List_Module_Field_Display_Where");		
				field.List_Module_Field_Display_Order = Application_PoweredBy.sqlLong(fieldcursor,"List_Module_Field_Display_Order");		
						
				String list_module_field_type = Application_PoweredBy.sqlString(fieldcursor,"List_Module_Field_Type");
				if(list_module_field_type.length() > 0) {
					field.List_Module_Field_Type = list_module_field_type;				
				}	
				
				field.List_Module_Field_Default_Text_Size = Application_PoweredBy.sqlLong(fieldcursor,"List_Module_Field_Default_Text_Size");
				
				String color = Application_PoweredBy.sqlString(fieldcursor, "List_Module_Field_Default_Text_Color");
				if(color.length() > 0) {
					field.List_Module_Field_Default_Text_Color = color;
				}
				
				field.List_Module_Field_IsKey = Application_PoweredBy.sqlLong(fieldcursor,"List_Module_Field_IsKey");
				
				fields.add(field);				
			} while (fieldcursor.moveToNext());
		}	

		fieldcursor.close();
		
		return fields;
	}
	
	
	/**
	 * Location counterpart of getAllNativeListFields, used by getLocationListRows to find the
	 * order-by and latlong fields.
	 */
	public ArrayList<LocationListField> getAllLocationListFields(LocationListModule module) {
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		//get all fields for this module
		String query = "SELECT * FROM Location_Module_Field WHERE fk_Location_Module_Local_ID = " + module.Location_Module_Local_ID;
		
		ArrayList<LocationListField> fields = new ArrayList<LocationListField>();
		
		Cursor fieldcursor = db.rawQuery(query,new String[]{});
		if (fieldcursor.moveToFirst()) {
			do {

				LocationListField field = new LocationListField();
				
				field.fk_Location_Module_Local_ID = module.Location_Module_Local_ID;
				
				String list_module_field_name = Application_PoweredBy.sqlString(fieldcursor,"Location_Module_Field_Name");
				if(list_module_field_name.length() > 0) {
					field.Location_Module_Field_Name = list_module_field_name;				
				}	
				
				field.Location_Module_Field_ID = Application_PoweredBy.sqlLong(fieldcursor,"Location_Module_Field_ID");		
				
				String list_module_field_display_title = Application_PoweredBy.sqlString(fieldcursor,"Location_Module_Field_Display_Title");
				if(list_module_field_display_title.length() > 0) {
					field.Location_Module_Field_Display_Title = list_module_field_display_title;				
				}	
				
				field.Location_Module_Field_Display_Where = Application_PoweredBy.sqlLong(fieldcursor,"Location_Module_Field_Display_Where");		
				field.Location_Module_Field_Display_Order = Application_PoweredBy.sqlLong(fieldcursor,"Location_Module_Field_Display_Order");		
						
				String list_module_field_type = Application_PoweredBy.sqlString(fieldcursor,"Location_Module_Field_Type");
				if(list_module_field_type.length() > 0) {
					field.Location_Module_Field_Type = list_module_field_type;				
				}	
				
				field.Location_Module_Field_Default_Text_Size = Application_PoweredBy.sqlLong(fieldcursor,"Location_Module_Field_Default_Text_Size");
				
				String color = Application_PoweredBy.sqlString(fieldcursor, "Location_Module_Field_Default_Text_Color");
				if(color.length() > 0) {
					field.Location_Module_Field_Default_Text_Color = color;
				}
				
				field.Location_Module_Field_IsKey = Application_PoweredBy.sqlLong(fieldcursor,"Location_Module_Field_IsKey");
				
				fields.add(field);				
			} while (fieldcursor.moveToNext());
		}	

		fieldcursor.close();
		
		return fields;
	}
	
	/**
	 * Gridview counterpart of getAllNativeListFields, reading only the columns Gridview fields
	 * have.
	 */
	public ArrayList<NativeGridviewField> getAllNativeGridviewFields(NativeGridviewModule module) {
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		//get all fields for this module
		String query = "SELECT * FROM Gridview_Module_Field WHERE fk_Gridview_Module_Local_ID = " + module.Gridview_Module_Local_ID;
		
		ArrayList<NativeGridviewField> fields = new ArrayList<NativeGridviewField>();
		
		Cursor fieldcursor = db.rawQuery(query,new String[]{});
		if (fieldcursor.moveToFirst()) {
			do {

				NativeGridviewField field = new NativeGridviewField();
				
				field.fk_Gridview_Module_Local_ID = module.Gridview_Module_Local_ID;
				
				String list_module_field_name = Application_PoweredBy.sqlString(fieldcursor,"Gridview_Module_Field_Name");
				if(list_module_field_name.length() > 0) {
					field.Gridview_Module_Field_Name = list_module_field_name;				
				}	
				
				field.Gridview_Module_Field_ID = Application_PoweredBy.sqlLong(fieldcursor,"Gridview_Module_Field_ID");		
				
				String list_module_field_display_title = Application_PoweredBy.sqlString(fieldcursor,"Gridview_Module_Field_Display_Title");
				if(list_module_field_display_title.length() > 0) {
					field.Gridview_Module_Field_Display_Title = list_module_field_display_title;				
				}	
				
				field.Gridview_Module_Field_Display_Where = Application_PoweredBy.sqlLong(fieldcursor,"Gridview_Module_Field_Display_Where");		
				field.Gridview_Module_Field_Display_Order = Application_PoweredBy.sqlLong(fieldcursor,"Gridview_Module_Field_Display_Order");		
						
				String list_module_field_type = Application_PoweredBy.sqlString(fieldcursor,"Gridview_Module_Field_Type");
				if(list_module_field_type.length() > 0) {
					field.Gridview_Module_Field_Type = list_module_field_type;				
				}				
				
				field.Gridview_Module_Field_IsKey = Application_PoweredBy.sqlLong(fieldcursor,"Gridview_Module_Field_IsKey");
				
				fields.add(field);				
			} while (fieldcursor.moveToNext());
		}	

		fieldcursor.close();
		
		return fields;
	}
	
	/**
	 * Builds display rows for a List module. It loads the module's fields, fetches every detail
	 * for those fields, groups the details by row linker ID and, within each group, keys them by
	 * their field's display order. Rows come back in ascending linker ID order because the
	 * grouping map is a TreeMap. A row is kept only if its details cover at least two distinct
	 * display orders.
	 */
	public ArrayList<NativeListRow> getNativeListRows(NativeListModule module) {
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		//get all fields for this module
		ArrayList<NativeListField> fields = getAllNativeListFields(module);
				
		//here we are assigning "this" module's orderby order field name
		String orderByFieldName = module.List_Module_OrderBy_Field_Name;
		
		// Stays 0 when no field's name matches the module's order-by name. In that case no detail
		// is treated as the order-by value and each row's orderValue stays "".
		Long orderby_field_id = 0l;
		
		//we will use these to store which field id's we are
		//allowed to retrieve field detail information for and
		//also to store the display order for those same field id's
		TreeMap<Long,Long> fieldDisplayOrdersTreeMap = new TreeMap<Long,Long>();
		TreeMap<Long,NativeListField> fieldsTreeMap = new TreeMap<Long,NativeListField>();
		
		String field_ids = "(";
		
		for(int z=0;z<fields.size();z++) {
			NativeListField field = fields.get(z);
			Long field_id = field.List_Module_Field_ID;
			// The name comparison ignores case, so an order-by name of "Title" matches a field
			// named "title". If two fields match, the later one in cursor order wins.
			if(field.List_Module_Field_Name.equalsIgnoreCase(orderByFieldName)) {
				orderby_field_id = field_id;
			}
			// Two lookups come from this loop. Field ID to display order places each detail below,
			// and field ID to field is attached to each detail as fieldData.
			fieldDisplayOrdersTreeMap.put(field_id, field.List_Module_Field_Display_Order);
			fieldsTreeMap.put(field_id, field);
			if(field_ids.length() > 1) {
				field_ids += ",";
			}			
			field_ids += field_id;			
		}	
		field_ids += ")";
				
		// Only details of this module's fields are fetched, so every detail found has an entry in
		// both maps built above.
		String query = "SELECT * FROM List_Module_Field_Detail WHERE fk_List_Module_Field_ID IN " + field_ids;
		
		TreeMap<Long,ArrayList<NativeListFieldDetail>> my_fieldTreeMap = new TreeMap<Long,ArrayList<NativeListFieldDetail>>();
			
		Cursor cursor = db.rawQuery(query, new String[] {});
		if (cursor.moveToFirst()) {
			
			
			do {
				NativeListFieldDetail fieldDetail = new NativeListFieldDetail();
				
				Long row_linker_id = 0l;
				// Each column is read only if the cursor has it. Without the linker column,
				// row_linker_id stays 0 and every detail groups into a single row.
				if(cursor.getColumnIndex("List_Module_Row_Linker_ID") >= 0) {
					row_linker_id = Application_PoweredBy.sqlLong(cursor,"List_Module_Row_Linker_ID");
					fieldDetail.List_Module_Row_Linker_ID = row_linker_id;
				}
				
				if(cursor.getColumnIndex("fk_List_Module_Field_ID") >= 0) {
					fieldDetail.fk_List_Module_Field_ID = Application_PoweredBy.sqlLong(cursor,"fk_List_Module_Field_ID");
				}
				
				if(cursor.getColumnIndex("List_Module_Field_Detail_Data") >= 0) {
					String data = Application_PoweredBy.sqlString(cursor,"List_Module_Field_Detail_Data");				
					if(data.length() > 0) {
						fieldDetail.List_Module_Field_Detail_Data = data;
					}	
				}
				
				if(cursor.getColumnIndex("List_Module_Field_Detail_Color") >= 0) {
					String color = Application_PoweredBy.sqlString(cursor,"List_Module_Field_Detail_Color");				
					if(color.length() > 0) {
						fieldDetail.List_Module_Field_Detail_Color = color;
					}
				}
				
				if(cursor.getColumnIndex("List_Module_Field_Detail_Font_Size") >= 0) {
					fieldDetail.List_Module_Field_Detail_Font_Size = Application_PoweredBy.sqlLong(cursor,"List_Module_Field_Detail_Font_Size");	
				}	
				
				if(cursor.getColumnIndex("List_Module_Field_Detail_Saved_File") >= 0) {
					String saved_file = Application_PoweredBy.sqlString(cursor,"List_Module_Field_Detail_Saved_File");		
					if(saved_file.length() > 0) {
						fieldDetail.List_Module_Field_Detail_Saved_File = saved_file;
					}	
				}	
				
				// Groups details by linker ID. Linker 7 with details for fields 10 and 11 becomes
				// one list of two details.
				if(my_fieldTreeMap.containsKey(row_linker_id)) {
					ArrayList<NativeListFieldDetail> existingArrayList = my_fieldTreeMap.get(row_linker_id);
					existingArrayList.add(fieldDetail);
				}else {
					ArrayList<NativeListFieldDetail> fieldDetailsWithinLink = new ArrayList<NativeListFieldDetail>();
					fieldDetailsWithinLink.add(fieldDetail);
					my_fieldTreeMap.put(row_linker_id, fieldDetailsWithinLink);
				}
				
				
			}while(cursor.moveToNext());			
		}	
	
		cursor.close();
		
		ArrayList<NativeListRow> rows = new ArrayList<NativeListRow>();
		
		// TreeMap iteration gives rows in ascending linker ID order, for example 3 before 7.
		for (Map.Entry<Long, ArrayList<NativeListFieldDetail>> entry : my_fieldTreeMap.entrySet()) {
			
			NativeListRow row = new NativeListRow();
			
			Long row_linker_id = entry.getKey();
			row.linkerID = row_linker_id;
			
			ArrayList<NativeListFieldDetail> multipleFieldDetails = entry.getValue();
			
			//now this field detail has its own display order value 
			//we need to do is order those field detail objects
			TreeMap<Long,NativeListFieldDetail> orderedFieldDetailTreeMap = new TreeMap<Long,NativeListFieldDetail>();
			
			//let's also figure out the orderby value and store it
			String orderByFieldDataValue = "";
			
			for(int y=0;y<multipleFieldDetails.size();y++) {
				
				NativeListFieldDetail fieldDetail = multipleFieldDetails.get(y);
				// The order-by value is the data of this row's detail for the order-by field. If
				// the row has no such detail, it stays the empty string.
				if(fieldDetail.fk_List_Module_Field_ID == orderby_field_id.longValue()) {
					orderByFieldDataValue = fieldDetail.List_Module_Field_Detail_Data;
				}				
				
				//may as well store the field information within this field detail object								
				fieldDetail.fieldData = fieldsTreeMap.get(fieldDetail.fk_List_Module_Field_ID);
				
				// Details are keyed by display order, so two fields sharing an order collide and
				// the later detail in cursor order replaces the earlier one. Orders 1, 2, 2 leave
				// a tree of size 2.
				orderedFieldDetailTreeMap.put(fieldDisplayOrdersTreeMap.get(fieldDetail.fk_List_Module_Field_ID), fieldDetail);				
			}		
		   
			row.orderedDataTree = orderedFieldDetailTreeMap;
			row.orderValue = orderByFieldDataValue;
			
			// A linker whose details fill only one display order is dropped here. orderValue is
			// null only when the order-by detail's data was never set.
			if(orderByFieldDataValue != null && orderedFieldDetailTreeMap.size() > 1) {
				Log.d(TAG,"orderedFieldDataTreeMap.size = " + orderedFieldDetailTreeMap.size());
				rows.add(row);
			}			
		}					
		
		return rows;
	}
	
	/**
	 * Location counterpart of getNativeListRows. It also parses a latlong field into a Location,
	 * picks heading and subheading text, and sorts rows by the order-by field unless the module
	 * geosorts. Unlike the List and Gridview builders, it keeps rows with a single detail.
	 */
	public ArrayList<LocationListRow> getLocationListRows(LocationListModule module) {
		SQLiteDatabase db = this.getReadableDatabase();
		
		//get all fields for this module
		ArrayList<LocationListField> fields = getAllLocationListFields(module);
				
		//here we are assigning "this" module's orderby order field name
		String orderByFieldName = module.Location_Module_OrderBy_Field_Name;
		
		Long orderby_field_id = 0l;
		// This default type applies when no field matches the order-by name. Only "integer", in
		// any case, changes how the comparator orders rows.
		String orderByFieldType = "text";
		
		//we will use these to store which field id's we are
		//allowed to retrieve field detail information for and
		//also to store the display order for those same field id's
		TreeMap<Long,Long> fieldDisplayOrdersTreeMap = new TreeMap<Long,Long>();
		TreeMap<Long,LocationListField> fieldsTreeMap = new TreeMap<Long,LocationListField>();
		// Holds the ID of the field whose type is "latlong". If several fields have that type, the
		// last one in cursor order wins, and 0 means there is none.
		Long latlong_field_id = 0l;
		
		String field_ids = "(";
		
		for(LocationListField field : fields) {
			Long field_id = field.Location_Module_Field_ID;
			String field_name = field.Location_Module_Field_Name;
			String field_type = field.Location_Module_Field_Type;
			// The order-by field also supplies its type, which every row built here carries into
			// the comparator.
			if(field_name.equalsIgnoreCase(orderByFieldName)) {
				orderby_field_id = field_id;
				orderByFieldType = field_type;
			}
			
			if(field_type.equalsIgnoreCase("latlong")) {
				Log.d(TAG,"found latlong key = " + field_id);
				latlong_field_id = field_id;	
			}
			
			fieldDisplayOrdersTreeMap.put(field_id, field.Location_Module_Field_Display_Order);
			fieldsTreeMap.put(field_id, field);
			if(field_ids.length() > 1) {
				field_ids += ",";
			}			
			field_ids += field_id;			
		}	
		field_ids += ")";
				
		String query = "SELECT * FROM Location_Module_Field_Detail WHERE fk_Location_Module_Field_ID IN " + field_ids;
		
		Log.d(TAG,"query = " + query);
		
		TreeMap<Long,ArrayList<LocationListFieldDetail>> my_fieldTreeMap = new TreeMap<Long,ArrayList<LocationListFieldDetail>>();
			
		Cursor cursor = db.rawQuery(query, new String[] {});
		if (cursor.moveToFirst()) {			
			
			do {
				LocationListFieldDetail fieldDetail = new LocationListFieldDetail();
				
				Long row_linker_id = 0l;
				if(cursor.getColumnIndex("Location_Module_Row_Linker_ID") >= 0) {
					row_linker_id = Application_PoweredBy.sqlLong(cursor,"Location_Module_Row_Linker_ID");
					fieldDetail.Location_Module_Row_Linker_ID = row_linker_id;
				}
				
				if(cursor.getColumnIndex("fk_Location_Module_Field_ID") >= 0) {
					fieldDetail.fk_Location_Module_Field_ID = Application_PoweredBy.sqlLong(cursor,"fk_Location_Module_Field_ID");
				}
				
				if(cursor.getColumnIndex("Location_Module_Field_Detail_Data") >= 0) {
					String data = Application_PoweredBy.sqlString(cursor,"Location_Module_Field_Detail_Data");				
					if(data.length() > 0) {
						fieldDetail.Location_Module_Field_Detail_Data = data;
					}	
				}
				
				if(cursor.getColumnIndex("Location_Module_Field_Detail_Color") >= 0) {
					String color = Application_PoweredBy.sqlString(cursor,"Location_Module_Field_Detail_Color");				
					if(color.length() > 0) {
						fieldDetail.Location_Module_Field_Detail_Color = color;
					}
				}else {
					Log.d(TAG,"Location_Module_Field_Detail_Color NOT SAVED!!!!!!!!!!!!");
				}
				
				if(cursor.getColumnIndex("Location_Module_Field_Detail_Font_Size") >= 0) {
					fieldDetail.Location_Module_Field_Detail_Font_Size = Application_PoweredBy.sqlLong(cursor,"Location_Module_Field_Detail_Font_Size");	
				}
				
				if(cursor.getColumnIndex("Location_Module_Field_Detail_Font_Weight") >= 0) {
					fieldDetail.Location_Module_Field_Detail_Font_Weight = Application_PoweredBy.sqlLong(cursor,"Location_Module_Field_Detail_Font_Weight");	
				}
				
				if(cursor.getColumnIndex("Location_Module_Field_Detail_Saved_File") >= 0) {
					String saved_file = Application_PoweredBy.sqlString(cursor,"Location_Module_Field_Detail_Saved_File");		
					if(saved_file.length() > 0) {
						fieldDetail.Location_Module_Field_Detail_Saved_File = saved_file;
					}	
				}	
				
				//store action data
				if(cursor.getColumnIndex(DatabaseTableStrings.LOCATION_MODULE_FIELD_DETAIL_TABLE_ACTION_DOMAIN) >= 0) {
					String action_domain = Application_PoweredBy.sqlString(cursor,DatabaseTableStrings.LOCATION_MODULE_FIELD_DETAIL_TABLE_ACTION_DOMAIN);		
					if(action_domain.length() > 0) {
						fieldDetail.Location_Module_Field_Detail_Action_Domain = action_domain;
					}	
				}	
				
				if(cursor.getColumnIndex(DatabaseTableStrings.LOCATION_MODULE_FIELD_DETAIL_TABLE_ACTION_LINK) >= 0) {
					String action_link = Application_PoweredBy.sqlString(cursor,DatabaseTableStrings.LOCATION_MODULE_FIELD_DETAIL_TABLE_ACTION_LINK);		
					if(action_link.length() > 0) {
						fieldDetail.Location_Module_Field_Detail_Action_Link = action_link;
					}	
				}	
				
				if(cursor.getColumnIndex(DatabaseTableStrings.LOCATION_MODULE_FIELD_DETAIL_TABLE_ACTION_LINKER_ID) >= 0) {
					fieldDetail.Location_Module_Field_Detail_Action_Linker_ID = Application_PoweredBy.sqlLong(cursor,DatabaseTableStrings.LOCATION_MODULE_FIELD_DETAIL_TABLE_ACTION_LINKER_ID);			
				}	
				
				if(cursor.getColumnIndex(DatabaseTableStrings.LOCATION_MODULE_FIELD_DETAIL_TABLE_ACTION_NATIVE_ID) >= 0) {
					fieldDetail.Location_Module_Field_Detail_Action_Native_ID = Application_PoweredBy.sqlLong(cursor,DatabaseTableStrings.LOCATION_MODULE_FIELD_DETAIL_TABLE_ACTION_NATIVE_ID);
				}			
				
				// This grouping works like the List builder, so details of one linker share one
				// list.
				if(my_fieldTreeMap.containsKey(row_linker_id)) {
					ArrayList<LocationListFieldDetail> existingArrayList = my_fieldTreeMap.get(row_linker_id);
					existingArrayList.add(fieldDetail);
				}else {
					ArrayList<LocationListFieldDetail> fieldDetailsWithinLink = new ArrayList<LocationListFieldDetail>();
					fieldDetailsWithinLink.add(fieldDetail);
					my_fieldTreeMap.put(row_linker_id, fieldDetailsWithinLink);
				}
				
			}while(cursor.moveToNext());			
		}	
	
		cursor.close();
		
		ArrayList<LocationListRow> rows = new ArrayList<LocationListRow>();
		
		for (Map.Entry<Long, ArrayList<LocationListFieldDetail>> entry : my_fieldTreeMap.entrySet()) {
			
			LocationListRow row = new LocationListRow();
			
			Long row_linker_id = entry.getKey();
			row.linkerID = row_linker_id;
			
			ArrayList<LocationListFieldDetail> multipleFieldDetails = entry.getValue();
			
			//now this field detail has its own display order value 
			//we need to do is order those field detail objects
			TreeMap<Long,LocationListFieldDetail> orderedFieldDetailTreeMap = new TreeMap<Long,LocationListFieldDetail>();			
			
			//let's also figure out the orderby value and store it
			String orderByFieldDataValue = "";
			
			// Stays "" when the row has no latlong detail, which leaves the location at 0,0.
			String latlongStr = "";
			
			for(int y=0;y<multipleFieldDetails.size();y++) {
				
				LocationListFieldDetail fieldDetail = multipleFieldDetails.get(y);
				// Details not belonging to the order-by field leave orderByFieldDataValue as "".
				if(fieldDetail.fk_Location_Module_Field_ID == orderby_field_id.longValue()) {
					orderByFieldDataValue = fieldDetail.Location_Module_Field_Detail_Data;
				}
				
				// This picks the raw latitude-and-longitude text from this row's latlong detail.
				if(fieldDetail.fk_Location_Module_Field_ID == latlong_field_id.longValue()) {
					latlongStr = fieldDetail.Location_Module_Field_Detail_Data;
					Log.d("TAG","latlong str = " + latlongStr);
				}								
				
				//may as well store the field information within this field detail object								
				fieldDetail.fieldData = fieldsTreeMap.get(fieldDetail.fk_Location_Module_Field_ID);
				
				// Keying by display order means a later detail with the same order replaces an
				// earlier one, as in the List builder.
				orderedFieldDetailTreeMap.put(fieldDisplayOrdersTreeMap.get(fieldDetail.fk_Location_Module_Field_ID), fieldDetail);				
			}		
			
			//handle latlong
			Location location = new Location("");
			// Every row gets a Location, and it stays at 0,0 unless both coordinates parse.
			location.setLatitude(0d);
			location.setLongitude(0d);

			if(latlongStr != null && latlongStr.length() > 0) {
				//handle this also as a location!
				StringTokenizer st = new StringTokenizer(latlongStr,",");
				// The text is split on commas: "51.5,-0.12" yields latitude "51.5" and longitude
				// "-0.12". "51.5" alone has no second token, so longitude is null and the location
				// stays 0,0. Tokens after the second are ignored.
				if(st.hasMoreTokens()) {
					String latitude = st.nextToken();
					String longitude = st.hasMoreTokens() ? st.nextToken() : null;					
					if(latitude != null && longitude != null) {
						//try parse doubles
						try {
							// Both strings are parsed before either is set, so "51.5,abc" throws
							// on the longitude and leaves both coordinates at 0. A space after the
							// comma still parses, since Double.parseDouble ignores leading and
							// trailing whitespace.
							Double latitudedouble = Double.parseDouble(latitude);
							Double longitudedouble = Double.parseDouble(longitude);
							try {
								location.setLatitude(latitudedouble);
								location.setLongitude(longitudedouble);
							}catch(java.lang.NumberFormatException e) {
								
							}
						}catch( java.lang.NumberFormatException e) {
							
						}
						
					}
				}				
			}
			// The Location carries the parsed coordinates, which a geosorted module's caller can
			// use in place of the order-by sort.
			row.location = location;
							   
			row.orderedDataTree = orderedFieldDetailTreeMap;
			row.orderValue = orderByFieldDataValue;
			// The order-by type travels with each row so the comparator can choose between integer
			// and text comparison.
			row.orderValueType = orderByFieldType;
			
			Log.d(TAG,"Location_Module_OrderBy_Direction = " + module.Location_Module_OrderBy_Direction);
			
			// Every row from one call carries the module's direction and the same order-by type,
			// which is why the comparator can read them from either row.
			row.orderDirection = module.Location_Module_OrderBy_Direction;
			
			//set headingname and subheadingzname			
			row.headingName = "";
			row.subHeadingName = "";						
			
			ArrayList<Long> listOfObjectKeys = new ArrayList<Long>(orderedFieldDetailTreeMap.keySet());
			Collections.sort(listOfObjectKeys);
			
			int textMatch = 0;
			// This walks display orders upward from 1, so orders of 0 or below are never visited.
			// lastKey needs a non-empty tree, and every tree here has at least one entry because a
			// linker enters the grouping map only with a detail.
			for(long x=1;x<=orderedFieldDetailTreeMap.lastKey();x++) {
				if(orderedFieldDetailTreeMap.containsKey(x)) {
					LocationListFieldDetail fieldDetail = orderedFieldDetailTreeMap.get(x);
					String fieldType = fieldDetail.fieldData.Location_Module_Field_Type;
					Long where = fieldDetail.fieldData.Location_Module_Field_Display_Where;
					// Only fields placed at 1 or 3 supply heading text.
					if(where == 1 || where == 3) {
						if(fieldType.equalsIgnoreCase("text")) {
							Long fontsize = fieldDetail.Location_Module_Field_Detail_Font_Size;			
							Log.d(TAG,"size of text = " + fontsize);
							// The first text field sets both heading and subheading, the second
							// overrides the subheading, and then the loop stops. Text at orders 1,
							// 2 and 4 gives the heading from 1 and the subheading from 2, while a
							// single text field fills both.
							if(textMatch == 0) {
								row.headingName = fieldDetail.Location_Module_Field_Detail_Data;
								row.subHeadingName = fieldDetail.Location_Module_Field_Detail_Data;
							}else if(textMatch == 1) {
								row.subHeadingName = fieldDetail.Location_Module_Field_Detail_Data;
							}								
							if(textMatch >= 1) {
								break;
							}else {
								textMatch++;
							}
						}
					}		
				}
			}			
			
			// Rows are kept whenever the order-by value is non-null, with no minimum number of
			// details.
			if(orderByFieldDataValue != null) {
				rows.add(row);
			}
		}
		
		// A geosorted module skips this sort and returns rows in linker ID order. Otherwise the
		// comparator orders rows by orderValue, as integers or as text.
		if(!module.Location_Module_Geosort) {
			//we must sort the data
			Collections.sort(rows, new fieldOrderByComparator(module));
		}
		
		return rows;
	}
	
	/**
	 * Gridview counterpart of getNativeListRows. It also chooses heading, subheading and the first
	 * image's saved file for each cell, and keeps only rows whose details fill at least two
	 * display orders.
	 */
	public ArrayList<NativeGridviewRow> getNativeGridviewRows(NativeGridviewModule module) {
		SQLiteDatabase db = this.getReadableDatabase();
		
		//get all fields for this module
		ArrayList<NativeGridviewField> fields = getAllNativeGridviewFields(module);
				
		//here we are assigning "this" module's orderby order field name
		String orderByFieldName = module.Gridview_Module_OrderBy_Field_Name;
		
		Long orderby_field_id = 0l;
		
		//we will use these to store which field id's we are
		//allowed to retrieve field detail information for and
		//also to store the display order for those same field id's
		TreeMap<Long,Long> fieldDisplayOrdersTreeMap = new TreeMap<Long,Long>();
		TreeMap<Long,NativeGridviewField> fieldsTreeMap = new TreeMap<Long,NativeGridviewField>();
		
		String field_ids = "(";
		
		for(int z=0;z<fields.size();z++) {
			NativeGridviewField field = fields.get(z);
			Long field_id = field.Gridview_Module_Field_ID;
			if(field.Gridview_Module_Field_Name.equalsIgnoreCase(orderByFieldName)) {
				orderby_field_id = field_id;
			}
			fieldDisplayOrdersTreeMap.put(field_id, field.Gridview_Module_Field_Display_Order);
			fieldsTreeMap.put(field_id, field);
			if(field_ids.length() > 1) {
				field_ids += ",";
			}			
			field_ids += field_id;			
		}	
		field_ids += ")";
				
		String query = "SELECT * FROM Gridview_Module_Field_Detail WHERE fk_Gridview_Module_Field_ID IN " + field_ids;
		
		TreeMap<Long,ArrayList<NativeGridviewFieldDetail>> my_fieldTreeMap = new TreeMap<Long,ArrayList<NativeGridviewFieldDetail>>();
			
		Cursor cursor = db.rawQuery(query, new String[] {});
		if (cursor.moveToFirst()) {
			
			
			do {
				NativeGridviewFieldDetail fieldDetail = new NativeGridviewFieldDetail();
				
				Long row_linker_id = 0l;
				if(cursor.getColumnIndex("Gridview_Module_Row_Linker_ID") >= 0) {
					row_linker_id = Application_PoweredBy.sqlLong(cursor,"Gridview_Module_Row_Linker_ID");
					fieldDetail.Gridview_Module_Row_Linker_ID = row_linker_id;
				}
				
				if(cursor.getColumnIndex("fk_Gridview_Module_Field_ID") >= 0) {
					fieldDetail.fk_Gridview_Module_Field_ID = Application_PoweredBy.sqlLong(cursor,"fk_Gridview_Module_Field_ID");
				}
				
				if(cursor.getColumnIndex("Gridview_Module_Field_Detail_Data") >= 0) {
					String data = Application_PoweredBy.sqlString(cursor,"Gridview_Module_Field_Detail_Data");				
					if(data.length() > 0) {
						fieldDetail.Gridview_Module_Field_Detail_Data = data;
					}	
				}
				
				if(cursor.getColumnIndex("Gridview_Module_Field_Detail_Color") >= 0) {
					String color = Application_PoweredBy.sqlString(cursor,"Gridview_Module_Field_Detail_Color");				
					if(color.length() > 0) {
						fieldDetail.Gridview_Module_Field_Detail_Color = color;
					}
				}
				
				if(cursor.getColumnIndex("Gridview_Module_Field_Detail_Font_Size") >= 0) {
					fieldDetail.Gridview_Module_Field_Detail_Font_Size = Application_PoweredBy.sqlLong(cursor,"Gridview_Module_Field_Detail_Font_Size");	
				}	
				
				if(cursor.getColumnIndex("Gridview_Module_Field_Detail_Saved_File") >= 0) {
					String saved_file = Application_PoweredBy.sqlString(cursor,"Gridview_Module_Field_Detail_Saved_File");		
					if(saved_file.length() > 0) {
						fieldDetail.Gridview_Module_Field_Detail_Saved_File = saved_file;
					}	
				}	
				
				// This groups details by linker ID, one list per grid cell.
				if(my_fieldTreeMap.containsKey(row_linker_id)) {
					ArrayList<NativeGridviewFieldDetail> existingArrayList = my_fieldTreeMap.get(row_linker_id);
					existingArrayList.add(fieldDetail);
				}else {
					ArrayList<NativeGridviewFieldDetail> fieldDetailsWithinLink = new ArrayList<NativeGridviewFieldDetail>();
					fieldDetailsWithinLink.add(fieldDetail);
					my_fieldTreeMap.put(row_linker_id, fieldDetailsWithinLink);
				}
			
				
			}while(cursor.moveToNext());			
		}	
	
		cursor.close();
		
		ArrayList<NativeGridviewRow> rows = new ArrayList<NativeGridviewRow>();
		
		for (Map.Entry<Long, ArrayList<NativeGridviewFieldDetail>> entry : my_fieldTreeMap.entrySet()) {
			
			NativeGridviewRow row = new NativeGridviewRow();
			
			Long row_linker_id = entry.getKey();
			row.linkerID = row_linker_id;
			
			ArrayList<NativeGridviewFieldDetail> multipleFieldDetails = entry.getValue();
			
			//now this field detail has its own display order value 
			//we need to do is order those field detail objects
			TreeMap<Long,NativeGridviewFieldDetail> orderedFieldDetailTreeMap = new TreeMap<Long,NativeGridviewFieldDetail>();
			
			//let's also figure out the orderby value and store it
			String orderByFieldDataValue = "";
			
			for(int y=0;y<multipleFieldDetails.size();y++) {
				
				NativeGridviewFieldDetail fieldDetail = multipleFieldDetails.get(y);
				if(fieldDetail.fk_Gridview_Module_Field_ID == orderby_field_id.longValue()) {
					orderByFieldDataValue = fieldDetail.Gridview_Module_Field_Detail_Data;
				}				
				
				//may as well store the field information within this field detail object								
				fieldDetail.fieldData = fieldsTreeMap.get(fieldDetail.fk_Gridview_Module_Field_ID);
				
				// Keying by display order follows the same rule as the List builder, so a shared
				// order keeps only the later detail.
				orderedFieldDetailTreeMap.put(fieldDisplayOrdersTreeMap.get(fieldDetail.fk_Gridview_Module_Field_ID), fieldDetail);				
			}		
			
			row.orderedDataTree = orderedFieldDetailTreeMap;
			row.orderValue = orderByFieldDataValue;

			//set headingname and subheadingzname			
			row.headingName = "";
			row.subHeadingName = "";			
			// This stays "" when no image field at placement 1 or 3 is found.
			row.imageFile = "";
			
			ArrayList<Long> listOfObjectKeys = new ArrayList<Long>(orderedFieldDetailTreeMap.keySet());
			Collections.sort(listOfObjectKeys);
			
			int textMatch = 0;
			int imageMatch = 0;
			
			//take the first two text fields and the first image shown in the list
			for(long x=1;x<=orderedFieldDetailTreeMap.lastKey() && (textMatch < 2 || imageMatch <= 0);x++) {
				if(orderedFieldDetailTreeMap.containsKey(x)) {
					NativeGridviewFieldDetail fieldDetail = orderedFieldDetailTreeMap.get(x);
					String fieldType = fieldDetail.fieldData.Gridview_Module_Field_Type;	
					Long where = fieldDetail.fieldData.Gridview_Module_Field_Display_Where;
					// Only placements 1 and 3 feed the heading, subheading and image.
					if(where == 1 || where == 3) {
						if(fieldType.equalsIgnoreCase("text")) {
							Long fontsize = fieldDetail.Gridview_Module_Field_Detail_Font_Size;			
							Log.d(TAG,"size of text = " + fontsize);
							if(textMatch == 0) {
								row.headingName = fieldDetail.Gridview_Module_Field_Detail_Data;
								row.subHeadingName = fieldDetail.Gridview_Module_Field_Detail_Data;
							}else if(textMatch == 1) {
								row.subHeadingName = fieldDetail.Gridview_Module_Field_Detail_Data;
							}
							// Unlike the Location builder, this counts on without breaking, so
							// later text fields are visited but change nothing once two have been
							// taken.
							textMatch++;
						}
					
						// Only the first image's saved file is used; later images just raise the
						// count that ends the loop.
						if(fieldType.equalsIgnoreCase("image")) {
							if(imageMatch == 0) {
								row.imageFile = fieldDetail.Gridview_Module_Field_Detail_Saved_File;
							}
							imageMatch++;
						}
					}
				}
			}						
			
			// A cell whose details fill only one display order is left out of the result.
			if(orderByFieldDataValue != null && orderedFieldDetailTreeMap.size() > 1) {
				Log.d(TAG,"orderedFieldDataTreeMap.size = " + orderedFieldDetailTreeMap.size());
				rows.add(row);
			}			
		}					
		
		return rows;
	}
	
	/**
	 * Sets the saved-file path on existing List detail rows, each matched by its linker ID and
	 * field ID pair, in one transaction. A pair with no stored row changes nothing.
	 */
	public void updateNativeListImages(ArrayList<NativeListFieldDetail> details) {
		
		SQLiteDatabase db = this.getWritableDatabase();		
		try {
			db.beginTransaction();
			
            for(int x=0;x<details.size();x++) {
            	
            	NativeListFieldDetail detail = details.get(x);
    			        	    			
    			// Which row to update
    			String whereClause = "List_Module_Row_Linker_ID = " + detail.List_Module_Row_Linker_ID + " AND fk_List_Module_Field_ID = " + detail.fk_List_Module_Field_ID;
    			    			
    			// New value for one column
            	ContentValues values = new ContentValues();
            	values.put("List_Module_Field_Detail_Saved_File", detail.List_Module_Field_Detail_Saved_File);
    			        		
        		db.update("List_Module_Field_Detail", values, whereClause, null); 
            }

	        // An SQLException is caught without logging, skipping this line, so endTransaction
	        // rolls back every update of the batch.
	        db.setTransactionSuccessful();
	        
	    } catch (SQLException e) { 
	    } finally { 
	        db.endTransaction();
	    }
	}
	
	/**
	 * Location counterpart of updateNativeListImages, with the same pair-matched update and silent
	 * rollback on SQLException.
	 */
	public void updateLocationListImages(ArrayList<LocationListFieldDetail> details) {
		
		SQLiteDatabase db = this.getWritableDatabase();		
		try {
			db.beginTransaction();
			
            for(int x=0;x<details.size();x++) {
            	
            	LocationListFieldDetail detail = details.get(x);
    			        	    			
    			// Which row to update
    			String whereClause = "Location_Module_Row_Linker_ID = " + detail.Location_Module_Row_Linker_ID + " AND fk_Location_Module_Field_ID = " + detail.fk_Location_Module_Field_ID;
    			    			
    			// New value for one column
            	ContentValues values = new ContentValues();
            	values.put("Location_Module_Field_Detail_Saved_File", detail.Location_Module_Field_Detail_Saved_File);
    			        		
        		db.update("Location_Module_Field_Detail", values, whereClause, null); 
            }

	        db.setTransactionSuccessful();
	        
	    } catch (SQLException e) { 
	    } finally { 
	        db.endTransaction();
	    }
	}
	
	/**
	 * Gridview counterpart of updateNativeListImages, with the same pair-matched update and silent
	 * rollback on SQLException.
	 */
	public void updateNativeGridviewImages(ArrayList<NativeGridviewFieldDetail> details) {
		
		SQLiteDatabase db = this.getWritableDatabase();		
		try {
			db.beginTransaction();
			
            for(int x=0;x<details.size();x++) {
            	
            	NativeGridviewFieldDetail detail = details.get(x);
    			        	    			
    			// Which row to update
    			String whereClause = "Gridview_Module_Row_Linker_ID = " + detail.Gridview_Module_Row_Linker_ID + " AND fk_Gridview_Module_Field_ID = " + detail.fk_Gridview_Module_Field_ID;
    			    			
    			// New value for one column
            	ContentValues values = new ContentValues();
            	values.put("Gridview_Module_Field_Detail_Saved_File", detail.Gridview_Module_Field_Detail_Saved_File);
    			        		
        		db.update("Gridview_Module_Field_Detail", values, whereClause, null); 
            }

	        db.setTransactionSuccessful();
	        
	    } catch (SQLException e) { 
	    } finally { 
	        db.endTransaction();
	    }
	}
	
	/**
	 * Removes the local image files named by the given details first, then deletes every detail
	 * row of the given field IDs. The two lists are independent, so detail rows of fields not
	 * listed remain.
	 */
	public void deleteNativeListDetails(ArrayList<NativeListFieldDetail> details, ArrayList<Long> field_ids) {
		deleteNativeListDetailsLocalImages(details);
		deleteNativeListDetailsByFieldIds(field_ids);
	}
	
	/**
	 * Deletes every List detail row, across all linkers, whose field ID is listed. An SQLException
	 * is logged and otherwise ignored, and an empty list gives the clause "IN ()".
	 */
	public void deleteNativeListDetailsByFieldIds(ArrayList<Long> field_ids) {
		String field_idsStr = "(";			
		for(int k=0;k<field_ids.size();k++) {
			Long field_id = field_ids.get(k);
			if(k != 0) {
				field_idsStr += ",";
			}
			field_idsStr += field_id;
		}
		field_idsStr += ")";
					
		String query = "DELETE FROM List_Module_Field_Detail WHERE fk_List_Module_Field_ID IN " + field_idsStr;		
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.execSQL(query);
		}catch(SQLException e) {
			Log.d(TAG,"SQLException = " + e);
		}
    }
	
	
	/**
	 * Location counterpart of deleteNativeListDetails: files first, then rows by field ID.
	 */
	public void deleteLocationListDetails(ArrayList<LocationListFieldDetail> details, ArrayList<Long> field_ids) {
		deleteLocationListDetailsLocalImages(details);
		deleteLocationListDetailsByFieldIds(field_ids);
	}
	
	/**
	 * Deletes every Location detail row of the listed fields, logging any SQLException.
	 */
	public void deleteLocationListDetailsByFieldIds(ArrayList<Long> field_ids) {
		String field_idsStr = "(";			
		for(int k=0;k<field_ids.size();k++) {
			Long field_id = field_ids.get(k);
			if(k != 0) {
				field_idsStr += ",";
			}
			field_idsStr += field_id;
		}
		field_idsStr += ")";
					
		String query = "DELETE FROM Location_Module_Field_Detail WHERE fk_Location_Module_Field_ID IN " + field_idsStr;		
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.execSQL(query);
		}catch(SQLException e) {
			Log.d(TAG,"SQLException = " + e);
		}
    }
	
	/**
	 * Gridview counterpart of deleteNativeListDetails: files first, then rows by field ID.
	 */
	public void deleteNativeGridviewDetails(ArrayList<NativeGridviewFieldDetail> details, ArrayList<Long> field_ids) {
		deleteNativeGridviewDetailsLocalImages(details);
		deleteNativeGridviewDetailsByFieldIds(field_ids);
	}
	
	/**
	 * Deletes every Gridview detail row of the listed fields, logging any SQLException.
	 */
	public void deleteNativeGridviewDetailsByFieldIds(ArrayList<Long> field_ids) {
		String field_idsStr = "(";			
		for(int k=0;k<field_ids.size();k++) {
			Long field_id = field_ids.get(k);
			if(k != 0) {
				field_idsStr += ",";
			}
			field_idsStr += field_id;
		}
		field_idsStr += ")";
					
		String query = "DELETE FROM Gridview_Module_Field_Detail WHERE fk_Gridview_Module_Field_ID IN " + field_idsStr;		
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.execSQL(query);
		}catch(SQLException e) {
			Log.d(TAG,"SQLException = " + e);
		}
    }
	
	/**
	 * Deletes the file at each non-empty saved-file path and logs whether File.delete succeeded. A
	 * missing file logs NOT DELETED, and database rows are left untouched.
	 */
	public void deleteNativeListDetailsLocalImages(ArrayList<NativeListFieldDetail> details) {
		
		 
		for(int k=0;k<details.size();k++) {
			NativeListFieldDetail detail = details.get(k);
			String filepath = detail.List_Module_Field_Detail_Saved_File;
			// A null or empty path means no local file was recorded, so nothing is attempted.
			if(filepath != null && filepath.length() > 0) {
				File file = new File(filepath);
				boolean deleted = file.delete();
				if(deleted) {
					Log.d(TAG,filepath + " DELETED");
				}else {
					Log.d(TAG,filepath + " NOT DELETED");
				}
			}
		}
	}
	
	/**
	 * Location counterpart of deleteNativeListDetailsLocalImages; it touches only files, not rows.
	 */
	public void deleteLocationListDetailsLocalImages(ArrayList<LocationListFieldDetail> details) {
		
		 
		for(int k=0;k<details.size();k++) {
			LocationListFieldDetail detail = details.get(k);
			String filepath = detail.Location_Module_Field_Detail_Saved_File;
			if(filepath != null && filepath.length() > 0) {
				File file = new File(filepath);
				boolean deleted = file.delete();
				if(deleted) {
					Log.d(TAG,filepath + " DELETED");
				}else {
					Log.d(TAG,filepath + " NOT DELETED");
				}
			}
		}
	}
	
	/**
	 * Gridview counterpart of deleteNativeListDetailsLocalImages; it touches only files, not rows.
	 */
	public void deleteNativeGridviewDetailsLocalImages(ArrayList<NativeGridviewFieldDetail> details) {
		
		 
		for(int k=0;k<details.size();k++) {
			NativeGridviewFieldDetail detail = details.get(k);
			String filepath = detail.Gridview_Module_Field_Detail_Saved_File;
			if(filepath != null && filepath.length() > 0) {
				File file = new File(filepath);
				boolean deleted = file.delete();
				if(deleted) {
					Log.d(TAG,filepath + " DELETED");
				}else {
					Log.d(TAG,filepath + " NOT DELETED");
				}
			}
		}
	}
	
	/**
	 * Deletes the field definition rows themselves. Their detail rows are removed separately
	 * through deleteNativeListDetailsByFieldIds.
	 */
	public void deleteNativeListFields(ArrayList<Long> field_ids) {
		
		String field_idsStr = "(";			
		for(int k=0;k<field_ids.size();k++) {
			Long field_id = field_ids.get(k);
			if(k != 0) {
				field_idsStr += ",";
			}
			field_idsStr += field_id;
		}
		field_idsStr += ")";
					
		String query = "DELETE FROM List_Module_Field WHERE List_Module_Field_ID IN " + field_idsStr;		
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.execSQL(query);
		}catch(SQLException e) {
			Log.d(TAG,"SQLException = " + e);
		}
	}
	
	/**
	 * Location counterpart of deleteNativeListFields; detail rows are removed separately.
	 */
	public void deleteLocationListFields(ArrayList<Long> field_ids) {
		
		String field_idsStr = "(";			
		for(int k=0;k<field_ids.size();k++) {
			Long field_id = field_ids.get(k);
			if(k != 0) {
				field_idsStr += ",";
			}
			field_idsStr += field_id;
		}
		field_idsStr += ")";
					
		String query = "DELETE FROM Location_Module_Field WHERE Location_Module_Field_ID IN " + field_idsStr;		
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.execSQL(query);
		}catch(SQLException e) {
			Log.d(TAG,"SQLException = " + e);
		}
	}
	
	/**
	 * Gridview counterpart of deleteNativeListFields; detail rows are removed separately.
	 */
	public void deleteNativeGridviewFields(ArrayList<Long> field_ids) {
		
		String field_idsStr = "(";			
		for(int k=0;k<field_ids.size();k++) {
			Long field_id = field_ids.get(k);
			if(k != 0) {
				field_idsStr += ",";
			}
			field_idsStr += field_id;
		}
		field_idsStr += ")";
					
		String query = "DELETE FROM Gridview_Module_Field WHERE Gridview_Module_Field_ID IN " + field_idsStr;		
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.execSQL(query);
		}catch(SQLException e) {
			Log.d(TAG,"SQLException = " + e);
		}
	}
	
	/**
	 * Removes every layout of one Gridview module. saveNativeGridviewModuleLayouts only inserts,
	 * so existing layouts stay unless removed here.
	 */
	public void deleteNativeGridviewLayouts(Long gridview_local_id) {
					
		String query = "DELETE FROM Gridview_Module_Layout WHERE fk_Gridview_Module_Local_ID = " + gridview_local_id;		
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.execSQL(query);
		}catch(SQLException e) {
			Log.d(TAG,"SQLException = " + e);
		}
	}
	
	/**
	 * Deletes only the module row by local ID. Its fields, details and layouts are removed by
	 * their own delete methods.
	 */
	public void deleteNativeListModule(Long list_local_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("List_Module", "List_Module_Local_ID = " + list_local_id, null);
	}
	
	public void deleteLocationListModule(Long location_local_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("Location_Module", "Location_Module_Local_ID = " + location_local_id, null);
	}
	
	public void deleteNativeGridviewModule(Long gridview_local_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("Gridview_Module", "Gridview_Module_Local_ID = " + gridview_local_id, null);
	}
	
	/**
	 * Returns the details of one row linker for the given fields, each with its field definition
	 * attached as fieldData, in cursor order. An empty fields list gives "()" in the query.
	 */
	public ArrayList<NativeListFieldDetail> getNativeListDetail(ArrayList<NativeListField> fields, Long row_linker_id) {
		
		TreeMap<Long,NativeListField> fieldsTreeMap = new TreeMap<Long,NativeListField>();
		
		String field_ids = "(";
		for(int k=0;k<fields.size();k++) {
			NativeListField field = fields.get(k);
			Long field_id = field.List_Module_Field_ID;
			fieldsTreeMap.put(field_id, field);
			if(field_ids.length() > 1) {
				field_ids += ",";
			}
			field_ids += field_id;
		}
		field_ids += ")";
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		String query = "SELECT * FROM List_Module_Field_Detail WHERE fk_List_Module_Field_ID IN " + field_ids + " AND List_Module_Row_Linker_ID = " + row_linker_id;
		
		ArrayList<NativeListFieldDetail> details = new ArrayList<NativeListFieldDetail>();
		
		Cursor cursor = db.rawQuery(query, new String[] {});
		if (cursor.moveToFirst()) {
			do {
				NativeListFieldDetail detail = new NativeListFieldDetail();
				
				// The linker ID comes from the argument, since the where clause already fixes it.
				detail.List_Module_Row_Linker_ID = row_linker_id;
				detail.fk_List_Module_Field_ID = Application_PoweredBy.sqlLong(cursor,"fk_List_Module_Field_ID");
				
				//may as well store the field information within this field detail object
				detail.fieldData = fieldsTreeMap.get(detail.fk_List_Module_Field_ID);
				
				String data = Application_PoweredBy.sqlString(cursor,"List_Module_Field_Detail_Data");
				if(data.length() > 0) {
					detail.List_Module_Field_Detail_Data = data;
				}
				
				String saved_file = Application_PoweredBy.sqlString(cursor,"List_Module_Field_Detail_Saved_File");
				if(saved_file.length() > 0) {
					detail.List_Module_Field_Detail_Saved_File = saved_file;
				}
				
				detail.List_Module_Field_Detail_Font_Size = Application_PoweredBy.sqlLong(cursor,"List_Module_Field_Detail_Font_Size");
				detail.List_Module_Field_Detail_Font_Weight = Application_PoweredBy.sqlLong(cursor,"List_Module_Field_Detail_Font_Weight");
				
				String color = Application_PoweredBy.sqlString(cursor,"List_Module_Field_Detail_Color");
				if(color.length() > 0) {
					detail.List_Module_Field_Detail_Color = color;
				}
				
				details.add(detail);
				
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
		return details;
	}
	
	/**
	 * Location counterpart of getNativeListDetail. It also reads the four action columns, directly
	 * and without the getColumnIndex checks that getLocationListRows uses, and logs the query
	 * text.
	 */
	public ArrayList<LocationListFieldDetail> getLocationListDetail(ArrayList<LocationListField> fields, Long row_linker_id) {
		
		TreeMap<Long,LocationListField> fieldsTreeMap = new TreeMap<Long,LocationListField>();
		
		String field_ids = "(";
		for(int k=0;k<fields.size();k++) {
			LocationListField field = fields.get(k);
			Long field_id = field.Location_Module_Field_ID;
			fieldsTreeMap.put(field_id, field);
			if(field_ids.length() > 1) {
				field_ids += ",";
			}
			field_ids += field_id;
		}
		field_ids += ")";
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		String query = "SELECT * FROM Location_Module_Field_Detail WHERE fk_Location_Module_Field_ID IN " + field_ids + " AND Location_Module_Row_Linker_ID = " + row_linker_id;
		
		Log.d(TAG,"query = " + query);
		
		ArrayList<LocationListFieldDetail> details = new ArrayList<LocationListFieldDetail>();
		
		Cursor cursor = db.rawQuery(query, new String[] {});
		if (cursor.moveToFirst()) {
			do {
				LocationListFieldDetail detail = new LocationListFieldDetail();
				
				detail.Location_Module_Row_Linker_ID = row_linker_id;
				detail.fk_Location_Module_Field_ID = Application_PoweredBy.sqlLong(cursor,"fk_Location_Module_Field_ID");
				
				//may as well store the field information within this field detail object
				detail.fieldData = fieldsTreeMap.get(detail.fk_Location_Module_Field_ID);
				
				String data = Application_PoweredBy.sqlString(cursor,"Location_Module_Field_Detail_Data");
				if(data.length() > 0) {
					detail.Location_Module_Field_Detail_Data = data;
				}
				
				String saved_file = Application_PoweredBy.sqlString(cursor,"Location_Module_Field_Detail_Saved_File");
				if(saved_file.length() > 0) {
					detail.Location_Module_Field_Detail_Saved_File = saved_file;
				}
				
				detail.Location_Module_Field_Detail_Font_Size = Application_PoweredBy.sqlLong(cursor,"Location_Module_Field_Detail_Font_Size");
				
				String color = Application_PoweredBy.sqlString(cursor,"Location_Module_Field_Detail_Color");
				if(color.length() > 0) {
					detail.Location_Module_Field_Detail_Color = color;
				}
				
				detail.Location_Module_Field_Detail_Font_Weight = Application_PoweredBy.sqlLong(cursor,"Location_Module_Field_Detail_Font_Weight");
				
				//store action data
				String action_link = Application_PoweredBy.sqlString(cursor,DatabaseTableStrings.LOCATION_MODULE_FIELD_DETAIL_TABLE_ACTION_LINK);
				if(action_link.length() > 0) {
					detail.Location_Module_Field_Detail_Action_Link = action_link;
				}
				
				String action_domain = Application_PoweredBy.sqlString(cursor,DatabaseTableStrings.LOCATION_MODULE_FIELD_DETAIL_TABLE_ACTION_DOMAIN);
				if(action_domain.length() > 0) {
					detail.Location_Module_Field_Detail_Action_Domain = action_domain;
				}
				
				// The action native ID and linker ID are read as longs through their
				// DatabaseTableStrings column names.
				detail.Location_Module_Field_Detail_Action_Native_ID = Application_PoweredBy.sqlLong(cursor,DatabaseTableStrings.LOCATION_MODULE_FIELD_DETAIL_TABLE_ACTION_NATIVE_ID);
				detail.Location_Module_Field_Detail_Action_Linker_ID = Application_PoweredBy.sqlLong(cursor,DatabaseTableStrings.LOCATION_MODULE_FIELD_DETAIL_TABLE_ACTION_LINKER_ID);
				
				details.add(detail);
				
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
		return details;
	}
	
	/**
	 * Gridview counterpart of getNativeListDetail, reading font size, weight, color, data and
	 * saved file.
	 */
	public ArrayList<NativeGridviewFieldDetail> getNativeGridviewDetail(ArrayList<NativeGridviewField> fields, Long row_linker_id) {
		
		TreeMap<Long,NativeGridviewField> fieldsTreeMap = new TreeMap<Long,NativeGridviewField>();
		
		String field_ids = "(";
		for(int k=0;k<fields.size();k++) {
			NativeGridviewField field = fields.get(k);
			Long field_id = field.Gridview_Module_Field_ID;
			fieldsTreeMap.put(field_id, field);
			if(field_ids.length() > 1) {
				field_ids += ",";
			}
			field_ids += field_id;
		}
		field_ids += ")";
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		String query = "SELECT * FROM Gridview_Module_Field_Detail WHERE fk_Gridview_Module_Field_ID IN " + field_ids + " AND Gridview_Module_Row_Linker_ID = " + row_linker_id;
		
		ArrayList<NativeGridviewFieldDetail> details = new ArrayList<NativeGridviewFieldDetail>();
		
		Cursor cursor = db.rawQuery(query, new String[] {});
		if (cursor.moveToFirst()) {
			do {
				NativeGridviewFieldDetail detail = new NativeGridviewFieldDetail();
				
				detail.Gridview_Module_Row_Linker_ID = row_linker_id;
				detail.fk_Gridview_Module_Field_ID = Application_PoweredBy.sqlLong(cursor,"fk_Gridview_Module_Field_ID");
				
				//may as well store the field information within this field detail object
				detail.fieldData = fieldsTreeMap.get(detail.fk_Gridview_Module_Field_ID);
				
				String data = Application_PoweredBy.sqlString(cursor,"Gridview_Module_Field_Detail_Data");
				if(data.length() > 0) {
					detail.Gridview_Module_Field_Detail_Data = data;
				}
				
				String saved_file = Application_PoweredBy.sqlString(cursor,"Gridview_Module_Field_Detail_Saved_File");
				if(saved_file.length() > 0) {
					detail.Gridview_Module_Field_Detail_Saved_File = saved_file;
				}
				
				detail.Gridview_Module_Field_Detail_Font_Size = Application_PoweredBy.sqlLong(cursor,"Gridview_Module_Field_Detail_Font_Size");
				detail.Gridview_Module_Field_Detail_Font_Weight = Application_PoweredBy.sqlLong(cursor,"Gridview_Module_Field_Detail_Font_Weight");
				
				String color = Application_PoweredBy.sqlString(cursor,"Gridview_Module_Field_Detail_Color");
				if(color.length() > 0) {
					detail.Gridview_Module_Field_Detail_Color = color;
				}
				
				details.add(detail);
				
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
		return details;
	}
	
	/**
	 * Queues one API call and returns its new row ID, or -1. Attempts, last attempt, success and
	 * the device-side ID are not supplied, so they take whatever defaults the table defines.
	 */
	public long saveApiPendingCall(String api_pending_id, long creation_date, String link, String region_id) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		
		values.put("API_Pending_ID", api_pending_id);
		values.put("API_Pending_Creation_Date", creation_date);
		values.put("API_Pending_Link", link);
		values.put("API_Pending_Region_ID", region_id);
		
		long newRowId = db.insert(
				"API_Pending",
				null,
				values);
		
		return newRowId;
	}
	
	public void updateApiAttempt(Long api_pending_droid_id, long last_attempt, Integer success) {
		// The attempt time is converted to an Integer through a string, and a value beyond int
		// range throws NumberFormatException to the caller.
		Integer lastAttemptInt = Integer.valueOf("" + last_attempt);
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Which row to update, based on the ID
		String selection = "API_Pending_Droid_ID = " + api_pending_droid_id;
		
		ContentValues values = new ContentValues();
		values.put("API_Pending_Last_Attempt", lastAttemptInt);
		// Only the last-attempt time and the success value change; the attempts counter is not
		// updated here.
		values.put("API_Pending_Success", success);
		
		db.update("API_Pending", values, selection, null);
	}
	
	/**
	 * Returns calls whose success is 0, oldest creation date first. A call updated with any other
	 * success value drops out of this list.
	 */
	public ArrayList<ApiPendingCall> getAllApiPendingRequiringAction() {
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		ArrayList<ApiPendingCall> calls = new ArrayList<ApiPendingCall>();
		
		String query = "SELECT * FROM API_Pending WHERE API_Pending_Success = 0 ORDER BY API_Pending_Creation_Date";
		Cursor cursor = db.rawQuery(query, new String[] {});
		if (cursor.moveToFirst()) {
			do {
				ApiPendingCall call = new ApiPendingCall();
				
				call.API_Pending_Droid_ID = Application_PoweredBy.sqlLong(cursor,"API_Pending_Droid_ID");
				
				String pending_id = Application_PoweredBy.sqlString(cursor,"API_Pending_ID");
				if(pending_id.length() > 0) {
					call.API_Pending_ID = pending_id;
				}
				
				call.API_Pending_Creation_Date = Application_PoweredBy.sqlLong(cursor,"API_Pending_Creation_Date");
				call.API_Pending_Attempts = Application_PoweredBy.sqlLong(cursor,"API_Pending_Attempts");
				call.API_Pending_Last_Attempt = Application_PoweredBy.sqlLong(cursor,"API_Pending_Last_Attempt");
				
				String link = Application_PoweredBy.sqlString(cursor,"API_Pending_Link");
				if(link.length() > 0) {
					call.API_Pending_Link = link;
				}
				
				call.API_Pending_Success = Application_PoweredBy.sqlInt(cursor,"API_Pending_Success");
				// The region ID is copied without the empty check used for other text columns, so
				// an empty value stays "".
				call.API_Pending_Region_ID = Application_PoweredBy.sqlString(cursor,"API_Pending_Region_ID");
				
				calls.add(call);
				
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
		return calls;
	}
	
	/**
	 * A null where clause deletes every row in API_Pending.
	 */
	public void clearAPIPendingTable() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("API_Pending", null, new String[] {});
	}
	
	/**
	 * Stores one encrypted text entry for a message in Files with extension "txt", and returns the
	 * new row ID or -1. msg_id is stored as text, and iv goes through string concatenation, so a
	 * null iv is stored as the text "null".
	 */
	public long saveNativeMessageCentreTextEncryption(long msg_id, String file_enc, String iv) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		
		values.put("File_Extension", "txt");
		values.put("msg_id", "" + msg_id);
		values.put("File_Enc", file_enc);
		values.put("iv", "" + iv);
		
		long newRowId = db.insert(
				"Files",
				null,
				values);
		
		return newRowId;
	}
	
	/**
	 * Binds each message ID to its own ? placeholder. Three IDs give "(?,?,?)" with a matching
	 * three-element argument array, so the IDs are never spliced into the SQL text.
	 */
	public ArrayList<NativeDatabaseFileModel> getAllFilesForMessageIDs(ArrayList<String> msg_ids) {
		
		String msg_idsStr = "(";
		String[] msg_idsArgs = new String[msg_ids.size()];
		for(int k=0;k<msg_ids.size();k++) {
			String msg_id = msg_ids.get(k);
			if(k != 0) {
				msg_idsStr += ",";
			}
			msg_idsStr += "?";
			msg_idsArgs[k] = String.valueOf(msg_id);
		}
		msg_idsStr += ")";
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		String query = "SELECT * FROM Files WHERE msg_id IN " + msg_idsStr;
		
		ArrayList<NativeDatabaseFileModel> files = new ArrayList<NativeDatabaseFileModel>();
		
		// An empty ID list gives "()" with no arguments.
		Cursor cursor = db.rawQuery(query, msg_idsArgs);
		if (cursor.moveToFirst()) {
			do {
				NativeDatabaseFileModel file = new NativeDatabaseFileModel();
				
				file.File_ID = Application_PoweredBy.sqlLong(cursor,"File_ID");
				
				String name = Application_PoweredBy.sqlString(cursor,"File_Name");
				if(name.length() > 0) {
					file.File_Name = name;
				}
				
				String extension = Application_PoweredBy.sqlString(cursor,"File_Extension");
				if(extension.length() > 0) {
					file.File_Extension = extension;
				}
				
				String enc = Application_PoweredBy.sqlString(cursor,"File_Enc");
				if(enc.length() > 0) {
					file.File_Enc = enc;
				}
				
				String path = Application_PoweredBy.sqlString(cursor,"File_Path");
				if(path.length() > 0) {
					file.File_Path = path;
				}
				
				String msg_id = Application_PoweredBy.sqlString(cursor,"msg_id");
				if(msg_id.length() > 0) {
					file.msg_id = msg_id;
				}
				
				String iv = Application_PoweredBy.sqlString(cursor,"iv");
				if(iv.length() > 0) {
					file.iv = iv;
				}
				
				String key = Application_PoweredBy.sqlString(cursor,"key");
				if(key.length() > 0) {
					file.key = key;
				}
				
				String key_owner = Application_PoweredBy.sqlString(cursor,"key_owner");
				if(key_owner.length() > 0) {
					file.key_owner = key_owner;
				}
				
				String created_at = Application_PoweredBy.sqlString(cursor,"created_at");
				if(created_at.length() > 0) {
					file.created_at = created_at;
				}
				
				files.add(file);
				
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
		return files;
	}
	
	/**
	 * Queues a file transfer and returns its row ID, or -1. Status is not supplied, so it takes
	 * the table's default, and getAllFileTransfersRequiringAction lists only rows whose status is
	 * 0.
	 */
	public long saveFileTransfer(long direction, String internal_path, String external_path, String rest_type, int native_module) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		
		values.put("File_Transfer_Direction", direction);
		values.put("File_Transfer_Internal_Path", internal_path);
		values.put("File_Transfer_External_Path", external_path);
		values.put("File_Transfer_REST_Type", rest_type);
		values.put("File_Transfer_Native_Module", native_module);
		
		long newRowId = db.insert(
				"File_Transfer",
				null,
				values);
		
		return newRowId;
	}
	
	/**
	 * Changes one transfer's status by ID. Any value other than 0 removes it from
	 * getAllFileTransfersRequiringAction.
	 */
	public void updateFileTransferStatus(Long file_transfer_id, Long status) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Which row to update, based on the ID
		String selection = "File_Transfer_ID = " + file_transfer_id;
		
		ContentValues values = new ContentValues();
		values.put("File_Transfer_Status", status);
		
		db.update("File_Transfer", values, selection, null);
	}
	
	public ArrayList<FileTransferDetails> getAllFileTransfersRequiringAction() {
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		ArrayList<FileTransferDetails> transfers = new ArrayList<FileTransferDetails>();
		
		// Rows are returned in cursor order because no ORDER BY is given.
		String query = "SELECT * FROM File_Transfer WHERE File_Transfer_Status = 0";
		Cursor cursor = db.rawQuery(query, new String[] {});
		if (cursor.moveToFirst()) {
			do {
				FileTransferDetails transfer = new FileTransferDetails();
				
				transfer.File_Transfer_ID = Application_PoweredBy.sqlLong(cursor,"File_Transfer_ID");
				transfer.File_Transfer_Direction = Application_PoweredBy.sqlLong(cursor,"File_Transfer_Direction");
				transfer.File_Transfer_Native_Module = Application_PoweredBy.sqlLong(cursor,"File_Transfer_Native_Module");
				transfer.File_Transfer_Status = Application_PoweredBy.sqlLong(cursor,"File_Transfer_Status");
				
				String internal_path = Application_PoweredBy.sqlString(cursor,"File_Transfer_Internal_Path");
				if(internal_path.length() > 0) {
					// Empty paths are set to "" explicitly, so callers never see the model's
					// starting value for these two fields.
					transfer.File_Transfer_Internal_Path = internal_path;
				}else {
					transfer.File_Transfer_Internal_Path = "";
				}
				
				String external_path = Application_PoweredBy.sqlString(cursor,"File_Transfer_External_Path");
				if(external_path.length() > 0) {
					transfer.File_Transfer_External_Path = external_path;
				}else {
					transfer.File_Transfer_External_Path = "";
				}
				
				transfer.File_Transfer_REST_Type = Application_PoweredBy.sqlString(cursor,"File_Transfer_REST_Type");
				
				transfers.add(transfer);
				
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
		return transfers;
	}
	
	/**
	 * Orders location rows by orderValue, either as integers or as case-sensitive strings. Rows
	 * sort ascending unless the direction is "D".
	 */
	public class fieldOrderByComparator implements Comparator<LocationListRow> {

		private LocationListModule mModule;
		
		public fieldOrderByComparator(LocationListModule module) {
			mModule = module;
		}
		
	    @Override
	    public int compare(LocationListRow row1, LocationListRow row2)
	    {
	    	// Type and direction are read from row2 only. Every row from one getLocationListRows
	    	// call carries the same values, so either row gives the same answer.
	    	boolean sortAsInteger = false;
	    	boolean isDesc = false;
	    	if(row2 != null) {
	    		//we don't care which row
	    		sortAsInteger = row2.orderValueType.equalsIgnoreCase("integer");
	    		// Direction "D" or "d" means descending; any other value, including "A" or "",
	    		// sorts ascending.
	    		if(row2.orderDirection.equalsIgnoreCase("D")) {
	    			isDesc = true;
	    		}
	    	}
	    	
	    	// Integer mode compares numbers, so "9" sorts before "10". Text mode would put "10"
	    	// first, because '1' is less than '9'.
	    	if(sortAsInteger) {
	    		Integer iRow1 = 0;
	    		Integer iRow2 = 0;
	    		
	    		// Each value is parsed on its own, and one that fails to parse counts as 0. So "abc"
	    		// against "7" compares as 0 against 7, whichever row comes first. A null orderValue
	    		// lands here too, since Integer.valueOf(null) throws NumberFormatException.
	    		try {
		    		if(row1 != null) {				    		
		    			iRow1 = Integer.valueOf(row1.orderValue);
		    		}
		    	}catch(NumberFormatException e) {
		    		//values that are not numbers are compared as zero
		    	}
		    	try {
		    		if(row2 != null) {
		    			iRow2 = Integer.valueOf(row2.orderValue);
		    		}
		    	}catch(NumberFormatException e) {
		    		//values that are not numbers are compared as zero
		    	}
	    		
	    		// Descending simply swaps the operands, so 7 against 3 returns a negative value
	    		// and 7 comes first.
	    		if(isDesc) {
		    		return iRow2.compareTo(iRow1);
		    	}else {
		    		return iRow1.compareTo(iRow2);
		    	}
	    	}else {	    		
	    		if(isDesc) {
		    		// String compareTo is case-sensitive by UTF-16 code, so "Zebra" sorts before
		    		// "apple" in ascending order.
		    		return row2.orderValue.compareTo(row1.orderValue);
		    	}else {
		    		return row1.orderValue.compareTo(row2.orderValue);
		    	}
	    	}		    	
	    }	    	
	}
}
