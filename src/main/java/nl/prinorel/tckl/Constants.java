package nl.prinorel.tckl;

public class Constants {

    /**
     * Other URLs append paths straight onto this, so it must keep its trailing slash. The system
     * property tckl.base_url points the app at another server (with its trailing slash).
     */
    public static final String BASE_URL = System.getProperty("tckl.base_url", "https://app.sample.example/");

    public static final String LINKEDIN_NO_APP_URL = BASE_URL + "api/v1/linkedin";
    public static final String LOGOUT_URL = BASE_URL + "logout";

    public static final int LOADING_DONE_CODE = 0x04;

}
