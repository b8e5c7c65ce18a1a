package cr.ole.appxi.api.appxi.model;

/**
 * The server's copy of a message sent to support; only its id is kept.
 */
public class MessageResponse {
    private Integer messageId;
    private String title;
    private String message;

    public MessageResponse(Integer messageId, String title, String message) {
        this.messageId = messageId;
        this.title = title;
        this.message = message;
    }

    public Integer getMessageId() {
        return messageId;
    }
}
