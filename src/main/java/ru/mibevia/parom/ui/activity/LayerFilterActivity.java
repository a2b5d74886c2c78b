/*
 * Lets the user pick which pin types appear on the map and stores the choice in SettingsManager.
 * onCreate reads the saved set of type ids and builds a map from each Pin type id to its checkbox.
 * bind() then checks the boxes whose ids are in the set and makes each row clickable. A row click
 * flips that row's checkbox, but nothing is stored until the save action rebuilds the set from the
 * checked boxes, writes it back and closes the screen. The home button closes without saving, so
 * toggles made since opening are dropped.
 */
package ru.mibevia.parom.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.norlavia.android.commons.ui.PresenterActivity;

import java.util.Set;

import ru.mibevia.parom.R;
import ru.mibevia.parom.entity.Pin;
import ru.mibevia.parom.io.GA;
import ru.mibevia.parom.manager.SettingsManager;

public class LayerFilterActivity extends PresenterActivity implements View.OnClickListener {


        // ############################################################################################
        // ########## Static ########## //

        public static Intent getIntent(final Context context) {
                return new Intent(context, LayerFilterActivity.class);
        }

        // ############################################################################################
        // ########## Variables ########## //

        private View ferries;

        /**
         * This and the other row views are whole rows; onClick ties each one to the checkbox of
         * one pin type, so tapping anywhere on a row toggles that type.
         */
        private View ports;

        private View collectors;

        private View info;

        private View attractions;

        private View gas;
        private View users;
        private View other;

        /**
         * Keyed by Pin type id and the single place that links type ids to checkboxes; both bind()
         * and onFilterSave() walk it. A new layer needs an entry here, a row field and a case in
         * onClick.
         */
        private SparseArrayCompat<CheckBox> map = new SparseArrayCompat<>();
        /**
         * Set of enabled type ids as returned by SettingsManager; onFilterSave clears and refills
         * this same object before passing it back.
         */
        private Set<Integer> selectedLayer;

        // ############################################################################################
        // ########## Activity ########## //

        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_layers_filter);

                Toolbar toolbar = findView(R.id.toolbar);
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);

                // Must be read before bind(), which checks the boxes from it.
                selectedLayer = SettingsManager.getInstance().getSelectedLayers();

                ferries = findView(R.id.ferries);
                ports = findView(R.id.ports);
                collectors = findView(R.id.collectors);
                info = findView(R.id.info);
                attractions = findView(R.id.attractions);
                gas = findView(R.id.gas);
                users = findView(R.id.users);
                other = findView(R.id.other);

                // Layer types mapped to their checkboxes
                map.put(Pin.FERRY_TYPE_ID, (CheckBox) findView(R.id.ferries_chk));
                map.put(Pin.PORT_TYPE_ID, (CheckBox) findView(R.id.ports_chk));
                map.put(Pin.COLLECTOR_TYPE_ID, (CheckBox) findView(R.id.collectors_chk));
                map.put(Pin.INFO_TYPE_ID, (CheckBox) findView(R.id.info_chk));
                map.put(Pin.ATTRACTIONS_TYPE_ID, (CheckBox) findView(R.id.attractions_chk));
                map.put(Pin.GAS_TYPE_ID, (CheckBox) findView(R.id.gas_chk));
                map.put(Pin.USER_TYPE_ID, (CheckBox) findView(R.id.users_chk));
                map.put(Pin.OTHER_TYPE_ID, (CheckBox) findView(R.id.other_chk));

                // Runs after the map is filled, because it walks the map to set each checkbox.
                bind();
        }

        @Override
        protected void onResume() {
                super.onResume();
                // Reports the screen view on every resume, not only on first creation.
                GA.screen(R.string.ga_screen_layers);
        }

        private void bind() {
                // Walks every entry; order does not matter because each step only tests
                // membership. For example, with a saved set holding FERRY_TYPE_ID and GAS_TYPE_ID,
                // only the ferries and gas boxes end up checked.
                for (int i = map.size() - 1; i > -1; i--) {
                        int key = map.keyAt(i);
                        CheckBox chk = map.get(key);
                        chk.setChecked(selectedLayer.contains(key));
                }

                // Row clicks go to onClick, which flips the matching checkbox.
                ferries.setOnClickListener(this);
                ports.setOnClickListener(this);
                collectors.setOnClickListener(this);
                info.setOnClickListener(this);
                attractions.setOnClickListener(this);
                gas.setOnClickListener(this);
                users.setOnClickListener(this);
                other.setOnClickListener(this);
        }

        // ############################################################################################
        // ########## Menu ########## //

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
                getMenuInflater().inflate(R.menu.layer_filter_menu, menu);
                // Returning true shows the menu that holds the save action.
                return true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                // Save stores the selection and closes; the home arrow closes without touching the
                // stored set.
                switch (item.getItemId()) {
                        case R.id.action_save:
                                onFilterSave();
                                return true;
                        case android.R.id.home:
                                finish();
                                return true;
                }

                // Any other item is reported as not handled.
                return false;
        }

        // ############################################################################################
        // ########## User Interface ########## //

        private void onFilterSave() {
                // Clearing first is what drops unchecked types. For example, a set holding ports
                // and gas becomes a set holding only gas if just the gas box is still checked.
                selectedLayer.clear();
                for (int i = map.size() - 1; i > -1; i--) {
                        int key = map.keyAt(i);
                        CheckBox chk = map.get(key);
                        if (chk.isChecked()) {
                                selectedLayer.add(key);
                        }
                }
                // The rebuilt set is written back before finish(), so the stored selection is
                // updated before the activity closes.
                SettingsManager.getInstance().setSelectedLayers(selectedLayer);
                finish();
        }

        @Override
        public void onClick(View view) {
                CheckBox chk = null;
                // Maps the clicked row's view id to its type id, and then to that type's checkbox.
                switch (view.getId()) {
                        case R.id.ferries:
                                chk = map.get(Pin.FERRY_TYPE_ID);
                                break;
                        case R.id.ports:
                                chk = map.get(Pin.PORT_TYPE_ID);
                                break;
                        case R.id.collectors:
                                chk = map.get(Pin.COLLECTOR_TYPE_ID);
                                break;
                        case R.id.info:
                                chk = map.get(Pin.INFO_TYPE_ID);
                                break;
                        case R.id.attractions:
                                chk = map.get(Pin.ATTRACTIONS_TYPE_ID);
                                break;
                        case R.id.gas:
                                chk = map.get(Pin.GAS_TYPE_ID);
                                break;
                        case R.id.users:
                                chk = map.get(Pin.USER_TYPE_ID);
                                break;
                        case R.id.other:
                                chk = map.get(Pin.OTHER_TYPE_ID);
                                break;
                }
                // Only flips the checkbox; the change reaches settings only through the save
                // action.
                chk.setChecked(!chk.isChecked());
        }
}
