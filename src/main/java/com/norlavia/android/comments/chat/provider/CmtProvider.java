/*
 * Serves two single-value lookups from CmtStorage through content URIs under the authority a
 * subclass supplies. onCreate registers both paths with a UriMatcher and creates the storage, so
 * query and getType rely on it having run first. Each query answers with a one-row, one-column
 * MatrixCursor, and every write operation throws.
 */
package com.norlavia.android.comments.chat.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Subclasses supply only getAuthority. It is read when paths are registered, when storage is
 * created and again in getType, so it should return the same value each time.
 */
public abstract class CmtProvider extends ContentProvider {

  private static final int MATCH_LAST_COMMENT_ID = 1;
  private static final int MATCH_LAST_WHERE = 2;

  public static final String LAST_COMMENT_ID = "last_comment_id";
  public static final String LAST_WHERE = "last_where";
  public static final String WHERE = "where";

  protected Context context;

  private UriMatcher uriMatcher;
  private CmtStorage storage;

  @Override
  public boolean onCreate() {
    context = getContext();
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI(getAuthority(), LAST_COMMENT_ID, MATCH_LAST_COMMENT_ID);
    uriMatcher.addURI(getAuthority(), LAST_WHERE, MATCH_LAST_WHERE);
    storage = new CmtStorage(getContext(), getAuthority());
    return true;
  }

  @Nullable
  @Override
  public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                      String[] selectionArgs, String sortOrder) {
    MatrixCursor cursor;

    switch (uriMatcher.match(uri)) {
      case MATCH_LAST_COMMENT_ID:
        cursor = new MatrixCursor(new String[] { LAST_COMMENT_ID });
        // The filter comes from the URI's "where" query parameter, not from selection. When the
        // parameter is absent, null is passed to storage.
        String where = uri.getQueryParameter(WHERE);
        cursor.addRow(new Object[] { storage.getLastCommentId(where) });
        break;

      case MATCH_LAST_WHERE:
        cursor = new MatrixCursor(new String[] { LAST_WHERE });
        cursor.addRow(new Object[] { storage.getLastWhere() });
        break;

      default:
        throw new IllegalArgumentException();
    }

    return cursor;
  }

  @Nullable
  @Override
  public String getType(@NonNull Uri uri) {
    String type;

    switch (uriMatcher.match(uri)) {
      case MATCH_LAST_COMMENT_ID:
        // For example, authority "a.b" gives "vnd.android.cursor.item/a.b.last_comment_id".
        type = "vnd.android.cursor.item/" + getAuthority() + "." + LAST_COMMENT_ID;
        break;

      case MATCH_LAST_WHERE:
        type = "vnd.android.cursor.item/" + getAuthority() + "." + LAST_WHERE;
        break;

      default:
        throw new IllegalArgumentException();
    }

    return type;
  }

  @Nullable
  @Override
  public Uri insert(@NonNull Uri uri, ContentValues values) {
    // The provider is read-only, so insert, delete and update all throw
    // UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  public abstract String getAuthority();
}
