/*
 * Content provider for the comments library that supplies only its authority string; AUTHORITY
 * must match the authority the provider is declared under.
 */
package ru.mibevia.parom.model.cmt;

import com.norlavia.android.comments.chat.provider.CmtProvider;

public class CommentsProvider extends CmtProvider {

    public static final String AUTHORITY = "ru.mibevia.parom.cmtprovider";

    @Override
    public String getAuthority() {
        return AUTHORITY;
    }
}
