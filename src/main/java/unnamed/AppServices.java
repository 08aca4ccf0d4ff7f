package unnamed;

public final class AppServices
{
    private static AppServices instance;
    public GiftScreen store;
    public GiftManager settings;
    public App deviceInfo;

    private AppServices(final App deviceInfo) {
        this.deviceInfo = deviceInfo;
        this.store = new GiftScreen();
        this.settings = new GiftManager();
    }

    public static AppServices getInstance() {
        if (AppServices.instance == null) {
            AppServices.instance = new AppServices(App.instance);
        }
        return AppServices.instance;
    }
}
