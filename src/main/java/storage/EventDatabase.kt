/*
 * An SQLite helper for the events database at schema version 1; the table is made on first open,
 * and an upgrade changes nothing.
 */
package storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

/** Stores tracking events until they are dispatched. */
class EventDatabase(context: Context) : SQLiteOpenHelper(context, NAME, null, 1) {
    val databaseFile: File = context.getDatabasePath(NAME)

    override fun onCreate(db: SQLiteDatabase) {
        // Rows get an autoincrement id, a text payload and an integer creation time.
        db.execSQL("CREATE TABLE optistream_events (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT, created_at INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        const val NAME = "optistream_events.db"
    }
}
