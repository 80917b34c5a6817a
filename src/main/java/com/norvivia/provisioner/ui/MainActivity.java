/*
 * Builds an Android screen that edits device-owner provisioning values and sends them to another
 * device over NFC as an NDEF MIME record. Once the storage read permission is held,
 * NfcParamsLoader delivers a key-value map, and onLoadFinished spreads it over the views, adding
 * one inflated row per admin extra. The admin package checksum is computed by
 * ChecksumJobIntentService and comes back as an EventBus event. With no connectivity, a blocking
 * dialog and a connectivity receiver wait for a ConnectivityChangeBusEvent and then retry. On each
 * NFC push, createNdefMessage validates the form, rebuilds mNfcParams from the views and
 * serializes it as Properties text.
 */
package com.norvivia.provisioner.ui;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norvivia.provisioner.AppController;
import com.norvivia.provisioner.NfcParamsLoader;
import com.norvivia.provisioner.R;
import com.norvivia.provisioner.event.ChecksumBusEvent;
import com.norvivia.provisioner.event.ConnectivityChangeBusEvent;
import com.norvivia.provisioner.receiver.ConnectivityChangeReceiver;
import com.norvivia.provisioner.service.ChecksumJobIntentService;
import com.norvivia.provisioner.utils.ConnectivityHelper;
import com.norvivia.provisioner.utils.UtilsHelper;
import com.norvivia.provisioner.utils.ViewAnimation;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Plays three roles: it supplies the NDEF message when a device is tapped, it receives the
 * EasyPermissions results that start the loader, and it receives the loader result that fills the
 * form.
 */
public class MainActivity extends AppCompatActivity implements NfcAdapter.CreateNdefMessageCallback, EasyPermissions.PermissionCallbacks, LoaderManager.LoaderCallbacks<Map<String, String>> {

    /**
     * Built when the class is initialized from the AppController singleton, so that instance must
     * already exist when the class loads.
     */
    private static final String TAG = AppController.getInstance().getApplicationName() + " : " + MainActivity.class.getSimpleName();

    /**
     * One id is shared by initLoader, restartLoader and destroyLoader, and onCreateLoader and
     * onLoadFinished check it before acting.
     */
    private static final int LOADER_PROVISIONING_VALUES = 1;

    /**
     * Scrolled by an ObjectAnimator in updateWifiUi when the Wi-Fi section expands at the user's
     * request.
     */
    @BindView(R.id.nested_scroll_view)
    NestedScrollView nested_scroll_view;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * The proxy rows and their divider views are only ever shown or hidden together, by
     * updateProxyUi, according to selectedProxy.
     */
    @BindView(R.id.lyProxyHostname)
    LinearLayout lyProxyHostname;

    @BindView(R.id.vwProxyHostname)
    View vwProxyHostname;

    @BindView(R.id.lyProxyPort)
    LinearLayout lyProxyPort;

    @BindView(R.id.vwProxyPort)
    View vwProxyPort;

    @BindView(R.id.lyProxyBypass)
    LinearLayout lyProxyBypass;

    @BindView(R.id.vwProxyBypass)
    View vwProxyBypass;

    /**
     * The proxy fields are validated and sent only while swWifi is checked and tvProxy reads the
     * manual label.
     */
    @BindView(R.id.tvProxyHostname)
    AutoCompleteTextView tvProxyHostname;

    @BindView(R.id.tvProxyPort)
    AutoCompleteTextView tvProxyPort;

    @BindView(R.id.tvProxyBypass)
    AutoCompleteTextView tvProxyBypass;

    /**
     * Holds no text of its own choosing: the project dialog or the loader sets it. The NFC push is
     * refused while it is empty.
     */
    @BindView(R.id.tvPackageName)
    TextView tvPackageName;

    /**
     * Holds only the part of the download location after the google_cloud_url string prefix. The
     * loader strips that prefix, and loadNfcParams and actionRefreshChecksum put it back.
     */
    @BindView(R.id.tvLink)
    AutoCompleteTextView tvLink;

    /**
     * A checksum is only kept for the link it was computed from, because any edit to tvLink clears
     * it. validateNfcParams refuses an empty checksum.
     */
    @BindView(R.id.tvChecksum)
    TextView tvChecksum;

    @BindView(R.id.tvWifiSsid)
    AutoCompleteTextView tvWifiSsid;

    @BindView(R.id.tvWifiPassword)
    AutoCompleteTextView tvWifiPassword;

    /**
     * Holds PROXY_NONE or PROXY_MANUAL. Its text watcher calls updateProxyUi on every change.
     */
    @BindView(R.id.tvProxy)
    TextView tvProxy;

    /**
     * Shows a label from mLanguage, or the raw locale code when the loaded code matches no label.
     */
    @BindView(R.id.tvLanguage)
    TextView tvLanguage;

    @BindView(R.id.tvTimeZone)
    TextView tvTimeZone;

    /**
     * Admin extra rows are inserted into this container from child index 7 onward, and
     * removeAdminExtrasFields takes them out again.
     */
    @BindView(R.id.lyProjectContainer)
    LinearLayout lyProjectContainer;

    @BindView(R.id.tvProject)
    TextView tvProject;

    /**
     * onCreate hides this button and makes lyProject unclickable, so the project can only change
     * through the loader or a direct actionSelectProject call.
     */
    @BindView(R.id.ibProject)
    ImageButton ibProject;

    @BindView(R.id.lyProject)
    LinearLayout lyProject;

    @BindView(R.id.cvProject)
    CardView cvProject;

    @BindView(R.id.swLeaveSysAppsEnabled)
    SwitchCompat swLeaveSysAppsEnabled;

    @BindView(R.id.swSkipEncryption)
    SwitchCompat swSkipEncryption;

    /**
     * Gates the Wi-Fi and proxy keys: while it is off, validateNfcParams skips those fields and
     * loadNfcParams leaves them out.
     */
    @BindView(R.id.swWifi)
    SwitchCompat swWifi;

    @BindView(R.id.lyWifi)
    LinearLayout lyWifi;

    /**
     * The button and the progress bar are swapped by updateChecksumUi. While the bar is visible a
     * checksum is in flight, and the refresh menu item is refused.
     */
    @BindView(R.id.btChecksum)
    FloatingActionButton btChecksum;

    @BindView(R.id.pbChecksum)
    ProgressBar pbChecksum;

    /**
     * The order of mProject matters: index 0 pairs with PACKAGE_NAME_PUBLIC and index 1 with the
     * second package constant, both in onLoadFinished and in the project dialog.
     */
    private final String PROJECT_PUBLIC = "EMM Public";
    private final String PROJECT_CHRONOPOST = "Chronopost";
    private final String[] mProject = {PROJECT_PUBLIC, PROJECT_CHRONOPOST};

    private final String PACKAGE_NAME_PUBLIC = "com.norvivia.dpc";
    private final String PACKAGE_NAME_CHRONOPOST = "com.dpc.wizy";

    /**
     * actionSelectProxy relies on PROXY_MANUAL sitting at index 1.
     */
    private final String PROXY_NONE = "None";
    private final String PROXY_MANUAL = "Manual";
    private final String[] mProxy = {PROXY_NONE, PROXY_MANUAL};

    /**
     * Each display label pairs with an NFC locale code. loadNfcParams maps a label to its code and
     * onLoadFinished maps the code back. For example, "fr_FR" is shown as the French label, while
     * an unlisted code such as "de_DE" is shown and sent back unchanged.
     */
    private final String LANGUAGE_EN_UK = "English (United Kingdom)";
    private final String NFC_LANGUAGE_EN_UK = "en_GB";
    private final String LANGUAGE_FR_FR = "Français (France)";
    private final String NFC_LANGUAGE_FR_FR = "fr_FR";
    private final String[] mLanguage = {LANGUAGE_EN_UK, LANGUAGE_FR_FR};

    /**
     * Same label-to-code pairing as the languages: "Europe/Paris" is shown as "Paris", and any
     * other zone id passes through as its raw text.
     */
    private final String TIME_ZONE_LONDON = "London";
    private final String NFC_TIME_ZONE_LONDON = "Europe/London";
    private final String TIME_ZONE_PARIS = "Paris";
    private final String NFC_TIME_ZONE_PARIS = "Europe/Paris";
    private final String[] mTimeZone = {TIME_ZONE_LONDON, TIME_ZONE_PARIS};

    /**
     * Each of these holds a dialog's pending choice until OK copies it into the text view. Cancel
     * leaves the abandoned choice here, but the next dialog resets it from the text view.
     * updateProxyUi reads selectedProxy, so it must be set before tvProxy's text changes.
     */
    private String selectedProject;
    private String selectedProxy;
    private String selectedLanguage;
    private String selectedTimeZone;

    /**
     * Holds the values sent in the NFC message. loadNfcParams clears it before it puts the form's
     * values, so a key of a section that was switched off since the last push isn't sent again.
     */
    private Map<String, String> mNfcParams = new HashMap<>();

    /**
     * Maps each admin extra's key label to its editable value view. It is keyed by view identity,
     * so its iteration order is unspecified, and two rows with the same key text are still two
     * entries.
     */
    private Map<TextView, AutoCompleteTextView> mAdminExtrasFields = new HashMap<>();

    /**
     * onPermissionsGranted starts the loader only for this request code.
     */
    private final int PERMISSIONS_REQUEST_CODE = 0x55;
    private final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    /**
     * Request code given to the app settings screen that opens after a permanent denial.
     */
    private final int RC_SETTINGS_SCREEN = 0x7D;

    /**
     * Registered only from the offline branch of actionRefreshChecksum, and unregistered when
     * connectivity returns or the activity is destroyed.
     */
    private ConnectivityChangeReceiver connectivityReceiver = new ConnectivityChangeReceiver();

    /**
     * Non-null once a no-internet dialog has been created. Only its showing state says whether the
     * receiver is currently registered.
     */
    private Dialog mNoInternetDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialize the activity with its layout.
        setContentView(R.layout.activity_main);

        // Must follow setContentView so that the @BindView ids resolve. Before this call every
        // bound field is null.
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);

        ibProject.setVisibility(View.INVISIBLE);

        lyProject.setClickable(false);

        // Clear the checksum when the link changes
        tvLink.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // This also fires for programmatic setText calls, which is why onLoadFinished sets
                // the link before it sets the checksum.
                tvChecksum.setText("");
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // Both the proxy dialog and the loader set selectedProxy before changing this text, so
        // updateProxyUi sees the new choice.
        tvProxy.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateProxyUi();
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // check for NFC
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // A device without NFC gets a null adapter. The form still works, but no message is ever
        // pushed.
        if (nfcAdapter != null) {
            nfcAdapter.setNdefPushMessageCallback(this, this);
        }
        // Leads to the loader, either directly when the permission is already held or through the
        // EasyPermissions callbacks.
        requestPermissions();
    }

    @Override
    protected void onDestroy() {
        // Releases what actionRefreshChecksum and computeChecksum registered and no event undid
        // yet, so that an activity destroyed by a rotation, for instance, gets no more events.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // The no-internet dialog shows exactly while the connectivity receiver is registered.
        if (mNoInternetDialog != null && mNoInternetDialog.isShowing()) {
            mNoInternetDialog.dismiss();
            unregisterConnectivityReceiver();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            // Refused while a checksum is pending, because the reload can call
            // actionRefreshChecksum again, and EventBus throws on registering a subscriber that is
            // already registered.
            if (pbChecksum.getVisibility() != View.VISIBLE) {
                // Both the map and the inflated rows are cleared first, so that the reload's
                // addAdminExtraField calls don't duplicate rows or leave stale entries.
                mAdminExtrasFields.clear();
                removeAdminExtrasFields();
                // createNdefMessage reads the map on the NFC thread while holding the same lock.
                synchronized (this) {
                    mNfcParams.clear();
                }
                // restartLoader is used rather than initLoader because onLoadFinished destroys the
                // loader after each delivery.
                getSupportLoaderManager().restartLoader(LOADER_PROVISIONING_VALUES, null, this);
            } else {
                String message = getString(R.string.nfc_refreshing_checksum);
                Log.w(TAG, message);
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        } else if (item.getItemId() == R.id.action_online) {
            UtilsHelper.startWizyEmmWebsite(this);
        } else if (item.getItemId() == R.id.action_about) {
            UtilsHelper.showAboutDialog(this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Called both by EasyPermissions and directly by requestPermissions when the permission is
        // already held.
        if (requestCode == PERMISSIONS_REQUEST_CODE && perms.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // Initialize the loader used to populate data from the device
            getSupportLoaderManager().initLoader(LOADER_PROVISIONING_VALUES, null, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so that EasyPermissions can dispatch to onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // A permanent denial sends the user to the app settings. Any other denial asks again, so
        // the prompt repeats until the permission is granted or permanently denied.
        if(EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this, getString(R.string.rationale_ask_again))
                    .setTitle(getString(R.string.title_settings_dialog))
                    .setPositiveButton(getString(R.string.setting))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setRequestCode(RC_SETTINGS_SCREEN)
                    .build()
                    .show();
        } else {
            requestPermissions();
        }
    }

    @Override
    public synchronized NdefMessage createNdefMessage(NfcEvent nfcEvent) {
        if (!validateNfcParams()) {
            final String displayMessage = getString(R.string.nfc_invalid_params);
            Log.w(TAG, displayMessage);
            // Display message on UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), displayMessage, Toast.LENGTH_LONG).show();
                }
            });
            return null;
        }
        // Send NFC
        loadNfcParams();
        // Properties gives the key=value text format expected for the provisioning MIME type.
        Properties props = new Properties();
        // Iterate through all elements in map
        for (Map.Entry<String, String> entry : mNfcParams.entrySet()) {
            String value = entry.getValue();
            // Wifi name is put into double quotes, if necessary
            if (entry.getKey().equals(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SSID)) {
                // For example, MyNet becomes "MyNet" with quotes, while a value already starting
                // and ending with a quote is kept as it is.
                if (!value.startsWith("\"") || !value.endsWith("\"")) {
                    value = "\"" + value + "\"";
                }
            }
            // Put the entry into the properties
            props.put(entry.getKey(), value);
        }
        // Put properties into output stream
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            // store escapes the keys and values and writes a comment line with the app name and a
            // timestamp line before the entries.
            props.store(stream, getString(R.string.app_name));
            // Create MIME record
            NdefRecord nfcRecord = NdefRecord.createMime(DevicePolicyManager.MIME_TYPE_PROVISIONING_NFC, stream.toByteArray());
            // Create NdefMessage
            return new NdefMessage(new NdefRecord[] { nfcRecord });
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
            // On a write failure no message is pushed, and no toast is shown.
            return null;
        }
    }

    @Override
    public Loader<Map<String, String>> onCreateLoader(int id, Bundle args) {
        if (id == LOADER_PROVISIONING_VALUES) {
            return new NfcParamsLoader(this);
        }
        // Unknown ids get no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Map<String, String>> loader, Map<String, String> data) {
        if (loader.getId() == LOADER_PROVISIONING_VALUES) {
            // Display the NFC values if found
            if (data.size() > 0) {
                Log.d(TAG, "Displaying NFC params...");
                tvPackageName.setText(data.get(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME));
                // A package name that matches neither constant leaves selectedProject unchanged,
                // which is null on the first load.
                if (tvPackageName.getText().toString().equals(PACKAGE_NAME_PUBLIC)) {
                    selectedProject = mProject[0];
                } else if (tvPackageName.getText().toString().equals(PACKAGE_NAME_CHRONOPOST)) {
                    selectedProject = mProject[1];
                }
                tvProject.setText(selectedProject);
                // Strip the Google Cloud URL prefix since it's not displayed
                String downloadLocation = data.get(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION);
                // replace removes every occurrence of the prefix, so <prefix>apps/a.apk is shown
                // as apps/a.apk. A missing location stays null.
                String link = downloadLocation != null ? downloadLocation.replace(getString(R.string.google_cloud_url), "") : downloadLocation;
                tvLink.setText(link);
                // Extract the checksum code
                tvChecksum.setText(data.get(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM));
                // A missing or empty checksum starts a computation, or the offline wait, right
                // away.
                if (TextUtils.isEmpty(tvChecksum.getText())) {
                    // Will compute the checksum
                    actionRefreshChecksum(null);
                }
                tvWifiSsid.setText(data.get(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SSID));
                tvWifiPassword.setText(data.get(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PASSWORD));
                // True only when the loaded data changes the Wi-Fi switch state, so the section is
                // expanded or collapsed only on a real change. scrollToWifi is false here, so
                // loading never scrolls the screen.
                boolean switchChanged = false;
                if (!TextUtils.isEmpty(tvWifiSsid.getText()) || !TextUtils.isEmpty(tvWifiPassword.getText())) {
                    if (!swWifi.isChecked()) {
                        // Show the input fields
                        swWifi.setChecked(true);
                        switchChanged = true;
                    }
                } else {
                    if (swWifi.isChecked()) {
                        // Hide the input fields
                        swWifi.setChecked(false);
                        switchChanged = true;
                    }
                }
                updateWifiUi(false, switchChanged);
                tvProxyHostname.setText(data.get(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PROXY_HOST));
                tvProxyPort.setText(data.get(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PROXY_PORT));
                tvProxyBypass.setText(data.get(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PROXY_BYPASS));
                // Any one non-empty proxy field selects manual mode; all three empty selects none.
                // selectedProxy is assigned before tvProxy's text so that the watcher shows the
                // right rows.
                if (TextUtils.isEmpty(tvProxyHostname.getText()) && TextUtils.isEmpty(tvProxyPort.getText()) && TextUtils.isEmpty(tvProxyBypass.getText())) {
                    selectedProxy = PROXY_NONE;
                } else {
                    selectedProxy = PROXY_MANUAL;
                }
                tvProxy.setText(selectedProxy);
                // A missing or empty locale falls back to the UK English label.
                if (!data.containsKey(DevicePolicyManager.EXTRA_PROVISIONING_LOCALE)) {
                    data.put(DevicePolicyManager.EXTRA_PROVISIONING_LOCALE, NFC_LANGUAGE_EN_UK);
                    selectedLanguage = LANGUAGE_EN_UK;
                } else {
                    if (data.get(DevicePolicyManager.EXTRA_PROVISIONING_LOCALE).equals("")) {
                        data.put(DevicePolicyManager.EXTRA_PROVISIONING_LOCALE, NFC_LANGUAGE_EN_UK);
                        selectedLanguage = LANGUAGE_EN_UK;
                    } else if (data.get(DevicePolicyManager.EXTRA_PROVISIONING_LOCALE).equals(NFC_LANGUAGE_EN_UK)) {
                        selectedLanguage = LANGUAGE_EN_UK;
                    } else if (data.get(DevicePolicyManager.EXTRA_PROVISIONING_LOCALE).equals(NFC_LANGUAGE_FR_FR)) {
                        selectedLanguage = LANGUAGE_FR_FR;
                    } else {
                        // An unrecognised code is shown as the raw code, and loadNfcParams sends
                        // that text back unchanged.
                        selectedLanguage = data.get(DevicePolicyManager.EXTRA_PROVISIONING_LOCALE);
                    }
                }
                tvLanguage.setText(selectedLanguage);
                if (!data.containsKey(DevicePolicyManager.EXTRA_PROVISIONING_TIME_ZONE)) {
                    data.put(DevicePolicyManager.EXTRA_PROVISIONING_TIME_ZONE, NFC_TIME_ZONE_LONDON);
                    selectedTimeZone = TIME_ZONE_LONDON;
                } else {
                    if (data.get(DevicePolicyManager.EXTRA_PROVISIONING_TIME_ZONE).equals("")) {
                        data.put(DevicePolicyManager.EXTRA_PROVISIONING_TIME_ZONE, NFC_TIME_ZONE_LONDON);
                        selectedTimeZone = TIME_ZONE_LONDON;
                    } else if (data.get(DevicePolicyManager.EXTRA_PROVISIONING_TIME_ZONE).equals(NFC_TIME_ZONE_LONDON)) {
                        selectedTimeZone = TIME_ZONE_LONDON;
                    } else if (data.get(DevicePolicyManager.EXTRA_PROVISIONING_TIME_ZONE).equals(NFC_TIME_ZONE_PARIS)) {
                        selectedTimeZone = TIME_ZONE_PARIS;
                    } else {
                        selectedTimeZone = data.get(DevicePolicyManager.EXTRA_PROVISIONING_TIME_ZONE);
                    }
                }
                tvTimeZone.setText(selectedTimeZone);
                if (data.get(DevicePolicyManager.EXTRA_PROVISIONING_LEAVE_ALL_SYSTEM_APPS_ENABLED) != null) {
                    // Only the exact string "true" checks the switch. "TRUE", any other value or a
                    // missing key unchecks it.
                    if (data.get(DevicePolicyManager.EXTRA_PROVISIONING_LEAVE_ALL_SYSTEM_APPS_ENABLED).equals("true")) {
                        swLeaveSysAppsEnabled.setChecked(true);
                    } else {
                        swLeaveSysAppsEnabled.setChecked(false);
                    }
                } else {
                    swLeaveSysAppsEnabled.setChecked(false);
                }
                if (data.get(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION) != null) {
                    if (data.get(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION).equals("true")) {
                        swSkipEncryption.setChecked(true);
                    } else {
                        swSkipEncryption.setChecked(false);
                    }
                } else {
                    swSkipEncryption.setChecked(false);
                }
                // The bundle is Properties text, one key=value per line, as loadNfcParams writes
                // it.
                String adminExtras = data.get(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
                try {
                    // Read admin extras
                    Log.d(TAG, "Displaying admin extras...");
                    BufferedReader br = null;
                    try {
                        br = new BufferedReader(new StringReader(adminExtras != null ? adminExtras : ""));
                        int position = 7; // Position in the LinearLayout where admin extras fields start
                        // Each row is inserted after the previous one, so the rows keep the
                        // bundle's line order.
                        for (String s; (s = br.readLine()) != null; ) {
                            // This also skips the header and timestamp comment lines that
                            // Properties.store writes.
                            if (s.startsWith("#")) {
                                // Ignore comments
                                continue;
                            }
                            // Separate key from value
                            int i = s.indexOf("=");
                            if (i < 0) {
                                continue;
                            }
                            String key = s.substring(0, i);
                            String value = s.substring(i + 1).replace("\\", ""); // Remove incorrect escape characters
                            addAdminExtraField(position++, key, value);
                        }
                    } finally {
                        if (br != null) {
                            br.close();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Error extracting data from admin extras bundle", e);
                }
            } else {
                String message = getString(R.string.nfc_file_not_found);
                Log.w(TAG, message);
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
            // Destroy the loader
            getSupportLoaderManager().destroyLoader(LOADER_PROVISIONING_VALUES);
        }
    }

    /**
     * Nothing to release: the map is not stored, and the views keep their text.
     */
    @Override
    public void onLoaderReset(Loader<Map<String, String>> loader) {

    }

    public void actionSelectProject(View view) {
        // Defaults to the first entry when the current text matches no project, for example when
        // it is empty.
        int item = 0;
        // Set the default choice checked
        for (int index = 0; index < mProject.length; index++) {
            if (tvProject.getText().toString().equals(mProject[index])) {
                item = index;
            }
        }
        // Resets the pending choice, so that OK without touching the list keeps the current
        // project.
        selectedProject = mProject[item];
        // Show the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_project_title));
        builder.setSingleChoiceItems(mProject, item, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedProject = mProject[which];
            }
        });
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tvProject.setText(selectedProject);
                // Fill in the associated package name
                if (selectedProject.equals(mProject[0])) {
                    tvPackageName.setText(PACKAGE_NAME_PUBLIC);
                } else if (selectedProject.equals(mProject[1])) {
                    tvPackageName.setText(PACKAGE_NAME_CHRONOPOST);
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.show();
    }

    /**
     * Called with a null view by onLoadFinished and by onConnectivityChangeOn.
     */
    public void actionRefreshChecksum(View view) {
        if (ConnectivityHelper.isConnected(this)) {
            // Shows the busy state and clears the old checksum before any outcome is known.
            updateChecksumUi(true, "");
            String googleCloudUrl = getString(R.string.google_cloud_url) + tvLink.getText().toString();
            // Only the link part is checked here. A malformed full URL is caught by the
            // MalformedURLException branch below.
            if (!tvLink.getText().toString().equals("")) {
                try {
                    // computeChecksum registers for the result event, and onComputeChecksum
                    // unregisters.
                    computeChecksum(new URL(googleCloudUrl));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    String message = getString(R.string.checksum_malformed_url, e.getMessage());
                    Log.e(TAG, message);
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    // Restores the button, so that the user can retry after fixing the link.
                    updateChecksumUi(false, "");
                }
            } else {
                String message = getString(R.string.checksum_empty_url);
                Log.w(TAG, message);
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                updateChecksumUi(false, "");
            }
        } else {
            // Waits for connectivity: the event registration, the receiver and the dialog are all
            // undone together in onConnectivityChangeOn or in onDestroy.
            EventBus.getDefault().register(this);
            registerConnectivityReceiver();
            showNoInternetDialog();
        }
    }

    public void actionEnableWifi(View view) {
        // Always treats the switch as changed and asks for scrolling, so lyWifi expands or
        // collapses to match swWifi's current state.
        updateWifiUi(true, true);
    }

    public void actionSelectProxy(View view) {
        int item = 0;
        // Set the default choice checked
        if (tvProxy.getText().toString().equals(PROXY_MANUAL)) {
            // Any text other than the manual label preselects none.
            item = 1;
        }
        selectedProxy = mProxy[item];
        // Show the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_proxy_title));
        builder.setSingleChoiceItems(mProxy, item, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedProxy = mProxy[which];
            }
        });
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Changing this text fires the tvProxy watcher, which shows or hides the proxy
                // rows.
                tvProxy.setText(selectedProxy);
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.show();
    }

    public void actionSelectLanguage(View view) {
        int item = 0;
        // Set the default choice checked
        for (int index = 0; index < mLanguage.length; index++) {
            if (tvLanguage.getText().toString().equals(mLanguage[index])) {
                item = index;
            }
        }
        selectedLanguage = mLanguage[item];
        // Show the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_language_title));
        builder.setSingleChoiceItems(mLanguage, item, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                selectedLanguage = mLanguage[i];
            }
        });
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                tvLanguage.setText(selectedLanguage);
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.show();
    }

    public void actionSelectTimeZone(View view) {
        int item = 0;
        // Set the default choice checked
        for (int index = 0; index < mTimeZone.length; index++) {
            if (tvTimeZone.getText().toString().equals(mTimeZone[index])) {
                item = index;
            }
        }
        selectedTimeZone = mTimeZone[item];
        // Show the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_time_zone_title));
        builder.setSingleChoiceItems(mTimeZone, item, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                selectedTimeZone = mTimeZone[i];
            }
        });
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tvTimeZone.setText(selectedTimeZone);
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.show();
    }

    private void requestPermissions() {
        // When the permission is already held, the grant callback is called directly, so the
        // loader starts the same way on either path.
        if (EasyPermissions.hasPermissions(this, REQUIRED_PERMISSIONS)) {
            onPermissionsGranted(PERMISSIONS_REQUEST_CODE, Arrays.asList(REQUIRED_PERMISSIONS));
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_ask_again), PERMISSIONS_REQUEST_CODE, REQUIRED_PERMISSIONS);
        }
    }

    /**
     * tvChecksum is overwritten in both states. Pass the result when finishing, or an empty string
     * to clear it.
     */
    private void updateChecksumUi(boolean working, String checksum) {
        tvChecksum.setText(checksum);
        if (working) {
            btChecksum.setVisibility(View.GONE);
            pbChecksum.setVisibility(View.VISIBLE);
        } else {
            btChecksum.setVisibility(View.VISIBLE);
            pbChecksum.setVisibility(View.GONE);
        }
    }

    /**
     * switchChanged false means the switch did not change, so nothing animates. scrollToWifi
     * scrolls to the bottom of the project card over 500 ms as the Wi-Fi section expands.
     */
    private void updateWifiUi(final boolean scrollToWifi, boolean switchChanged) {
        if (switchChanged) {
            // Expand or collapse
            if (swWifi.isChecked()) {
                ViewAnimation.expand(lyWifi, new ViewAnimation.AnimListener() {
                    @Override
                    public void onStart() {
                        if (scrollToWifi) {
                            // Scroll the screen
                            ObjectAnimator.ofInt(nested_scroll_view, "scrollY", cvProject.getBottom()).setDuration(500).start();
                        }
                    }
                    @Override
                    public void onFinish() {

                    }
                });
            } else {
                ViewAnimation.collapse(lyWifi);
            }
        }
    }

    /**
     * selectedProxy must be non-null here. The loader and the proxy dialog both assign it before
     * tvProxy's text changes.
     */
    private void updateProxyUi() {
        if (selectedProxy.equals(PROXY_MANUAL)) {
            vwProxyHostname.setVisibility(View.VISIBLE);
            lyProxyHostname.setVisibility(View.VISIBLE);
            vwProxyPort.setVisibility(View.VISIBLE);
            lyProxyPort.setVisibility(View.VISIBLE);
            vwProxyBypass.setVisibility(View.VISIBLE);
            lyProxyBypass.setVisibility(View.VISIBLE);
        } else {
            vwProxyHostname.setVisibility(View.GONE);
            lyProxyHostname.setVisibility(View.GONE);
            vwProxyPort.setVisibility(View.GONE);
            lyProxyPort.setVisibility(View.GONE);
            vwProxyBypass.setVisibility(View.GONE);
            lyProxyBypass.setVisibility(View.GONE);
        }
    }

    /**
     * The checks run in a fixed order, and the first empty or invalid field logs its own message
     * and returns false. The caller shows only a generic toast.
     */
    private boolean validateNfcParams() {
        if (TextUtils.isEmpty(tvPackageName.getText())) {
            String message = getString(R.string.nfc_empty_field, getString(R.string.subhead_project_package));
            Log.w(TAG, message);
            return false;
        } else if (TextUtils.isEmpty(tvLink.getText())) {
            String message = getString(R.string.nfc_empty_field, getString(R.string.subhead_project_link));
            Log.w(TAG, message);
            return false;
        } else if (!URLUtil.isValidUrl(getString(R.string.google_cloud_url) + tvLink.getText().toString())) {
            String message = getString(R.string.nfc_invalid_field, getString(R.string.subhead_project_link));
            Log.w(TAG, message);
            return false;
        } else if (TextUtils.isEmpty(tvChecksum.getText())) {
            String message = getString(R.string.nfc_empty_field, getString(R.string.subhead_project_checksum));
            Log.w(TAG, message);
            return false;
        } else if (swWifi.isChecked()) {
            if (TextUtils.isEmpty(tvWifiSsid.getText())) {
                String message = getString(R.string.nfc_empty_field, getString(R.string.subhead_wifi_ssid));
                Log.w(TAG, message);
                return false;
            } else if (TextUtils.isEmpty(tvWifiPassword.getText())) {
                String message = getString(R.string.nfc_empty_field, getString(R.string.subhead_wifi_password));
                Log.w(TAG, message);
                return false;
            } else if (tvProxy.getText().toString().equals(PROXY_MANUAL)) {
                if (TextUtils.isEmpty(tvProxyHostname.getText())) {
                    String message = getString(R.string.nfc_empty_field, getString(R.string.subhead_wifi_hostname));
                    Log.w(TAG, message);
                    return false;
                } else if (TextUtils.isEmpty(tvProxyPort.getText())) {
                    String message = getString(R.string.nfc_empty_field, getString(R.string.subhead_wifi_port));
                    Log.w(TAG, message);
                    return false;
                } else if (TextUtils.isEmpty(tvProxyBypass.getText())) {
                    String message = getString(R.string.nfc_empty_field, getString(R.string.subhead_wifi_bypass));
                    Log.w(TAG, message);
                    return false;
                }
            }
        }
        // This is a separate statement, so the language and time zone checks run whether or not
        // the Wi-Fi branch was taken.
        if (TextUtils.isEmpty(tvLanguage.getText())) {
            String message = getString(R.string.nfc_empty_field, getString(R.string.subhead_system_language));
            Log.w(TAG, message);
            return false;
        } else if (TextUtils.isEmpty(tvTimeZone.getText())) {
            String message = getString(R.string.nfc_empty_field, getString(R.string.subhead_system_time_zone));
            Log.w(TAG, message);
            return false;
        }
        // Iterate through all elements in map of admin extras
        for (Map.Entry<TextView, AutoCompleteTextView> entry : mAdminExtrasFields.entrySet()) {
            if (TextUtils.isEmpty(entry.getValue().getText())) {
                String message = getString(R.string.nfc_empty_field, entry.getKey().getText());
                Log.w(TAG, message);
                return false;
            }
        }
        return true;
    }

    private void loadNfcParams() {
        // Rebuilt from scratch on each push, so keys of sections switched off since the last push
        // disappear.
        mNfcParams.clear();
        // Add provisioning parameters into Map
        mNfcParams.put(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME, tvPackageName.getText().toString());
        // Puts back the prefix that onLoadFinished stripped for display.
        mNfcParams.put(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION, getString(R.string.google_cloud_url) + tvLink.getText().toString());
        mNfcParams.put(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM, tvChecksum.getText().toString());
        if (swWifi.isChecked()) {
            mNfcParams.put(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SSID, tvWifiSsid.getText().toString());
            mNfcParams.put(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PASSWORD, tvWifiPassword.getText().toString());
            if (tvProxy.getText().toString().equals(PROXY_MANUAL)) {
                mNfcParams.put(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PROXY_HOST, tvProxyHostname.getText().toString());
                mNfcParams.put(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PROXY_PORT, tvProxyPort.getText().toString());
                mNfcParams.put(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PROXY_BYPASS, tvProxyBypass.getText().toString());
            }
        }
        if (tvLanguage.getText().toString().equals(LANGUAGE_EN_UK)) {
            mNfcParams.put(DevicePolicyManager.EXTRA_PROVISIONING_LOCALE, NFC_LANGUAGE_EN_UK);
        } else if (tvLanguage.getText().toString().equals(LANGUAGE_FR_FR)) {
            mNfcParams.put(DevicePolicyManager.EXTRA_PROVISIONING_LOCALE, NFC_LANGUAGE_FR_FR);
        } else {
            mNfcParams.put(DevicePolicyManager.EXTRA_PROVISIONING_LOCALE, tvLanguage.getText().toString());
        }
        if (tvTimeZone.getText().toString().equals(TIME_ZONE_LONDON)) {
            mNfcParams.put(DevicePolicyManager.EXTRA_PROVISIONING_TIME_ZONE, NFC_TIME_ZONE_LONDON);
        } else if (tvTimeZone.getText().toString().equals(TIME_ZONE_PARIS)) {
            mNfcParams.put(DevicePolicyManager.EXTRA_PROVISIONING_TIME_ZONE, NFC_TIME_ZONE_PARIS);
        } else {
            mNfcParams.put(DevicePolicyManager.EXTRA_PROVISIONING_TIME_ZONE, tvTimeZone.getText().toString());
        }
        // Both booleans are always sent, as "true" or "false", never left out.
        if (swLeaveSysAppsEnabled.isChecked()) {
            mNfcParams.put(DevicePolicyManager.EXTRA_PROVISIONING_LEAVE_ALL_SYSTEM_APPS_ENABLED, "true");
        } else {
            mNfcParams.put(DevicePolicyManager.EXTRA_PROVISIONING_LEAVE_ALL_SYSTEM_APPS_ENABLED, "false");
        }
        if (swSkipEncryption.isChecked()) {
            mNfcParams.put(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION, "true");
        } else {
            mNfcParams.put(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION, "false");
        }
        Properties adminExtras = new Properties();
        // Iterate through all elements in map of admin extras
        for (Map.Entry<TextView, AutoCompleteTextView> entry : mAdminExtrasFields.entrySet()) {
            // Rows with identical key text collapse into one property, and whichever comes last in
            // the map's iteration order wins.
            adminExtras.put(entry.getKey().getText().toString(), entry.getValue().getText().toString());
        }
        // Admin extras bundle
        if (adminExtras.size() > 0) {
            StringWriter adminExtrasBundle = new StringWriter();
            try {
                // The output starts with comment lines that the loader's parser skips when it
                // reads the bundle back.
                adminExtras.store(adminExtrasBundle, "admin extras bundle");
                mNfcParams.put(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtrasBundle.toString());
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
            }
        }
        // For debugging
        nfcParamsDump(adminExtras);
    }

    /**
     * The bundle key is left out of the first loop and listed entry by entry from adminExtras in
     * the second.
     */
    private void nfcParamsDump(Properties adminExtras) {
        Log.d(TAG, "NFC Config:");
        // Iterate through all elements in map
        for (Map.Entry<String, String> entry : mNfcParams.entrySet()) {
            if (entry.getKey().equals(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PASSWORD)) {
                // Keep the Wi-Fi password out of the log
                Log.d(TAG, entry.getKey() + " = ****");
            } else if (!entry.getKey().equals(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)) {
                Log.d(TAG, entry.getKey() + " = " + entry.getValue());
            }
        }
        Log.d(TAG, "android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE:");
        // Iterate through all elements in admin extras
        for (Map.Entry<Object, Object> entry : adminExtras.entrySet()) {
            Log.d(TAG, entry.getKey() + " = " + entry.getValue());
        }
    }

    /**
     * The row is inflated without a parent and then added at index with MATCH_PARENT layout
     * params. If the layout lacks either view, nothing is added, though the caller still advances
     * its position.
     */
    private void addAdminExtraField(int index, String firstField, String secondField) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.admin_extra, null);
        TextView adminExtraKey = view.findViewById(R.id.tvAdminExtraKey);
        AutoCompleteTextView adminExtraValue = view.findViewById(R.id.tvAdminExtraValue);
        if (adminExtraKey != null && adminExtraValue != null) {
            adminExtraKey.setText(firstField);
            adminExtraValue.setText(secondField);
            // The key label view is the map key, so validateNfcParams and loadNfcParams read the
            // current text of both views.
            mAdminExtrasFields.put(adminExtraKey, adminExtraValue);
            lyProjectContainer.addView(view, index, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Only LinearLayout children with the lyAdminExtra id are removed. Every other child of the
     * container stays.
     */
    private void removeAdminExtrasFields() {
        for (int index = 0; index < lyProjectContainer.getChildCount(); index++) {
            View view = lyProjectContainer.getChildAt(index);
            if (view instanceof LinearLayout && view.getId() == R.id.lyAdminExtra) {
                lyProjectContainer.removeView(view);
                // Steps back so that the child shifted into this slot is examined next. For
                // example, with [A, X, X, B], removing the X at index 1 retries index 1, which now
                // holds the second X.
                index = index - 1;
            }
        }
    }

    /**
     * The dialog is not cancelable, so only onConnectivityChangeOn or onDestroy dismiss it.
     */
    private void showNoInternetDialog() {
        mNoInternetDialog = new Dialog(this);
        mNoInternetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mNoInternetDialog.setContentView(R.layout.dialog_no_internet);
        mNoInternetDialog.setCancelable(false);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(mNoInternetDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The wrap-content size is applied after show, on a copy of the window's attributes.
        mNoInternetDialog.show();
        mNoInternetDialog.getWindow().setAttributes(lp);
    }

    private void registerConnectivityReceiver() {
        // Listens for the connectivity broadcast. ConnectivityChangeReceiver is expected to post
        // the ConnectivityChangeBusEvent.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        Log.d(TAG, "Registered the connectivity receiver");
    }

    private void unregisterConnectivityReceiver() {
        unregisterReceiver(connectivityReceiver);
        Log.d(TAG, "Unregistered the connectivity receiver");
    }

    /**
     * Unregisters before calling actionRefreshChecksum, because that call registers again, whether
     * it goes to computeChecksum or back to the offline branch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectivityChangeOn(ConnectivityChangeBusEvent event) {
        // Unregister this activity
        EventBus.getDefault().unregister(this);
        mNoInternetDialog.dismiss();
        unregisterConnectivityReceiver();
        // Refresh the checksum code
        actionRefreshChecksum(null);
    }

    /**
     * Registers before enqueueing the work, so the subscriber is in place when the service posts
     * its ChecksumBusEvent.
     */
    private void computeChecksum(URL url) {
        // Register this activity
        EventBus.getDefault().register(this);
        // Calculate the checksum code as background task
        Intent intent = new Intent(getApplicationContext(), ChecksumJobIntentService.class);
        ChecksumJobIntentService.enqueueWork(getApplicationContext(), intent, url);
    }

    /**
     * Delivered on the main thread. On failure the checksum is left empty, so NFC pushes are
     * refused until a refresh succeeds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onComputeChecksum(ChecksumBusEvent event) {
        // Unregister this activity
        EventBus.getDefault().unregister(this);
        String checksum = "";
        if (event.isSuccessful()) {
            checksum = event.getChecksum();
            String message = getString(R.string.checksum_success, checksum);
            Log.i(TAG, message);
        } else {
            String message = event.getMessage();
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
        updateChecksumUi(false, checksum);
    }
}
