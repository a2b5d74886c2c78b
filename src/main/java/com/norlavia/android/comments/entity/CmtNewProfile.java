package com.norlavia.android.comments.entity;

import com.google.a.a.c_2;

/**
 * Carries only displayName.
 */
public class CmtNewProfile {
    @c_2(a = "display_name")
    public String displayName;
}
