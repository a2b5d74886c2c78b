/*
 * Profile creation payload extended with the user's car number and region id.
 */
package ru.mibevia.parom.model.cmt;

import com.norlavia.android.comments.entity.CmtNewProfile;

public class NewProfile extends CmtNewProfile {

    public String carNumber;
    public String regionId;

}
