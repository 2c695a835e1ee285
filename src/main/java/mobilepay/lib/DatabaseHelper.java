/*
 * Process-wide SQLite helper for the messages table, shared through getInstance and
 * reference-counted. Each getDatabase raises openCount and reopens the database if it was closed,
 * and each close lowers the count. Only the drop to zero actually closes the database. Both
 * methods are synchronized so the count stays consistent across threads.
 */
package mobilepay.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The one helper of this process for the payments database. Callers nest: each getDatabase is
 * paired with a close, and the database closes when the last of them has closed it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static DatabaseHelper instance;

    private SQLiteDatabase database;
    private int openCount;

    private DatabaseHelper(Context context) {
        super(context, "mp_payments.db", null, 1);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Using the application context keeps the singleton from holding an activity.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, service_id TEXT, app_id TEXT,"
                + " user_id TEXT, shortcode TEXT, keyword TEXT, pricecode TEXT, product TEXT, service_name TEXT,"
                + " billing_status INTEGER, optin_status INTEGER, optin_keyword TEXT, optin_mtpattern TEXT,"
                + " optin_mopattern TEXT, optin_shortcode TEXT, created_at INTEGER, updated_at INTEGER,"
                + " product_type INTEGER, credit_name TEXT, credit_amount TEXT, price_currency TEXT,"
                + " price_amount TEXT, confirm_pattern TEXT, failed_pattern TEXT, sku TEXT, request_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            database = getWritableDatabase();
        }
        openCount++;
        return database;
    }

    @Override
    public synchronized void close() {
        // Example: two getDatabase calls give a count of 2. The first close leaves the database
        // open at 1, and the second closes it. A close at 0 is ignored.
        if (openCount > 0 && --openCount == 0) {
            super.close();
            database = null;
        }
    }
}
