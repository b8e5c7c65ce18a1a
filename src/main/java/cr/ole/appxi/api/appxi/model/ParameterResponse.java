/*
 * Holds one key and value pair from the API, and toParameter passes the key first and the value
 * second to Parameter.newParameter.
 */
package cr.ole.appxi.api.appxi.model;

import cr.ole.appxi.db.Parameter;

public class ParameterResponse {
    private String paramKey;
    private String paramValue;

    public ParameterResponse(String paramKey, String paramValue) {
        this.paramKey = paramKey;
        this.paramValue = paramValue;
    }

    public Parameter toParameter() {
        return Parameter.newParameter(paramKey, paramValue);
    }
}
