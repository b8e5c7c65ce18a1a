/*
 * Lists messages in swipeable rows, showing unread ones in bold. Tapping a row marks the message
 * read, saves it and reports it, and the swipe-revealed delete button deletes the message and
 * removes its row. onCreateViewHolder links each MessageViewHolder to the optional
 * MessageAdapterListener. onBindViewHolder sets the style, texts and delete handler for the row's
 * position. messageList is shared by binding, deletion and getItemCount.
 */
package cr.ole.appxi.ui.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import cr.ole.appxi.R;
import cr.ole.appxi.db.Generics;
import cr.ole.appxi.db.Message;

import java.util.List;

public class MessageAdapter extends RecyclerSwipeAdapter<MessageAdapter.MessageViewHolder> {

    private List<Message> messageList;
    private MessageAdapterListener messageAdapterListener;
    private Context context;

    public MessageAdapter(Context context, List<Message> messageList) {
        this.context = context;
        this.messageList = messageList;
    }

    /**
     * Replaces the list and redraws every row.
     */
    public void setMessageList(List<Message> messageList) {
        this.messageList = messageList;
        notifyDataSetChanged();
    }

    public void setMessageAdapterListener(MessageAdapterListener messageAdapterListener) {
        this.messageAdapterListener = messageAdapterListener;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Falls back to the parent's context when none was given, and onBindViewHolder also uses
        // this context for the older text appearance call.
        if (context == null) {
            context = viewGroup.getContext();
        }
        View view = LayoutInflater.from(context).inflate(R.layout.item_message, viewGroup, false);
        return new MessageViewHolder(view, new MessageViewHolder.MessageViewHolderListener() {
            @Override
            public void onClick(Message messageSelected) {
                // Unlike CarAdapter, a tap with no MessageAdapterListener set is ignored here
                // instead of failing.
                if (messageAdapterListener != null) {
                    messageAdapterListener.onClick(messageSelected);
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(final MessageViewHolder viewHolder, final int position) {
        Message message = messageList.get(position);
        // Both branches set a style because holders are recycled, and a row that once showed an
        // unread message would otherwise stay bold.
        if(!message.isRead()) {
            // setTextAppearance with a style id alone needs API 23 (M); older devices use the
            // overload that also takes a Context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                viewHolder.messageTxt.setTextAppearance(R.style.boldText);
            } else {
                viewHolder.messageTxt.setTextAppearance(context, R.style.boldText);
            }
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                viewHolder.messageTxt.setTextAppearance(R.style.normalText);
            } else {
                viewHolder.messageTxt.setTextAppearance(context, R.style.normalText);
            }
        }
        viewHolder.messageTxt.setText(message.body);
        viewHolder.dateTxt.setText(message.createdDateStr());
        viewHolder.message = message;
        // A new listener is set on each bind, replacing the one from the row this holder showed
        // before.
        viewHolder.deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message is deleted through its own delete method and then dropped from the
                // list at the position captured at bind time. notifyItemRangeChanged rebinds the
                // later rows so their handlers use the shifted positions. For example, removing
                // index 1 of 3 leaves 2 messages and rebinds from 1 onward.
                mItemManger.removeShownLayouts(viewHolder.swipeLayout);
                messageList.get(position).delete();
                messageList.remove(position);
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, messageList.size());
                mItemManger.closeAllItems();
            }
        });
    }

    public static class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public interface MessageViewHolderListener {
            public void onClick(Message messageSelected);
        }

        MessageViewHolderListener listener;
        @Bind(R.id.dateTxt)
        TextView dateTxt;
        @Bind(R.id.messageTxt)
        TextView messageTxt;
        @Bind(R.id.delete)
        LinearLayout deleteBtn;
        @Bind(R.id.swipe)
        SwipeLayout swipeLayout;
        Message message;


        public MessageViewHolder(View itemView, MessageViewHolderListener listener) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // The date, the text and the whole row share one onClick, so a tap anywhere on the row
            // opens the message.
            dateTxt.setOnClickListener(this);
            messageTxt.setOnClickListener(this);
            itemView.setOnClickListener(this);
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            // Marks the message read with Generics.YES and saves it before reporting it. The bold
            // style changes only on the next bind, and only when this holder has a listener.
            swipeLayout.close();
            if (listener != null) {
                message.read = Generics.YES;
                message.save();
                listener.onClick(message);
            }
        }

    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows; an empty list gives zero either way.
        return messageList != null && messageList.size() > 0 ? messageList.size() : 0;
    }

    public interface MessageAdapterListener {
        public void onClick(Message messageSelected);
    }
}
