/*
 * Wraps a one-table SQLite database that holds at most one customer row. addUser empties the table
 * before it inserts, and getUserDetails reads the first row into a map. onUpgrade drops and
 * recreates the table, so raising DATABASE_VERSION loses the stored customer.
 */
package com.almebex.app.lib.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

// The signed-in customer, kept in the SQLite database named dbName
public class SQLiteHandler extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_USER = "user";
    private static final String KEY_CUSTOMER_ID = "customer_id";
    private static final String KEY_EMAIL = "email";

    public SQLiteHandler(Context context, String dbName) {
        super(context, dbName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_USER + " (id INTEGER PRIMARY KEY, "
                + KEY_CUSTOMER_ID + " TEXT, " + KEY_EMAIL + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        onCreate(db);
    }

    // Signs the customer in, in place of any earlier one
    public void addUser(String customerId, String email) {
        SQLiteDatabase db = getWritableDatabase();
        // Deleting every row first is what keeps the table at a single customer, so the first row
        // getUserDetails reads is always the latest sign-in.
        db.delete(TABLE_USER, null, null);
        ContentValues values = new ContentValues();
        values.put(KEY_CUSTOMER_ID, customerId);
        values.put(KEY_EMAIL, email);
        db.insert(TABLE_USER, null, values);
        // Each call closes the database, so the next getWritableDatabase or getReadableDatabase
        // opens it again.
        db.close();
    }

    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_USER, new String[]{KEY_CUSTOMER_ID, KEY_EMAIL},
                null, null, null, null, null);
        // With no row the map comes back empty rather than null. Its keys are customerId and
        // customerEmail, not the column names.
        if (cursor.moveToFirst()) {
            user.put("customerId", cursor.getString(0));
            user.put("customerEmail", cursor.getString(1));
        }
        cursor.close();
        db.close();
        return user;
    }
}
