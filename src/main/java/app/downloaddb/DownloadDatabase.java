/*
 * Stores download tasks in a single SQLite table. Each DownloadTask maps to one row: toValues
 * writes its status, progress text, failure reason and creation time as columns, and stores
 * taskData as JSON through JsonUtil. query rebuilds tasks from those columns and that JSON. The
 * database assigns the row id on insert, and that id is the key for update, delete and get.
 */
package app.downloaddb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.json.JsonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The download tasks, one row each, the MediaInfo kept as JSON.
 */
public class DownloadDatabase extends SQLiteOpenHelper {

    public static final String TABLE = "download_task";

    public DownloadDatabase(Context context) {
        // Version 1 fixes the schema; onCreate runs only when the database file is first created.
        super(context, "download.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, task_status INTEGER NOT NULL, "
                + "task_data TEXT NOT NULL, task_process TEXT, fail_reason TEXT, create_time INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long insert(DownloadTask task) {
        // SQLiteDatabase.insert returns -1 on failure, and that value is then stored as the task's
        // id.
        task.id = getWritableDatabase().insert(TABLE, null, toValues(task));
        return task.id;
    }

    public void update(DownloadTask task) {
        // Matches the row by the task's id; when no row matches, nothing changes.
        getWritableDatabase().update(TABLE, toValues(task), "id = ?", new String[]{String.valueOf(task.id)});
    }

    public void delete(long id) {
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }

    public DownloadTask get(long id) {
        List<DownloadTask> tasks = query("id = ?", new String[]{String.valueOf(id)});
        // Returns null when no row has that id.
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    /**
     * Every task, oldest first.
     */
    public List<DownloadTask> list() {
        return query(null, null);
    }

    private List<DownloadTask> query(String selection, String[] args) {
        List<DownloadTask> tasks = new ArrayList<>();
        // A null selection returns every row. Sorting by id gives insert order, and
        // try-with-resources closes the cursor.
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, selection, args, null, null, "id")) {
            while (cursor.moveToNext()) {
                // taskData is parsed first because the constructor takes the MediaInfo. The other
                // columns are set on the task afterwards.
                DownloadTask task = new DownloadTask(JsonUtil.fromJson(cursor.getString(cursor.getColumnIndexOrThrow("task_data")), MediaInfo.class));
                task.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                task.taskStatus = cursor.getInt(cursor.getColumnIndexOrThrow("task_status"));
                task.taskProcess = cursor.getString(cursor.getColumnIndexOrThrow("task_process"));
                task.failReason = cursor.getString(cursor.getColumnIndexOrThrow("fail_reason"));
                task.createTime = cursor.getLong(cursor.getColumnIndexOrThrow("create_time"));
                tasks.add(task);
            }
        }
        return tasks;
    }

    private ContentValues toValues(DownloadTask task) {
        // id is left out, so insert lets the database assign it and update never changes it.
        ContentValues values = new ContentValues();
        values.put("task_status", task.taskStatus);
        values.put("task_data", JsonUtil.toJson(task.taskData));
        values.put("task_process", task.taskProcess);
        values.put("fail_reason", task.failReason);
        values.put("create_time", task.createTime);
        return values;
    }
}
