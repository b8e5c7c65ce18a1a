/*
 * Shows the current user's profile as swipeable tabs, with one floating button whose icon and
 * action follow the visible tab. onCreate builds the pager, with one page or three for a driver,
 * restores or defaults the button status, then selects the matching tab. Page changes rewrite
 * currentStatus, which fabClicked reads to either save the profile pages or add a car. Photo
 * capture and gallery pick come back through onActivityResult, which sets the path on user and the
 * main page. EventBus results from the profile upload either close the screen or show the error
 * and queue a reload.
 */
package cr.ole.appxi.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.rey.material.widget.FloatingActionButton;

import cr.ole.appxi.R;
import cr.ole.appxi.api.appxi.Api;
import cr.ole.appxi.api.appxi.RestClient;
import cr.ole.appxi.application.AppxiApplication;
import cr.ole.appxi.db.Generics;
import cr.ole.appxi.db.Message;
import cr.ole.appxi.db.User;
import cr.ole.appxi.job.GetListJob;
import cr.ole.appxi.job.SendChangedUsersJob;
import cr.ole.appxi.job.SendMessagesJob;
import cr.ole.appxi.ui.dialog.ChangePasswordDialog;
import cr.ole.appxi.ui.fragment.ProfileCarsFragment;
import cr.ole.appxi.ui.fragment.ProfileDriverFragment;
import cr.ole.appxi.ui.fragment.ProfileMainFragment;
import cr.ole.appxi.utils.Utils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProfileActivity extends AppCompatActivity {

    /**
     * Set before the camera starts, so the result handler can read the file path, and kept in the
     * saved state across recreation.
     */
    private String picturePath;
    private User user;

    /**
     * Each status pairs a tab with the button's action: tab 0 is SAVE_USER_PROFILE, tab 1 is
     * SAVE_DRIVER_PROFILE, and any later tab is ADD_CAR.
     */
    public enum FabStatus {SAVE_USER_PROFILE, SAVE_DRIVER_PROFILE, ADD_CAR}
    /**
     * Read by selectTab and fabClicked. updateFabStatus compares it with the new status before
     * overwriting it.
     */
    private FabStatus currentStatus;

    public static final String CURRENT_STATUS = "currentStatus";
    public static final String PICTURE_PATH = "picturePath";
    public static final int REQUEST_IMAGE_CAPTURE = 101;
    public static final int REQUEST_IMAGE_PICK = 102;

    @Bind(R.id.toolbar) public Toolbar toolbar;
    @Bind(R.id.tabs) public TabLayout tabLayout;
    @Bind(R.id.viewpager) public ViewPager viewPager;
    @Bind(R.id.fab_line) public FloatingActionButton fab;

    /**
     * The driver and cars pages stay null for a user who is not a driver.
     */
    private ProfileMainFragment profileMainFragment;
    private ProfileDriverFragment profileDriverFragment;
    private ProfileCarsFragment profileCarsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Must run before anything touches toolbar, tabLayout, viewPager or fab, which are null
        // until bound.
        ButterKnife.bind(this);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The guard avoids a second registration, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        setTitle(getString(R.string.profile));

        setSupportActionBar(toolbar);

        // The adapter has to be set before tabLayout.setupWithViewPager below, which builds the
        // tabs from its page titles.
        setupViewPager(viewPager);

        user = User.getCurrentUser();

        tabLayout.setupWithViewPager(viewPager);

        // mantener en memoria el fab
        if (savedInstanceState != null) {
            currentStatus = (FabStatus)savedInstanceState.getSerializable(CURRENT_STATUS);
            picturePath = savedInstanceState.getString(PICTURE_PATH);
        } else {
            currentStatus = FabStatus.SAVE_USER_PROFILE;
        }

        // Runs once currentStatus is known. Moving the pager can also fire the page listener,
        // which writes currentStatus again from the tab position.
        selectTab();

        // Sets the icon for the starting status. currentStatus already equals it, so the change is
        // not animated.
        updateFabStatus(currentStatus);
    }

    /**
     * Keeps the active button status so a recreated activity returns to the same tab and icon, and
     * the file the camera is writing to.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(CURRENT_STATUS, currentStatus);
        outState.putString(PICTURE_PATH, picturePath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The two save statuses share one path, so either of the first two tabs saves every profile
     * page that was created.
     */
    @OnClick(R.id.fab_line)  public void fabClicked() {
        switch (currentStatus) {
            case ADD_CAR:
                profileCarsFragment.addCar();
                break;
            case SAVE_DRIVER_PROFILE:
            case SAVE_USER_PROFILE:
                saveProfile();
                break;
        }
    }

    /**
     * The null checks cover a non-driver, for whom only the main page exists.
     */
    private void saveProfile() {
        if (profileMainFragment != null) {
            profileMainFragment.saveChanges();
        }
        if (profileDriverFragment != null) {
            profileDriverFragment.saveChanges();
        }
    }

    /**
     * Maps the status back to a tab index, the reverse of changeFabIconToTab.
     */
    private void selectTab() {
        switch (currentStatus) {
            case ADD_CAR:
                viewPager.setCurrentItem(2);
                break;
            case SAVE_DRIVER_PROFILE:                // pasa al tab 1
                viewPager.setCurrentItem(1);
                break;
            case SAVE_USER_PROFILE:
                viewPager.setCurrentItem(0);
                break;
        }

    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        profileMainFragment = page(0, new ProfileMainFragment());
        adapter.addFragment(profileMainFragment, getString(R.string.profile));

        User user = User.getCurrentUser();
        // A missing user or a non-driver gets only the main page, so the pager then has a single
        // tab.
        if (user != null && user.isDriver()) {
            profileDriverFragment = page(1, new ProfileDriverFragment());
            adapter.addFragment(profileDriverFragment, getString(R.string.driver));

            profileCarsFragment = page(2, new ProfileCarsFragment());
            adapter.addFragment(profileCarsFragment, getString(R.string.cars));
        }
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // During a drag, position is the leftmost page on screen, so the icon follows the
                // scroll as well as the final selection.
                changeFabIconToTab(position);
            }

            @Override
            public void onPageSelected(int position) {
                changeFabIconToTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    /**
     * After a recreation the fragment manager has already restored the pager's pages under their
     * tags; the restored one is kept, so the fields point at the fragments on screen.
     */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T page(int position, T fragment) {
        // The tag matches FragmentPagerAdapter's default page name, built from the page's item id.
        // ViewPagerAdapter does not override getItemId, so that id equals the position.
        Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
        return restored != null ? (T) restored : fragment;
    }

    /**
     * Every position above 1 falls to ADD_CAR; with three pages only index 2 reaches it.
     */
    private void changeFabIconToTab(int position) {
        if ( position == 0 ) {
            updateFabStatus(FabStatus.SAVE_USER_PROFILE);
        } else if ( position == 1 ) {
            updateFabStatus(FabStatus.SAVE_DRIVER_PROFILE);
        } else {
            updateFabStatus(FabStatus.ADD_CAR);
        }
    }

    public void updateFabStatus(FabStatus status) {

        // Only a move into or out of ADD_CAR swaps the image, so only then is the change animated.
        // For example, SAVE_USER_PROFILE to SAVE_DRIVER_PROFILE keeps the checkmark and leaves
        // animated false.
        Boolean animated = false;
        if ( currentStatus != FabStatus.ADD_CAR && status == FabStatus.ADD_CAR ) {
            animated = true;
        }
        if ( currentStatus == FabStatus.ADD_CAR && status != FabStatus.ADD_CAR ) {
            animated = true;
        }
        // Overwritten only after both comparisons have read the old value.
        currentStatus = status;
        fab.setIcon(fabIconForStatus(currentStatus), animated);
    }

    private Drawable fabIconForStatus(FabStatus status) {
        Drawable drawable;

        switch (status) {
            case ADD_CAR:
                drawable = ContextCompat.getDrawable(this, R.drawable.ic_plus_white);
                break;
            case SAVE_DRIVER_PROFILE:
            case SAVE_USER_PROFILE:
            default:
                drawable = ContextCompat.getDrawable(this, R.drawable.ic_checkmark);
                break;
        }
        return drawable;
    }

    /**
     * Keeps fragments and titles in two parallel lists. addFragment appends to both, so index i
     * gives the page and the tab title at position i, and the call order in setupViewPager fixes
     * the tab order.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cleared only for unknown item ids, which this method then reports as not handled.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_logout:
                logout();
                break;
            case R.id.action_change_password:
                ChangePasswordDialog changePasswordDialog = new ChangePasswordDialog();
                changePasswordDialog.show(getFragmentManager(), ChangePasswordDialog.TAG);
                break;
            case R.id.action_deactivate:
                deactivateAccount();
                break;
            default:
                handled = false;

        }
        return handled;
    }

    private void deactivateAccount() {

        // Only the yes button goes on to deactivateMe; no simply closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.do_you_want_disable_the_user)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deactivateMe();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();

    }

    private void deactivateMe() {
        // Reads the user once, so the message, the flag update and the logout all use the same
        // record. With no current user nothing happens and the screen stays open.
        User user = User.getCurrentUser();

        if (user != null) {
            String body;
            if (user.isDriver()) {
                // The body is the role's localized template with the user's full name put into it.
                body = String.format(getString(R.string.driver_deactivated_message), user.getFullName());
            } else {
                body = String.format(getString(R.string.user_deactivated_message), user.getFullName());
            }

            // The message is created before SendMessagesJob is queued. After that, the user's
            // enabled flag is set to NO through RestClient and the user is logged out.
            Message.newMessageToSend(getString(R.string.account_deactivated), body, user);

            AppxiApplication.getInstance().getJobManager().addJob(new SendMessagesJob());
            RestClient.updateUserFlag(user, Api.USER_FLAG_ENABLED, Generics.NO);
            logout();
        }
    }

    /**
     * Logs out only when a user exists, but always finishes the activity.
     */
    private void logout() {
        if (User.getCurrentUser() != null) {
            User.getCurrentUser().logout();
        }
        finish();
    }

    /**
     * Does nothing if no camera app resolves the intent or if the image file cannot be created. In
     * the second case the IOException is only logged.
     */
    public void takePicture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = Utils.createImageFile(this.user);
                // The result handler reads the path from this field, not from the returned intent.
                picturePath = photoFile.getAbsolutePath();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.v("ERROR", ex.toString());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);

            }
        }
    }

    public void pickPickture() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(galleryIntent, REQUEST_IMAGE_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed capture or pick keeps the previous profile picture.
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                // user is the record loaded in onCreate. The path is set on it, and the main page
                // is given the new photo.
                user.setProfilePicture(picturePath);
                profileMainFragment.updateProfilePhoto(picturePath);
            }
        }

        if (requestCode == REQUEST_IMAGE_PICK) {
            try {
            // A null data intent is handled like a cancelled pick.
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // Turns the picked content URI into a file path through the MediaStore DATA
                // column. A null cursor leaves the picture unchanged.
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                if (cursor != null) {
                    try {
                        cursor.moveToFirst();
                        // If the column is absent, the index is -1 and getString throws. The outer
                        // catch logs it, and the picture stays as it was.
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        picturePath = cursor.getString(columnIndex);
                        user.setProfilePicture(picturePath);
                        profileMainFragment.updateProfilePhoto(picturePath);
                    } finally {
                        cursor.close();
                    }
                }
            }
            } catch (Exception e){
                Log.v("ERROR", e.toString());
            }
        }
    }

    /**
     * EventBus calls this on the main thread when a ProfileUpdateOk event is posted. A successful
     * upload closes the screen.
     */
    public void onEventMainThread(SendChangedUsersJob.ProfileUpdateOk event) {
        finish();
    }

    /**
     * Shows the event's error text. Then, if a user exists, it sets profileChanged to NO and saves
     * the record before queuing GetListJob with this device's identifier.
     */
    public void onEventMainThread(SendChangedUsersJob.ProfileUpdateError event) {
        Utils.showToast(this, event.getErrorMessage());

        // recuperar el estado del perfil desde el servidor
        User user = User.getCurrentUser();
        if ( user != null ) {
            user.profileChanged = Generics.NO;
            user.save();
            AppxiApplication.getInstance().getJobManager().addJob(new GetListJob(Utils.getDeviceUniqueIdentifier(this), true));
        }
    }

}
