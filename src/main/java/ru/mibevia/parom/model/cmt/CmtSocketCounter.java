/*
 * Socket listener that passes newly pushed comments to the counter for the chat's current comments
 * selection. When the chat's region filter is on, only comments whose regionId attribute equals
 * the saved profile's regionId are counted; otherwise every comment in the batch is counted.
 */
package ru.mibevia.parom.model.cmt;

import android.text.TextUtils;

import com.norlavia.android.comments.chat.CmtCounter;
import com.norlavia.android.comments.chat.CmtSocket;
import com.norlavia.android.comments.entity.CmtSocketComment;

import ru.mibevia.parom.manager.ChatManagerImpl;
import ru.mibevia.parom.manager.SettingsManager;

public class CmtSocketCounter implements CmtSocket.Listener {

    @Override
    public void onNewComment(CmtSocketComment[] cmtSocketComments) {
        // The counter is looked up once per batch, keyed by the chat manager's current comments
        // selection.
        CmtCounter cmtCounter = CmtCounter.getInstance(ChatManagerImpl.getInstance().getCurrentCommentsWhere());

        for (CmtSocketComment comment : cmtSocketComments) {
            if (ChatManagerImpl.getInstance().isRegionFilterEnabled()) {
                String cmtRegionId = comment.attributes.get("regionId");
                Profile profile = SettingsManager.getInstance().getProfile();

                // While the filter is on, comments without a regionId are dropped, as are all
                // comments that arrive before a profile is saved.
                if (!TextUtils.isEmpty(cmtRegionId) && profile != null && cmtRegionId.equals(profile.regionId)) {
                    cmtCounter.onNewSocketComment(comment);
                }
            } else {
                cmtCounter.onNewSocketComment(comment);
            }
        }
    }
}
