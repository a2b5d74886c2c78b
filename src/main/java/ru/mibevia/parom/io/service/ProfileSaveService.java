package ru.mibevia.parom.io.service;

import android.os.Bundle;
import android.text.TextUtils;

import com.norlavia.android.comments.Cmt;
import com.norlavia.android.commons.loader.SafeRequestService;

import ru.mibevia.parom.manager.RegionsManager;
import ru.mibevia.parom.manager.SettingsManager;
import ru.mibevia.parom.model.Region;
import ru.mibevia.parom.model.cmt.NewProfile;
import ru.mibevia.parom.model.cmt.Profile;

public class ProfileSaveService extends SafeRequestService {

	public static final String EXTRA_NAME = "name";
	public static final String EXTRA_CAR_NUMBER = "car_number";

	public ProfileSaveService() {
		super(ProfileSaveService.class.getSimpleName());
	}

	@Override protected void handleSafe(Bundle extras) throws Exception {
		loading();

		String name = extras.getString(EXTRA_NAME);
		String carNumber = extras.getString(EXTRA_CAR_NUMBER);

		NewProfile profile = new NewProfile();
		profile.displayName = name;
		profile.carNumber = carNumber;

		if (!TextUtils.isEmpty(carNumber)) {
			// Everything from index 6 onward is taken as the region code, e.g. "A123BC25" gives
			// "25". A number shorter than 6 characters throws. A code not in the regions list
			// sends an empty region id.
			String numCode = carNumber.substring(6);
			Region region = RegionsManager.getInstance().getRegionByGaiId(numCode);
			profile.regionId = region != null ? region.id : "";
		} else {
			// With no car number, an empty region id is sent.
			profile.regionId = "";
		}

		Profile response = Cmt.saveProfile(Profile.class, profile);

		// The profile returned by the server is stored, not the locally built one.
		SettingsManager.getInstance().setProfile(response);
		success();
	}
}
