/*
 * Stores chat-style messages for a user in the local ActiveAndroid table and answers the queries
 * the app needs over them. Rows are created or updated only through newMessage, which the two
 * factories call with fixed read, sent and type flags. The query methods select rows by those same
 * flags. A message built by newMessageToSend is returned by getMessagesToSend until its sent flag
 * changes, and one built by newMessageReceived shows in getPendingReceivedMessages until read
 * changes. clearMessages removes every row of the current user.
 */
package cr.ole.appxi.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import cr.ole.appxi.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@Table(name = "Message")
public class Message extends Model {
    /**
     * Values stored in the type column; newMessageReceived passes RECEIVED and newMessageToSend
     * passes SENT.
     */
    public static final Integer RECEIVED = 0;
    public static final Integer SENT = 1;
    @Column(name = "title")
    public String title;
    @Column(name = "read")
    public Integer read;
    @Column(name = "sent")
    public Integer sent;
    @Column(name = "type")
    public Integer type;
    @Column(name = "body")
    public String body;
    @Column(name = "createdDate")
    public Date createdDate;
    @Column(name = "user", onDelete = Column.ForeignKeyAction.SET_NULL, onUpdate = Column.ForeignKeyAction.CASCADE)
    public User user;
    @Column(index = true, name = "messageId")
    public Integer messageId;


    public Boolean isRead(){
        return Generics.integerToBoolean(this.read);
    }


    /**
     * Shows only the time for a message created today, as in 02:05 PM, and otherwise the
     * abbreviated month and two-digit day, both in the device's default locale.
     */
    public String createdDateStr(){
        String strDate="";
        if( DateUtils.isToday(createdDate) ){
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            strDate=sdf.format(createdDate);
        }
        else{
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd", Locale.getDefault());
            strDate=sdf.format(createdDate);
        }
        return strDate;
    }

    public static List<Message> getMessages(User user, Integer type){
        // Rows come newest first, since createdDate is sorted descending.
        return new Select()
                .from(Message.class)
                .where("user = ? AND type = ?", user.getId(), type)
                .orderBy("createdDate DESC")
                .execute();
    }

    public static void clearMessages() {

        // Loads the rows first and deletes them one at a time through Model.delete; the guard
        // skips the loop when the query gives null or an empty list.
        List<Message> messages = Message.getAllMessages(User.getCurrentUser());

        if(messages != null && messages.size() > 0){
            for (Message message: messages) {
                message.delete();
            }
        }
    }


    public static List<Message> getPendingReceivedMessages(User user){
        // A null user gives null instead of a list; only received rows whose read flag equals
        // Generics.NO are returned, newest first.
        return user != null ? new Select()
                .from(Message.class)
                .where("user = ? AND type = ? AND read = ?", user.getId(), RECEIVED, Generics.NO)
                .orderBy("createdDate DESC")
                .execute() : null;
    }


    public static List<Message> getMessagesToSend(){
        return new Select()
                .from(Message.class)
                .where("sent = ?", Generics.NO)
                .execute();
    }


    public static List<Message> getAllMessages(User user){
        return new Select()
                .from(Message.class)
                .where("user = ?", user.getId())
                .execute();
    }


    public static Message newMessageToSend(String title, String body, User user){
        Date today = new Date();
        // Outgoing rows start as read and not yet sent, stamped with the current time; no server
        // id is passed, so newMessage matches an existing row by body.
        return Message.newMessage(null, title, body, Generics.YES, Generics.NO, today, user, SENT);
    }

    public static Message  newMessageReceived(String title, String body, User user){
        Date today = new Date();
        return Message.newMessage(null, title, body, Generics.NO, Generics.YES, today, user, RECEIVED);
    }

    public static Message getMessage(Integer messageId){
        return new Select()
                .from(Message.class)
                .where("messageId = ?", messageId)
                .executeSingle();
    }




    public static Message getMessage(String body){


        return new Select()
                .from(Message.class)
                .where("body = ?", body)
                .executeSingle();
    }


    /**
     * Works as an upsert. With a messageId, the row with that id is reused; otherwise the first
     * row with an identical body is reused. For example, two calls to newMessageToSend with the
     * same body update one row instead of adding a second. A reused row keeps its stored
     * messageId, and only a new row takes the given one. Every other field is overwritten and the
     * row is saved before it is returned.
     */
    public static Message newMessage(Integer messageId, String title, String body, Integer read,
                                     Integer sent, Date createdDate, User user, Integer type){

        Message message;


        if( messageId != null ) {
            message = Message.getMessage(messageId);
        }
        else{
            message = Message.getMessage(body);
        }

        if( message == null ){
            message = new Message();
            message.messageId = messageId;
        }

        message.title = title;
        message.body = body;
        message.read = read;
        message.sent = sent;
        message.createdDate = createdDate;
        message.user = user;
        message.type = type;

        message.save();

        return message;
    }

}
