/*
 * HistoryViewModel owns one SQLite helper for history.db. The table is created on the first open,
 * each insert adds one row, and the helper is closed when the view model is cleared.
 * InsertHistoryTask is a suspend block that only calls insert, so the write runs on whatever
 * dispatcher launches it.
 */
package calculator

import android.app.Application
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.lifecycle.AndroidViewModel
import com.cysalin.rpp.HistoryEntity
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/** The history of committed calculations, kept in the app's own SQLite table. */
class HistoryViewModel(application: Application) : AndroidViewModel(application) {
    val database: SQLiteOpenHelper = object : SQLiteOpenHelper(application, "history.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "input TEXT NOT NULL, result TEXT NOT NULL, time INTEGER NOT NULL)"
            )
        }

        // The version is 1, so no upgrade has any steps yet.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    fun insert(entity: HistoryEntity) {
        val values = ContentValues().apply {
            put("input", entity.input)
            put("result", entity.result)
            put("time", entity.time)
        }
        // The first insert opens the database, which creates the table; the returned row id, or -1
        // on failure, is dropped.
        database.writableDatabase.insert("history", null, values)
    }

    override fun onCleared() {
        database.close()
    }
}

/** Coroutine block that stores [entity]; [completion] is the continuation slot. */
class InsertHistoryTask(
    private val historyViewModel: HistoryViewModel,
    private val entity: HistoryEntity,
    completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        historyViewModel.insert(entity)
    }
}
