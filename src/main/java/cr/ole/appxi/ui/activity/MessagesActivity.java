/*
 * Shows the messages in two tabs of a ViewPager, each a MessagesFragment told through its
 * arguments whether it lists received or sent messages. The pager adapter records each fragment it
 * hands out, so that refresh can reach the live instances. Refresh runs in two cases: after the
 * support dialog reports a sent message, and when a MessageReceived event arrives. Events are only
 * taken between onStart and onStop.
 */
package cr.ole.appxi.ui.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import cr.ole.appxi.R;
import cr.ole.appxi.application.AppxiBroadcastReceiver;
import cr.ole.appxi.db.Message;
import cr.ole.appxi.ui.dialog.ContactUsDialog;
import cr.ole.appxi.ui.fragment.MessagesFragment;

import de.greenrobot.event.EventBus;

/**
 * The inbox: received and sent messages in two tabs, and a message to support written from the
 * menu.
 */
public class MessagesActivity extends AppCompatActivity {

    /**
     * Slot 0 is the received tab and slot 1 the sent tab. The array length is also the page count,
     * so titles must have as many entries. A slot stays null until the pager instantiates that
     * page.
     */
    private final MessagesFragment[] fragments = new MessagesFragment[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        setTitle(R.string.messages);

        final int[] titles = {R.string.received, R.string.sent};
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Bundle arguments = new Bundle();
                // Position 0 lists received messages; every other position lists sent ones.
                arguments.putInt(MessagesFragment.TYPE, position == 0 ? Message.RECEIVED : Message.SENT);
                MessagesFragment fragment = new MessagesFragment();
                fragment.setArguments(arguments);
                return fragment;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // FragmentPagerAdapter can return a fragment that the fragment manager already
                // holds, for example after the activity is recreated, without calling getItem.
                // Recording the fragment here means the array always points at the instance
                // actually shown.
                fragments[position] = (MessagesFragment) super.instantiateItem(container, position);
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // EventBus refuses to register the same subscriber twice, so the check keeps a repeated
        // onStart from failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        // Pairs with the register in onStart. A message that arrives while the activity is stopped
        // does not reach refresh.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_messages, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_contact_us) {
            ContactUsDialog dialog = new ContactUsDialog();
            dialog.setContactUsDialogInterface(new ContactUsDialog.ContactUsDialogInterface() {
                @Override
                public void messageSent() {
                    // Reloads both tabs so that the new message appears under sent.
                    refresh();
                }
            });
            dialog.show(getFragmentManager(), ContactUsDialog.TAG);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * EventBus delivers this on the main thread, which the fragments' views need.
     */
    public void onEventMainThread(AppxiBroadcastReceiver.MessageReceived event) {
        refresh();
    }

    private void refresh() {
        for (MessagesFragment fragment : fragments) {
            // Skips tabs the pager has not created yet, or whose view is gone, since setMessages
            // works on the fragment's view.
            if (fragment != null && fragment.getView() != null) {
                fragment.setMessages();
            }
        }
    }
}
