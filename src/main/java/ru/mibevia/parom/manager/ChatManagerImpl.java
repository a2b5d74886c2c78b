/*
 * Extends the comments library's chat manager for one fixed comment thread, typed to Comment and
 * NewComment and backed by ChatImagesRepo. Before comments load, refreshProfileIfNeed makes sure
 * SettingsManager holds a profile. It builds that profile from the stored name and car number and
 * resolves the car number's region through RegionsManager. The profile's regionId feeds both query
 * builders, which add a region condition only while the region filter flag is on. Socket comments
 * become Comment objects built from their attribute map, and each new comment logs an analytics
 * event before the base class posts it.
 */
package ru.mibevia.parom.manager;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.norlavia.android.comments.Cmt;
import com.norlavia.android.comments.CmtException;
import com.norlavia.android.comments.CommentsWhere;
import com.norlavia.android.comments.chat.AddCommentArgs;
import com.norlavia.android.comments.chat.ChatArgs;
import com.norlavia.android.comments.chat.ChatManager;
import com.norlavia.android.comments.chat.CmtChat;
import com.norlavia.android.comments.entity.CmtSocketComment;
import com.norlavia.android.comments.util.LazyFetchResult;
import com.norlavia.android.commons.error.SilentException;

import java.util.regex.Pattern;

import ru.mibevia.parom.R;
import ru.mibevia.parom.io.GA;
import ru.mibevia.parom.model.Region;
import ru.mibevia.parom.model.cmt.Comment;
import ru.mibevia.parom.model.cmt.NewComment;
import ru.mibevia.parom.model.cmt.NewProfile;
import ru.mibevia.parom.model.cmt.Profile;
import ru.mibevia.parom.model.repository.ChatImagesRepo;

public class ChatManagerImpl extends ChatManager<Comment, NewComment> {

    private SettingsManager settings = SettingsManager.getInstance();
    public static final String EXTRA_REGION_ID = "r_id";

    /**
     * Changed from outside through setRegionFilterEnabled and read by both buildCommentsWhere and
     * getCurrentCommentsWhere; starts false.
     */
    private boolean isRegionFilterEnabled;

    /**
     * The cast fails unless the manager held by CmtChat is an instance of this class.
     */
    public static ChatManagerImpl getInstance() {
        return (ChatManagerImpl) CmtChat.<Comment, NewComment>getChatManager();
    }

    public ChatManagerImpl() {
        super(Comment.class, NewComment.class, ChatImagesRepo.INSTANCE);
    }

    @WorkerThread
    public synchronized void refreshProfileIfNeed() throws CmtException, SilentException {
        if (settings.getProfile() == null) {
            Profile profile = Cmt.profileBySpy(Profile.class);
            String oldChatName = settings.getOldName();
            // Names longer than 15 characters are dropped rather than shortened.
            if (oldChatName != null && oldChatName.length() >15) {
                oldChatName = null;
            }

            String carNumber = settings.getOldCarNumber();
            String regionId = null;

            if (TextUtils.isEmpty(carNumber)) {
                carNumber = null;
            } else {
                // Spaces are removed and letters upper-cased before matching, so "а 123 вс 77"
                // becomes "А123ВС77".
                carNumber = carNumber.replaceAll(" ", "").toUpperCase();
                // One letter, three digits, two letters, then one to three digits, with the
                // letters accepted in both Cyrillic and Latin spelling.
                Pattern pattern = Pattern.compile("[АВЕКМНОРСТУХABEKMHOPCTYX][0-9]{3}[АВЕКМНОРСТУХABEKMHOPCTYX]{2}[0-9]{1,3}");
                if (carNumber.length() >= 7 && carNumber.length() <= 9 && pattern.matcher(carNumber).find()) {
                    // Everything after the sixth character is the code looked up in
                    // RegionsManager: "А123ВС77" gives "77" and "А123ВС777" gives "777". An
                    // unknown code also drops the car number, so the number and the region are
                    // kept or lost together.
                    String gaiId = carNumber.substring(6);
                    Region region = RegionsManager.getInstance().getRegionByGaiId(gaiId);
                    if (region == null) {
                        carNumber = null;
                    } else {
                        regionId = region.id;
                    }
                } else {
                    carNumber = null;
                }
            }

            // A new profile is saved when the server returned none, or when a stored name exists
            // to send; otherwise the fetched profile is kept unchanged.
            if (profile == null || !TextUtils.isEmpty(oldChatName)) {
                NewProfile newProfile = new NewProfile();
                newProfile.displayName = oldChatName;
                newProfile.carNumber = carNumber;
                newProfile.regionId = regionId;
                profile = Cmt.saveProfile(Profile.class, newProfile);
            }
            // Stored in every case, so later calls skip all of the steps above.
            settings.setProfile(profile);
        }
    }

    @Override
    public LazyFetchResult<Comment> initComments(@NonNull ChatArgs chatArgs) throws Exception {
        // Runs first so that a profile is stored before the base fetch, because buildCommentsWhere
        // reads getProfile().regionId.
        refreshProfileIfNeed();
        return super.initComments(chatArgs);
    }

    @Override
    protected CommentsWhere buildCommentsWhere(@NonNull ChatArgs chatArgs, Integer fetchCmtId) {
        // Starts from the base query for these arguments and narrows it to the user's region only
        // when the filter is on and the profile has a region.
        CommentsWhere where = super.buildCommentsWhere(chatArgs, fetchCmtId);

        String regionId = SettingsManager.getInstance().getProfile().regionId;
        if (isRegionFilterEnabled && !TextUtils.isEmpty(regionId)) {
            where.field("regionId").eq(regionId);
        }

        return where;
    }

    public CommentsWhere getCurrentCommentsWhere() {
        // Builds the query from scratch for the fixed thread type and name instead of from
        // ChatArgs, and it tolerates a missing profile.
        CommentsWhere where = new CommentsWhere()
                .byThreadTypeAndThreadName(
                        "drom-static",
                        "parom");

        Profile profile = SettingsManager.getInstance().getProfile();
        if (profile != null && !TextUtils.isEmpty(profile.regionId) && isRegionFilterEnabled()) {
            where.field("regionId").eq(profile.regionId);
        }

        return where;
    }

    @Override
    protected Comment convertSocketToCmt(CmtSocketComment cmt) {
        Comment comment = new Comment();
        comment.id = cmt.id;
        comment.dateTime = cmt.dateTime;
        comment.text = cmt.text;
        comment.name = cmt.name;
        comment.threadType = cmt.threadType;
        comment.threadName = cmt.threadName;
        // Fields the socket comment does not carry as properties are read from its string
        // attribute map.
        comment.replyProfileIds = cmt.attributes.get("replyProfileIds");
        comment.replyNames = cmt.attributes.get("replyNames");
        comment.regionId = cmt.attributes.get("regionId");
        comment.carNumber = cmt.attributes.get("carNumber");

        // isBot arrives as text: "1" becomes 1, while a missing, empty or non-numeric value such
        // as "yes" becomes null.
        String isBot = cmt.attributes.get("isBot");
        if (!TextUtils.isEmpty(isBot)) {
            try {
                comment.isBot = Integer.parseInt(isBot);
            } catch (NumberFormatException e) {
                comment.isBot = null;
            }
        } else {
            comment.isBot = null;
        }

        // The author profile is rebuilt from the comment alone, so only the id, car number and
        // region are filled.
        comment.profile = new Profile();
        comment.profile.id = cmt.profileId;
        comment.profile.carNumber = comment.carNumber;
        comment.profile.regionId = comment.regionId;

        comment.images = cmt.images;
        return comment;
    }

    @Override
    public Comment addComment(AddCommentArgs<NewComment> args) throws Exception {
        // Chooses the analytics event by whether the comment was written with the region filter
        // on; the event is logged before posting, so a failed post is still counted.
        if (args.comment.isFromRegionFilter) {
            GA.event(R.string.ga_category_chat, R.string.ga_chat_new_comment_from_region);
        } else {
            GA.event(R.string.ga_category_chat, R.string.ga_chat_new_comment_from_common);
        }
        return super.addComment(args);
    }

    public boolean isRegionFilterEnabled() {
        return isRegionFilterEnabled;
    }

    public void setRegionFilterEnabled(boolean regionFilterEnabled) {
        isRegionFilterEnabled = regionFilterEnabled;
    }
}
