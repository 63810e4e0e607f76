/*
 * Keeps one in-memory SQLite database per provider instance, and where ANDs the uri's row id and
 * query parameters with the caller's selection.
 */
package com.evmero.tvbox;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.tv.TvContract;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android TV's own TvContract provider (authority android.media.tv): channels and
 * programs on an in-memory SQLite database; channels by id and by input, programs by channel and
 * time range; insert, query, update and delete.
 */
public class TvProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // These tables hold only these columns, unlike the platform provider's full schema, so
        // values with any other column fail to insert: SQLiteDatabase.insert returns -1, and
        // insert returns a uri ending in -1.
        db.execSQL("create table channel (_id integer primary key autoincrement, "
                + TvContract.Channels.COLUMN_INPUT_ID + " text, "
                + TvContract.Channels.COLUMN_DISPLAY_NUMBER + " text, "
                + TvContract.Channels.COLUMN_DISPLAY_NAME + " text, "
                + TvContract.Channels.COLUMN_DESCRIPTION + " text)");
        db.execSQL("create table program (_id integer primary key autoincrement, "
                + TvContract.Programs.COLUMN_CHANNEL_ID + " integer, "
                + TvContract.Programs.COLUMN_TITLE + " text, "
                + TvContract.Programs.COLUMN_SHORT_DESCRIPTION + " text, "
                + TvContract.Programs.COLUMN_LONG_DESCRIPTION + " text, "
                + TvContract.Programs.COLUMN_START_TIME_UTC_MILLIS + " integer, "
                + TvContract.Programs.COLUMN_END_TIME_UTC_MILLIS + " integer, "
                + TvContract.Programs.COLUMN_CONTENT_RATING + " text)");
        return true;
    }

    /** The table, and the uri's row id or query parameters as a where clause with its arguments. */
    private String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        StringBuilder where = new StringBuilder("1");
        List<String> segments = uri.getPathSegments();
        if (segments.size() > 1) {
            where.append(" and _id=?");
            args.add(String.valueOf(ContentUris.parseId(uri)));
        }
        String input = uri.getQueryParameter("input");
        if (input != null) {
            where.append(" and " + TvContract.Channels.COLUMN_INPUT_ID + "=?");
            args.add(input);
        }
        String channel = uri.getQueryParameter("channel");
        if (channel != null) {
            where.append(" and " + TvContract.Programs.COLUMN_CHANNEL_ID + "=?");
            args.add(channel);
        }
        String start = uri.getQueryParameter("start_time");
        String end = uri.getQueryParameter("end_time");
        if (start != null && end != null) {
            where.append(" and " + TvContract.Programs.COLUMN_START_TIME_UTC_MILLIS + "<=? and "
                    + TvContract.Programs.COLUMN_END_TIME_UTC_MILLIS + ">=?");
            args.add(end);
            args.add(start);
        }
        if (selection != null) {
            where.append(" and (").append(selection).append(")");
            if (selectionArgs != null) {
                for (String arg : selectionArgs) args.add(arg);
            }
        }
        return where.toString();
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        return db.query(table(uri), projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        return db.update(table(uri), values, where, args.toArray(new String[0]));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        return db.delete(table(uri), where, args.toArray(new String[0]));
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every uri, unlike the platform provider, which returns its channel and
        // program MIME types.
        return null;
    }
}
