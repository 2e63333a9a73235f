/*
 * Stores devices, users and the links between them in a local SQLite database through
 * SQLiteOpenHelper, which creates the three tables on first open and drops and recreates them on a
 * schema version upgrade. Callers hand in DeviceVO and UserVO objects. Their fields are copied
 * into ContentValues for inserts and updates, and read back column by column from cursors, where
 * integer flag columns greater than zero become booleans. The allowed_users table pairs a deviceId
 * with a userId and is the only link between the other two tables; deleting a user clears its
 * pairs, deleting a device does not. Read methods return null or 0 after a caught exception,
 * insert methods let SQLException reach the caller, and each update and delete ends by closing the
 * handle or passing it to DBUtil.closeQuietly.
 */
package com.zaldania.mobile.sqlite.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.DBConstants;
import com.zaldania.mobile.common.PermissionCodes;
import com.zaldania.mobile.util.DBUtil;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.vo.DeviceVO;
import com.zaldania.mobile.vo.UserVO;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * Class simple name used as the log tag in every Logger call below.
	 */
	private static final String CNAME = DatabaseHelper.class.getSimpleName();

    // Database Version
    private static final int DATABASE_VERSION = DBConstants.DB_VERSION;

    // Database Name
    private static final String DATABASE_NAME = "com.zaldania.mobile";

    // Table Names
    private static final String TABLE_DEVICES = "devices";
    private static final String TABLE_USERS = "users";
    /**
     * Link table: each row pairs one deviceId with one userId under its own autoincrement id, so
     * nothing in the schema stops the same pair from being stored twice.
     */
    private static final String TABLE_ALLOWED_USERS = "allowed_users";

    // Common column names
    private static final String KEY_DEVICE_ID = "deviceId";
    /**
     * These shared names are the allowed_users columns; they hold the same strings as
     * KEY_DEVICES_ID and KEY_USERS_ID, so a link row's values name the primary keys of the devices
     * and users tables.
     */
    private static final String KEY_USER_ID = "userId";

    // DEVICES Table - column names   
    private static final String KEY_DEVICES_ID = "deviceId";    
    private static final String KEY_DEVICES_DESC = "description";   
    private static final String KEY_DEVICES_TIME_ZONE = "deviceTimeZone";
    private static final String KEY_DEVICES_HEADLESS = "headless";
    private static final String KEY_DEVICES_ONLINE = "online";
    /**
     * Headless, online and restriction are stored as INTEGER and read back as true when greater
     * than zero; CREATE_TABLE_DEVICE makes deviceId the INTEGER PRIMARY KEY, which in SQLite is an
     * alias for the rowid.
     */
    private static final String KEY_DEVICES_RESTRICTION = "restriction";    
    // Table Create Statements
    // devices table create statement
    private static final String CREATE_TABLE_DEVICE =   
    		"CREATE TABLE IF NOT EXISTS " + TABLE_DEVICES + "("
    				+ KEY_DEVICES_ID + " INTEGER PRIMARY KEY,"   
    				+ KEY_DEVICES_DESC + " TEXT,"
    				+ KEY_DEVICES_TIME_ZONE + " TEXT,"   
    				+ KEY_DEVICES_HEADLESS + " INTEGER,"
    				+ KEY_DEVICES_ONLINE + " INTEGER,"   
    				+ KEY_DEVICES_RESTRICTION + " INTEGER" + ")";

    // USERS Table - column names   
    private static final String KEY_USERS_ID = "userId";    
    /**
     * Every flag column in the users table, from passwordRequired through advancedBrowser, is an
     * INTEGER read back as true when greater than zero; age, profileId and avatarResourceId are
     * plain integers.
     */
    private static final String KEY_USERS_PASSWORD_REQUIRED = "passwordRequired";   
    private static final String KEY_USERS_EMAIL = "email";
    private static final String KEY_USERS_FIRST_NAME = "firstName";
    private static final String KEY_USERS_LAST_NAME = "lastName";   
    private static final String KEY_USERS_AGE = "age";
    private static final String KEY_USERS_LOCALE = "locale";
    private static final String KEY_USERS_PROFILE_ID = "profileId";   
    private static final String KEY_USERS_AVATAR_RESOURCE_ID = "avatarResourceId";
    private static final String KEY_USERS_ADMIN = "admin";
    private static final String KEY_USERS_FULL_NAME = "fullName";    
    private static final String KEY_USERS_HEADLESS_DEFAULT_USER = "headlessDefaultUser";
    private static final String KEY_USERS_SUPER_USER = "superUser";
    private static final String KEY_USERS_MCA_ACCESS = "mcaAccess";
    private static final String KEY_USERS_WAC_ACCESS = "wacAccess";   
    private static final String KEY_USERS_WAC_RESTRICTION = "wacRestriction";
    /**
     * The column string is advancedBrowser while the constant carries the WAC prefix;
     * CREATE_TABLE_USER keys rows on userId as INTEGER PRIMARY KEY, so it too aliases the rowid.
     */
    private static final String KEY_USERS_WAC_ADVANCED_BROWSER = "advancedBrowser";
    // Table Create Statements
    // USERS table create statement
    private static final String CREATE_TABLE_USER =   
    		"CREATE TABLE IF NOT EXISTS " + TABLE_USERS + "("
    				+ KEY_USERS_ID + " INTEGER PRIMARY KEY,"   
    				+ KEY_USERS_PASSWORD_REQUIRED + " INTEGER,"
    				+ KEY_USERS_EMAIL + " TEXT,"   
    				+ KEY_USERS_FIRST_NAME + " TEXT,"
    				+ KEY_USERS_LAST_NAME + " TEXT,"
    				+ KEY_USERS_AGE + " INTEGER,"                            
    				+ KEY_USERS_LOCALE + " TEXT,"   
    				+ KEY_USERS_PROFILE_ID + " INTEGER,"
    				+ KEY_USERS_AVATAR_RESOURCE_ID + " INTEGER,"   
    				+ KEY_USERS_ADMIN + " INTEGER,"
    				+ KEY_USERS_FULL_NAME + " TEXT,"
    				+ KEY_USERS_HEADLESS_DEFAULT_USER + " INTEGER,"   
    				+ KEY_USERS_SUPER_USER + " INTEGER,"
    				+ KEY_USERS_MCA_ACCESS + " INTEGER,"   
    				+ KEY_USERS_WAC_ACCESS + " INTEGER,"
    				+ KEY_USERS_WAC_RESTRICTION + " INTEGER,"   
    				+ KEY_USERS_WAC_ADVANCED_BROWSER + " INTEGER" + ")";
    
    // ALLOWED_USERS Table - column names    
    private static final String KEY_ALLOWED_USERS_ID = "id";    
    // ALLOWED_USERS table create statement
    private static final String CREATE_TABLE_ALLOWED_USER =   
    		"CREATE TABLE IF NOT EXISTS " + TABLE_ALLOWED_USERS + "("
    				+ KEY_ALLOWED_USERS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"   
    				+ KEY_DEVICE_ID + " INTEGER,"
    				+ KEY_USER_ID + " INTEGER" + ")";
    
	/**
	 * Passes a null CursorFactory so default cursors are used; SQLiteOpenHelper opens the database
	 * file lazily on the first getReadableDatabase or getWritableDatabase call, not here.
	 */
	public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    
    // Called when the database is created for the first time. 
    // This is where the creation of tables and the initial population of the tables should happen.
    @Override
    public void onCreate(SQLiteDatabase db) {
    	// Each CREATE statement uses IF NOT EXISTS, so rerunning this from onUpgrade after the
    	// drops raises no error; the tables declare no foreign keys, so their creation order
    	// carries no dependency.
    	db.execSQL(CREATE_TABLE_DEVICE);
        db.execSQL(CREATE_TABLE_USER);
        db.execSQL(CREATE_TABLE_ALLOWED_USER);
    }

    
    // Called when the database needs to be upgraded. 
    // The implementation should use this method to drop tables, add tables, or do anything else it needs to upgrade to the new schema version.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Every upgrade lands here with no per-version migration: going from version 2 to 3, for
    	// example, drops all three tables, losing every device, user and link, and onCreate then
    	// builds empty ones. The log line is written only when Constants.DEBUG is set.
    	if(Constants.DEBUG) Logger.d(CNAME, "upgrading database from version " + oldVersion + " to "+ newVersion + ", which will destroy all old data");
        // on upgrade drop older tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALLOWED_USERS);
        // create new tables
        onCreate(db);
    }
    

    // ------------------------ "DEVICES" table methods ----------------//
    /**
     * Creating a device
     */
    public long createDevice(DeviceVO device) {
        // The caller supplies deviceId itself; because it aliases the rowid, the value
        // insertOrThrow returns equals that id, so a device with deviceId 12 yields 12. A second
        // insert with the same id breaks the primary key and insertOrThrow throws SQLException,
        // which is not caught here.
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_DEVICES_ID, device.deviceId);
        values.put(KEY_DEVICES_DESC, device.name);
        values.put(KEY_DEVICES_TIME_ZONE, device.timeZone);
        // Boolean fields are put as Boolean values, which Android stores as 1 or 0, matching the
        // greater-than-zero checks in getDevice and getAllDevices.
        values.put(KEY_DEVICES_HEADLESS, device.headless);
        values.put(KEY_DEVICES_ONLINE, device.online);
        values.put(KEY_DEVICES_RESTRICTION, device.restrictions);
        // insert row
        long device_id = db.insertOrThrow(TABLE_DEVICES, null, values);
        return device_id;
    }

 
    /**
     * get single device
     */
    public DeviceVO getDevice(long deviceId) {
        SQLiteDatabase db = this.getReadableDatabase();
 
        // The id is concatenated into the SQL as a quoted literal; since deviceId has INTEGER
        // affinity, SQLite converts text such as '12' to the number 12 before comparing, so the
        // row is still found.
        String selectQuery = "SELECT * FROM " + TABLE_DEVICES + " WHERE "
                + KEY_DEVICES_ID + " = '" + deviceId + "'";
 
        // The query text is logged at error level, and only in debug builds.
        if(Constants.DEBUG) Logger.e(CNAME, selectQuery);
 
        Cursor c = null;
        try {
        	c = db.rawQuery(selectQuery, null);
	        if (c == null) 
	            return null;
	        
	        // The result of moveToFirst is not checked: when no row matches, the first getInt
	        // below throws, the catch logs it, and the method ends by returning null, the same
	        // result as for any other failure.
	        c.moveToFirst();   
	        DeviceVO td = new DeviceVO();
	        
			// getColumnIndex looks up each column by name, so the mapping does not depend on the
			// column order returned by SELECT *.
			td.deviceId = c.getInt(c.getColumnIndex(KEY_DEVICES_ID));
			td.name = c.getString(c.getColumnIndex(KEY_DEVICES_DESC));
			td.timeZone= c.getString(c.getColumnIndex(KEY_DEVICES_TIME_ZONE));
			// The greater-than-zero test turns the stored 1 or 0 back into a boolean; any positive
			// integer also reads as true.
			td.headless = c.getInt(c.getColumnIndex(KEY_DEVICES_HEADLESS))>0;
			td.online = c.getInt(c.getColumnIndex(KEY_DEVICES_ONLINE))>0;	
			td.restrictions = c.getInt(c.getColumnIndex(KEY_DEVICES_RESTRICTION))>0;	
			
			return td;
			
        } catch (Exception e) {
        	if(Constants.DEBUG) Logger.e(CNAME, ExceptionUtil.exception(e));
        } finally {
        	// The cursor goes to DBUtil.closeQuietly on every path, including the early returns,
        	// because finally runs after a return.
        	DBUtil.closeQuietly(c);
        }
        
        return null;
    }

 
    /**
     * get list of devices
     */
    public List<DeviceVO> getAllDevices() {
    	List<DeviceVO> dVOList = new ArrayList<DeviceVO>();
    	// Rows are ordered by description ignoring case, so 'alpha', 'Beta', 'gamma' come out in
    	// that order rather than 'Beta' first as binary ordering would put it.
    	String selectQuery = "SELECT * FROM " + TABLE_DEVICES + " ORDER BY "+
    							KEY_DEVICES_DESC + " COLLATE NOCASE";
 
    	if(Constants.DEBUG) Logger.e(CNAME, selectQuery);
 
        SQLiteDatabase db = this.getReadableDatabase();
        
        Cursor c = null;
        try{
        	c = db.rawQuery(selectQuery, null);
			// looping through all rows and adding to list
			if (c.moveToFirst()) {
			    // The do-while runs only after moveToFirst has confirmed at least one row, so an
			    // empty table yields an empty list, not null.
			    do {
			    	DeviceVO dVO = new DeviceVO();
			    	dVO.deviceId = c.getInt(c.getColumnIndex(KEY_DEVICES_ID));
			    	dVO.name = c.getString(c.getColumnIndex(KEY_DEVICES_DESC));
			    	dVO.timeZone= c.getString(c.getColumnIndex(KEY_DEVICES_TIME_ZONE));
			    	dVO.headless = c.getInt(c.getColumnIndex(KEY_DEVICES_HEADLESS))>0;
			    	dVO.online = c.getInt(c.getColumnIndex(KEY_DEVICES_ONLINE))>0;	
			    	dVO.restrictions = c.getInt(c.getColumnIndex(KEY_DEVICES_RESTRICTION))>0;	
			        
			    	dVOList.add(dVO);
			    } while (c.moveToNext());
			}
        }catch(Exception e){
        	if(Constants.DEBUG) Logger.e(CNAME, ExceptionUtil.exception(e));
        	// On an exception the partly filled list is discarded and null is returned, so callers
        	// must tell null (failure) apart from an empty list (no devices).
        	return null;
        } finally {
        	DBUtil.closeQuietly(c);
        }
        
        return dVOList;
    }

 
    /**
     * Getting devices Count
     */
    public int getDeviceCount() {    	
    	// Selects every row and takes the cursor's getCount as the number of devices.
    	String countQuery = "SELECT * FROM " + TABLE_DEVICES;
        SQLiteDatabase db = this.getReadableDatabase();
        
        Cursor c = null;
        try {
        	c = db.rawQuery(countQuery, null);
			int count = c.getCount();
			return count;        
        } catch (Exception e) {
        	if(Constants.DEBUG) Logger.e(CNAME, ExceptionUtil.exception(e));
        } finally {
        	DBUtil.closeQuietly(c);
        }
        
        // Reached only after a caught exception, so a failure returns 0 and looks the same as an
        // empty table.
        return 0;
    }
    
    
    /*
     * Updating restriction
     */
    public int updateDeviceRestriction(String deviceId, boolean bRestriction) {    	
    	// deviceId arrives as a String, unlike the long used by getDevice and deleteDevice; it is
    	// bound as the ? argument, and the INTEGER affinity of the column converts numeric text
    	// such as '12' for the comparison.
    	SQLiteDatabase db = this.getWritableDatabase();    	     	
    	ContentValues values = new ContentValues();
    	values.put(KEY_DEVICES_RESTRICTION, bRestriction);
    	
    	try {    		
	    	// updating row
	    	int result = db.update(TABLE_DEVICES, values, KEY_DEVICES_ID + " = ?",
	    			new String[] { String.valueOf(deviceId) });    	
	    	if(Constants.DEBUG) Logger.d(CNAME, "update result = " + result);
	    	// The result is the number of rows changed: 1 when the device exists, 0 when it does
	    	// not; 0 is also returned after a caught exception.
	    	return result;
    	
    	} catch (Exception e) {
    		if(Constants.DEBUG) Logger.e(CNAME, ExceptionUtil.exception(e));
    	} finally {
			// The writable handle goes to DBUtil.closeQuietly after the update; if it is closed
			// there, SQLiteOpenHelper opens a new handle on the next getWritableDatabase or
			// getReadableDatabase call.
			DBUtil.closeQuietly(db);
        }
    	return 0;
    }
 
 
    /**
     * Deleting a device
     */
    public void deleteDevice(long device_id) {
        // Only the devices row is removed; allowed_users rows with the same deviceId stay until
        // deleteAllAllowedUseronDevice is called with that id, unlike deleteUser, which clears its
        // links itself.
        SQLiteDatabase db = this.getWritableDatabase();
        
        try {
        	int result = db.delete(TABLE_DEVICES, KEY_DEVICES_ID + " = ?",
                new String[] { String.valueOf(device_id) });
        	if(Constants.DEBUG) Logger.d(CNAME, "delete result = " + result);
        } catch (Exception e) {
			if(Constants.DEBUG) Logger.e(CNAME, ExceptionUtil.exception(e));
        } finally {
        	DBUtil.closeQuietly(db);
        }
    }
    
    
    /**
     * Deleting all devices
     */
    public void deleteAllDevices() {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
	    	// A null where clause removes every row of devices; allowed_users is left as it is,
	    	// and the deleted count is logged in debug builds.
	    	int result = db.delete(TABLE_DEVICES, null, null);
	    	if(Constants.DEBUG) Logger.d(CNAME, "delete result = " + result);
        } catch (Exception e) {
            if(Constants.DEBUG) Logger.e(CNAME, ExceptionUtil.exception(e));
        } finally {
         	DBUtil.closeQuietly(db);
        }
	}


    // ------------------------ "USERS" table methods ----------------//
    /**
     * Creating a user
     */
    public long createUser(UserVO user) {
        // As with devices, userId is supplied by the caller and becomes the rowid, so the returned
        // value equals user.userId; a duplicate id makes insertOrThrow throw SQLException, which
        // reaches the caller.
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_USERS_ID, user.userId);
        values.put(KEY_USERS_PASSWORD_REQUIRED, user.passwordRequired);
        values.put(KEY_USERS_EMAIL, user.email);
        values.put(KEY_USERS_FIRST_NAME, user.firstName);
        values.put(KEY_USERS_LAST_NAME, user.lastName);
        values.put(KEY_USERS_AGE, user.age);                            
        values.put(KEY_USERS_LOCALE, user.locale);
        values.put(KEY_USERS_PROFILE_ID, user.profileId);
        values.put(KEY_USERS_AVATAR_RESOURCE_ID, user.avatarResourceId);
        values.put(KEY_USERS_ADMIN, user.admin);
        values.put(KEY_USERS_FULL_NAME, user.fullName);
        values.put(KEY_USERS_HEADLESS_DEFAULT_USER, user.headlessDefaultUser);
        // The b-prefixed flags are stored as 1 or 0 and restored with the greater-than-zero test
        // in getAllUsers and getUser.
        values.put(KEY_USERS_SUPER_USER, user.bSuperUser);
        values.put(KEY_USERS_MCA_ACCESS, user.bMcaAccess);
        values.put(KEY_USERS_WAC_ACCESS, user.bWacAccess);
        values.put(KEY_USERS_WAC_RESTRICTION, user.bWacRestrictions);
        values.put(KEY_USERS_WAC_ADVANCED_BROWSER, user.bAdvancedBrowser);
        
        // insert row
        long user_id = db.insertOrThrow(TABLE_USERS, null, values);
        return user_id;
    }
    
    /**
     * get list of users
     */
    public List<UserVO> getAllUsers() {
        // Users are listed by first name ignoring case; users with equal first names come back in
        // an order this query does not fix.
        String selectQuery = "SELECT * FROM " + TABLE_USERS + " ORDER BY "+
				KEY_USERS_FIRST_NAME + " COLLATE NOCASE";
    	List<UserVO> uVOList = new ArrayList<UserVO>();

        if(Constants.DEBUG) Logger.e(CNAME, selectQuery);
 
        SQLiteDatabase db = this.getReadableDatabase();
        
        Cursor c = null;
        try {
        	c = db.rawQuery(selectQuery, null);
			// looping through all rows and adding to list
			if (c.moveToFirst()) {
			    do {
			    	UserVO uVO = new UserVO();
			    	uVO.userId = c.getInt(c.getColumnIndex(KEY_USERS_ID));
			    	uVO.passwordRequired = c.getInt(c.getColumnIndex(KEY_USERS_PASSWORD_REQUIRED))>0;                      
			        uVO.email = c.getString(c.getColumnIndex(KEY_USERS_EMAIL));
			        uVO.firstName = c.getString(c.getColumnIndex(KEY_USERS_FIRST_NAME));
			        uVO.lastName = c.getString(c.getColumnIndex(KEY_USERS_LAST_NAME));
			        uVO.age = c.getInt(c.getColumnIndex(KEY_USERS_AGE));            
			        uVO.locale = c.getString(c.getColumnIndex(KEY_USERS_LOCALE));
			        uVO.profileId = c.getInt(c.getColumnIndex(KEY_USERS_PROFILE_ID));
			        uVO.avatarResourceId = c.getInt(c.getColumnIndex(KEY_USERS_AVATAR_RESOURCE_ID)); 
			        uVO.admin = c.getInt(c.getColumnIndex(KEY_USERS_ADMIN))>0;
			        uVO.fullName = c.getString(c.getColumnIndex(KEY_USERS_FULL_NAME));  
			        uVO.headlessDefaultUser = c.getInt(c.getColumnIndex(KEY_USERS_HEADLESS_DEFAULT_USER))>0;
			        uVO.bSuperUser = c.getInt(c.getColumnIndex(KEY_USERS_SUPER_USER))>0;
			        uVO.bMcaAccess = c.getInt(c.getColumnIndex(KEY_USERS_MCA_ACCESS))>0;
			        uVO.bWacAccess = c.getInt(c.getColumnIndex(KEY_USERS_WAC_ACCESS))>0;
			        uVO.bWacRestrictions = c.getInt(c.getColumnIndex(KEY_USERS_WAC_RESTRICTION))>0;
			        uVO.bAdvancedBrowser = c.getInt(c.getColumnIndex(KEY_USERS_WAC_ADVANCED_BROWSER))>0;
			        
			        uVOList.add(uVO);
			    } while (c.moveToNext());
			}
        } catch (Exception e) {
        	if(Constants.DEBUG) Logger.e(CNAME, ExceptionUtil.exception(e));
        	// Returns null after a failure and an empty list when the table has no rows.
        	return null;
        } finally {
        	DBUtil.closeQuietly(c);
        }
		
		return uVOList;
    }

  
    /**
     * get single user
     */
    public UserVO getUser(long userId) {
        SQLiteDatabase db = this.getReadableDatabase();
 
        // Built the same way as in getDevice; the quoted id is converted to a number for the
        // comparison by the column's INTEGER affinity.
        String selectQuery = "SELECT * FROM " + TABLE_USERS + " WHERE "
                + KEY_USERS_ID + " = '" + userId + "'";
 
        if(Constants.DEBUG) Logger.e(CNAME, selectQuery);
 
        Cursor c = null;
        try {
        	c = db.rawQuery(selectQuery, null);
	        if (c == null) 
	            return null;
	        
	        c.moveToFirst();   
			// Unlike getDevice, the row count is checked before reading, so a missing user skips
			// the mapping without an exception and falls through to the null return below.
			if(c.getCount() > 0) {
				
				UserVO uVO = new UserVO();
		    	uVO.userId = c.getInt(c.getColumnIndex(KEY_USERS_ID));
		    	uVO.passwordRequired = c.getInt(c.getColumnIndex(KEY_USERS_PASSWORD_REQUIRED))>0;                      
		        uVO.email = c.getString(c.getColumnIndex(KEY_USERS_EMAIL));
		        uVO.firstName = c.getString(c.getColumnIndex(KEY_USERS_FIRST_NAME));
		        uVO.lastName = c.getString(c.getColumnIndex(KEY_USERS_LAST_NAME));
		        uVO.age = c.getInt(c.getColumnIndex(KEY_USERS_AGE));            
		        uVO.locale = c.getString(c.getColumnIndex(KEY_USERS_LOCALE));
		        uVO.profileId = c.getInt(c.getColumnIndex(KEY_USERS_PROFILE_ID));
		        uVO.avatarResourceId = c.getInt(c.getColumnIndex(KEY_USERS_AVATAR_RESOURCE_ID)); 
		        uVO.admin = c.getInt(c.getColumnIndex(KEY_USERS_ADMIN))>0;
		        uVO.fullName = c.getString(c.getColumnIndex(KEY_USERS_FULL_NAME));  
		        uVO.headlessDefaultUser = c.getInt(c.getColumnIndex(KEY_USERS_HEADLESS_DEFAULT_USER))>0;
		        uVO.bSuperUser = c.getInt(c.getColumnIndex(KEY_USERS_SUPER_USER))>0;
		        uVO.bMcaAccess = c.getInt(c.getColumnIndex(KEY_USERS_MCA_ACCESS))>0;
		        uVO.bWacAccess = c.getInt(c.getColumnIndex(KEY_USERS_WAC_ACCESS))>0;
		        uVO.bWacRestrictions = c.getInt(c.getColumnIndex(KEY_USERS_WAC_RESTRICTION))>0;
		        uVO.bAdvancedBrowser = c.getInt(c.getColumnIndex(KEY_USERS_WAC_ADVANCED_BROWSER))>0;				        

				return uVO;
			}
        } catch (Exception e) {
            if(Constants.DEBUG) Logger.e(CNAME, ExceptionUtil.exception(e));
        } finally {
        	DBUtil.closeQuietly(c);
        }
        
        // This line logs whether or not Constants.DEBUG is set, both for a missing user and after
        // a caught exception.
        Logger.e(CNAME, "getUserVO null return, userId : "+userId);
        return null;
    }

 
    /**
     * Getting Users Count
     */
    public int getUserCount() {    	
    	// Same row-fetching count as getDeviceCount, returning 0 after a failure.
    	String countQuery = "SELECT * FROM " + TABLE_USERS;
        SQLiteDatabase db = this.getReadableDatabase();
        
        Cursor c = null;
        try{
        	c = db.rawQuery(countQuery, null);
			int count = c.getCount();
			return count;
         
        }catch(Exception e) {
        	if(Constants.DEBUG) Logger.e(CNAME, ExceptionUtil.exception(e));
        } finally {
        	DBUtil.closeQuietly(c);
        }
        
        return 0;
    }
    
    
    /*
     * Updating a user
     */
    public int updateUser(UserVO user) {    	
    	// Rewrites every column from the UserVO, including userId with its current value, so any
    	// field the caller left unfilled overwrites the stored value with whatever the object
    	// holds; the row is located by user.userId.
    	SQLiteDatabase db = this.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	values.put(KEY_USERS_ID, user.userId);
        values.put(KEY_USERS_PASSWORD_REQUIRED, user.passwordRequired);
        values.put(KEY_USERS_EMAIL, user.email);
        values.put(KEY_USERS_FIRST_NAME, user.firstName); 
        values.put(KEY_USERS_LAST_NAME, user.lastName);
        values.put(KEY_USERS_AGE, user.age);                            
        values.put(KEY_USERS_LOCALE, user.locale);
        values.put(KEY_USERS_PROFILE_ID, user.profileId);
        values.put(KEY_USERS_AVATAR_RESOURCE_ID, user.avatarResourceId);
        values.put(KEY_USERS_ADMIN, user.admin);
        values.put(KEY_USERS_FULL_NAME, user.fullName);
        values.put(KEY_USERS_HEADLESS_DEFAULT_USER, user.headlessDefaultUser);
        values.put(KEY_USERS_SUPER_USER, user.bSuperUser);
        values.put(KEY_USERS_MCA_ACCESS, user.bMcaAccess);
        values.put(KEY_USERS_WAC_ACCESS, user.bWacAccess);
        values.put(KEY_USERS_WAC_RESTRICTION, user.bWacRestrictions);
        values.put(KEY_USERS_WAC_ADVANCED_BROWSER, user.bAdvancedBrowser);
    	
        try {
        	 // updating row
	    	int result = db.update(TABLE_USERS, values, KEY_USERS_ID + " = ?",
	          new String[] { String.valueOf(user.userId) });
	    	if(Constants.DEBUG) Logger.d(CNAME, "update result = " + result);
	    	// Returns 1 when the user row exists and 0 when it does not or the update fails.
	    	return result; 
        	
        }catch (Exception e) {
			if(Constants.DEBUG) Logger.e(CNAME, ExceptionUtil.exception(e));;
		}finally{
			if(db != null){
				// Closes the handle directly after the update; SQLiteOpenHelper opens a new one on
				// the next getWritableDatabase or getReadableDatabase call.
				db.close();
			}
		}
    	return 0;
    }
    
    
    /*
     * Updating User's email
     */
    public int updateUserEmail(int userId, String email) {    	
    	SQLiteDatabase db = this.getWritableDatabase();
    	ContentValues values = new ContentValues();            
        // Only the email column is set, so the rest of the row keeps its stored values.
        values.put(KEY_USERS_EMAIL, email);
    	
        try {
        	 // updating row
	    	int result = db.update(TABLE_USERS, values, KEY_USERS_ID + " = ?",
	          new String[] { String.valueOf(userId) });
	    	if(Constants.DEBUG) Logger.d(CNAME, "update result = " + result);
	    	return result; 
        	
        }catch (Exception e) {
			if(Constants.DEBUG) Logger.e(CNAME, ExceptionUtil.exception(e));;
		}finally{
			if(db != null){
				db.close();
			}
		}
    	return 0;
    }
    
    
    /*
     * Updating User's permission
     */
    public int updateUserPermission(int userId, PermissionCodes code, boolean value) {    	
    	SQLiteDatabase db = this.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	// At most one column is set: MCA_ACCESS with true, for example, puts mcaAccess = 1 and
    	// leaves the other three flags unchanged.
    	if(code == PermissionCodes.MCA_ACCESS){
    		values.put(KEY_USERS_MCA_ACCESS, value);
        }
    	if(code == PermissionCodes.WAC_ACCESS){
        	values.put(KEY_USERS_WAC_ACCESS, value);
        }
        if(code == PermissionCodes.WAC_RESTICTION){
        	values.put(KEY_USERS_WAC_RESTRICTION, value);
        }
        if(code == PermissionCodes.ADVANCED_BROWSER){
        	values.put(KEY_USERS_WAC_ADVANCED_BROWSER, value);
        }
    	
    	// If code is null or none of the four listed codes, values stays empty;
    	// SQLiteDatabase.update rejects an empty value set with an exception, so the catch runs
    	// and 0 is returned.
    	try {
    		 // updating row
	    	int result = db.update(TABLE_USERS, values, KEY_USERS_ID + " = ?",
	          new String[] { String.valueOf(userId) });
	    	if(Constants.DEBUG) Logger.d(CNAME, "update result = " + result);
	    	return result; 
    	}catch (Exception e) {
			if(Constants.DEBUG) Logger.e(CNAME, ExceptionUtil.exception(e));;
		}finally{
			if(db != null){
				db.close();
			}
		}
    	return 0;
    }
 
    /**
     * Deleting a user
     */
    public void deleteUser(UserVO user) {
    	// Delegates to the id overload, so the user's link rows are removed as well.
    	deleteUser(user.userId);    	
    }
    
    public void deleteUser(long user_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        
        try {
        	// Link rows for the user go first and the users row second; each delete commits on its
        	// own, so if the second fails the links are already gone while the user row remains.
        	int result = db.delete(TABLE_ALLOWED_USERS, KEY_USER_ID + " = ?",
                    new String[] { String.valueOf(user_id) });     
            if(Constants.DEBUG) Logger.d(CNAME, "delete result = " + result);
        	
            result = db.delete(TABLE_USERS, KEY_USERS_ID + " = ?",
                    new String[] { String.valueOf(user_id) });   
            if(Constants.DEBUG) Logger.d(CNAME, "delete result = " + result);

        } catch (Exception e) {
            if(Constants.DEBUG) Logger.e(CNAME, ExceptionUtil.exception(e));
        } finally {
        	DBUtil.closeQuietly(db);
        }
    }
    

    /**
     * Deleting all users
     */
    public void deleteAllUsers() {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
	    	// Clears the users table only; allowed_users rows keep their userId values unless
	    	// deleteAllAllowedUsers is also called.
	    	int result = db.delete(TABLE_USERS, null, null);
	    	if(Constants.DEBUG) Logger.d(CNAME, "delete result = " + result);
        } catch (Exception e) {
			if(Constants.DEBUG) Logger.e(CNAME, ExceptionUtil.exception(e));
        } finally {
         	DBUtil.closeQuietly(db);
        }
	}
    

    // ------------------------ "ALLOWED_USERS" table methods ----------------//
    /**
     * Creating allowed user
     */
    public long createAllowedUser(long device_id, long user_id) {
        // Nothing checks that the device and user rows exist or that the pair is new; each call
        // adds a row, and the returned value is its autoincrement id, not either argument. Insert
        // errors reach the caller.
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_DEVICE_ID, device_id);
        values.put(KEY_USER_ID, user_id);
 
        // insert row
        long allowed_id = db.insertOrThrow(TABLE_ALLOWED_USERS, null, values);
        return allowed_id;
    }

    /**
     * Getting allowed Count
     */
    public int getAllowedCount() {    	
    	// Counts link rows with duplicates included: two calls of createAllowedUser(5, 1) count as
    	// 2.
    	String countQuery = "SELECT * FROM " + TABLE_ALLOWED_USERS;
        SQLiteDatabase db = this.getReadableDatabase();
         
        Cursor c = null;
        try {
        	c = db.rawQuery(countQuery, null);
			int count = c.getCount();
			return count;
         
        } catch (Exception e) {
        	if(Constants.DEBUG) Logger.e(CNAME, ExceptionUtil.exception(e));
        } finally {
        	DBUtil.closeQuietly(c);
        }
        
        return 0;
    }
   
    
    /*
     * get allowed user Id list
     */
    public List<Integer> getAllowedUsersByDevice(int deviceId) {    	
    	List<Integer> userIdList = new ArrayList<Integer>();
    	
        // DISTINCT collapses duplicate pairs: rows (5,1), (5,1) and (5,2) give the ids 1 and 2 for
        // device 5, in an order the query does not fix. The tt alias only qualifies the deviceId
        // column.
        String selectQuery = "SELECT distinct "+KEY_USER_ID+" FROM " + TABLE_ALLOWED_USERS
    	+ " tt WHERE tt." + KEY_DEVICE_ID+ " = '"+ deviceId + "'";
 
        if(Constants.DEBUG) Logger.e(CNAME, selectQuery);
        
        SQLiteDatabase db = this.getReadableDatabase();
        
        Cursor c = null;
        try {
        	c = db.rawQuery(selectQuery, null);
			// looping through all rows and adding to list
			if (c.moveToFirst()) {
				do {
					 userIdList.add(c.getInt(c.getColumnIndex(KEY_USER_ID)));
				} while (c.moveToNext());
			}
        } catch (Exception e){
        	if(Constants.DEBUG) Logger.e(CNAME, ExceptionUtil.exception(e));
        	// As in getAllDevices, null signals a failure while an empty list means the device has
        	// no linked users.
        	return null;
        } finally {
        	DBUtil.closeQuietly(c);
        }
        
        return	userIdList;
    }
    
  
    /**
     * Deleting a allowed user on a device 
     */
    public void deleteAllowedUseronDevice(long device_id, long user_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {      
        	// Both ids are bound as ? parameters; every row with that device and user pair is
        	// removed, duplicates included, and the count is logged in debug builds.
        	int result = db.delete(TABLE_ALLOWED_USERS, KEY_DEVICE_ID+" = ?" + " AND " +
        			KEY_USER_ID + " = ?",
                new String[] { String.valueOf(device_id), String.valueOf(user_id) });
        	if(Constants.DEBUG) Logger.d(CNAME, "delete result = " + result);
        } catch (Exception e) {
        	if(Constants.DEBUG) Logger.e(CNAME, ExceptionUtil.exception(e));
        } finally {
        	DBUtil.closeQuietly(db);
        }   
    }
    
    
    public void deleteAllAllowedUseronDevice(long device_id) {
    	SQLiteDatabase db = this.getWritableDatabase();
        try {      
        	// Removes every link for one device, the step deleteDevice leaves to the caller.
        	int result = db.delete(TABLE_ALLOWED_USERS, KEY_DEVICE_ID+" = ?",
                    new String[] { String.valueOf(device_id) });
        	if(Constants.DEBUG) Logger.d(CNAME, "delete result = " + result);
        } catch (Exception e) {
        	if(Constants.DEBUG) Logger.e(CNAME, ExceptionUtil.exception(e));
        } finally {
        	DBUtil.closeQuietly(db);
        }  
    }
    
    public void deleteAllAllowedUsers() {
    	SQLiteDatabase db = this.getWritableDatabase();
        try {      
        	// Empties the link table without touching devices or users.
        	int result = db.delete(TABLE_ALLOWED_USERS, null,null);
        	if(Constants.DEBUG) Logger.d(CNAME, "delete result = " + result);
        } catch (Exception e) {
            if(Constants.DEBUG) Logger.e(CNAME, ExceptionUtil.exception(e));
        } finally {
         	DBUtil.closeQuietly(db);
        }   
	}
    
    public void dropAllTables() {
        SQLiteDatabase sdb = this.getWritableDatabase();
        
        try {       
            // These DROP statements lack IF EXISTS, so if one table is already missing the
            // exception skips the remaining drops. onCreate is not called here, and
            // SQLiteOpenHelper runs it only for a new database file or from onUpgrade, so later
            // queries find no tables until one of those happens.
            sdb.execSQL("drop table " +TABLE_DEVICES);
    		sdb.execSQL("drop table " +TABLE_USERS);
    		sdb.execSQL("drop table " +TABLE_ALLOWED_USERS);
        } catch (Exception e) {
            if(Constants.DEBUG) Logger.e(CNAME, ExceptionUtil.exception(e));
        } finally {
        	DBUtil.closeQuietly(sdb);
        }   
    }
    
	public void closeDB() {
	   // getReadableDatabase returns the helper's current handle, opening one if none is open, and
	   // this closes it; the next getReadableDatabase or getWritableDatabase call opens it again.
	   SQLiteDatabase db = this.getReadableDatabase();
	   if(db != null && db.isOpen())
	   db.close();
	}
}
