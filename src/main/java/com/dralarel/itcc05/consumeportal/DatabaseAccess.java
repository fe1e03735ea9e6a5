/*
 * Wraps the app's SQLite file, whose two tables hold consumers registered on the device and the
 * transactions saved after a self reading. Callers take an instance, call open(), run SQL through
 * the public database field and then close(); database stays null until open().
 */
package com.dralarel.itcc05.consumeportal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseAccess {
    private static final String DATABASE_NAME = "consumeportal.db";
    private static final int DATABASE_VERSION = 1;

    private final SQLiteOpenHelper openHelper;
    public SQLiteDatabase database;

    private DatabaseAccess(Context context) {
        // The application context keeps the helper from holding on to whichever screen asked for
        // it.
        openHelper = new SQLiteOpenHelper(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // onCreate runs only when the file does not exist yet; a device that already has
                // the file keeps its tables as they are.
                db.execSQL("CREATE TABLE CONSUMERDTLS (CONSUMER_ID TEXT PRIMARY KEY, CA TEXT, CONSUMER_NAME TEXT, CONSUMER_ADD TEXT, MOBILENO TEXT, EMAIL TEXT, VALIDATE_FLG INTEGER)");
                db.execSQL("CREATE TABLE SELF_TRANSACTION_DATA (CA_NUMBER TEXT, BILL_NUMBER TEXT, BILL_AMOUNT TEXT, READING TEXT, READ_DATE TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static DatabaseAccess getInstance(Context context) {
        // Each call builds a new helper, so instances share only the file, and each caller must
        // close what it opened.
        return new DatabaseAccess(context);
    }

    public void open() {
        // The first call creates the file and runs onCreate.
        database = openHelper.getWritableDatabase();
    }

    public void close() {
        if (database != null) {
            database.close();
        }
    }
}
