package com.norlavia.android.comments.entity;

import com.google.a.a.c_2;

/**
 * id and userId are separate numbers. Keep them apart.
 */
public class CmtProfile {
    @c_2(a = "id")
    public int id;

    @c_2(a = "user_id")
    public int userId;

    @c_2(a = "display_name")
    public String displayName;

    @c_2(a = "avatar_100")
    public String avatar;
}
