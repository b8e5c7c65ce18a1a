/*
 * Runs the main map screen of a ride-hailing app for both roles. Riders see nearby drivers, pin a
 * pickup point and request a trip, while drivers answer requests and follow a route to the rider.
 * Updates arrive from two Messenger-bound services, background jobs and a websocket as EventBus
 * onEventMainThread calls, which end in checkForTripResponse or updateScreen. updateScreen
 * rebuilds the status strip, user card and status button from the current user and active trip,
 * and statusBtnClicked later dispatches on the button's text. Three CountDownTimers keep polling
 * going: nearby drivers, the assigned driver's position and the pending-request timeout.
 */
package cr.ole.appxi.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.directions.route.AbstractRouting;
import com.directions.route.Route;
import com.directions.route.Routing;
import com.directions.route.RoutingListener;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.path.android.jobqueue.JobManager;
import com.squareup.picasso.Picasso;

import cr.ole.appxi.R;
import cr.ole.appxi.api.appxi.Api;
import cr.ole.appxi.api.appxi.RestClient;
import cr.ole.appxi.api.appxi.model.ApiResponse;
import cr.ole.appxi.api.appxi.model.TripResponse;
import cr.ole.appxi.api.appxi.model.UserResponse;
import cr.ole.appxi.api.googleMaps.GoogleMapsApi;
import cr.ole.appxi.api.googleMaps.GoogleMapsClient;
import cr.ole.appxi.api.googleMaps.model.AddressResponse;
import cr.ole.appxi.api.googleMaps.model.GeoCodingResponse;
import cr.ole.appxi.application.AppxiApplication;
import cr.ole.appxi.application.AppxiBroadcastReceiver;
import cr.ole.appxi.db.Car;
import cr.ole.appxi.db.CarByDay;
import cr.ole.appxi.db.Filter;
import cr.ole.appxi.db.Generics;
import cr.ole.appxi.db.Parameter;
import cr.ole.appxi.db.RequestStatus;
import cr.ole.appxi.db.Trip;
import cr.ole.appxi.db.User;
import cr.ole.appxi.db.UserStatus;
import cr.ole.appxi.job.GetListJob;
import cr.ole.appxi.job.SendPhotosJob;
import cr.ole.appxi.job.SendUserStatusJob;
import cr.ole.appxi.job.tripRequest.AcceptOrDenyJob;
import cr.ole.appxi.job.tripRequest.FindDriversJob;
import cr.ole.appxi.job.tripRequest.GetAppXiJob;
import cr.ole.appxi.job.tripRequest.GetDriverInfo;
import cr.ole.appxi.job.tripRequest.UpdateTripJob;
import cr.ole.appxi.service.UpdateDriverPositionService;
import cr.ole.appxi.service.WebsocketService;
import cr.ole.appxi.ui.adapter.DriverInfoViewAdapter;
import cr.ole.appxi.ui.dialog.AcceptTripDialog;
import cr.ole.appxi.ui.dialog.CarFiltersDialog;
import cr.ole.appxi.ui.dialog.ChangePasswordDialog;
import cr.ole.appxi.ui.dialog.DriverOnTheWayDialog;
import cr.ole.appxi.ui.dialog.RequestConfirmationDialog;
import cr.ole.appxi.utils.NotificationUtils;
import cr.ole.appxi.utils.Utils;

import de.greenrobot.event.EventBus;
import de.hdodenhof.circleimageview.CircleImageView;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The activity is also a Retrofit callback for user-list responses, answered by the two methods at
 * the end of the class.
 */
@SuppressWarnings({"ResourceType", "unused"})
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, retrofit.Callback<ApiResponse<List<UserResponse>>> {

    private static final String TAG =  MainActivity.class.getSimpleName();

    // Request code for the Play services error dialog shown by checkPlayServices.
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;

    // Bundle key used by onSaveInstanceState and onCreate, and also by getFilters, which passes
    // the current filter to CarFiltersDialog under the same key.
    private static final String FILTERS = "filters";
    private static final String WAITING_FOR_TRIP_RESPONSE = "waitingForPermissions";
    // Tick length in milliseconds for all three CountDownTimers. Only the request timeout does
    // work on each tick; the other two act in onFinish alone.
    private static final int TICK_BY_SECOND = 1000;
    // Request code that onRequestPermissionsResult matches to recognise the location permission
    // answer.
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 101;
    private GoogleMap googleMap;
    // Finds the user behind a tapped marker. It is filled by addMarkerForUser and emptied together
    // with the map in clearMarkers, so it only holds markers that are currently drawn.
    private HashMap<Marker, User> markers;
    private DriverInfoViewAdapter driverInfoViewAdapter;
    // True while a FindDriversJob is in flight. getDrivers sets it, and it is cleared by the
    // DriverFound and ErrorTrying events and by onPause. While it is true, stopGettingDrivers also
    // leaves the polling timer alone.
    private Boolean isGettingDrivers = false;
    // Stops checkLoggedUser from opening LoginActivity a second time while one is already open. It
    // is cleared when the login result comes back.
    private Boolean isLoging = false;
    // True from the location permission request until the answer arrives, so repeated onStart
    // calls don't stack permission prompts.
    private Boolean checkingPermissions = false;
    // Set while a trip prompt (user card, dialog or message card) waits for the user, so
    // checkForTripResponse doesn't act on the trip again. It is cleared by the prompt's buttons,
    // by onPause and by statuses that end the wait.
    private Boolean waitingForTripResponse = false;

    // Messenger to WebsocketService. It can be used only while mBound is true, and mConnection
    // sets both.
    private Messenger mService = null;
    private boolean mBound = false;

    // The same pair for UpdateDriverPositionService, used to pause and resume its location updates
    // around a request.
    private Messenger mServiceLocation = null;
    private boolean mBoundLocation = false;

    // Makes onStart show the searching dialog until the first nearby-driver search answers.
    // onCreate sets it, and the DriverFound and ErrorTrying handlers clear it.
    private boolean mShowSearchTaxiDialog = false;
    private JobManager jobManager;

    private SpotsDialog spotsDialog;
    private Boolean backPressed = false;

    // Last driving route computed by showRoute. showDrivers redraws it for a driver with an active
    // trip, and it is dropped once no trip is active.
    private Route route;
    // Car filter chosen in CarFiltersDialog, or null for none. It narrows getDriversNearby and
    // GetAppXiJob, and it makes checkStatus show the filters notice.
    private Filter filter;
    // Options menu kept by onCreateOptionsMenu. updateMessagesBadge reads it, so badge updates
    // only work after the menu exists.
    private Menu menu;
    // Lets the first GPS fix centre the map once; later fixes only update the user's position.
    private Boolean showFirstLocation = true;
    // One-shot timer that starts a nearby-driver search after Parameter.getUserUpdateInterval
    // milliseconds. The cycle continues because the timer is re-created each time, not because it
    // repeats.
    private CountDownTimer userUpdatePositionTimer;
    // One-shot timer that refreshes the assigned driver for a rider whose trip is underway.
    private CountDownTimer driverPositionTimer;
    private AcceptTripDialog checkResponseDialog;

    @Bind(R.id.statusLayout) LinearLayout statusLayout;
    @Bind(R.id.statusTxt) TextView statusTxt;
    @Bind(R.id.statusBtn) Button statusBtn;

    @Bind(R.id.userCardLayout) RelativeLayout userCardLayout;
    @Bind(R.id.profileImage) CircleImageView profileImage;
    @Bind(R.id.rating) ImageView rating;
    @Bind(R.id.tripQuestionTxt) TextView tripQuestionTxt;
    @Bind(R.id.addressTxt) TextView addressTxt;
    @Bind(R.id.fullNameTxt) TextView fullNameTxt;
    @Bind(R.id.driverLicenseTxt) TextView driverLicenseTxt;
    @Bind(R.id.driverLicenseLayout) LinearLayout driverLicenseLayout;
    @Bind(R.id.plateNumberTxt) TextView plateNumberTxt;
    @Bind(R.id.plateNumberLayout) LinearLayout plateNumberLayout;
    @Bind(R.id.requestBtn) Button requestBtn;
    @Bind(R.id.callBtn) Button callBtn;
    @Bind(R.id.userPosition) ImageView userPositionImageView;
    @Bind(R.id.posBtn) Button positiveBtn;
    @Bind(R.id.negBtn) Button negativeButton;
    @Bind(R.id.messageLayout) LinearLayout messageLayout;
    @Bind(R.id.messageTxt) TextView messageTxt;
    @Bind(R.id.ratingBar) RatingBar ratingBar;
    @Bind(R.id.reviewTxt) TextView reviewTxt;
    @Bind(R.id.tripReviewLayout) LinearLayout tripReviewLayout;
    @Bind(R.id.messageCardLayout) RelativeLayout messageCardLayout;
    @Bind(R.id.userBusyLayout)
    LinearLayout userBusyLayout;

    @Bind(R.id.nav_view) NavigationView navigationView;
    MapFragment mapFragment;

    // Timeout for a pending request, started after the rider confirms; see startTimer.
    private CountDownTimer countDownTimer;

    // mBound is the only sign that the websocket Messenger can be used. bindService answers
    // asynchronously, so sendMessageToSocket drops anything sent before onServiceConnected
    // arrives. mConnectionLocation below works the same way for the location service.
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            mService = new Messenger(service);
            mBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            mBound = false;
        }
    };

    private ServiceConnection mConnectionLocation = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            mServiceLocation = new Messenger(service);
            mBoundLocation = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            mServiceLocation = null;
            mBoundLocation = false;
        }
    };
    // Car applied by the last setCar call.
    Car carSelected;
    // Nearby cars last pinned by showDrivers.
    List<Car> drivers;
    DriverOnTheWayDialog driverOnTheWayDialog;
    // User whose marker was last tapped. updateScreen shows a card for this driver, and a tap on
    // empty map clears it.
    private User driverSelected;
    RequestConfirmationDialog requestConfirmationDialog;

    // Builds the screen once: map fragment, toolbar with a custom centred title view, drawer,
    // EventBus registration and two startup jobs. The filter and the waiting flag are restored
    // from saved state, so a recreated activity keeps them.
    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mShowSearchTaxiDialog = true;

        setContentView(R.layout.activity_main_nav);
        ButterKnife.bind(this);

        // In a new instance the field is still null here, so each onCreate makes a new fragment,
        // and replace swaps out any fragment restored into R.id.map.
        if(mapFragment == null) {
            mapFragment = new MapFragment();
        }

        getFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowCustomEnabled(true);

            // The default title appears next to the custom view only when the manufacturer string
            // is exactly "samsung".
            if(Build.MANUFACTURER.equals("samsung")) {
                getSupportActionBar().setDisplayShowTitleEnabled(true);
            } else {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }

            View view = LayoutInflater.from(this).inflate(R.layout.action_bar, null);

            // The font is loaded from the app's assets on every onCreate. Gravity.CENTER in the
            // layout params centres the custom view in the bar.
            Typeface font = Typeface.createFromAsset(getAssets(), "ClementePDac-ExtraLight.ttf");
            TextView title = (TextView)view.findViewById(R.id.barTitle);
            title.setTypeface(font);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(Gravity.CENTER);
            getSupportActionBar().setCustomView(view, params);
        } else {
            setTitle(R.string.app_name);
        }

        if(savedInstanceState!=null) {
            filter = savedInstanceState.getParcelable(FILTERS);
            waitingForTripResponse = savedInstanceState.getBoolean(WAITING_FOR_TRIP_RESPONSE);
        }

        // The registration is guarded because onStart registers too. The only unregister is in
        // onDestroy, so events keep arriving while the activity is stopped.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        jobManager = AppxiApplication.getInstance().getJobManager();
        // The same GetListJob runs again from onStart with true as its second argument, while
        // SendPhotosJob runs only here.
        jobManager.addJobInBackground(new GetListJob(Utils.getDeviceUniqueIdentifier(this), false));
        jobManager.addJobInBackground(new SendPhotosJob());

        AppxiApplication.getInstance().setAppInBackground(false);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // Ties the toolbar's drawer icon to the drawer, and syncState matches the icon to the
        // drawer's current open state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView.setNavigationItemSelectedListener(this);
    }

    // Only the filter and the waiting flag are saved. Timers, markers and the selected driver are
    // rebuilt later or lost.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(WAITING_FOR_TRIP_RESPONSE, waitingForTripResponse);
        outState.putParcelable(FILTERS, filter);
        super.onSaveInstanceState(outState);
    }

    // Binds the socket and checks permissions first. Then it resets the review record of an
    // unfinished trip before checkTripOnMainResponse reads it, and for drivers it ends with the
    // car check.
    @Override
    protected void onStart() {
        super.onStart();

        User user = User.getCurrentUser();

        // The searching dialog is shown only to riders past the welcome screen, and only while
        // mShowSearchTaxiDialog still holds.
        if(mShowSearchTaxiDialog && user != null && !user.isDriver() && !user.needShowWecome()) {
            // One from an earlier start that no answer closed yet is replaced.
            if(spotsDialog != null) {
                spotsDialog.dismiss();
            }
            spotsDialog = new SpotsDialog(this, R.style.searchingDialog);
            spotsDialog.show();
        }

        // Bound on every start, while the unbind happens only in onDestroy.
        bindService(new Intent(this, WebsocketService.class), mConnection, Context.BIND_AUTO_CREATE);

        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Location updates start here only if the permission is already granted. Otherwise
        // onRequestPermissionsResult starts them once the user allows it.
        if(checkLocationPermissions()) {
            startUpdatingLocation();
        }

        if(googleMap != null && User.getCurrentUser() != null) {
            showLocation(User.getCurrentUser().getPosition());
        }

        // checkForTripResponse records the reviewed status through setLastStatusReviewed. For an
        // unfinished active trip that record is wiped and saved before checkTripOnMainResponse
        // runs below.
        Trip trip = Trip.getActiveTrip(User.getCurrentUser());

        if(trip != null && trip.tripStatus != null && !trip.tripStatus.isFinished()) {
            trip.lastStatusReviewed = null;
            trip.save();
        }

        checkTripOnMainResponse();

        checkCurrentCar();

        AppxiApplication.getInstance().setAppInBackground(false);
        jobManager.addJobInBackground(new GetListJob(Utils.getDeviceUniqueIdentifier(this), true));
    }

    // clearReferences marks the app as in background, which checkForTripResponse reads to hold
    // back trip prompts. It also drops both in-flight flags so polling and prompts can restart on
    // resume.
    @Override
    protected void onPause() {
        clearReferences();
        AppEventsLogger.deactivateApp(this);
        super.onPause();
    }

    // Remembers a back press so changeToBusy leaves a driver's status unchanged when the activity
    // is closed this way.
    @Override
    public void onBackPressed() {
        backPressed = true;
        super.onBackPressed();
    }

    // Unregisters from EventBus, unbinds only the services that are bound, then may mark a driver
    // disconnected through changeToBusy.
    @Override
    protected void onDestroy() {
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }

        if(mBoundLocation) {
            unbindService(mConnectionLocation);
            mBoundLocation = false;
        }

        clearReferences();
        changeToBusy();
        super.onDestroy();
    }

    // A driver is set to DISCONECTED only when Parameter.cambiarEstadoAlCerrar allows it, no trip
    // is active and the close did not come from the back button. In all other cases the back-press
    // flag is just reset.
    private void changeToBusy() {
        User user = User.getCurrentUser();
        if(user != null && user.isDriver() && Parameter.cambiarEstadoAlCerrar() && Trip.getActiveTrip(User.getCurrentUser()) == null && !backPressed) {
            user.setDriverStatus(UserStatus.DISCONECTED, this);
        } else {
            backPressed = false;
        }
    }

    // Called from onStart, onResume and the permission result. mConnectionLocation stores the
    // Messenger once the service answers.
    private void startUpdatingLocation() {
        bindService(new Intent(this, UpdateDriverPositionService.class), mConnectionLocation, Context.BIND_AUTO_CREATE);
    }

    // Refreshes the drawer header and shows menu entries by role. Drivers get stats, status and,
    // when shouldPickCar holds, car picking; riders get search and trips.
    private void updateNavigationView() {
        User user = User.getCurrentUser();
        if(user!=null && navigationView != null) {
            View headerView = navigationView.getHeaderView(0);
            if(headerView != null) {
                CircleImageView profileImageView = (CircleImageView)headerView.findViewById(R.id.profileImage);

                // A local photo file wins over the picture URL. If photoPath is set but the file
                // is gone, nothing is loaded and the view keeps whatever image it had.
                if(user.photoPath!=null) {
                    File file = new File(user.photoPath);
                    if(file.exists()) {
                        Picasso.with(this).load(file).resize(100, 100).centerCrop().placeholder(R.drawable.user_default).into(profileImageView);
                    }
                } else if(user.getPictureUrl() != null) {
                    Picasso.with(this).load(user.getPictureUrl()).resize(100, 100).centerCrop().placeholder(R.drawable.user_default).into(profileImageView);
                }
                TextView nameTxt = (TextView)headerView.findViewById(R.id.usernameTxt);
                nameTxt.setText(user.getFullName());
            }

            Menu navMenu = navigationView.getMenu();
            if(user.isDriver()) {
                navMenu.findItem(R.id.nav_item_search).setVisible(false);
                navMenu.findItem(R.id.nav_item_chart).setVisible(true);
                navMenu.findItem(R.id.nav_item_change_status).setVisible(true);
                navMenu.findItem(R.id.nav_item_trips).setVisible(false);
                if(user.shouldPickCar()) {
                    navMenu.findItem(R.id.nav_item_pick_car).setVisible(true);
                } else {
                    navMenu.findItem(R.id.nav_item_pick_car).setVisible(false);
                }
            } else {
                navMenu.findItem(R.id.nav_item_search).setVisible(true);
                navMenu.findItem(R.id.nav_item_chart).setVisible(false);
                navMenu.findItem(R.id.nav_item_pick_car).setVisible(false);
                navMenu.findItem(R.id.nav_item_change_status).setVisible(false);
                navMenu.findItem(R.id.nav_item_trips).setVisible(true);
            }
        }
    }

    // Runs on every return to the foreground. It restarts location updates, queues UpdateTripJob,
    // pings the socket, redraws the route, checks login, then creates the map if needed before
    // checkForTripResponse draws on it.
    @Override
    protected void onResume() {

        AppxiApplication.getInstance().setAppInBackground(false);

        startUpdatingLocation();

        AppxiApplication.getInstance().getJobManager().addJobInBackground(new UpdateTripJob());

        pingSocket();

        showRoute(Trip.getActiveTrip(User.getCurrentUser()));

        checkLoggedUser();

        updateNavigationView();

        checkPlayServices();

        // The map is set up before checkForTripResponse, so the marker and camera calls it reaches
        // find a map on the first resume.
        initializeMap();
        checkForTripResponse();

        if(menu!=null) {
            updateMessagesBadge(menu.findItem(R.id.action_inbox));
        }

        // This ping goes through sendMessageToSocket, which, like pingSocket, drops it while the
        // service is not bound yet.
        sendMessageToSocket(Message.obtain(null, WebsocketService.MSG_PING, 0, 0));
        super.onResume();
    }

    // Sends MSG_PING only while bound; a RemoteException is only printed.
    private void pingSocket() {
        if(mBound) {
            Message msg = Message.obtain(null, WebsocketService.MSG_PING, 0, 0);
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    // Shared by onPause and onDestroy.
    private void clearReferences(){
        AppxiApplication.getInstance().setAppInBackground(true);
        isGettingDrivers = false;
        waitingForTripResponse = false;
    }


    // Keeps the menu for later badge updates and sets the badge right after inflating.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_main, menu);
        updateMessagesBadge(menu.findItem(R.id.action_inbox));
        return super.onCreateOptionsMenu(menu);
    }

    // Both inbox items refresh the badge and then open MessagesActivity. Other items return false
    // so the framework handles them.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.action_inbox:
            case R.id.action_inbox_nb:
                updateMessagesBadge(item);
                showInbox();
                result = true;
                break;
        }
        return result;
    }

    // Switches between the two inbox items. With pending received messages, action_inbox_nb is
    // hidden and item gets a red badge with the count, so 3 messages show 3. With none,
    // action_inbox_nb comes back and the badge is hidden. It reads the menu field, so
    // onCreateOptionsMenu must have run.
    private void updateMessagesBadge(MenuItem item) {
        if(item!=null) {
            User user = User.getCurrentUser();
            List<cr.ole.appxi.db.Message> messages = cr.ole.appxi.db.Message.getPendingReceivedMessages(user);
            if(messages!=null && messages.size()>0) {
                menu.findItem(R.id.action_inbox_nb).setVisible(false);
                ActionItemBadge.update(this, item, item.getIcon(), ActionItemBadge.BadgeStyles.RED, messages.size());
            } else {
                menu.findItem(R.id.action_inbox_nb).setVisible(true);
                ActionItemBadge.hide(item);
            }
        }
    }

    private void showInbox() {
        Intent intent = new Intent(this, MessagesActivity.class);
        startActivity(intent);
    }

    // Packs the trip id into arg1 and its status id into arg2 of an MSG_SEND_TRIP message for the
    // websocket service.
    private void sendTrip(Trip trip) {
        sendMessageToSocket(Message.obtain(null, WebsocketService.MSG_SEND_TRIP, trip.tripId, trip.tripStatusId));
    }

    // Every socket message goes through here. It is silently dropped while mBound is false, and a
    // RemoteException is only printed.
    private void sendMessageToSocket(Message msg) {
        if(mBound) {
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    // Same pattern for UpdateDriverPositionService, used for the pause and resume messages around
    // a request.
    private void sendMessageToUpdateService(Message msg) {
        if(mBoundLocation) {
            try {
                mServiceLocation.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    // Truncates the average to an int and picks a star image. 0 and 1 give one star, 2 to 4 give
    // their own count, and anything else, including 5 and negatives, gives five. For example, 4.7
    // becomes 4 and shows four stars.
    private int getStarsPic(Double rating) {
        int pic;
        switch (rating.intValue()) {
            case 0:
            case 1:
                pic = R.drawable.ic_1star;
                break;
            case 2:
                pic = R.drawable.ic_2stars;
                break;
            case 3:
                pic = R.drawable.ic_3stars;
                break;
            case 4:
                pic = R.drawable.ic_4stars;
                break;
            default:
                pic = R.drawable.ic_5stars;
                break;
        }
        return pic;
    }

    // Fills the bottom card for either side. A rider looking at a driver (trip null) gets call and
    // request buttons, while a driver with a requested trip sees the rider, the pickup address and
    // no/yes. A trip past the requested state hides the card instead; a null user with no such
    // trip leaves it unchanged.
    private void showUserCard(User userToShow, final Trip trip) {

        if(trip != null && !trip.tripStatus.requested()) {
            hideUserCard();
        } else if(userToShow != null) {
            Log.d(TAG, "MOSTRANDO TARJETA");
            fullNameTxt.setText(userToShow.getFullName());

            // The license and plate rows appear only for drivers who have these values.
            if(userToShow.driverLicense!=null && userToShow.isDriver()) {
                driverLicenseLayout.setVisibility(View.VISIBLE);
                driverLicenseTxt.setText(userToShow.driverLicense);
            } else {
                driverLicenseLayout.setVisibility(View.GONE);
            }

            if(userToShow.onRoadCar() != null && userToShow.onRoadCar().plateNumber!=null && userToShow.isDriver()) {
                plateNumberLayout.setVisibility(View.VISIBLE);
                plateNumberTxt.setText(userToShow.onRoadCar().plateNumber);
            } else {
                plateNumberLayout.setVisibility(View.GONE);
            }

            Picasso.with(this).load(userToShow.getPictureUrl()).placeholder(R.drawable.user_default).into(profileImage);

            if(userToShow.isDriver()) {
                rating.setVisibility(View.VISIBLE);

                // The five-star image is the placeholder while the real rating image loads.
                final int defaultImage = getStarsPic(5.0);
                int ratingImage = getStarsPic(userToShow.avgDriverGrade);

                Picasso.with(this).load(ratingImage).placeholder(defaultImage).into(rating);
            } else {
                rating.setVisibility(View.GONE);
            }

            // The pickup question and address appear only when a driver looks at a rider's trip
            // that has a non-empty address.
            if(!userToShow.isDriver() && trip != null && trip.address != null && !trip.address.isEmpty()) {
                addressTxt.setVisibility(View.VISIBLE);
                tripQuestionTxt.setVisibility(View.VISIBLE);
                addressTxt.setText(trip.address);
            } else {
                addressTxt.setVisibility(View.GONE);
                tripQuestionTxt.setVisibility(View.GONE);
            }

            if(userToShow.isDriver() && trip==null) {
                callBtn.setText(R.string.call);
                callBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.green));
                callBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callDriver(driverSelected);
                    }
                });
                // Request reads driverSelected at tap time, then clears it; User.clearRejects runs
                // before the request is made.
                requestBtn.setText(R.string.request);
                requestBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        User.clearRejects();
                        requestDriver(driverSelected);
                        driverSelected = null;
                    }
                });
            } else if(!userToShow.isDriver() && trip != null) {
                // Driver answering a rider's request: No writes RECHAZADO; Yes writes EN_CAMINO and
                // then offers navigation.
                showLocation(trip.taxiDriver.getPosition());
                callBtn.setText(R.string.no);
                callBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
                callBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NotificationUtils.dismissNotification(trip.tripId, MainActivity.this);
                        waitingForTripResponse = false;
                        updateTripStatus(RequestStatus.RECHAZADO);
                        hideUserCard();
                    }
                });
                requestBtn.setText(R.string.yes);
                requestBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NotificationUtils.dismissNotification(trip.tripId, MainActivity.this);
                        waitingForTripResponse = false;
                        updateTripStatus(RequestStatus.EN_CAMINO);
                        navigateUsing(trip);
                        hideUserCard();
                    }
                });
            }

            // When the card shows a driver and the current user already has an active trip, only
            // the call button stays.
            if(userToShow.isDriver() && Trip.getActiveTrip(User.getCurrentUser()) !=null) {
                requestBtn.setVisibility(View.GONE);
            } else {
                requestBtn.setVisibility(View.VISIBLE);
            }

            userCardLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideUserCard() {
        Log.d(TAG, "OCULTAR TARJETA");
        userCardLayout.setVisibility(View.GONE);
    }

    // For drivers past the welcome screen, makes sure today has a usable car. Without a CarByDay
    // for today, either the on-road car is recorded for today or the driver must pick one. With
    // one, a missing or deleted car, or no on-road car, forces a pick.
    private void checkCurrentCar() {
        User user = User.getCurrentUser();
        if(user!=null && user.isDriver()) {
            if(!user.needShowWecome()) {
                CarByDay currentCar = CarByDay.getCurrentCar();
                if (currentCar == null && user.shouldPickCar()) {
                    pickCar();
                } else if (currentCar == null && !user.shouldPickCar()) {
                    Car car = Car.getOnRoadCar(user);
                    if (car != null) {
                        CarByDay.newCarByDay(user, car, new Date());
                    } else {
                        pickCar();
                    }
                } else if (currentCar != null) {
                    if (currentCar.car == null) {
                        pickCar();
                    } else if (currentCar.car.isDeleted()) {
                        pickCar();
                    } else {
                        if (user.onRoadCar() == null) {
                            pickCar();
                        }
                    }
                } else {
                    pickCar();
                }
            }
        }
    }

    // With no cars the driver is sent to the profile, with exactly one it is applied without
    // asking, and with more a list dialog asks which one.
    private void pickCar() {
        final User user = User.getCurrentUser();
        List<Car> cars = Car.getCars(user);
        if(cars == null || cars.size()<1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.no_cars_defined_error)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showProfile();
                        }
                    })
                    .show();
        } else if(cars.size()==1) {
            setCar(user, 0);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.pick_current_car)
                    .setItems(Car.getCarList(user), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The tapped index goes to setCar, which indexes a fresh Car.getCars
                            // list, so Car.getCarList must list the cars in the same order.
                            setCar(user, which);
                        }
                    })
                    .show();
        }
    }

    // Puts the chosen car on road and records it as today's car. position must be valid for
    // Car.getCars(user), or get throws.
    private void setCar(User user, int position) {
        if (user != null) {
            carSelected = Car.getCars(user).get(position);
            if (carSelected != null) {
                Car onRoadCar = Car.getOnRoadCar(user);
                if (onRoadCar != null) {
                    // Ya tiene un vehiculo en carretera. A car not yet on the server has no
                    // carId and is swapped in as well.
                    if (carSelected.carId == null || onRoadCar.carId == null || !carSelected.carId.equals(onRoadCar.carId) || carSelected.getId().equals(onRoadCar.getId())) {
                        onRoadCar.setOnRoad(false);
                        carSelected.setOnRoad(true);
                    }
                }
                // No tiene vehículo en unidad
                else {
                    carSelected.setOnRoad(true);
                }
            }
            if (carSelected != null) {
                CarByDay.newCarByDay(user, carSelected, new Date());
            }
        }
    }

    // Re-arms the nearby-driver poll for riders. An idle previous timer is cancelled and a new
    // one-shot timer fires after the configured interval. The search result events call this
    // again, which keeps the cycle running: timer, onTimerFinish, FindDriversJob, DriverFound or
    // ErrorTrying, timer.
    private void showDriversAroundMe() {
        if(userUpdatePositionTimer!=null) {
            stopGettingDrivers();
        }
        User user = User.getCurrentUser();
        if(user!=null && !user.isDriver()) {
            Integer interval =  Parameter.getUserUpdateInterval();
            userUpdatePositionTimer = new CountDownTimer(interval, TICK_BY_SECOND) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    onTimerFinish();
                }
            };
            userUpdatePositionTimer.start();
        }
    }

    // Refreshes the status strip before searching, so the no-network or filter notice is current
    // when the search starts.
    private void onTimerFinish() {
        Log.d(TAG, "OBTENER DRIVERS");
        User user = User.getCurrentUser();
        if(user!=null && !user.isDriver()) {
            Log.d(TAG, "OBTENIENDO DRIVERS");
            checkStatus();
            getDrivers();
        }
    }

    // A timer is cancelled only when no search is in flight; during a search the timer and its
    // reference are left as they are.
    private void stopGettingDrivers() {
        if(userUpdatePositionTimer!=null && !isGettingDrivers) {
            Log.d(TAG, "NO VA A BUSCAR MAS");
            userUpdatePositionTimer.cancel();
            userUpdatePositionTimer = null;
        }
    }

    // Tracks the driver for a rider. Each time the timer ends, GetDriverInfo fetches the assigned
    // driver and the map is redrawn. The job's DriverInfoUpdated event calls this method again, so
    // the loop lasts as long as those events arrive. Any pending timer is cancelled first, so only
    // one runs.
    private void updateDriverPosition() {
        if(driverPositionTimer!=null) {
            driverPositionTimer.cancel();
        }

        User user = User.getCurrentUser();
        if(user!=null && !user.isDriver()) {

            driverPositionTimer = new CountDownTimer(Parameter.getDriverUpdateInterval(), TICK_BY_SECOND) {

                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    User user = User.getCurrentUser();
                    if (user != null && !user.isDriver()) {
                        Trip trip = Trip.getActiveTrip(user);

                        if (trip != null) {
                            jobManager.addJobInBackground(new GetDriverInfo(trip.taxiDriver.userId));
                        }
                        showDrivers();
                    }
                }
            };
            driverPositionTimer.start();
        }
    }

    // googleMap.clear removes everything drawn, the route polyline included, and the
    // marker-to-user mapping is emptied with it.
    private void clearMarkers() {
        if(googleMap!=null) {
            googleMap.clear();
        }
        if(markers!=null) {
            markers.clear();
        }
    }

    // Only the first call sets the duration. Later calls cancel the existing timer and restart it
    // from its original length, without using totalTime.
    private void startTimer(long totalTime) {
        if(countDownTimer != null) {
            stopTimer();
        } else {
            // Ticks once per second. Each tick calls checkTrip, which stops the countdown as soon
            // as the active trip leaves the requested state. Reaching onFinish therefore means the
            // request stayed pending for the whole timeout, and TIEMPO_AGOTADO is written to the
            // trip.
            countDownTimer = new CountDownTimer(totalTime, TICK_BY_SECOND) {
                public void onTick(long millisUntilFinished) {
                    checkTrip();
                }
                public void onFinish() {
                    updateTripStatus(RequestStatus.TIEMPO_AGOTADO);
                    showDriversAroundMe();
                    checkForTripResponse();
                }
            };
        }
        countDownTimer.start();
    }

    // Cancels without clearing the field, so startTimer reuses this object.
    private void stopTimer() {
        if(countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    // A user with no active trip leaves the countdown running.
    private void checkTrip() {
        User user = User.getCurrentUser();
        if(user!=null) {
            Trip trip = Trip.getActiveTrip(user);
            if(trip!=null && !trip.tripStatus.requested()) {
                stopTimer();
            }
        }
    }

    // At most one FindDriversJob runs at a time; isGettingDrivers is released by the job's result
    // events or by onPause.
    private void getDrivers() {
        if(!isGettingDrivers) {
            Log.d(TAG, "BUSCANDO DRIVERS");
            isGettingDrivers = true;
            AppxiApplication.getInstance().getJobManager().addJob(new FindDriversJob());
        }
    }

    // No network takes priority over the filters notice. The busy banner appears only for a driver
    // whose status is known and not available.
    private void checkStatus() {

        if(!Utils.isNetworkAvailable(this)) {
            statusLayout.setVisibility(View.VISIBLE);
            statusTxt.setText(R.string.not_connected_to_internet);
        } else if(filter != null) {
            statusLayout.setVisibility(View.VISIBLE);
            statusTxt.setText(R.string.filters_applied);
        } else {
            statusLayout.setVisibility(View.GONE);
        }

        User user = User.getCurrentUser();
        if(user != null) {
            if(user.isDriver() && user.driverStatus != null && !user.driverStatus.isAvailable()) {
                userBusyLayout.setVisibility(View.VISIBLE);
            } else {
                userBusyLayout.setVisibility(View.GONE);
            }
        }
    }

    // Rebuilds the visible state from the current user and active trip. Many handlers call it, and
    // each call may re-arm or stop the nearby-driver timer.
    private void updateScreen() {

        checkStatus();

        updateNavigationView();

        User user = User.getCurrentUser();

        if(user!=null) {
            Trip trip = Trip.getActiveTrip(user);

            // A rider's card stays up for a selected driver who is available, or while the rider's
            // trip is active.
            if(!user.isDriver() && driverSelected != null  && (driverSelected.driverStatus.isAvailable() || (trip != null && trip.tripStatus.isActive()))) {
                showUserCard(driverSelected, null);
            } else if(!user.isDriver() && (trip == null || driverSelected == null)) {
                hideUserCard();
            }

            if(user.isDriver()) {
                userPositionImageView.setVisibility(View.GONE);
            } else {
                userPositionImageView.setVisibility(View.VISIBLE);
            }

            // Without a trip the nearby-driver poll is re-armed. With a trip it stops, and a
            // finished trip restarts it just below.
            if(trip==null) {
                showDriversAroundMe();
            } else {
                stopGettingDrivers();
                if(trip.tripStatus.timeOut()) {
                    Log.d(TAG, "Trip Timeout updating screen");
                    Utils.dismissProgressDialog();
                }

                if(trip.tripStatus.isFinished()) {
                    statusBtn.setVisibility(View.GONE);
                    showDriversAroundMe();
                } else {
                    statusBtn.setVisibility(View.VISIBLE);
                }

                // For a driver, a requested trip hides the button because the answer comes through
                // the user card; an active trip offers end or cancel.
                if(user.isDriver()) {
                    if (trip.tripStatus.requested()) {
                        statusBtn.setVisibility(View.GONE);
                    } else  if (trip.tripStatus.isActive() || trip.tripStatus.requested()) {
                        statusBtn.setVisibility(View.VISIBLE);
                        statusBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
                        statusBtn.setText(R.string.end_cancel_trip);
                    }
                } else if(!user.isDriver()) {
                    // A rider whose trip is not active yet keeps searching through getDrivers
                    // while the button offers cancel.
                    statusBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
                    statusBtn.setText(R.string.cancel_trip);
                    if(!trip.tripStatus.isActive()) {
                        getDrivers();
                    }
                }
            }
            // Runs last and overrides the blocks above: a missing or finished trip always shows
            // the button. For example, a rider's finished trip first hides it and sets
            // cancel_trip, then ends up visible as request_driver.
            if(trip == null || trip.tripStatus.isFinished()) {
                statusBtn.setVisibility(View.VISIBLE);
                statusBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
                if(user.isDriver()) {
                    statusBtn.setText(R.string.change_status);
                } else {
                    statusBtn.setText(R.string.request_driver);
                }
            }
        }
    }

    // Dispatches on the button's current text, so the strings updateScreen writes decide the
    // action. In the two-item arrays, index 0 runs the first action and any other index runs the
    // second.
    @OnClick(R.id.statusBtn)
    public void statusBtnClicked() {

        if(statusBtn.getText().equals(getString(R.string.start_cancel_trip))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name)
                    .setItems(R.array.start_cancel_array, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    startTrip();
                                    break;
                                default:
                                    cancelTrip();
                                    break;
                            }
                        }
                    });
            builder.create().show();
        } else if(statusBtn.getText().equals(getString(R.string.start_trip))) {
            startTrip();
        } else if(statusBtn.getText().equals(getString(R.string.cancel_trip))) {
            cancelTrip();
        } else if(statusBtn.getText().equals(getString(R.string.end_cancel_trip))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name)
                    .setItems(R.array.end_cancel_array, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    cancelTrip();
                                    break;
                                default:
                                    endTrip();
                                    break;
                            }
                        }
                    });
            builder.create().show();
        } else if(driverSelected!=null && statusBtn.getText().toString().equals(driverSelected.getFullName())) {
            // The button counts as a driver's name only while it shows driverSelected's full name.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(driverSelected.getFullName())
                    .setItems(R.array.driver_options, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    requestDriver(driverSelected);
                                    break;
                                default:
                                    callDriver(driverSelected);
                                    break;
                            }
                        }
                    });
            builder.create().show();
        } else if(statusBtn.getText().equals(getString(R.string.request_driver))) {
            // ... pedir conductor
            User.clearRejects();
            requestDriver(null);
        } else if(statusBtn.getText().equals(getString(R.string.change_status))) {
            changeStatus();
        }

    }

    // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
    // needed. Without a phone URI, the card is hidden and nothing else happens.
    private void callDriver(User driver) {
        hideUserCard();
        String driverPhone = driver.getPhoneNumberUri();
        if(driverPhone != null) {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse(driverPhone));
            startActivity(callIntent);
        }
    }

    // Asks for confirmation first; No just closes the dialog.
    private void endTrip() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.end_trip_check)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The filter is cleared for any user, but only drivers write TERMINADO.
                        filter = null;
                        User user = User.getCurrentUser();
                        if(user!=null && user.isDriver()) {
                            updateTripStatus(RequestStatus.TERMINADO);
                        }
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    // Drivers only: writes EN_CAMINO and re-arms the nearby-driver poll.
    private void startTrip() {
        User user = User.getCurrentUser();
        if(user != null && user.isDriver()) {
            updateTripStatus(RequestStatus.EN_CAMINO);
            showDriversAroundMe();
        }
    }

    // First clears the pinned-pickup flag, then writes the cancel status for the user's role:
    // CANCELADO_TAXI for drivers, CANCELADO_USUARIO for riders. Finally it re-arms the poll.
    private void proceedToCancel() {
        User user = User.getCurrentUser();
        if(user!=null) {
            user.setStopSendingLocation(false);
        }
        if(user!=null && user.isDriver()) {
            updateTripStatus(RequestStatus.CANCELADO_TAXI);
        } else {
            updateTripStatus(RequestStatus.CANCELADO_USUARIO);
        }
        showDriversAroundMe();
    }

    private void cancelTrip() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.cancel_trip_check)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        proceedToCancel();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    // Redraws the map from scratch. Without an active trip, it forgets the route and pins every
    // nearby car that matches filter. With one, a driver sees the stored route and a rider sees
    // only the assigned driver's car. updateScreen runs even when the map is not ready.
    private void showDrivers() {
        if(googleMap != null) {
            clearMarkers();
            Trip trip = Trip.getActiveTrip(User.getCurrentUser());
            if(trip == null || !trip.tripStatus.isActive()) {
                route = null;
                drivers = User.getDriversNearby(filter, false);
                for (Car driver : drivers) {
                    placeUserMarker(driver);
                }
            } else {
                if (User.getCurrentUser() != null && User.getCurrentUser().isDriver() && route != null) {
                    drawRoute(route.getPoints());
                } else {
                    placeUserMarker(trip.taxiDriver.onRoadCar());
                }
            }
        }
        updateScreen();
    }

    // Runs on every resume. A logged-in user connects the socket. With no user, the socket is
    // disconnected and LoginActivity opens once, with isLoging blocking repeats until the result
    // arrives.
    private void checkLoggedUser() {
        User user = User.getCurrentUser();
        if(user!=null) {
            sendMessageToSocket(Message.obtain(null, WebsocketService.MSG_CONNECT, 0, 0));
        }
        if(user==null && !isLoging) {
            sendMessageToSocket(Message.obtain(null, WebsocketService.MSG_DISCONNECT, 0, 0));
            isLoging = true;
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            startActivityForResult(intent, LoginActivity.LOGIN_REQUEST);
        } else if(user!=null && user.needToChangePassword()) {
            // A forced password change comes before every other step for a logged-in user.
            showChangePassword();
        } else if(user!=null) {
            // Otherwise the profile is refreshed from the server, and a driver who is not enabled,
            // or whose driver account is not enabled, is logged out.
            updateUserInformation(user);
            if((user.isDriver() && !user.isDriverEnabled()) || (user.isDriver() && !user.isEnabled())) {
                user.logout();
                // Runs again after logout so the branches above are checked against the state
                // logout leaves.
                checkLoggedUser();
            } else if(user.needShowWecome()) {
                // The welcome flag is saved before WelcomeActivity is launched, so the welcome
                // shows once.
                user.showWelcome = Generics.NO;
                user.save();
                Intent intent = new Intent(this, WelcomeActivity.class);
                startActivity(intent);
            }
        }
    }

    private void showChangePassword() {
        ChangePasswordDialog changePasswordDialog = new ChangePasswordDialog();
        changePasswordDialog.show(getFragmentManager(), ChangePasswordDialog.TAG);
    }

    // Fetches the user by secret and stores every returned record through toUser before redrawing.
    // Failures are ignored and the stored user stays in use.
    private void updateUserInformation(User user) {
        Api api = RestClient.getInstance().getApi();
        api.getUser(user.secret, new retrofit.Callback<ApiResponse<List<UserResponse>>>() {
            @Override
            public void success(ApiResponse<List<UserResponse>> listApiResponse, Response response) {
                List<UserResponse> users = listApiResponse.getValue();
                if(users!=null && users.size()>0) {
                    for (UserResponse userResponse : users) {
                        userResponse.toUser();
                    }
                }
                updateScreen();
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    // Any result of the login request, whatever resultCode it has, releases the login guard and
    // clears the markers from the previous session.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == LoginActivity.LOGIN_REQUEST) {
            isLoging = false;
            clearMarkers();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Every item closes the drawer and reports the selection as handled.
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        switch(id) {
            case R.id.nav_item_profile:
                showProfile();
                break;
            case R.id.nav_item_change_password:
                showChangePassword();
                break;
            case R.id.nav_item_inbox:
                showInbox();
                break;
            case R.id.nav_item_change_status:
                changeStatus();
                break;
            case R.id.nav_item_pick_car:
                pickCar();
                break;
            case R.id.nav_item_chart:
                showDriverStats();
                break;
            case R.id.nav_item_trips:
                showTrips();
                break;
            case R.id.nav_item_search:
                getFilters();
                break;
            case R.id.nav_item_terms:
                showTerms();
                break;
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void showTrips() {
        Intent intent = new Intent(this, TripsActivity.class);
        startActivity(intent);
    }

    // Opens WebViewActivity only when a terms URL parameter exists. The URL goes under "url" and a
    // translated title under "title".
    public void showTerms() {
        if(Parameter.getTermsConditionsUrl()!=null) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", Parameter.getTermsConditionsUrl());
            intent.putExtra("title", getString(R.string.terms_and_conditions));
            startActivity(intent);
        }
    }

    private void showDriverStats() {
        Intent intent = new Intent(this, DriverReportActivity.class);
        startActivity(intent);
    }

    // Passes the current filter to the dialog. The answer comes back as FilterApplied or
    // FilterCleared events, not as a return value.
    private void getFilters() {
        CarFiltersDialog carFiltersDialog = new CarFiltersDialog();

        if(filter != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(FILTERS, filter);
            carFiltersDialog.setArguments(bundle);
        }

        carFiltersDialog.show(getFragmentManager(), CarFiltersDialog.TAG);
    }

    // Starts a trip request. driver is a specific user from a card or menu, or null from the
    // status button and the retry dialogs. The steps are: hide the card, show a cancellable
    // progress dialog, pause the location service, pin the pickup to the map centre, send it,
    // reverse-geocode it and ask for confirmation. Only the confirmation starts the timeout and
    // the GetAppXiJob.
    private void requestDriver(final User driver) {
        hideUserCard();
        // Cancelling the progress dialog runs proceedToCancel, which writes a cancel status to the
        // active trip, if any.
        Utils.showProgressDialog(this, R.string.requesting_driver, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                proceedToCancel();
            }
        }
        );

        final User user = User.getCurrentUser();
        if (user != null) {

            sendMessageToUpdateService(Message.obtain(null, UpdateDriverPositionService.MSG_PAUSE_UPDATING_LOCATION, 0, 0));

            // The pickup is the camera target, the point under the centre of the map, not the GPS
            // fix.
            final LatLng location = googleMap.getCameraPosition().target;
            user.setPosition(location);
            // Keeps the my-location listener from overwriting the chosen pickup point with GPS
            // fixes. It is reset to false by the failure callbacks, an answer with no address,
            // requestCancelled and proceedToCancel.
            user.setStopSendingLocation(true);
            user.sendPosition(new retrofit.Callback<ApiResponse<List<UserResponse>>>() {
                @Override
                public void success(ApiResponse<List<UserResponse>> listApiResponse, Response response) {
                    GoogleMapsApi api = GoogleMapsClient.getInstance().getApi();
                    // Builds the "lat,lng" query from the pickup, so 1.5 and 2.25 give "1.5,2.25".
                    // Results come in the device's language.
                    String latlng = String.valueOf(location.latitude)+","+String.valueOf(location.longitude);
                    api.getAddress(latlng, Locale.getDefault().getLanguage(), getString(R.string.google_address_api_key), new retrofit.Callback<GeoCodingResponse>() {
                        @Override
                        public void success(GeoCodingResponse geoCodingResponse, Response response) {
                            List<AddressResponse> list = geoCodingResponse.getResults();
                            if(list!=null && list.size()>0) {
                                // The first geocoding result is used as the address. Any earlier
                                // confirmation dialog is dismissed so that only one is open.
                                final String address = list.get(0).getFormatted_address();
                                Log.d(TAG, "Address from Google");
                                Utils.dismissProgressDialog();
                                if(requestConfirmationDialog!=null) {
                                    requestConfirmationDialog.dismiss();
                                }

                                requestConfirmationDialog = new RequestConfirmationDialog();
                                Bundle bundle = new Bundle();
                                bundle.putString(RequestConfirmationDialog.THE_ADDRESS, address);
                                bundle.putDouble(RequestConfirmationDialog.THE_LONGITUDE, location.longitude);
                                bundle.putDouble(RequestConfirmationDialog.THE_LATITUDE, location.latitude);
                                requestConfirmationDialog.setArguments(bundle);
                                requestConfirmationDialog.setRequestConfirmationDialogInterface(new RequestConfirmationDialog.RequestConfirmationDialogInterface() {
                                    // A new progress dialog covers the wait. The timeout starts
                                    // with Parameter.getRequestTimeOut, and the job receives the
                                    // filter, the chosen driver or null, and the confirmed
                                    // address.
                                    @Override
                                    public void requestConfirmed(final String theAddress, final LatLng position) {
                                        Utils.showProgressDialog(MainActivity.this, R.string.requesting_driver, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        proceedToCancel();
                                                    }
                                                }
                                        );
                                        pingSocket();
                                        startTimer(Parameter.getRequestTimeOut());
                                        AppxiApplication.getInstance().getJobManager().addJob(new GetAppXiJob(filter, driver, theAddress));
                                    }

                                    // Declining shows the generic api_error toast, lets GPS
                                    // positions flow into the user again and redraws.
                                    @Override
                                    public void requestCancelled() {
                                        Utils.showToast(MainActivity.this, R.string.api_error);
                                        user.setStopSendingLocation(false);
                                        updateScreen();
                                    }
                                });
                                requestConfirmationDialog.show(getFragmentManager(), RequestConfirmationDialog.TAG);
                            } else {
                                Log.d(TAG, "No Address from Google");
                                user.setStopSendingLocation(false);
                                Utils.dismissProgressDialog();
                                Utils.showToast(MainActivity.this, R.string.api_error);
                                updateScreen();
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            user.setStopSendingLocation(false);
                            error.printStackTrace();
                            Log.d(TAG, "Error getting Address");
                            Utils.dismissProgressDialog();
                            Utils.showToast(MainActivity.this, R.string.api_error);
                            updateScreen();
                        }
                    });
                }

                @Override
                public void failure(RetrofitError error) {
                    user.setStopSendingLocation(false);
                    Utils.dismissProgressDialog();
                    Utils.showToast(MainActivity.this, R.string.api_error);
                    updateScreen();
                }
            });
        }


    }

    private void showProfile() {
        Intent intent = new Intent(this, ProfileActivity.class);
        startActivity(intent);
    }

    // A driver can change status only without an active trip. The prompt names the status
    // getNextStatus returns, and Yes toggles it.
    @OnClick(R.id.changeStatusBtn)
    public void changeStatus() {
        if(Trip.getActiveTrip(User.getCurrentUser())==null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.change_status)
                    .setMessage(String.format(getString(R.string.change_status_message), User.getCurrentUser().getNextStatus(this)))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switchUserStatus();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
    }

    // AVAILABLE becomes BUSY; any other status, or none, becomes AVAILABLE.
    private void switchUserStatus() {
        User user = User.getCurrentUser();
        if(user!=null) {
            if(user.driverStatus!=null && user.driverStatus.isAvailable()) {
                user.setDriverStatus(UserStatus.BUSY, this);
            } else {
                user.setDriverStatus(UserStatus.AVAILABLE, this);
            }
        }
        updateScreen();
    }

    // Central status writer. The new status is stored, pushed over the socket, and then the local
    // user status follows it. AcceptOrDenyJob is queued and the route redrawn afterwards. Without
    // an active trip, only the screen is refreshed.
    private void updateTripStatus(Integer status) {
        final User user = User.getCurrentUser();
        if(user != null) {
            final Trip trip = Trip.getActiveTrip(user);
            if(trip != null) {
                trip.setStatus(status);
                // The trip is marked unsent and saved before the socket send.
                trip.sent = Generics.NO;
                trip.save();

                sendTrip(trip);

                // A driver's rejection hides the card and deactivates the trip. The dialog that
                // follows cannot be dismissed, so the driver has to pick BUSY or AVAILABLE.
                if(trip.tripStatus.rejected() && user.isDriver()) {
                    waitingForTripResponse = false;
                    hideUserCard();
                    trip.setInactive();
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.change_status)
                            .setMessage(String.format(getString(R.string.change_status_message), getString(R.string.busy)))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    NotificationUtils.dismissNotification(trip.tripId, MainActivity.this);
                                    user.setDriverStatus(UserStatus.BUSY, MainActivity.this);
                                    waitingForTripResponse = false;
                                    updateScreen();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    NotificationUtils.dismissNotification(trip.tripId, MainActivity.this);
                                    user.setDriverStatus(UserStatus.AVAILABLE, MainActivity.this);
                                    waitingForTripResponse = false;
                                    updateScreen();
                                }
                            })
                            .setCancelable(false)
                            .show();
                } else if(trip.tripStatus.timeOut()) {
                    // On timeout, Yes starts a new request with no specific driver, and No
                    // deactivates the trip and re-arms the nearby-driver poll.
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.trip_time_out_msg)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    NotificationUtils.dismissNotification(trip.tripId, MainActivity.this);
                                    waitingForTripResponse = false;
                                    requestDriver(null);
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    NotificationUtils.dismissNotification(trip.tripId, MainActivity.this);
                                    waitingForTripResponse = false;
                                    trip.setInactive();
                                    showDriversAroundMe();
                                }
                            })
                            .show();
                } else if(trip.tripStatus.isFinished()) {
                    // A finished trip is deactivated, the user made AVAILABLE and the pickup pin
                    // lifted. Other states set AVAILABLE when the trip is neither active nor
                    // requested, and BUSY otherwise.
                    waitingForTripResponse = false;
                    hideUserCard();
                    trip.setInactive();
                    user.setDriverStatus(UserStatus.AVAILABLE, this);
                    user.setStopSendingLocation(false);
                } else if(!trip.tripStatus.isActive() && !trip.tripStatus.requested()) {
                    user.setDriverStatus(UserStatus.AVAILABLE, this);
                }  else {
                    user.setDriverStatus(UserStatus.BUSY, this);
                }

                AppxiApplication.getInstance().getJobManager().addJob(new AcceptOrDenyJob());

                showRoute(trip);
            }
            updateScreen();
        }
    }

    // For a driver with an active trip, asks for a driving route from the driver's position to the
    // rider's and draws the first route returned. indexShortestRoute is not consulted, and
    // failures leave the map as it is. A driver without an active trip gets the route and markers
    // cleared; riders are not affected.
    private void showRoute(final Trip trip) {
        final User user = User.getCurrentUser();
        if(trip!=null && trip.tripStatus.isActive() && user!=null && user.isDriver()) {
            Routing routing = new Routing.Builder()
                    .travelMode(AbstractRouting.TravelMode.DRIVING)
                    .waypoints(trip.taxiDriver.getPosition(), trip.user.getPosition())
                    .withListener(new RoutingListener() {
                        @Override
                        public void onRoutingFailure() {

                        }

                        @Override
                        public void onRoutingStart() {

                        }

                        @Override
                        public void onRoutingSuccess(ArrayList<Route> routes, int indexShortestRoute) {
                            if(routes!=null && routes.size()>0) {
                                route = routes.get(0);
                                drawRoute(route.getPoints());
                            }
                        }

                        @Override
                        public void onRoutingCancelled() {

                        }
                    })
                    .build();
            routing.execute();
        } else if(user!=null && user.isDriver()) {
            route = null;
            clearMarkers();
        }
    }

    // Clears the map, then adds a light blue polyline 10 pixels wide and one marker at the last
    // point, the route's end near the rider. clearMarkers has just emptied markers, so tapping
    // that marker changes nothing.
    private void drawRoute(List<LatLng> points) {
        if(googleMap != null) {
            PolylineOptions polyOptions = new PolylineOptions();
            polyOptions.color(ContextCompat.getColor(this, R.color.lightBlue));
            polyOptions.width(10f);
            polyOptions.addAll(points);
            clearMarkers();

            googleMap.addPolyline(polyOptions);
            googleMap.addMarker(new MarkerOptions().position(points.get(points.size()-1)));
        }
    }

    // Pins the car's driver at the user's position with the full name as title and records the
    // marker-to-user entry. It needs googleMap and driverInfoViewAdapter, which initializeMap
    // creates together. A null car adds nothing and returns null.
    private Marker placeUserMarker(Car car) {
        Marker marker = null;
        if(car != null) {
            int resource = R.drawable.ic_pin;

            marker = googleMap.addMarker(new MarkerOptions()
                    .position(car.user.getPosition())
                    .icon(BitmapDescriptorFactory.fromResource(resource))
                    .title(car.user.getFullName())
            );

            addMarkerForUser(marker, car.user);
        }
        return marker;
    }

    // The whole map is handed to the adapter again after each addition, so the adapter can resolve
    // the user for any marker.
    private void addMarkerForUser(Marker marker, User user) {
        if(markers == null) {
            markers = new HashMap<>();
        }
        markers.put(marker, user);
        driverInfoViewAdapter.setMarkers(markers);
    }

    // Skips null positions and positions whose latitude or longitude is exactly 0.0. Otherwise it
    // moves the camera there and animates to zoom 14.
    private void showLocation(LatLng location) {
        if(location!=null && location.latitude != 0.0 && location.longitude != 0.0 && googleMap != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(location));
            float zoomLevel = 14.0f;
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel));
        }
    }

    // Sets up the map once per activity. While getMap returns null a toast is shown and the next
    // onResume tries again. Once the map exists, the info window adapter, the my-location layer
    // (only with permission) and the marker and map click handlers are attached.
    private void initializeMap() {
        if (googleMap == null) {
            googleMap = mapFragment.getMap();

            if (googleMap == null) {
                // Check if we were successful in obtaining the map.
                Utils.showToast(this, R.string.unable_to_create_map);
            } else {
                driverInfoViewAdapter = new DriverInfoViewAdapter(getLayoutInflater(), this);

                googleMap.getUiSettings().setMapToolbarEnabled(false);

                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);

                    // Each GPS fix becomes the user's position and is sent, unless requestDriver
                    // has pinned a pickup point. Only the first fix moves the camera.
                    googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                        @Override
                        public void onMyLocationChange(Location location) {
                            User user = User.getCurrentUser();

                            if(user!=null && !user.shouldStopSendingLocation()) {
                                user.setPosition(location);
                                user.sendPosition();
                            }
                            if (showFirstLocation) {
                                showFirstLocation = false;
                                showLocation(new LatLng(location.getLatitude(), location.getLongitude()));
                            }
                        }
                    });
                }

                googleMap.getUiSettings().setCompassEnabled(true);

                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        if(marker != null && markers != null && markers.size()>0) {
                            driverSelected = markers.get(marker);
                            updateScreen();
                        }
                        // Returning true consumes the click, so the map's default centring and
                        // info window don't run, and the selection is shown through updateScreen
                        // instead.
                        return true;
                    }
                });

                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        driverSelected = null;
                        updateScreen();
                    }
                });

                googleMap.setInfoWindowAdapter(driverInfoViewAdapter);

            }
        }
    }

    // Returns false for any result other than SUCCESS, and shows the resolution dialog only when
    // the user can fix the error.
    private boolean checkPlayServices() {
        boolean success = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            success = false;
        }
        return success;
    }

    // Returns true only when a user is logged in, no request is pending and the permission is
    // already granted. In other cases it may send the request and returns false, leaving the start
    // of updates to onRequestPermissionsResult.
    private Boolean checkLocationPermissions() {
        Boolean result = false;

        if(!checkingPermissions && User.getCurrentUser()!=null) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                checkingPermissions = true;
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            } else {
                result = true;
            }
        }

        return result;
    }

    // Only the first result is checked, since one permission is requested. When it is granted, the
    // location service is bound and the map set up.
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                checkingPermissions = false;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startUpdatingLocation();
                    initializeMap();
                }
            }
        }
    }

    // Status changes from either source only refresh the screen.
    public void onEventMainThread(UpdateDriverPositionService.UserStatusChanged event) {
        updateScreen();
    }

    public void onEventMainThread(SendUserStatusJob.UserStatusChanged event) {
        updateScreen();
    }

    // A search result ends the first-start searching dialog for this instance, releases the
    // in-flight flag, redraws and re-arms the poll. ErrorTrying below does the same, so a failed
    // search still keeps the cycle going.
    public void onEventMainThread(FindDriversJob.DriverFound event) {
        if(spotsDialog!=null) {
            spotsDialog.dismiss();
            mShowSearchTaxiDialog = false;
        }
        Log.d(TAG, "ENCONTRO DRIVERS");
        isGettingDrivers = false;
        showDrivers();
        showDriversAroundMe();
    }

    public void onEventMainThread(FindDriversJob.ErrorTrying event) {
        if(spotsDialog!=null) {
            spotsDialog.dismiss();
            mShowSearchTaxiDialog = false;
        }
        Log.d(TAG, "NO ENCONTRO DRIVERS");
        isGettingDrivers = false;
        showDrivers();
        showDriversAroundMe();
    }

    private void dismissCheckDialog() {
        if(checkResponseDialog!=null) {
            checkResponseDialog.dismiss();
            checkResponseDialog = null;
        }
    }

    // commitAllowingStateLoss lets the removal run after the state has been saved, where commit
    // would throw.
    private void removeFramentWithTag(String tag) {
        Fragment fragment = getFragmentManager().findFragmentByTag(tag);
        if(fragment!=null) {
            getFragmentManager().beginTransaction()
                    .remove(fragment).commitAllowingStateLoss();
        }
    }

    // Fills the message card for how the active trip ended. Cancellations and timeouts get an OK,
    // a driver's cancellation offers to request again, and an ended trip asks for a rating. The
    // trip is set inactive right away, before any button is pressed, and the listeners keep the
    // final trip reference.
    private void showTripMessage() {

        final User user = User.getCurrentUser();

        final Trip trip = Trip.getActiveTrip(user);

        if(trip!=null && trip.tripStatus != null) {
            final RequestStatus status = trip.tripStatus;

            if(status.cancelled() || status.timeOut()) {
                messageLayout.setVisibility(View.VISIBLE);
                tripReviewLayout.setVisibility(View.GONE);
                negativeButton.setVisibility(View.GONE);
                positiveBtn.setVisibility(View.VISIBLE);
                positiveBtn.setText(R.string.ok);
                positiveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NotificationUtils.dismissNotification(trip.tripId, MainActivity.this);
                        messageCardLayout.setVisibility(View.GONE);
                        waitingForTripResponse = false;
                    }
                });
                if(status.cancelledByDriver()) {
                    messageTxt.setText(R.string.trip_cancelled_by_driver);
                    negativeButton.setVisibility(View.VISIBLE);
                    negativeButton.setText(R.string.no);
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NotificationUtils.dismissNotification(trip.tripId, MainActivity.this);
                            messageCardLayout.setVisibility(View.GONE);
                            waitingForTripResponse = false;
                            trip.setInactive();
                            showDriversAroundMe();
                        }
                    });
                    positiveBtn.setVisibility(View.VISIBLE);
                    positiveBtn.setText(R.string.yes);
                    positiveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NotificationUtils.dismissNotification(trip.tripId, MainActivity.this);
                            messageCardLayout.setVisibility(View.GONE);
                            waitingForTripResponse = false;
                            requestDriver(null);
                        }
                    });
                } else if(status.cancelledByUser()) {
                    messageTxt.setText(R.string.trip_cancelled_by_user);
                } else if(status.timeOut()) {
                    messageTxt.setText(R.string.trip_time_out);
                }
            } else if(status.ended()) {
                messageLayout.setVisibility(View.VISIBLE);
                messageTxt.setText(R.string.how_was_your_trip);
                tripReviewLayout.setVisibility(View.VISIBLE);
                ratingBar.setRating(0);
                reviewTxt.setText("");
                negativeButton.setVisibility(View.VISIBLE);
                negativeButton.setText(R.string.cancel);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NotificationUtils.dismissNotification(trip.tripId, MainActivity.this);
                        messageCardLayout.setVisibility(View.GONE);
                    }
                });
                positiveBtn.setVisibility(View.VISIBLE);
                positiveBtn.setText(R.string.ok);
                positiveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        NotificationUtils.dismissNotification(trip.tripId, MainActivity.this);

                        // A rating of 0 means no stars were picked, so the card stays open and an
                        // error toast is shown.
                        if (ratingBar.getRating() == 0) {
                            Utils.showToast(MainActivity.this, R.string.no_rating_error);
                        } else {
                            messageCardLayout.setVisibility(View.GONE);
                            waitingForTripResponse = false;
                            sendReview(trip);
                        }
                    }
                });
            }
            trip.setInactive();
            messageCardLayout.setVisibility(View.VISIBLE);
        }

    }

    // Sends the rounded star count and the trimmed text under the trip rider's secret; Math.round
    // turns 3.5 into 4. Returned trips are stored through toTrip, and a failure only shows a
    // toast.
    private void sendReview(final Trip trip) {
        Api api = RestClient.getInstance().getApi();

        api.setTripReview(trip.user.secret, trip.tripId, Math.round(ratingBar.getRating()), reviewTxt.getText().toString().trim(), new retrofit.Callback<ApiResponse<List<TripResponse>>>() {
            @Override
            public void success(ApiResponse<List<TripResponse>> listApiResponse, Response response) {
                if (listApiResponse.getValue() != null && listApiResponse.getValue().size() > 0) {
                    for (TripResponse tripResponse : listApiResponse.getValue()) {
                        tripResponse.toTrip();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                Utils.showToast(MainActivity.this, R.string.api_error);
            }
        });
    }

    // Acts on the active trip's current status according to the current user's role. It is reached
    // from onResume, from timer ends and from trip events through checkTripOnMainResponse.
    // waitingForTripResponse keeps a new prompt from appearing while one is open, and no prompt
    // appears while the app is in background.
    private void checkForTripResponse() {
        updateScreen();

        final User user = User.getCurrentUser();
        if(user!=null && user.isDriver()) {
            final Trip trip = Trip.getActiveTrip(user);

            // A driver's trip that lacks either party cannot be shown, so it is deactivated. With
            // no trip at all, the route and markers are removed.
            if(trip==null || trip.user==null || trip.taxiDriver==null) {
                if(trip==null) {
                    waitingForTripResponse = false;
                    route = null;
                    clearMarkers();
                } else {
                    trip.setInactive();
                    updateScreen();
                }
            } else {
                // Once the trip is active or finished, the driver is no longer waiting on the
                // card.
                if(waitingForTripResponse && (trip.tripStatus.isFinished() || trip.tripStatus.isActive())) {
                    waitingForTripResponse = false;
                }
                if(trip.tripStatus.isFinished()) {
                    dismissCheckDialog();
                    route = null;
                    clearMarkers();
                }
                if(!waitingForTripResponse) {
                    Log.d(TAG, "REVISANDO TRIP");
                    // A new request in the foreground makes the driver BUSY, records the status as
                    // reviewed and shows the rider's card. The card's buttons end the wait.
                    if(trip.tripStatus.requested() && trip.shouldShowMessage() && !AppxiApplication.getInstance().getAppInBackground()) {
                        Log.d(TAG, "VA A MOSTRAR LA TARJETA");
                        waitingForTripResponse = true;

                        user.setDriverStatus(UserStatus.BUSY, this);

                        trip.setLastStatusReviewed(trip.tripStatus);

                        showUserCard(trip.user, trip);
                    } else if(trip.tripStatus.timeOut() || trip.tripStatus.cancelledByUser()) {
                        // A rider's timeout or cancellation hides the card, makes the driver
                        // AVAILABLE and shows the message card.
                        hideUserCard();

                        trip.setLastStatusReviewed(trip.tripStatus);

                        dismissCheckDialog();

                        user.setDriverStatus(UserStatus.AVAILABLE, this);

                        showTripMessage();
                    } else if(trip.tripStatus.isFinished()) {
                        user.setDriverStatus(UserStatus.AVAILABLE, this);
                        trip.setInactive();
                    } else {
                        waitingForTripResponse = false;
                    }
                }
            }
        } else if(user!=null && !user.isDriver()) {

            final Trip trip = Trip.getActiveTrip(User.getCurrentUser());
            if(trip!=null) {

                // For riders, a finished trip lets GPS positions reach the user again and resumes
                // the location service, undoing the pause that requestDriver set.
                if(trip.tripStatus.isFinished()) {
                    user.setStopSendingLocation(false);
                    sendMessageToUpdateService(Message.obtain(null, UpdateDriverPositionService.MSG_RESUME_UPDATING_LOCATION, 0, 0));
                }

                // While the trip is still requested, it is resent over the socket on every check.
                if (trip.tripStatus.requested()) {
                    sendTrip(trip);
                } else if (!waitingForTripResponse && trip.shouldShowMessage() && !AppxiApplication.getInstance().getAppInBackground()) {
                    // For any other status, the progress dialog and timeout are stopped and the
                    // status is recorded before the prompt for it is shown.
                    Log.d(TAG, "Review status");
                    Utils.dismissProgressDialog();
                    stopTimer();
                    trip.setLastStatusReviewed(trip.tripStatus);
                    waitingForTripResponse = true;
                    isGettingDrivers = false; // Para que ya no siga consultado cuando este aceptado
                    // Acceptance replaces any earlier on-the-way dialog by tag and starts tracking
                    // the driver. The wait ends at once because this dialog needs no answer.
                    if (trip.tripStatus.isActive()) {
                        removeFramentWithTag(DriverOnTheWayDialog.TAG);
                        driverOnTheWayDialog = new DriverOnTheWayDialog();
                        Bundle bundle = new Bundle();
                        bundle.putInt(DriverOnTheWayDialog.TRIP_ID, trip.tripId);
                        driverOnTheWayDialog.setArguments(bundle);
                        driverOnTheWayDialog.show(getFragmentManager(), DriverOnTheWayDialog.TAG);
                        updateDriverPosition();
                        waitingForTripResponse = false;
                    } else if (trip.tripStatus.rejected()) {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.trip_rejected_by_driver)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        NotificationUtils.dismissNotification(trip.tripId, MainActivity.this);
                                        waitingForTripResponse = false;
                                        requestDriver(null);
                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        NotificationUtils.dismissNotification(trip.tripId, MainActivity.this);
                                        waitingForTripResponse = false;
                                        trip.setInactive();
                                        showDriversAroundMe(); // Para que vuelva a consultar a los drivers
                                    }
                                })
                                .show();
                    } else if (trip.tripStatus.ended()) {
                        showTripMessage();
                        showDriversAroundMe(); // Para que vuelva a consultar a los drivers
                    } else if (trip.tripStatus.cancelledByDriver()) {
                        showTripMessage();
                    } else {
                        waitingForTripResponse = false;
                        trip.setInactive();
                        showDriversAroundMe(); // Para que vuelva a consultar a los drivers
                    }
                }
            }
        }

    }

    // Lets the driver choose Google Maps (index 0) or Waze (index 1) for the way to the trip's
    // destination; other indexes do nothing.
    private void navigateUsing(final Trip trip) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setItems(R.array.nav_options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                navigateWithGMaps(trip);
                                break;
                            case 1:
                                navigateWithWaze(trip);
                                break;
                            default:
                                break;
                        }
                    }
                })
                .show();
    }

    // The intent is limited to the Google Maps package. If that app is missing,
    // ActivityNotFoundException leads to its Play Store page.
    private void navigateWithGMaps(Trip trip) {
        try {
            Uri gmmIntentUri = Uri.parse(trip.getDestinationGoogleMapsUri());
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);
        } catch (ActivityNotFoundException ex) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
            startActivity(intent);
        }
    }

    // The Waze URI goes to whichever app handles it. If none does, the Waze Play Store page opens
    // instead.
    private void navigateWithWaze(Trip trip) {
        try {
            String url = trip.getDestinationWazeUri();
            Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
            startActivity(intent);
        } catch ( ActivityNotFoundException ex  ) {
            Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=com.waze" ) );
            startActivity(intent);
        }
    }

    // Trip-related events end up in checkTripOnMainResponse.
    public void onEventMainThread(UpdateTripJob.TripUpdated event) {
        checkTripOnMainResponse();
    }

    // A new filter updates the status strip and starts a search at once instead of waiting for the
    // timer. getDrivers skips the search if one is already running.
    public void onEventMainThread(CarFiltersDialog.FilterApplied event) {
        filter = event.getFilter();
        checkStatus();
        getDrivers();
    }

    public void onEventMainThread(CarFiltersDialog.FilterCleared event) {
        filter = null;
        checkStatus();
        getDrivers();
    }

    // Logs out locally, passing false, then checks the login again.
    public void onEventMainThread(GetListJob.ShouldLogout event) {
        User user = User.getCurrentUser();
        if(user != null) {
            user.logout(false);
            checkLoggedUser();
        }
    }

    // Closes the tracking loop that updateDriverPosition starts.
    public void onEventMainThread(GetDriverInfo.DriverInfoUpdated event) {
        updateDriverPosition();
    }

    // The progress dialog always closes. The retry dialog appears only when no other trip prompt
    // is open, and its No button calls Trip.setAllInactive.
    public void onEventMainThread(GetAppXiJob.NoDriversAround event) {
        Trip trip = Trip.getActiveTrip(User.getCurrentUser());
        if(trip == null) {
            Log.d(TAG, "No drivers around");
        }
        Utils.dismissProgressDialog();
        if(!waitingForTripResponse) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.couldnt_find_driver)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            waitingForTripResponse = false;
                            requestDriver(null);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            waitingForTripResponse = false;
                            Trip.setAllInactive();
                            updateScreen();
                        }
                    })
                    .show();
        }
        updateScreen();
    }

    // runOnUiThread runs the check at once when already on the main thread, as from the
    // onEventMainThread handlers, and posts it otherwise.
    private void checkTripOnMainResponse() {
        runOnUiThread(new Runnable() {
            public void run() {
                checkForTripResponse();
            }
        });
    }

    public void onEventMainThread(GetAppXiJob.TripActive event) {
        checkTripOnMainResponse();
    }

    public void onEventMainThread(GetAppXiJob.TripCancelled event) {
        checkTripOnMainResponse();
    }

    public void onEventMainThread(GetAppXiJob.TripEnded event) {
        checkTripOnMainResponse();
    }

    public void onEventMainThread(GetAppXiJob.TripRequested event) {
        checkTripOnMainResponse();
    }

    // Confirmations of sent statuses and trips only refresh the screen.
    public void onEventMainThread(SendUserStatusJob.UserStatusSent event) {
        updateScreen();
    }

    public void onEventMainThread(AcceptOrDenyJob.TripsSent event) {
        Log.d(TAG, "1. Trip Updated");
        updateScreen();
    }

    public void onEventMainThread(WebsocketService.MessageReceived event) {
        checkTripOnMainResponse();
    }

    // Location-service fixes are handled for drivers, and for riders only when they have no active
    // trip. Without a trip, they also re-arm the nearby-driver poll.
    public void onEventMainThread(UpdateDriverPositionService.LocationUpdated event) {
        User user = User.getCurrentUser();
        if(user!=null) {
            if (user.isDriver() || (!user.isDriver() && Trip.getActiveTrip(user) == null)) {
                updateScreen();

                Location location = event.getLocation();
                user.setPosition(location);

                Trip trip = Trip.getActiveTrip(user);
                if (trip == null) {
                    showDriversAroundMe();
                } else if (!user.isDriver()) {
                    showLocation(new LatLng(location.getLatitude(), location.getLongitude()));
                }
            }
        }
    }

    // If the socket could not deliver a request that is still pending, the request is repeated
    // through GetAppXiJob with the current filter, no specific driver and the trip's address.
    public void onEventMainThread(WebsocketService.ErrorSendingMessage event) {
        Trip trip = Trip.getActiveTrip(User.getCurrentUser());
        if(trip!=null && trip.tripStatus.requested()) {
            AppxiApplication.getInstance().getJobManager().addJob(new GetAppXiJob(filter, null, trip.address));
        }
    }

    // An incoming message refreshes the inbox badge once the menu exists.
    public void onEventMainThread(AppxiBroadcastReceiver.MessageReceived event) {
        if(menu!=null) {
            updateMessagesBadge(menu.findItem(R.id.action_inbox));
        }
    }

    // Forwards the event's trip to the socket.
    public void onEventMainThread(GetAppXiJob.TripNeedsToBeRejected event) {
        sendTrip(event.getTrip());
    }

    // The response body is not read: both success and failure just redraw the screen.
    @Override
    public void success(ApiResponse<List<UserResponse>> listApiResponse, Response response) {
        Log.v(TAG, "2 User Status Updated");
        updateScreen();
    }

    @Override
    public void failure(RetrofitError error) {
        updateScreen();
    }
}
