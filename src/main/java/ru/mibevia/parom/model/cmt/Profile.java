/*
 * Comment-library profile with a car number and region id, exposed through ParomUser: the name
 * comes from displayName and the profile id from id.
 */
package ru.mibevia.parom.model.cmt;

import com.norlavia.android.comments.entity.CmtProfile;

import ru.mibevia.parom.model.ParomUser;

public class Profile extends CmtProfile implements ParomUser {

    public String carNumber;
    public String regionId;

    @Override
    public String getName() {
        return displayName;
    }

    @Override
    public String getCarNumber() {
        return carNumber;
    }

    @Override
    public int getProfileId() {
        return id;
    }
}
