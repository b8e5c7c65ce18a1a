/*
 * Generic envelope for an API reply: status text, a numeric code, a count of updated records, a
 * suggestion and a typed payload. Only the payload can change after construction; the other four
 * fields come only from the five-argument constructor.
 */
package cr.ole.appxi.api.appxi.model;

/**
 * API Response Generic
 *
 */
public class ApiResponse<T> {
    private String mainReason;
    private Integer responseCode;
    private Integer updatedRegisters;
    private String suggestion;
    private T value;

    /**
     * Leaves every field null, including the payload, until setValue is called.
     */
    public ApiResponse() {}

    public ApiResponse(String mainReason, Integer responseCode,
                       Integer updatedRegisters, String suggestion, T value) {
        this.mainReason = mainReason;
        this.responseCode = responseCode;
        this.updatedRegisters = updatedRegisters;
        this.suggestion = suggestion;
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public String getMainReason() {
        return mainReason;
    }

    public Integer getResponseCode() {
        return responseCode;
    }

    public Integer getUpdatedRegisters() {
        return updatedRegisters;
    }

    public String getSuggestion() {
        return suggestion;
    }
}
