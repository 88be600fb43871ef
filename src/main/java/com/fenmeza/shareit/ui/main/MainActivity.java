/*
 * Runs the main screen of a file-sharing app: it hosts navigation, the send and receive buttons
 * and a transfer card, and drives transfers over Wi-Fi Direct or Bluetooth. Fragments share the
 * send selection, the copy list and the current-screen id through the public getters and setters.
 * Sender and receiver states live in WiFiSharingViewModel; observers copy each new state into a
 * field, redraw the transfer card and then run sendingProcesses or receivingProcesses. Those
 * methods create, refresh or close the WifiDirectConnection and schedule delayed back navigation.
 * onCreate must find views before wiring listeners and must detect Wi-Fi Direct support before
 * registering broadcast receivers.
 */
package com.fenmeza.shareit.ui.main;

import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.fenmeza.shareit.R;
import com.fenmeza.shareit.data.Repository;
import com.fenmeza.shareit.models.wifi_direct_connection_classes.ReceiverWifiConnection;
import com.fenmeza.shareit.models.wifi_direct_connection_classes.SenderWifiConnection;
import com.fenmeza.shareit.models.wifi_direct_connection_classes.WifiDirectConnection;
import com.fenmeza.shareit.receiver.BluetoothPairDevicesReceiver;
import com.fenmeza.shareit.receiver.BluetoothStateReceiver;
import com.fenmeza.shareit.receiver.GPSStateReceiver;
import com.fenmeza.shareit.receiver.OnWiFiP2pChangeListener;
import com.fenmeza.shareit.receiver.WiFiDirectReceiver;
import com.fenmeza.shareit.receiver.WiFiStateReceiver;
import com.fenmeza.shareit.service.FileTransferService;
import com.fenmeza.shareit.service.ProgressResultReceiver;
import com.fenmeza.shareit.ui.AppUtils;
import com.fenmeza.shareit.ui.BluetoothConnection;
import com.fenmeza.shareit.ui.Permissions;
import com.fenmeza.shareit.ui.PermissionsApp;
import com.fenmeza.shareit.ui.asynctasks.AddRecentFilesAsyncTask;
import com.fenmeza.shareit.ui.asynctasks.DownloadServerAsyncTask;
import com.fenmeza.shareit.ui.main.about.About;
import com.fenmeza.shareit.ui.main.files.FilesViewModel;
import com.fenmeza.shareit.ui.main.receiver.ReceiverDeviceState;
import com.fenmeza.shareit.ui.main.sender.SenderDeviceState;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

/**
 * Methods called here without a qualifier, such as enabledBluetooth, makeDeviceDiscoverable,
 * showDialogBluetoothEnable, showDialogAskingPermissionAgain, checkAndRequestPermissions and
 * clearCopiedStorage, are not declared in this class, so they come from default methods of the
 * implemented interfaces.
 */
@SuppressWarnings("all")
public class MainActivity extends AppCompatActivity implements BluetoothConnection, Permissions,
        AppUtils, PermissionsApp {

    /**
     * Lists the top-level destinations built in initNavViewsWithNavigation; onSupportNavigateUp
     * passes it on so those screens open the drawer instead of navigating up.
     */
    private AppBarConfiguration mAppBarConfiguration;
    private Repository repository;

    private ProgressBar progressBar;
    private CardView cardTransfer;
    private ConstraintLayout layTransferProgress, laySendingFinished, layReceivingFinished;
    private ProgressBar progressTransferring;
    private AppCompatTextView tvProgressPercent;
    private AppCompatButton btnOpenDownloaded;

    /**
     * Set to true when the send path asks for Bluetooth to be turned on. onActivityResult for
     * request 23 then clears it and returns early, skipping discoverability and the toast.
     */
    private boolean isBtnSendClicked;
    /**
     * Both flags mirror the globalViewModel LiveData through initObservers and are only read here;
     * setting the fields directly would not notify other screens.
     */
    private boolean longClickMode, copyMode;
    private boolean inSelectionLongClickMode;
    private boolean inSelectionFragment;
    /**
     * True during the 7-second answer window opened by GETTING_REQUEST_FROM_SENDER. A sender
     * cancel that arrives inside the window is turned into REQUEST_DECLINED_BY_SENDER instead of a
     * cancelled download.
     */
    private boolean inRequestAnswerMode;
    private boolean inFileDirectoryMode;
    /**
     * Fragments get this same list object through getPathsToSend. Changes should go through
     * addOrRemoveSelection, clearSelectionToSend or the removed-paths observer, because those also
     * push the new size to globalViewModel.
     */
    private List<String> pathsToSend = new ArrayList<>();
    /**
     * Replaced by a copy of the copied list when copy mode turns on, and emptied in place when
     * copy mode turns off.
     */
    private List<String> pathsToCopy = new ArrayList<>();

    /**
     * Static, so the value outlives this activity instance. It is written by fragments through
     * setCurFragmentId and by the drawer listener. The card and the delayed back-presses compare
     * it with the sender, receiver and downloads ids.
     */
    private static int curFragmentId;
    /**
     * Becomes true on DOWNLOAD_FINISHED and false when a new DOWNLOADING starts. While the
     * receiver state is NONE, it decides whether the card keeps showing the received layout.
     */
    private boolean downloadedNotOpened;

    /**
     * Local copies of the view model states, updated only by the observers. To change a state, set
     * it on wiFiSharingViewModel so the card and the reactions run.
     */
    private SenderDeviceState senderDeviceState = SenderDeviceState.NONE;
    private ReceiverDeviceState receiverDeviceState = ReceiverDeviceState.NONE;
    /**
     * Wall-clock millis of the last receiving progress, or of the moment DOWNLOADING began.
     * checkDownloadingCancellation treats a gap of more than 4500 ms as a stalled download.
     */
    private long lastLoadingTime;

    private GlobalViewModel globalViewModel;
    private WiFiSharingViewModel wiFiSharingViewModel;
    private NavController navController;
    private DrawerLayout drawer;
    private BottomNavigationView bottomNavView;
    private AppCompatButton btnToSend, btnReceive;
    /**
     * Kept for a screen that the system restores while the layout inflates: it asks before the
     * views are found, and they take it when they are.
     */
    private boolean buttonsVisible = true, bottomNavViewVisible = true;

    // WiFi direct configurations
    private BluetoothAdapter bluetoothAdapter;
    private LocationManager locationManager;
    private WifiManager wifiManager;
    private BluetoothStateReceiver bluetoothStateReceiver;
    private WiFiStateReceiver wifiStateReceiver;
    private GPSStateReceiver gpsStateReceiver;
    /**
     * Null until a transfer starts. It is replaced by a ReceiverWifiConnection on
     * WAITING_FOR_SENDER and by a SenderWifiConnection on SEARCHING_FOR_RECEIVER. The casts
     * elsewhere rely on isReceiver() to tell the two apart.
     */
    private WifiDirectConnection wifiDirectConnection;
    private BluetoothPairDevicesReceiver pairReceiver;
    private WiFiDirectReceiver wiFiDirectReceiver;

    /**
     * Computed once in initSharedPreferenceTransferType. When it is false, the Wi-Fi,
     * Bluetooth-state, GPS and Wi-Fi Direct receivers are never created.
     */
    private boolean isWifiP2pSupported;
    /**
     * The transfer-type store: KEY_IS_TRANSFER_TYPE_WIFI chooses Wi-Fi Direct (the default, true)
     * or Bluetooth for both buttons.
     */
    private SharedPreferences preferences;

    /**
     * Returns null before any sender or receiver state has created a connection.
     */
    public WifiDirectConnection getWifiDirectConnection() {
        return wifiDirectConnection;
    }

    /**
     * Writes the static field, so the id also holds for any later instance of this activity.
     */
    public void setCurFragmentId(int id) {
        curFragmentId = id;
    }

    public SenderDeviceState getSenderDeviceState() {
        return senderDeviceState;
    }

    public ReceiverDeviceState getReceiverDeviceState() {
        return receiverDeviceState;
    }

    public GlobalViewModel getGlobalViewModel() {
        return globalViewModel;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setInSelectionFragment(boolean inSelectionFragment) {
        this.inSelectionFragment = inSelectionFragment;
    }

    public void setBtnSendClicked(boolean isBtnSendClicked) {
        this.isBtnSendClicked = isBtnSendClicked;
    }

    public void setInSelectionLongClickMode(boolean inSelectionLongClickMode) {
        this.inSelectionLongClickMode = inSelectionLongClickMode;
    }

    public boolean getLongClickMode() {
        return longClickMode;
    }

    public boolean getCopyMode() {
        return copyMode;
    }

    /**
     * Returns the live list rather than a copy, so callers see later toggles and clears.
     */
    public List<String> getPathsToSend() {
        return pathsToSend;
    }

    public List<String> getPathsToCopy() {
        return pathsToCopy;
    }

    public void setInFileDirectoryMode(boolean inFileDirectoryMode) {
        this.inFileDirectoryMode = inFileDirectoryMode;
    }

    public Repository getRepository() {
        return repository;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The completion callback is empty, so the banner request that follows does not wait for
        // initialization.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        repository = Repository.getInstance(getApplication());

        // Both view models are scoped to this activity, so fragments that ask for them through the
        // activity share these instances and their LiveData.
        globalViewModel = new ViewModelProvider(this).get(GlobalViewModel.class);
        wiFiSharingViewModel = new ViewModelProvider(this).get(WiFiSharingViewModel.class);
        // Both transfer states are reset to NONE each time the activity is created.
        wiFiSharingViewModel.setStateReceiver(ReceiverDeviceState.NONE);
        wiFiSharingViewModel.setStateSender(SenderDeviceState.NONE);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Order matters: the nav views and the buttons must exist before listeners attach to them.
        // initSharedPreferenceTransferType must run before registerReceivers because it sets
        // isWifiP2pSupported, the managers and the preferences that the receivers and clicks use.
        initNavViewsWithNavigation();
        initViews();
        initListeners();
        initObservers();
        initSharedPreferenceTransferType();
        registerReceivers();
        checkAndRequestPermissions(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the spinner shown before leaving for the share chooser or the Bluetooth share
        // screen.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Bluetooth requests
        if (requestCode == 23) {

            // The flag is consumed only on success, so a cancelled enable leaves it set for the
            // next result.
            if (resultCode == RESULT_OK) {
                if (isBtnSendClicked) {
                    isBtnSendClicked = false;
                    return;
                }

                // Asks for discoverability only when the adapter is not already connectable and
                // discoverable, which avoids a second system prompt.
                if (bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
                    makeDeviceDiscoverable(bluetoothAdapter, this);

                Toast.makeText(this, "Bluetooth is enabled!", Toast.LENGTH_SHORT).show();
            } else if (resultCode == RESULT_CANCELED)
                showDialogBluetoothEnable(bluetoothAdapter, false, this);
        }

        // Request 55 differs from 23 only in the flag passed to the retry dialog and in skipping
        // the discoverability step.
        if (requestCode == 55) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(this, "Bluetooth is enabled!", Toast.LENGTH_SHORT).show();
            } else if (resultCode == RESULT_CANCELED)
                showDialogBluetoothEnable(bluetoothAdapter, true, this);
        }

        // App installation requests
        if (requestCode == 3498) {
            // Any result code other than OK or CANCELED is reported as a failure.
            if (resultCode == RESULT_OK)
                Toast.makeText(this, "Install succeeded!", Toast.LENGTH_SHORT).show();
            else if (resultCode == RESULT_CANCELED)
                Toast.makeText(this, "Install canceled!", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this, "Install Failed!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Checking media permissions when granted or not
        if (requestCode == 123) {
            // Pairs each permissions[i] with grantResults[i] by index and keeps those not granted.
            List<String> notGrantedList = new ArrayList<>();
            // An empty result array, as delivered when the request is interrupted, is ignored.
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                        notGrantedList.add(permissions[i]);
                }

                // If there are not-granted permissions, check if they denied or "never asked" again.
                if (!notGrantedList.isEmpty()) {
                    List<String> denied = new ArrayList<>();
                    for (String p : notGrantedList) {
                        // shouldShowRequestPermissionRationale is false for permissions refused
                        // with "don't ask again", so only re-askable ones reach the dialog. For
                        // example, if two permissions are refused and only one may be asked again,
                        // the dialog receives one.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, p))
                            denied.add(p);
                    }

                    // Showing a dialog allowing to grant again those permissions.
                    if (!denied.isEmpty())
                        showDialogAskingPermissionAgain(denied, this);
                }
            }
        }

        // Checking permission result for installing apk files
        if (requestCode == 1275) {
            // Same collection as above, for the install permission request; here a full grant is
            // confirmed with a toast.
            List<String> notGrantedList = new ArrayList<>();
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                        notGrantedList.add(permissions[i]);
                }

                // All requested permissions are granted.
                if (notGrantedList.isEmpty()) {
                    Toast.makeText(this, "Permission is granted", Toast.LENGTH_SHORT).show();
                } else {
                    List<String> denied = new ArrayList<>();
                    for (String p : notGrantedList) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, p))
                            denied.add(p);
                    }

                    // The second argument is false for the install request and true for the delete
                    // request (1887).
                    if (!denied.isEmpty())
                        PermissionsApp.showDialogAskingPermAppInstallUnInstall(this, false);
                }
            }
        }

        // Checking permission result for deleting apk files
        if (requestCode == 1887) {
            List<String> notGrantedList = new ArrayList<>();
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                        notGrantedList.add(permissions[i]);
                }

                // All requested permissions are granted.
                if (notGrantedList.isEmpty()) {
                    Toast.makeText(this, "Permission is granted", Toast.LENGTH_SHORT).show();
                } else {
                    List<String> denied = new ArrayList<>();
                    for (String p : notGrantedList) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, p))
                            denied.add(p);
                    }

                    if (!denied.isEmpty())
                        PermissionsApp.showDialogAskingPermAppInstallUnInstall(this, true);
                }
            }
        }

        // Send this to default method implementation
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // With mAppBarConfiguration, top-level screens open the drawer; other screens pop the back
        // stack, and the superclass handles what NavigationUI does not.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        return NavigationUI.navigateUp(navController, mAppBarConfiguration) || super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {

        // Each check below consumes the press and returns, so only the first matching mode is left
        // per press: drawer, selection long-click, long-click, then directory mode.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }

        // Leaves selection long-click mode. The screen itself is also left, but only when nothing
        // is selected to send.
        if (inSelectionLongClickMode) {
            globalViewModel.setSelLongClickMode(false);

            if (pathsToSend.isEmpty())
                super.onBackPressed();
            return;
        }

        if (longClickMode) {
            globalViewModel.setLongClickMode(false);
            return;
        }

        // In directory mode the press is handed to FilesViewModel and the activity stays on the
        // current screen.
        if (inFileDirectoryMode) {
            FilesViewModel.setInDirectoryMode(true);
            return;
        }

        // Leaving the receiver screen resets the state to NONE unless a download is running or
        // accepted, so an active transfer keeps going and shows on the card.
        if (curFragmentId == R.id.nav_receiver) {
            // Overwrites the id with the literal 454, so delayed checks against nav_receiver made
            // after leaving no longer match.
            curFragmentId = 454;
            if (receiverDeviceState != ReceiverDeviceState.DOWNLOADING &&
                    receiverDeviceState != ReceiverDeviceState.ACCEPTED_NOT_STARTED_YET)
                wiFiSharingViewModel.setStateReceiver(ReceiverDeviceState.NONE);
        }

        // Same for the sender screen: an upload in progress keeps its state, and any other state
        // returns to NONE, which closes the sender connection in sendingProcesses.
        if (curFragmentId == R.id.nav_sender) {
            curFragmentId = 454;
            if (senderDeviceState != SenderDeviceState.UPLOADING)
                wiFiSharingViewModel.setStateSender(SenderDeviceState.NONE);
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each receiver is null-checked because the Wi-Fi, Bluetooth-state and GPS receivers exist
        // only when Wi-Fi Direct was supported.
        unregisterReceivers();
    }

    private void initViews() {
        btnToSend = findViewById(R.id.btn_send);
        btnReceive = findViewById(R.id.btn_receive);
        // Applies a visibility that may have been requested before the buttons were found.
        setButtonsVisibility(buttonsVisible);
        progressBar = findViewById(R.id.progressBar_main);
        cardTransfer = findViewById(R.id.card_transfer);

        layTransferProgress = findViewById(R.id.layout_transfer_progress);
        laySendingFinished = findViewById(R.id.lay_sending_finished);
        layReceivingFinished = findViewById(R.id.lay_receiving_finished);
        progressTransferring = findViewById(R.id.progress_transferring);
        tvProgressPercent = findViewById(R.id.tv_progress_percent);
        btnOpenDownloaded = findViewById(R.id.btn_open_downloaded);
    }

    private void initListeners() {
        btnToSend.setOnClickListener(v -> {
            // While uploading, the send button only reopens the sender screen instead of starting
            // another transfer.
            if (senderDeviceState == SenderDeviceState.UPLOADING)
                navController.navigate(R.id.nav_sender);
            else {
                if (pathsToSend.isEmpty()) {
                    Toast.makeText(this, "Nothing is selected to send!", Toast.LENGTH_SHORT).show();
                } else {
                    // Uses Wi-Fi unless the preference says otherwise;
                    // initSharedPreferenceTransferType forces it to false on devices without Wi-Fi
                    // Direct.
                    if (preferences.getBoolean("KEY_IS_TRANSFER_TYPE_WIFI", true))
                        sendViaWifi();
                    else
                        sendViaBluetooth();
                }
            }
        });

        btnReceive.setOnClickListener(v -> {
            // Starts a new reception only when no download is running or accepted; otherwise it
            // returns to the receiver screen.
            if (receiverDeviceState != ReceiverDeviceState.DOWNLOADING &&
                    receiverDeviceState != ReceiverDeviceState.ACCEPTED_NOT_STARTED_YET) {
                if (preferences.getBoolean("KEY_IS_TRANSFER_TYPE_WIFI", true))
                    MainActivity.this.receiveViaWifi();
                else
                    receiveViaBluetooth();
            } else
                navController.navigate(R.id.nav_receiver);
        });

        btnOpenDownloaded.setOnClickListener(v ->
                navController.navigate(R.id.nav_downloads));

        // Opens the screen matching the current connection's role; without a connection, the tap
        // does nothing.
        layTransferProgress.setOnClickListener(v -> {
            if (wifiDirectConnection != null)
                if (wifiDirectConnection.isReceiver())
                    navController.navigate(R.id.nav_receiver);
                else
                    navController.navigate(R.id.nav_sender);
        });
    }

    private void initNavViewsWithNavigation() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        bottomNavView = findViewById(R.id.nav_view_bottom);
        setBottomNavViewVisibility(bottomNavViewVisible);
        NavigationView navigationView = findViewById(R.id.nav_view);
        // These destinations are treated as top level, so the toolbar shows the drawer toggle on
        // them instead of an up arrow.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_home, R.id.nav_downloads, R.id.nav_privacy_policy, R.id.nav_files,
                R.id.nav_apps, R.id.nav_media)
                .setDrawerLayout(drawer)
                .build();
        navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);
        // The bottom bar keeps the listener that NavigationUI installs.
        NavigationUI.setupWithNavController(bottomNavView, navController);

        // This replaces the listener that setupWithNavController put on the drawer view, so drawer
        // items navigate only through this switch.
        navigationView.setNavigationItemSelectedListener(item -> {
            // curFragmentId takes the item id before the switch, so it is recorded even for ids
            // with no case.
            switch (curFragmentId = item.getItemId()) {
                case R.id.nav_about:
                    // About is a separate activity, not a navigation destination.
                    startActivity(new Intent(MainActivity.this, About.class));
                    callInterstitial();
                    break;

                case R.id.nav_downloads:
                    callInterstitial();
                    navController.navigate(R.id.nav_downloads);
                    break;

                case R.id.nav_home:
                    callInterstitial();
                    navController.navigate(R.id.nav_home);
                    break;

                case R.id.nav_privacy_policy:
                    callInterstitial();
                    navController.navigate(R.id.nav_privacy_policy);
                    break;

                case R.id.nav_rate_us:
                    callInterstitial();
                    rateApp();
                    break;

                case R.id.nav_settings:
                    callInterstitial();
                    navController.navigate(R.id.nav_settings);
                    break;

                case R.id.nav_share:
                    // The spinner stays up until onResume hides it after the chooser returns.
                    progressBar.setVisibility(View.VISIBLE);
                    shareApp();
                    break;
            }

            // The drawer closes for every item, and returning true marks the item as selected.
            drawer.closeDrawer(GravityCompat.START);
            return true;
        });
    }

    public void setButtonsVisibility(boolean visible) {
        // The request is stored before the null check, so initViews can apply it once the buttons
        // exist.
        buttonsVisible = visible;
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (btnToSend == null)
            return;
        btnToSend.setVisibility(visibility);
        btnReceive.setVisibility(visibility);
    }

    public void setBottomNavViewVisibility(boolean visible) {
        // Stored first for the same reason; initNavViewsWithNavigation applies it after finding
        // the bar.
        bottomNavViewVisible = visible;
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (bottomNavView == null)
            return;
        bottomNavView.setVisibility(visibility);
    }

    private void shareApp() {
        // Shares a fixed store link as plain text through the system chooser.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id=com.tiktoknewvideodownloader.nowatermark");
        sendIntent.setType("text/plain");
        Intent shareIntent = Intent.createChooser(sendIntent, null);
        startActivity(shareIntent);
    }

    // Adds the path to the selection to send, or removes it if already selected
    public void addOrRemoveSelection(String path) {
        // contains and remove compare strings with equals, so a second call with the same path
        // removes it; this method never adds duplicates.
        if (pathsToSend.contains(path))
            pathsToSend.remove(path);
        else
            pathsToSend.add(path);

        // The new count is published after every toggle so screens showing the selection size stay
        // current.
        globalViewModel.setSelectionSize(pathsToSend.size());
    }

    public void clearSelectionToSend() {
        // Clears in place, so lists already handed out through getPathsToSend become empty too.
        pathsToSend.clear();

        globalViewModel.setSelectionSize(pathsToSend.size());
        globalViewModel.clearSelectionToSend();
    }

    public void rateApp() {

        String packageName = getPackageName();

        try {
            // Tries the store app's market scheme first; when no activity handles it,
            // ActivityNotFoundException makes it open the web listing instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                    + "com.filetransferpastor.shareit")));

        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google" +
                    ".com/store/apps/details?id=" +
                    "com.filetransferpastor.shareit")));
        }
    }

    private AdView mAdView;

    private InterstitialAd mInterstitialAd;

    private void callInterstitial() {

        try {
            // A call counter is kept as a string in its own preferences file. The ad shows only on
            // even counts and only if loaded. For example, a stored "4" shows the ad and stores
            // "5"; the next call skips it.
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("prefsInterestial", MODE_PRIVATE);
            String strSession = prefs.getString("number", null);
            int number = Integer.parseInt(Objects.requireNonNull(strSession));
            boolean loaded = mInterstitialAd.isLoaded();
            if (number % 2 == 0 & loaded) {
                mInterstitialAd.show();
            } else {
                Log.d("TAG", "The interstitial wasn't loaded yet.");
            }
            number++;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("number", String.valueOf(number));
            editor.apply();

            // A fresh ad request is made after every call, whether or not one was shown.
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        } catch (Exception e) {
        }
    }


    private void sendViaBluetooth() {
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                // Goes through onBackPressed to leave the selection screen before the share
                // starts.
                if (inSelectionFragment)
                    onBackPressed();

                if (pathsToSend != null && !pathsToSend.isEmpty()) {
                    // Hidden again in onResume when the share screen returns.
                    progressBar.setVisibility(View.VISIBLE);

                    List<Uri> fileUris = new ArrayList<>();

                    // Add the selected paths to the recent files
                    AddRecentFilesAsyncTask asyncTask = new AddRecentFilesAsyncTask(repository);
                    // Records the selected paths as recent files on the thread pool, in parallel
                    // with the copying below.
                    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pathsToSend);

                    for (String path : pathsToSend) {
                        File file = new File(path);
                        // Share a copy placed in the temp directory
                        File result = repository.copyFileIntoTempDirectory(file);
                        if (result != null) {
                            // Newer Android versions require a content uri from the FileProvider
                            Uri uri;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                uri = FileProvider.getUriForFile(this, getPackageName(), result);
                            else
                                uri = Uri.fromFile(result);

                            fileUris.add(uri);
                        }
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    intent.setType("*/*");
                    // The cast holds because fileUris was created as an ArrayList.
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<? extends Parcelable>) fileUris);
                    // Targets the system Bluetooth share activity directly, so no chooser is
                    // shown.
                    intent.setComponent(new ComponentName("com.android.bluetooth", "com.android.bluetooth.opp.BluetoothOppLauncherActivity"));
                    startActivity(intent);
                } else
                    Toast.makeText(this, "Nothing selected to send!", Toast.LENGTH_SHORT).show();
            } else {
                // Marks the enable request as coming from send, so onActivityResult skips making
                // the device discoverable.
                isBtnSendClicked = true;
                enabledBluetooth(bluetoothAdapter, this);
            }
        } else
            Toast.makeText(this, "Bluetooth is not supported in your device!", Toast.LENGTH_SHORT).show();
    }

    private void receiveViaBluetooth() {
        enabledBluetooth(bluetoothAdapter, this);
    }


    private void sendViaWifi() {
        startWifiDirectConnection(true);
    }

    private void receiveViaWifi() {
        startWifiDirectConnection(false);
    }


    private void startWifiDirectConnection(boolean isSender) {
        // Returns early if navigation is not set up yet, since every path below navigates.
        if (navController == null) return;

        boolean isBtReady = isBluetoothEnabled();
        boolean isWifiReady = isWifiEnabled();
        boolean isLocationReady = isLocationEnabled();

        // Publishes each service's status so the preparation screen can show which ones are still
        // off.
        wiFiSharingViewModel.setGPSEnabled(isLocationReady);
        wiFiSharingViewModel.setBluetoothEnabled(isBtReady);
        wiFiSharingViewModel.setWifiEnabled(isWifiReady);

        // All three services must be on to go straight to the transfer screen. Otherwise the
        // preparation screen opens with the role in the bundle. For example, Wi-Fi and location on
        // but Bluetooth off while sending opens nav_wifi_direct_prep with
        // KEY_WIFI_CONNECTION_FROM_SENDER true.
        if (isBtReady && isLocationReady && isWifiReady) {
            int action = isSender ? R.id.nav_sender : R.id.nav_receiver;
            navController.navigate(action);
        } else {
            Bundle bundle = new Bundle();
            bundle.putBoolean("KEY_WIFI_CONNECTION_FROM_SENDER", isSender);
            navController.navigate(R.id.nav_wifi_direct_prep, bundle);
        }
    }


    /**
     * Checks that Wi-Fi Direct and the services it relies on are available.
     */
    private boolean isWifiP2pSupported() {
        // Is Wi-Fi direct supported in device?
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) {
            Toast.makeText(this, "Wi-Fi Direct is not supported by this device.", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Get WiFi Service
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            Toast.makeText(this, "Cannot get Wi-Fi system service.", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Is Bluetooth supported on this device?
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not supported by this device.", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Is GPS service supported by this device?
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            Toast.makeText(this, "GPS is not supported by this device.", Toast.LENGTH_SHORT).show();
            return false;
        }

        // With Wi-Fi on, the hardware has to support Wi-Fi Direct
        if (wifiManager.isWifiEnabled() && !wifiManager.isP2pSupported()) {
            Toast.makeText(this, "Wi-Fi Direct is not supported by the hardware or Wi-Fi is off.", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    private void initSharedPreferenceTransferType() {
        preferences = getSharedPreferences("SHARED_PREF_TRANSFER_TYPE", MODE_PRIVATE);
        // Also initializes the system managers as a side effect of the support check.
        isWifiP2pSupported = isWifiP2pSupported();
        // The support flag is stored so that other screens can read it from the same preferences.
        preferences.edit().putBoolean("KEY_IS_WIFI_SUPPORTED", isWifiP2pSupported).apply();

        // Fall back to Bluetooth when Wi-Fi Direct is unavailable
        if (!isWifiP2pSupported)
            preferences.edit().putBoolean("KEY_IS_TRANSFER_TYPE_WIFI", false).apply();
    }

    public boolean isLocationEnabled() {
        // From Android 9 (P), LocationManager reports the switch directly. Earlier versions read
        // the LOCATION_MODE secure setting, treating a missing value as off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return locationManager.isLocationEnabled();

        int locationMode = Settings.Secure.getInt(getContentResolver(),
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public boolean isBluetoothEnabled() {
        return bluetoothAdapter.isEnabled();
    }

    public void enableWifi() {
        // From Android 10 (Q), apps can no longer turn Wi-Fi on through setWifiEnabled, so the
        // system Wi-Fi panel is opened instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startActivityForResult
                    (new Intent(Settings.Panel.ACTION_WIFI), 0);
        } else
            wifiManager.setWifiEnabled(true);
    }

    public void enableBluetooth() {
        // The enable request is sent only when Bluetooth is off.
        if (!bluetoothAdapter.isEnabled())
            startActivityForResult(
                    new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
    }

    public void enableLocation() {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }


    private void registerReceivers() {
        // Wi-Fi, Bluetooth-state, GPS and Wi-Fi Direct receivers exist only on supported devices;
        // each reports into wiFiSharingViewModel or the listener below.
        if (isWifiP2pSupported) {
            bluetoothStateReceiver = new BluetoothStateReceiver(this, wiFiSharingViewModel);
            wifiStateReceiver = new WiFiStateReceiver(this, wiFiSharingViewModel);
            gpsStateReceiver = new GPSStateReceiver(this, wiFiSharingViewModel);
            bluetoothStateReceiver.register();
            wifiStateReceiver.register();
            gpsStateReceiver.register();

            wiFiDirectReceiver = new WiFiDirectReceiver(this, new OnWiFiP2pChangeListener() {
                @Override
                public void onWifiP2pPeersChanged() {
                    // Only a sender searches for peers, so peer changes are ignored while
                    // receiving or before a connection exists.
                    if (wifiDirectConnection != null && !wifiDirectConnection.isReceiver())
                        ((SenderWifiConnection) wifiDirectConnection).requestPeers();
                }

                @Override
                public void onWifiP2pThisDeviceChanged(Intent intent) {
                }

                @Override
                public void onWifiP2pConnectionChanged(Intent intent) {
                    // Reads the network info carried by the Wi-Fi Direct connection-changed
                    // broadcast; a missing extra or a receiver role ignores the event.
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                    if (wifiDirectConnection != null && !wifiDirectConnection.isReceiver() && networkInfo != null) {
                        if (networkInfo.isConnected()) {
                            // On connect, the sender asks for group connection info; any exception
                            // from that request is swallowed.
                            try {
                                ((SenderWifiConnection) wifiDirectConnection).requestConnectionInfo();
                            } catch (Exception e) {
                            }
                        } else {  // It's a disconnect
                            // A disconnect during an upload is classed by the shared progress
                            // value: exactly 100 means the upload finished, anything else means it
                            // was cancelled. For example, a disconnect at 57 percent sets
                            // CANCELED_UPLOADING_BY_SENDER.
                            if (senderDeviceState == SenderDeviceState.UPLOADING) {
                                if (ProgressResultReceiver.realPercentage != 100)    // Sender cancelled the uploading.
                                    wiFiSharingViewModel.setStateSender(SenderDeviceState.CANCELED_UPLOADING_BY_SENDER);
                                else
                                    wiFiSharingViewModel.setStateSender(SenderDeviceState.UPLOAD_FINISHED);
                            } else if (senderDeviceState == SenderDeviceState.WAITING_FOR_RECEIVER_ACCEPT) {
                                // Losing the link while waiting for the receiver to accept moves
                                // to REFRESHING, which restarts discovery in sendingProcesses.
                                if (ProgressResultReceiver.realPercentage != 100) {
                                    Toast.makeText(MainActivity.this, "Connection lost!", Toast.LENGTH_SHORT).show();
                                    wiFiSharingViewModel.setStateSender(SenderDeviceState.REFRESHING);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onWifiP2pStateChanged(boolean enabled) {
                }
            });
            wiFiDirectReceiver.register();
        }

        pairReceiver = new BluetoothPairDevicesReceiver(this, wiFiSharingViewModel);
        pairReceiver.register();
    }

    private void unregisterReceivers() {
        // Called from onDestroy; null checks cover receivers never created.
        if (bluetoothStateReceiver != null)
            bluetoothStateReceiver.unregister();

        if (wifiStateReceiver != null)
            wifiStateReceiver.unregister();

        if (gpsStateReceiver != null)
            gpsStateReceiver.unregister();

        if (pairReceiver != null)
            pairReceiver.unregister();

        if (wiFiDirectReceiver != null)
            wiFiDirectReceiver.unregister();
    }

    private void initObservers() {
        // Observers registered with this activity as owner receive values only while it is started
        // and stop at destroy.
        globalViewModel.getLongClickMode().observe(this, mode -> longClickMode = mode);

        // Turning copy mode off also empties the paths to copy.
        globalViewModel.getCopyMode().observe(this, copyMode -> {
            this.copyMode = copyMode;
            if (!copyMode)
                pathsToCopy.clear();
        });

        // Copy mode follows the copied list: a non-empty list turns it on and keeps a private
        // copy, while a null or empty list turns it off, which in turn clears pathsToCopy through
        // the observer above.
        globalViewModel.getCopiedList().observe(this, copiedList -> {
            boolean copyMode = (copiedList != null && !copiedList.isEmpty());
            globalViewModel.setCopyMode(copyMode);
            if (copyMode)
                pathsToCopy = new ArrayList<>(copiedList);
        });


        // A Bluetooth device connecting clears the send selection; a disconnect clears the copied
        // storage.
        wiFiSharingViewModel.isBluetoothDeviceConnected().observe(this, connected -> {
            if (connected) {
                clearSelectionToSend();
                globalViewModel.clearSelectionToSend();
            } else
                clearCopiedStorage(getApplication());
        });

        wiFiSharingViewModel.getProgressReceiving().observe(this, progress -> {
            if (progress != null) {
                // Every receiving update refreshes the stall clock, so the download is canceled
                // only after more than 4500 ms pass with no progress.
                lastLoadingTime = Calendar.getInstance().getTimeInMillis();
                progressTransferring.setProgress(progress.getPercentage());
                String text = getString(R.string.receiving) + " " + progress.getPercentage() + "%";
                tvProgressPercent.setText(text);
            }
        });

        // Sending progress shares the same bar and label but does not touch the stall clock.
        wiFiSharingViewModel.getProgressSending().observe(this, progress -> {
            if (progress != null) {
                progressTransferring.setProgress(progress.getPercentage());
                String text = getString(R.string.sending) + " " + progress.getPercentage() + "%";
                tvProgressPercent.setText(text);
            }
        });

        // The field is updated first because both the card and the reaction methods read it.
        wiFiSharingViewModel.getStateReceiver().observe(this, state -> {
            receiverDeviceState = state;
            setTransferCardViews();
            receivingProcesses();
        });

        wiFiSharingViewModel.getStateSender().observe(this, state -> {
            senderDeviceState = state;
            setTransferCardViews();
            sendingProcesses();
        });

        // Paths removed elsewhere are dropped from the selection, and the size is published once
        // per batch.
        globalViewModel.getRemovedPaths().observe(this, removed -> {
            if (removed != null && !removed.isEmpty()) {
                for (String path : removed)
                    pathsToSend.remove(path);
                globalViewModel.setSelectionSize(pathsToSend.size());
            }
        });
    }

    public void setTransferCardViews() {
        // The card follows the current connection's role; without a connection it is left as it
        // is.
        if (wifiDirectConnection != null)
            if (wifiDirectConnection.isReceiver())
                initProgressCardWhenReceiving();
            else
                initProgressCardWhenSending();
    }

    private void initProgressCardWhenReceiving() {

        // The transfer screens show their own progress, so the card is hidden there in every
        // state.
        if (curFragmentId == R.id.nav_receiver || curFragmentId == R.id.nav_sender)
            cardTransfer.setVisibility(View.GONE);
        else {
            switch (receiverDeviceState) {
                case NONE:
                    // In NONE, a finished but unopened download keeps its card, except on the
                    // downloads screen itself.
                    if (curFragmentId != R.id.nav_downloads)
                        initCardDownloadedWhenFinished(downloadedNotOpened);
                    break;

                case DOWNLOADING:
                    cardTransfer.setVisibility(View.VISIBLE);
                    layTransferProgress.setVisibility(View.VISIBLE);
                    laySendingFinished.setVisibility(View.GONE);
                    layReceivingFinished.setVisibility(View.GONE);
                    break;

                case DOWNLOAD_FINISHED:

                    if (curFragmentId != R.id.nav_downloads) {
                        cardTransfer.setVisibility(View.VISIBLE);
                        layTransferProgress.setVisibility(View.GONE);
                        layReceivingFinished.setVisibility(View.VISIBLE);
                        laySendingFinished.setVisibility(View.GONE);
                    } else {
                        // On the downloads screen, the card is skipped and globalViewModel is told
                        // the download finished.
                        cardTransfer.setVisibility(View.GONE);
                        globalViewModel.downloadFinished();
                    }

                    break;

                case DOWNLOADING_CANCELED_BY_SENDER:
                case DOWNLOADING_CANCELED_BY_RECEIVER:
                    cardTransfer.setVisibility(View.VISIBLE);
                    layTransferProgress.setVisibility(View.VISIBLE);
                    laySendingFinished.setVisibility(View.GONE);
                    layReceivingFinished.setVisibility(View.GONE);
                    // Both cancel kinds reuse the progress layout with a cancelled label, then
                    // hide the card after 2 seconds.
                    tvProgressPercent.setText(R.string.receiving_cancelled);

                    new Handler().postDelayed(() -> cardTransfer.setVisibility(View.GONE),
                            2000);
                    break;
            }
        }
    }

    public void initCardDownloadedWhenFinished(boolean downloadedNotOpened) {
        // Stored so that the NONE branch of initProgressCardWhenReceiving can reapply it on later
        // state changes.
        this.downloadedNotOpened = downloadedNotOpened;

        if (downloadedNotOpened) {
            cardTransfer.setVisibility(View.VISIBLE);
            layTransferProgress.setVisibility(View.GONE);
            layReceivingFinished.setVisibility(View.VISIBLE);
            laySendingFinished.setVisibility(View.GONE);
        } else
            cardTransfer.setVisibility(View.GONE);
    }

    private void receivingProcesses() {
        switch (receiverDeviceState) {
            // NONE stops any receiver connection and its task and re-enables sending.
            case NONE:
                if (wifiDirectConnection != null && wifiDirectConnection.isReceiver())
                    ((ReceiverWifiConnection) wifiDirectConnection).forceStopConnectionWithTask();
                enableBtnSend(true);
                break;

            case DOWNLOADING:
                enableBtnSend(false);
                // Stalls count from now, not from the request's last progress.
                lastLoadingTime = Calendar.getInstance().getTimeInMillis();
                // Each entry into DOWNLOADING starts its own stall timer.
                checkDownloadingCancellation();
                downloadedNotOpened = false;
                break;

            case GETTING_REQUEST_FROM_SENDER:
                inRequestAnswerMode = true;
                // Opens a 7-second answer window. When it ends, an accepted request is confirmed,
                // a request still unanswered is declined, and any other state is left alone.
                new Handler().postDelayed(() -> {

                    if (receiverDeviceState == ReceiverDeviceState.ACCEPTED_NOT_STARTED_YET)
                        DownloadServerAsyncTask.accept();
                    else if (receiverDeviceState == ReceiverDeviceState.GETTING_REQUEST_FROM_SENDER)
                        DownloadServerAsyncTask.decline();

                    inRequestAnswerMode = false;
                }, 7000);
                break;

            case REQUEST_DECLINED_BY_RECEIVER:
                if (wifiDirectConnection != null && wifiDirectConnection.isReceiver())
                    DownloadServerAsyncTask.decline();
                enableBtnSend(true);

                // The back press after 2 seconds happens only if the user is still on the receiver
                // screen.
                new Handler().postDelayed(() -> {
                    if (curFragmentId == R.id.nav_receiver)
                        onBackPressed();
                }, 2000);
                break;

            case REQUEST_DECLINED_BY_SENDER:
                if (wifiDirectConnection != null && wifiDirectConnection.isReceiver())
                    ((ReceiverWifiConnection) wifiDirectConnection).cancelAsyncTaskByOtherReasons();

                enableBtnSend(true);
                new Handler().postDelayed(() -> {
                    if (curFragmentId == R.id.nav_receiver)
                        onBackPressed();
                }, 2000);
                break;

            case WAITING_FOR_SENDER:
                // Each wait creates a new receiver connection, replacing any earlier one, and
                // starts or refreshes its group.
                wifiDirectConnection = new ReceiverWifiConnection(this, wiFiSharingViewModel);
                ((ReceiverWifiConnection) wifiDirectConnection).createOrRefreshGroup();
                break;

            case DOWNLOAD_FINISHED:
                downloadedNotOpened = true;
                // After 3 seconds, leaving the receiver screen resets the state through
                // onBackPressed; on other screens the state is reset directly.
                new Handler().postDelayed(() -> {
                    if (curFragmentId == R.id.nav_receiver)
                        onBackPressed();
                    else
                        wiFiSharingViewModel.setStateReceiverAsync(ReceiverDeviceState.NONE);
                }, 3000);
                break;

            case DOWNLOADING_CANCELED_BY_RECEIVER:
                if (wifiDirectConnection != null && wifiDirectConnection.isReceiver())
                    DownloadServerAsyncTask.cancel();
                enableBtnSend(true);

                new Handler().postDelayed(() -> {
                    if (curFragmentId == R.id.nav_receiver)
                        onBackPressed();
                }, 2000);
                break;

            case DOWNLOADING_CANCELED_BY_SENDER:
                // Inside the answer window, a sender cancel counts as a declined request.
                if (inRequestAnswerMode) {
                    wiFiSharingViewModel.setStateReceiver(ReceiverDeviceState.REQUEST_DECLINED_BY_SENDER);
                } else {
                    if (wifiDirectConnection != null && wifiDirectConnection.isReceiver())
                        ((ReceiverWifiConnection) wifiDirectConnection).cancelAsyncTaskByOtherReasons();
                    enableBtnSend(true);

                    new Handler().postDelayed(() -> {
                        if (curFragmentId == R.id.nav_receiver)
                            onBackPressed();
                    }, 2000);
                }
                break;

            // REFRESHING restarts discovery on whichever connection exists.
            case REFRESHING:
                if (wifiDirectConnection != null)
                    wifiDirectConnection.discoverDevices();
                break;

            case ACCEPTED_NOT_STARTED_YET:
                // Sending stays disabled once a request is accepted, even before data flows.
                enableBtnSend(false);
                break;
        }
    }

    public void initProgressCardWhenSending() {

        // Same rule as when receiving: no card on the sender or receiver screens.
        if (curFragmentId == R.id.nav_receiver || curFragmentId == R.id.nav_sender)
            cardTransfer.setVisibility(View.GONE);
        else {
            switch (senderDeviceState) {
                case UPLOADING:
                    cardTransfer.setVisibility(View.VISIBLE);
                    layTransferProgress.setVisibility(View.VISIBLE);
                    laySendingFinished.setVisibility(View.GONE);
                    layReceivingFinished.setVisibility(View.GONE);
                    break;

                case UPLOAD_FINISHED:
                    cardTransfer.setVisibility(View.VISIBLE);
                    layTransferProgress.setVisibility(View.GONE);
                    laySendingFinished.setVisibility(View.VISIBLE);
                    layReceivingFinished.setVisibility(View.GONE);

                    new Handler().postDelayed(() -> cardTransfer.setVisibility(View.GONE),
                            2000);
                    break;

                case CANCELED_UPLOADING_BY_SENDER:
                case CANCELED_UPLOADING_BY_RECEIVER:
                    cardTransfer.setVisibility(View.VISIBLE);
                    layTransferProgress.setVisibility(View.VISIBLE);
                    laySendingFinished.setVisibility(View.GONE);
                    layReceivingFinished.setVisibility(View.GONE);
                    tvProgressPercent.setText(R.string.sending_cancelled);

                    new Handler().postDelayed(() -> cardTransfer.setVisibility(View.GONE),
                            2000);
                    break;

                // Any other sender state hides the card.
                default:
                    cardTransfer.setVisibility(View.GONE);
                    break;
            }
        }
    }

    private void enableBtnSend(boolean enable) {
        btnToSend.setEnabled(enable);
        // The background and the enabled state change together, so a disabled button also looks
        // inactive.
        int res = enable ? R.drawable.back_button_send : R.drawable.back_button_inactive;
        btnToSend.setBackgroundDrawable(ContextCompat.getDrawable(this, res));
    }

    private void enableBtnReceive(boolean enable) {
        btnReceive.setEnabled(enable);
        // The receive button also swaps its text color along with the background.
        int res = enable ? R.drawable.back_btn_receive : R.drawable.back_button_inactive;
        int color = enable ? R.color.colorAccent : R.color.colorPrimary;
        btnReceive.setTextColor(getResources().getColor(color));
        btnReceive.setBackgroundDrawable(ContextCompat.getDrawable(this, res));
    }

    // Reacts to the sender state
    private void sendingProcesses() {
        switch (senderDeviceState) {
            // A busy receiver triggers a new search after 2 seconds, but only if the user is still
            // on the sender screen.
            case RECEIVER_IS_BUSY:
                new Handler().postDelayed(() -> {
                    if (curFragmentId == R.id.nav_sender)
                        wiFiSharingViewModel.setStateSenderAsync(SenderDeviceState.REFRESHING);
                }, 2000);
                break;

            case SEARCHING_FOR_RECEIVER:
                // Each search creates a new sender connection, replacing any earlier one, and
                // starts discovery.
                wifiDirectConnection = new SenderWifiConnection(this, wiFiSharingViewModel);
                wifiDirectConnection.discoverDevices();
                break;

            case REFRESHING:
                if (wifiDirectConnection != null)
                    wifiDirectConnection.discoverDevices();
                break;

            case REQUEST_DECLINED_BY_SENDER:
                if (wifiDirectConnection != null && !wifiDirectConnection.isReceiver()) {
                    // The transfer service is told about the decline before discovery stops and
                    // the connection closes.
                    FileTransferService.decline();
                    wifiDirectConnection.stopDiscoveringDevices();
                    wifiDirectConnection.close();
                }
                enableBtnReceive(true);

                new Handler().postDelayed(() -> {
                    if (curFragmentId == R.id.nav_sender)
                        onBackPressed();
                }, 2000);
                break;

            // A decline and a cancel from the receiver end the same way: the sender connection
            // closes and receiving is re-enabled.
            case REQUEST_DECLINED_BY_RECEIVER:
            case CANCELED_UPLOADING_BY_RECEIVER:

                if (wifiDirectConnection != null && !wifiDirectConnection.isReceiver()) {
                    wifiDirectConnection.stopDiscoveringDevices();
                    wifiDirectConnection.close();
                }
                enableBtnReceive(true);

                new Handler().postDelayed(() -> {
                    if (curFragmentId == R.id.nav_sender)
                        onBackPressed();
                }, 2000);
                break;

            case CANCELED_UPLOADING_BY_SENDER:
                // The service is cancelled even when no sender connection exists.
                FileTransferService.cancel();

                if (wifiDirectConnection != null && !wifiDirectConnection.isReceiver()) {
                    wifiDirectConnection.stopDiscoveringDevices();
                    wifiDirectConnection.close();
                }
                enableBtnReceive(true);

                new Handler().postDelayed(() -> {
                    if (curFragmentId == R.id.nav_sender)
                        onBackPressed();
                }, 2000);
                break;

            // NONE closes a sender connection but leaves a receiver connection open.
            case NONE:
                if (wifiDirectConnection != null && !wifiDirectConnection.isReceiver()) {
                    wifiDirectConnection.stopDiscoveringDevices();
                    wifiDirectConnection.close();
                }
                enableBtnReceive(true);
                break;

            case UPLOADING:
                // Discovery stops once the upload starts, and receiving stays disabled until the
                // transfer ends.
                enableBtnReceive(false);
                if (wifiDirectConnection != null)
                    wifiDirectConnection.stopDiscoveringDevices();
                break;

            case UPLOAD_FINISHED:
                // The selection is cleared at once. After 3 seconds, the sender screen is left
                // through onBackPressed, which sets NONE and so closes the connection; elsewhere
                // the connection is closed here.
                clearSelectionToSend();
                new Handler().postDelayed(() -> {
                    if (curFragmentId == R.id.nav_sender)
                        onBackPressed();
                    else {
                        if (wifiDirectConnection != null && !wifiDirectConnection.isReceiver()) {
                            wifiDirectConnection.stopDiscoveringDevices();
                            wifiDirectConnection.close();
                        }
                        enableBtnReceive(true);
                    }
                }, 3000);
                break;
        }
    }

    public void checkDownloadingCancellation() {

        // Runs for at most 1,800,000 ms (30 minutes), checking every 200 ms.
        new CountDownTimer(1800000, 200) {
            @Override
            public void onTick(long millisUntilFinished) {

                // If more than 4500 ms pass without progress while downloading, the sender is
                // treated as having cancelled. For example, with the last progress at time t, the
                // tick at t+4600 ms sets DOWNLOADING_CANCELED_BY_SENDER and stops the timer. A
                // cancel by the receiver or a finished download also stops it.
                if (Calendar.getInstance().getTimeInMillis() - lastLoadingTime > 4500
                        && receiverDeviceState == ReceiverDeviceState.DOWNLOADING) {
                    wiFiSharingViewModel.setStateReceiver(ReceiverDeviceState.DOWNLOADING_CANCELED_BY_SENDER);
                    this.cancel();
                } else if (receiverDeviceState == ReceiverDeviceState.DOWNLOADING_CANCELED_BY_RECEIVER ||
                        receiverDeviceState == ReceiverDeviceState.DOWNLOAD_FINISHED)
                    this.cancel();
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

}
