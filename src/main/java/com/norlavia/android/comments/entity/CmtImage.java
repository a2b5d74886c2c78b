package com.norlavia.android.comments.entity;

import com.google.a.a.c_2;

import java.io.Serializable;

/**
 * Serializable because it is held inside the Serializable CmtImageWithComment.
 */
public class CmtImage implements Serializable {
    public int id;
    public String origin;
    @c_2(a = "150x150")
    public String preview;
    @c_2(a = "640x480")
    public String middle;
    @c_2(a = "1024x768")
    public String high;
}
