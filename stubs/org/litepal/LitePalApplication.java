package org.litepal;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stand-in for the LitePal ORM's application class (the library is not served): named in the
 * manifest, it opens the database that DataSupport works on.
 */
public class LitePalApplication extends Application {
    private static SQLiteOpenHelper helper;

    @Override
    public void onCreate() {
        super.onCreate();
        helper = new SQLiteOpenHelper(this, "litepal.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }
}
