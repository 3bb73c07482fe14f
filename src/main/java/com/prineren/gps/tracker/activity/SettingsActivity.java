/*
 * Shows and edits the tracker's settings, which are kept in the private "settings_preference"
 * shared preferences. onCreate first loads the views and their saved values, then sets up a hidden
 * tap sequence that toggles a debug flag, then attaches listeners. Each settings listener writes
 * its value back at once and raises the "has_changes" flag through hasChanges. The data-to-server
 * frequency list is rebuilt whenever the GPS query frequency changes, so it only offers entries at
 * or above the query choice. The screen also shows the device id, switches the app language,
 * clears stored tracks and lists saved exceptions in a dialog.
 */
package com.prineren.gps.tracker.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prineren.gps.tracker.R;
import com.prineren.gps.tracker.activity.custom_view.LardiSimpleSpinner;
import com.prineren.gps.tracker.activity.custom_view.dialogs.fragment.SimpleDialogFragment;
import com.prineren.gps.tracker.activity.custom_view.switchbutton.SwitchButton;
import com.prineren.gps.tracker.activity.utils.BaseRef;
import com.prineren.gps.tracker.activity.utils.ResourceUtils;
import com.prineren.gps.tracker.library.config.Config;
import com.prineren.gps.tracker.library.room_database.GpsDB;
import com.prineren.gps.tracker.library.room_database.entity.ExceptionEntity;
import com.prineren.gps.tracker.library.utils.BackgroundTaskUtils;
import com.prineren.gps.tracker.library.utils.DeviceUtils;
import com.prineren.gps.tracker.library.utils.LocaleUtils;
import com.prineren.gps.tracker.library.utils.OpenUrl;
import com.prineren.gps.tracker.library.utils.ServiceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends AppCompatActivity {

    private LardiSimpleSpinner mGPSQueryFrequency;
    private LardiSimpleSpinner mDataToServerFrequency;
    private LardiSimpleSpinner mAccuracy;
    private LardiSimpleSpinner mDataStorageTime;
    private LardiSimpleSpinner mLanguage;

    private TextView mUid;

    private SwitchButton mNotification;
    private SwitchButton mAutoStart;
    private TextView mClearTracks;
    private TextView mVersion;

    private SharedPreferences mSettings;

    /**
     * Hidden tap target. It is painted red while debug is on, and tapping it then turns debug off.
     */
    private TextView leftSecret;
    private int leftSecretCount = 0;

    private TextView rightSecret;
    private int rightSecretCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_layout);
        initViews();
        initSecretViews();
        initCallbacksAndListeners();
    }

    private void initViews() {

        mUid = findViewById(R.id.settings_uid);

        mGPSQueryFrequency = findViewById(R.id.settings_gps_query_frequency);
        mDataToServerFrequency = findViewById(R.id.settings_data_to_server_frequency);
        mAccuracy = findViewById(R.id.settings_accuracy);
        mDataStorageTime = findViewById(R.id.settings_data_storage);
        mNotification = findViewById(R.id.settings_notification);
        mAutoStart = findViewById(R.id.settings_autostart);
        mClearTracks = findViewById(R.id.settings_clear_tracks);
        mVersion = findViewById(R.id.settings_version);

        // Every settings key used by this activity is read from and written to this one private
        // file.
        mSettings = getSharedPreferences("settings_preference", Context.MODE_PRIVATE);

        mGPSQueryFrequency.init(R.string.settings_header_frequency, ResourceUtils.getListFromResources(getResources().getStringArray(R.array.GPSQueryFrequency)));
        mAccuracy.init(R.string.settings_header_accuracy, ResourceUtils.getListFromResources(getResources().getStringArray(R.array.Accuracy)));
        mDataStorageTime.init(R.string.settings_header_data_storage, ResourceUtils.getListFromResources(getResources().getStringArray(R.array.DataStorage)));
        mLanguage = findViewById(R.id.settings_language);
        // The language list is built in code, so its ids 0, 1 and 2 match the cases in the
        // language callback.
        mLanguage.init(R.string.settings_header_language, getLanguagesArray());

        init();

        findViewById(R.id.settings_upper_image_view).setOnClickListener(view -> onBackPressed());
        // The whole row is the tap target, and each click is passed on to the spinner's own
        // onClick.
        findViewById(R.id.settings_frequency_query_block).setOnClickListener(view -> mGPSQueryFrequency.onClick(view));
        findViewById(R.id.settings_frequency_data_to_server_block).setOnClickListener(view -> mDataToServerFrequency.onClick(view));
        findViewById(R.id.settings_accuracy_block).setOnClickListener(view -> mAccuracy.onClick(view));
        findViewById(R.id.settings_data_storage_block).setOnClickListener(view -> mDataStorageTime.onClick(view));
        findViewById(R.id.settings_language_block).setOnClickListener(view -> mLanguage.onClick(view));
        findViewById(R.id.policy).setOnClickListener(view ->
                OpenUrl.openUrl(this,"https://gps-vendor.example/about/article/22"));
    }

    private void init() {
        mUid.setText(DeviceUtils.getIMEI(getApplicationContext()));
        // Stored values are positions in the resource arrays. The defaults here apply only until a
        // value has been saved.
        mGPSQueryFrequency.setSelectedItemPosition(mSettings.getInt("gps_query_frequency", 1));
        // The data-to-server spinner has no init call in initViews. It is built here from the same
        // GPSQueryFrequency array and limited to entries at or above the saved query frequency.
        spinnerReinit(mDataToServerFrequency,
                R.string.settings_header_frequency_data_to_server,
                R.array.GPSQueryFrequency,
                mSettings.getInt("gps_query_frequency", 1),
                mSettings.getInt("data_to_server_frequency", 4));
        mAccuracy.setSelectedItemPosition(mSettings.getInt("accuracy", 2));
        mDataStorageTime.setSelectedItemPosition(mSettings.getInt("data_storage_time", 3));
        mNotification.setChecked(mSettings.getBoolean("notification", true));
        mAutoStart.setChecked(mSettings.getBoolean("autostart", false));
    }

    private void initSecretViews() {
        leftSecret = findViewById(R.id.leftSecret);
        // While debug is on, a left tap switches it off. Otherwise the tap counts toward the
        // unlock sequence.
        leftSecret.setOnClickListener(view -> {
            if (mSettings.getBoolean("debug_state", false)) {
                dropDebug();
            } else {
                ++leftSecretCount;
                checkDebug();
            }
        });

        rightSecret = findViewById(R.id.rightSecret);
        rightSecret.setOnClickListener(view -> {
            ++rightSecretCount;
            checkDebug();
        });

        // Called once at start so that the left target is already red if debug was switched on in
        // an earlier session.
        checkDebug();
    }

    private void checkDebug() {
        // The check is exact equality and the counts only grow. Once either count passes its
        // target, the sequence cannot match until the counters start again at zero.
        if (leftSecretCount == Config.LEFT_SECRET_DEBUG && rightSecretCount == Config.RIGHT_SECRET_DEBUG) {
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putBoolean("debug_state", true);
            editor.putBoolean("has_changes", true);
            editor.apply();
        }
        // The colour comes from the stored flag and not from the counts, so it also reflects a
        // flag set before this activity opened.
        if (mSettings.getBoolean("debug_state", false)) {
            leftSecret.setBackgroundResource(R.color.settings_debug_red);
        }
    }

    private void dropDebug() {
        leftSecret.setBackgroundResource(android.R.color.transparent);
        // The counters are reset so that the whole sequence is needed to switch debug on again.
        leftSecretCount = 0;
        rightSecretCount = 0;

        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean("debug_state", false);
        editor.putBoolean("has_changes", true);
        editor.apply();
    }

    private void initCallbacksAndListeners() {
        mGPSQueryFrequency.setCallback((item, selectedItem) -> {
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putInt("gps_query_frequency", selectedItem);
            // Keeps the upload choice at or above the query choice. For example, if query moves to
            // position 5 while upload is at 4, upload is raised to 5 in the same edit.
            if (selectedItem > mSettings.getInt("data_to_server_frequency", 4)) {
                editor.putInt("data_to_server_frequency", selectedItem);
            }
            editor.apply();
            // apply() updates the in-memory values at once, so the reads below already see the new
            // positions, and the rebuilt list drops entries below the new query choice.
            spinnerReinit(mDataToServerFrequency,
                    R.string.settings_header_frequency_data_to_server,
                    R.array.GPSQueryFrequency,
                    mSettings.getInt("gps_query_frequency", 3),
                    mSettings.getInt("data_to_server_frequency", 4));

            hasChanges();
        });

        mDataToServerFrequency.setCallback((item, selectedItem) -> {
            SharedPreferences.Editor editor = mSettings.edit();
            // Stores the item's id rather than selectedItem, because the rebuilt list is a
            // filtered slice whose positions no longer match the full array.
            editor.putInt("data_to_server_frequency", mDataToServerFrequency.getSelectedItemValue().getId());
            editor.apply();

            hasChanges();
        });

        mAccuracy.setCallback((item, selectedItem) -> {
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putInt("accuracy", selectedItem);
            editor.apply();

            hasChanges();
        });

        mDataStorageTime.setCallback((item, selectedItem) -> {
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putInt("data_storage_time", selectedItem);
            editor.apply();

            hasChanges();
        });

        Locale currentLocale = LocaleUtils.getInstance().getLocale();
        // The spinner text shows the current language named in its own locale, with the first
        // letter upper-cased.
        mLanguage.setText(capitalise(currentLocale.getDisplayLanguage(currentLocale)));
        mLanguage.setCallback((item, selectedItem) -> {
            Locale newLocale;
            switch(item.getId()) {
                case 0: newLocale = LocaleUtils.EN; break;
                case 1: newLocale = LocaleUtils.RU; break;
                case 2: newLocale = LocaleUtils.UA; break;
                default: newLocale = LocaleUtils.EN; break;
            }
            // Only the language codes are compared, so picking the current language again changes
            // nothing. Ids outside 0 to 2 fall back to English.
            boolean isSameLang = LocaleUtils.getInstance().getLocale().getLanguage().equals(newLocale.getLanguage());
            if (!isSameLang) {
                LocaleUtils.getInstance().setLocale(newLocale, getResources());
                RestartActivity.triggerRebirth(getApplicationContext());
            }
        });

        mNotification.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putBoolean("notification", isChecked);
            editor.apply();

            // The notification is shown only when is_enabled is true and the switch is on. In
            // every other case it is removed.
            if (mSettings.getBoolean("is_enabled", false) && isChecked) {
                ServiceUtils.doNotification(this);
            } else {
                ServiceUtils.destroyNotification(this);
            }
            hasChanges();
        });

        mAutoStart.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putBoolean("autostart", isChecked);
            editor.apply();

            hasChanges();
        });

        // Room by default throws on main-thread queries, so the delete is handed to
        // BackgroundTaskUtils.
        mClearTracks.setOnClickListener(view -> BackgroundTaskUtils.execute(() -> {
            GpsDB.getInstance(getApplicationContext()).getGpsDao().deleteAll();
        }));

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            mVersion.setText(pInfo.versionName);
            // The first lambda loads all stored exceptions. The second receives that list, joins
            // the toString values one per line and shows them in a dialog; with no exceptions the
            // message is empty.
            mVersion.setOnClickListener(view -> BackgroundTaskUtils.execute(
                    () -> GpsDB.getInstance(getApplicationContext()).getExceptionDao().getAllExceptions(),
                    list -> {
                        StringBuilder sb = new StringBuilder();
                        for (ExceptionEntity exception : list) {
                            sb.append(exception.toString());
                            sb.append("\n");
                        }
                        SimpleDialogFragment.createBuilder(getApplicationContext(), getSupportFragmentManager())
                                .setMessage(sb.toString())
                                .show();
                    }
            ));
        } catch (PackageManager.NameNotFoundException e) {

        }
    }

    /**
     * Sets has_changes in the same preferences. Every settings listener and both debug toggles set
     * it, and this activity never clears it.
     */
    public void hasChanges() {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean("has_changes", true);
        editor.apply();
    }

    private void spinnerReinit(LardiSimpleSpinner spinner,
                               int resId,
                               int arrayResourceId,
                               int spinnerItemsMinimum,
                               int selectedItemIdFromSettings) {
        spinnerReinit(spinner,getString(resId),arrayResourceId,spinnerItemsMinimum,selectedItemIdFromSettings);
    }
    /**
     * Keeps only the entries whose id is at least spinnerItemsMinimum. It then selects the kept
     * entry whose id equals the id of the full-list entry at index selectedItemIdFromSettings, so
     * that value must be a valid index into the full array. If no kept entry matches, no position
     * is set.
     */
    private void spinnerReinit(LardiSimpleSpinner spinner,
                               String name,
                               int arrayResourceId,
                               int spinnerItemsMinimum,
                               int selectedItemIdFromSettings) {
        List<BaseRef> fullList = ResourceUtils.getListFromResources(getResources().getStringArray(arrayResourceId));
        List<BaseRef> reInitList = new ArrayList<>();
        for(BaseRef baseRef : fullList) {
            if (baseRef.getId() >= spinnerItemsMinimum) {
                reInitList.add(baseRef);
            }
        }
        spinner.init(
                name,
                reInitList
        );

        // Example, if the ids run 0 to 5: a minimum of 2 keeps ids 2 to 5. A stored 4 looks up
        // fullList.get(4), which has id 4 and sits at index 2 of the kept list, so position 2 is
        // selected.
        int reInitListIndex = 0;
        for(BaseRef baseRef : reInitList) {
            if (baseRef.getId() == fullList.get(selectedItemIdFromSettings).getId()) {
                spinner.setSelectedItemPosition(reInitListIndex);
            }
            ++reInitListIndex;
        }
    }

    private List<BaseRef> getLanguagesArray() {
        List<BaseRef> res = new ArrayList<>();
        BaseRef temp;
        temp = new BaseRef(); temp.setId(0); temp.setName(capitalise(LocaleUtils.EN.getDisplayLanguage(LocaleUtils.EN))); res.add(temp);
        temp = new BaseRef(); temp.setId(1); temp.setName(capitalise(LocaleUtils.RU.getDisplayLanguage(LocaleUtils.RU))); res.add(temp);
        temp = new BaseRef(); temp.setId(2); temp.setName(capitalise(LocaleUtils.UA.getDisplayLanguage(LocaleUtils.UA))); res.add(temp);
        return res;
    }

    /**
     * Upper-cases only the first character. The string must not be empty, since charAt(0) would
     * throw.
     */
    private String capitalise(final String line) {
        return Character.toUpperCase(line.charAt(0)) + line.substring(1);
    }

    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so that the custom transition replaces the default animation for
        // leaving the screen.
        overridePendingTransition(R.anim.settings_down_up_enter, R.anim.settings_down_up_exit);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
