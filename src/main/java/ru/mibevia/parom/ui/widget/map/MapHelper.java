/*
 * Connects the POI, ferry and user repositories to MapFragment. resume subscribes the three
 * listeners and fetches, and pause unsubscribes them, so results only reach the view between the
 * two. Successful loads push data to the view, and every error shows the same loading-problem
 * message. Click methods remember the selected pin and open its bubble. navigateToPoi stores an id
 * that showPoi consumes when the next POI list arrives.
 */
package ru.mibevia.parom.ui.widget.map;

import android.support.v4.util.SparseArrayCompat;

import com.norlavia.android.commons.loader.LoadCallback;
import com.norlavia.android.commons.error.ErrorInfo;
import com.norlavia.android.commons.ui.map.MapPin;

import ru.mibevia.parom.R;
import ru.mibevia.parom.entity.Ferry;
import ru.mibevia.parom.entity.Pin;
import ru.mibevia.parom.entity.PinType;
import ru.mibevia.parom.entity.Poi;
import ru.mibevia.parom.entity.User;
import ru.mibevia.parom.model.repository.FerriesRepository;
import ru.mibevia.parom.model.repository.PoiRepository;
import ru.mibevia.parom.model.repository.UsersRepository;
import ru.mibevia.parom.ui.fragment.MapFragment;

public class MapHelper {

    private final MapFragment view;
    private final PoiRepository poiRepository;
    private final FerriesRepository ferriesRepository;
    private final UsersRepository usersRepository;
    private MapPin selectedPin;
    /**
     * Only a positive value triggers selection. It starts at 0 and is set to -1 once matched, so
     * it applies at most once per navigateToPoi.
     */
    private int selectedPinId;

    public MapHelper(MapFragment view, PoiRepository poiRepository, FerriesRepository ferriesRepository,
            UsersRepository usersRepository) {
        this.view = view;
        this.poiRepository = poiRepository;
        this.ferriesRepository = ferriesRepository;
        this.usersRepository = usersRepository;
    }

    /**
     * Maps a pin type id to its display name and icon. The anonymous subclass fills the map in its
     * initializer.
     */
    private final SparseArrayCompat<PinType> pinTypeMap = new SparseArrayCompat<PinType>() {{
        put(Pin.ATTRACTIONS_TYPE_ID, new PinType(Pin.ATTRACTIONS_TYPE_ID, "Достопримечательности", R.drawable.ic_wine));
        put(Pin.COLLECTOR_TYPE_ID, new PinType(Pin.COLLECTOR_TYPE_ID, "Накопители", R.drawable.ic_yellow));
        put(Pin.GAS_TYPE_ID, new PinType(Pin.GAS_TYPE_ID, "АЗС", R.drawable.ic_blue));
        put(Pin.PORT_TYPE_ID, new PinType(Pin.PORT_TYPE_ID, "Порты", R.drawable.ic_port));
        put(Pin.OTHER_TYPE_ID, new PinType(Pin.OTHER_TYPE_ID, "Прочее", R.drawable.ic_green));
        put(Pin.INFO_TYPE_ID, new PinType(Pin.INFO_TYPE_ID, "Важная информация", R.drawable.ic_red));
    }};

    /**
     * Subscribing before fetching ensures the reload's results reach these listeners.
     */
    public void resume() {
        poiRepository.subscribe(poiListener);
        ferriesRepository.subscribe(ferriesListener);
        usersRepository.subscribe(usersListener);
        reload();
    }

    public void poiClick(Poi newPin) {
        selectedPin = newPin;
        // An unknown typeId yields null from the map, and that null is passed to the view.
        view.onShowBubble(newPin, pinTypeMap.get(newPin.typeId));
    }

    public void ferryClick(Ferry newPin) {
        selectedPin = newPin;
        view.onShowBubble(newPin);
    }

    public void userClick(User newPin) {
        selectedPin = newPin;
        view.onShowBubble(newPin);
    }

    private LoadCallback<Void, Poi[]> poiListener = new LoadCallback<Void, Poi[]>() {
        @Override
        public void onLoading(Void params) {
        }

        @Override
        public void onSuccess(Void params, Poi[] result) {
            showPoi(result);
        }

        @Override
        public void onError(Void params, ErrorInfo error) {
            view.onShowLoadingProblem();
        }
    };


    public void pause() {
        poiRepository.unsubscribe(poiListener);
        ferriesRepository.unsubscribe(ferriesListener);
        usersRepository.unsubscribe(usersListener);
    }


    public void reload() {
        // Each repository is fetched with null params; results arrive through the subscribed
        // callbacks, not a return value.
        poiRepository.fetch(null);
        ferriesRepository.fetch(null);
        usersRepository.fetch(null);
    }

    private LoadCallback<Void, Ferry[]> ferriesListener = new LoadCallback<Void, Ferry[]>() {
        @Override
        public void onLoading(Void params) {
        }

        @Override
        public void onSuccess(Void params, Ferry[] result) {
            view.onMove(result);
        }

        @Override
        public void onError(Void params, ErrorInfo error) {
            view.onShowLoadingProblem();
        }
    };

    private LoadCallback<Void, User[]> usersListener = new LoadCallback<Void, User[]>() {
        @Override
        public void onLoading(Void params) {
        }

        @Override
        public void onSuccess(Void params, User[] result) {
            view.onShow(result);
        }

        @Override
        public void onError(Void params, ErrorInfo error) {
            view.onShowLoadingProblem();
        }
    };

    private void showPoi(Poi[] pois) {
        view.onShow(pois);
        // If the requested id is absent from this list, selectedPinId keeps its value and is tried
        // again on the next POI load.
        if (selectedPinId > 0) {
            for (Poi poiItem : pois) {
                if (poiItem.id == selectedPinId) {
                    poiClick(poiItem);
                    selectedPinId = -1;
                    break;
                }
            }
        }
    }

    public MapPin getSelectedPin() {
        return selectedPin;
    }

    public void navigateToPoi(int poiId) {
        // The id is stored before reloading, so it is already set when showPoi handles the new
        // list.
        selectedPinId = poiId;
        reload();
    }
}
