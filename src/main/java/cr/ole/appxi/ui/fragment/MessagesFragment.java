/*
 * Shows the current user's messages of one type in a vertical list with dividers, and a tap
 * reloads the list and opens a dialog with the message body. onCreateView binds the views, settles
 * the type, then calls setMessages, which loads the messages for that user and type. It builds the
 * adapter on the first call and on later calls hands the existing adapter the new list. The type
 * survives recreation through the saved state under TYPE.
 */
package cr.ole.appxi.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.daimajia.swipe.util.Attributes;

import cr.ole.appxi.R;
import cr.ole.appxi.db.Message;
import cr.ole.appxi.db.User;
import cr.ole.appxi.ui.adapter.DividerItemDecoration;
import cr.ole.appxi.ui.adapter.MessageAdapter;

import java.util.List;

public class MessagesFragment extends Fragment {
    /**
     * Key used both in the arguments bundle and in the saved state for the message type.
     */
    public static final String TYPE = "type";

    @Bind(R.id.recyclerView) RecyclerView recyclerView;
    List<Message> messageList;
    private MessageAdapter messageAdapter;
    /**
     * Message type passed to Message.getMessages, so it must be set before setMessages runs.
     */
    private Integer type;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_messages, container, false);
        ButterKnife.bind(this, rootView);

        // Saved state wins over arguments, so a recreated fragment keeps its type. Bundle.getInt
        // gives 0 for an absent key, so an arguments bundle without TYPE yields 0, not
        // Message.RECEIVED. RECEIVED applies only when there are no arguments at all.
        if (savedInstanceState != null) {
            this.type = savedInstanceState.getInt(TYPE);
        } else {
            Bundle bundle = this.getArguments();
            if (bundle != null) {
                this.type = bundle.getInt(TYPE);
            } else {
                this.type = Message.RECEIVED;
            }
        }

        // Runs after binding so recyclerView is set; the adapter is attached before the layout
        // manager and divider are added.
        setMessages();

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(
                ContextCompat.getDrawable(getActivity(), R.drawable.divider))
        );

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored so the next onCreateView takes the saved-state branch and restores the same type.
        outState.putInt(TYPE, this.type);
        super.onSaveInstanceState(outState);
    }

    /**
     * Reloads the list on every call and does nothing when there is no current user. The first
     * call creates and attaches the adapter, and later calls attach that same adapter again and
     * pass it the new list.
     */
    public void setMessages() {
        User user = User.getCurrentUser();
        if (user != null) {
            this.messageList = Message.getMessages(user, this.type);
            if (this.messageAdapter == null) {
                this.messageAdapter = new MessageAdapter(getActivity(), this.messageList);
                // Single mode lets only one row be swiped open at a time.
                this.messageAdapter.setMode(Attributes.Mode.Single);
                this.messageAdapter.setMessageAdapterListener(new MessageAdapter.MessageAdapterListener() {
                    @Override
                    public void onClick(Message messageSelected) {
                        // Reloads the list from the data store before the dialog opens, so the
                        // list shows the data as it stands at the tap.
                        setMessages();
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.message)
                                .setMessage(messageSelected.body)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    // Empty listener: the button only closes the dialog, which
                                    // AlertDialog does by itself.
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                });
                this.recyclerView.setAdapter(this.messageAdapter);
            } else {
                // Reattached, as a recreated view has a new RecyclerView.
                this.recyclerView.setAdapter(this.messageAdapter);
                this.messageAdapter.setMessageList(this.messageList);
            }
        }
    }
}
