package cr.ole.appxi.api.appxi.model;

/**
 * Answer of /ads/list, which the app does not ask for yet.
 */
public class AdResponse {
}
