// Stand-in for the phone's system content providers (contacts, call log, SMS, blocked numbers),
// which Robolectric does not have. One provider keeps their rows in SQLite and answers the app's
// queries, inserts, deletes, the phone-lookup filter and the blocked-number calls.
package phone

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import java.util.Locale

class SystemProviders : ContentProvider() {

    companion object {
        /** The authorities it answers for, as ProviderInfo takes them. */
        const val AUTHORITIES = "com.android.contacts;call_log;sms;com.android.blockednumber"

        /** Table, then the permission that reading it needs (none for blocked numbers); the phone itself writes freely. */
        private val TABLES = mapOf(
            "com.android.contacts" to ("phones" to Manifest.permission.READ_CONTACTS),
            "call_log" to ("calls" to Manifest.permission.READ_CALL_LOG),
            "sms" to ("sms" to Manifest.permission.READ_SMS),
            "com.android.blockednumber" to ("blocked" to null)
        )
    }

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, data1 TEXT, photo_uri TEXT)")
                db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT, type INTEGER, date INTEGER, duration INTEGER, subscription_id TEXT)")
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT, type INTEGER, date INTEGER, sub_id INTEGER)")
                db.execSQL("CREATE TABLE blocked (_id INTEGER PRIMARY KEY AUTOINCREMENT, original_number TEXT, e164_number TEXT)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.writableDatabase
        return true
    }

    private fun entry(uri: Uri) = TABLES[uri.authority] ?: throw IllegalArgumentException("Unknown URI $uri")

    private fun table(uri: Uri) = entry(uri).first

    private fun e164(number: String) = PhoneNumberUtils.formatNumberToE164(number, Locale.getDefault().country) ?: ""

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val (table, permission) = entry(uri)
        if (permission != null && context!!.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Permission Denial: reading $uri requires $permission")
        }
        // content://com.android.contacts/phone_lookup/<number>: contacts whose number is the same
        // phone number, however it is written.
        if (uri.pathSegments.firstOrNull() == "phone_lookup") {
            val wanted = uri.lastPathSegment ?: ""
            val columns = projection ?: arrayOf("display_name", "number", "photo_uri")
            val result = MatrixCursor(columns)
            db.query(table, null, null, null, null, null, "_id").use {
                while (it.moveToNext()) {
                    val number = it.getString(it.getColumnIndexOrThrow("data1")) ?: ""
                    if (!PhoneNumberUtils.compare(context, number, wanted)) continue
                    result.addRow(columns.map { column -> it.getString(it.getColumnIndexOrThrow(if (column == "number") "data1" else column)) })
                }
            }
            return result
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        if (uri.authority == "com.android.blockednumber") {
            row.put("e164_number", e164(row.getAsString("original_number") ?: ""))
        }
        val id = db.insertOrThrow(table(uri), null, row)
        return ContentUris.withAppendedId(uri, id)
    }

    /** A URI ending in a row id deletes that row; otherwise selection and arguments decide. */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return db.delete(table(uri), selection, selectionArgs)
        return db.delete(table(uri), "_id = ?", arrayOf(id.toString()))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) =
        db.update(table(uri), values, selection, selectionArgs)

    override fun getType(uri: Uri): String? = null

    /** BlockedNumberContract's calls: a number is blocked as written or in its E.164 form. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val number = arg ?: ""
        val where = "original_number = ? OR (e164_number != '' AND e164_number = ?)"
        val args = arrayOf(number, e164(number))
        return when (method) {
            "is_blocked" -> Bundle().apply {
                putBoolean("blocked", db.query("blocked", arrayOf("_id"), where, args, null, null, null).use { it.count > 0 })
            }
            "unblock" -> Bundle().apply { putInt("num_deleted", db.delete("blocked", where, args)) }
            else -> throw IllegalArgumentException("Unsupported method $method")
        }
    }
}
