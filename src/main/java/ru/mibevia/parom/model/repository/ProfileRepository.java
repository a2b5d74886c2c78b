/*
 * Supplies the chat user's profile to subscribers through the BaseLoader notify methods, using a
 * loader built with a MainThreadNotifier. fetch answers at once with the profile that
 * SettingsManager already holds. When none is held, it runs a background task on the app executor:
 * ChatManagerImpl refreshes the profile, then the task rereads it from SettingsManager. The
 * repository passes itself as that task's callback, so each task event goes through onLoading,
 * onSuccess or onError and on to its subscribers.
 */
package ru.mibevia.parom.model.repository;

import com.norlavia.android.commons.data.BaseLoader;
import com.norlavia.android.commons.error.ErrorInfo;
import com.norlavia.android.commons.loader.BackgroundTask;
import com.norlavia.android.commons.loader.LoadCallback;
import com.norlavia.android.commons.loader.MainThreadNotifier;

import ru.mibevia.parom.App;
import ru.mibevia.parom.manager.ChatManagerImpl;
import ru.mibevia.parom.manager.SettingsManager;
import ru.mibevia.parom.model.cmt.Profile;

/**
 * Кэш профиля чат-пользователя.
 */
public class ProfileRepository extends BaseLoader<Void, Profile> implements LoadCallback<Void, Profile> {

    private static ProfileRepository sInstance;

    /**
     * Lazily creates the shared instance on the first call. The second null check inside the lock
     * stops two threads that both passed the outer check from each building an instance.
     */
    public static ProfileRepository getInstance() {
        if (sInstance == null) {
            synchronized (ProfileRepository.class) {
                if (sInstance == null) {
                    sInstance = new ProfileRepository();
                }
            }
        }

        return sInstance;
    }

    protected ProfileRepository() {
        super(new MainThreadNotifier());
    }

    @Override
    public void fetch(Void aVoid) {
        if (SettingsManager.getInstance().getProfile() != null) {
            notifySuccess(null, SettingsManager.getInstance().getProfile());
        } else {
            new BackgroundTask<Void, Profile>(App.getInstance().getExecutor()) {
                @Override
                protected Profile execute(Void aVoid) throws Exception {
                    ChatManagerImpl.getInstance().refreshProfileIfNeed();
                    // If the profile is still unset after the refresh, null becomes the task
                    // result and reaches subscribers through onSuccess.
                    return SettingsManager.getInstance().getProfile();
                }
            }.run(null, this);
        }
    }

    /**
     * The three callbacks relay the background task's events unchanged to this loader's own
     * subscribers.
     */
    @Override
    public void onError(Void aVoid, ErrorInfo errorInfo) {
        notifyError(aVoid, errorInfo);
    }

    @Override
    public void onSuccess(Void aVoid, Profile profile) {
        notifySuccess(aVoid, profile);
    }

    @Override
    public void onLoading(Void aVoid) {
        notifyLoading(aVoid);
    }

}
