/*
 * Lazily builds one shared holder that pairs the GridController.instance current at the first
 * getInstance call with a new GiftScreen and a new GiftManager, then returns that holder on later
 * calls.
 */
package unnamed;

public final class AppServices
{
    private static AppServices instance;
    public GiftScreen store;
    public GiftManager settings;
    public GridController deviceInfo;

    private AppServices(final GridController deviceInfo) {
        this.deviceInfo = deviceInfo;
        this.store = new GiftScreen();
        this.settings = new GiftManager();
    }

    public static AppServices getInstance() {
        if (AppServices.instance == null) {
            AppServices.instance = new AppServices(GridController.instance);
        }
        return AppServices.instance;
    }
}
