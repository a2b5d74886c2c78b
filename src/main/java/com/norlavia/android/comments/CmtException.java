package com.norlavia.android.comments;

import com.norlavia.android.comments.entity.CmtError;

/**
 * The server answered with success=false; errors holds its error array.
 */
public class CmtException extends Exception {
    public final CmtError[] errors;

    public CmtException(CmtError[] errors) {
        super(errors != null && errors.length > 0 ? errors[0].msg : null);
        this.errors = errors;
    }
}
