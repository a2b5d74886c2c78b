package com.norlavia.android.comments.chat.provider;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Last read comment id per comments filter (CommentsWhere.build()) and the last opened filter,
 * kept in preferences named by the provider authority.
 */
public class CmtStorage {

  private static final String KEY_LAST_COMMENT_ID = "last_comment_id:";
  private static final String KEY_LAST_WHERE = "last_where";

  private final SharedPreferences prefs;

  public CmtStorage(Context context, String authority) {
    prefs = context.getSharedPreferences(authority, Context.MODE_PRIVATE);
  }

  public Integer getLastCommentId(String where) {
    String key = KEY_LAST_COMMENT_ID + where;
    return prefs.contains(key) ? prefs.getInt(key, 0) : null;
  }

  public void setLastCommentId(String where, int id) {
    prefs.edit().putInt(KEY_LAST_COMMENT_ID + where, id).apply();
  }

  public String getLastWhere() {
    return prefs.getString(KEY_LAST_WHERE, null);
  }

  public void setLastWhere(String where) {
    prefs.edit().putString(KEY_LAST_WHERE, where).apply();
  }
}
