package hci.five.eyeguardian.model;

/**
 * This class contains all constants.
 *
 */
public class Constant {

    //Task numbers passed to handler
    public static final int REGISTER_TASK = 0;
    /**
     * Task and failure codes share one numbering space, so every value must stay distinct from the
     * others.
     */
    public static final int UPLOAD_TASK = 1;
    public static final int GET_RANK_TASK = 2;
    public static final int REGISTER_FAIL = 3;
    public static final int UPLOAD_FAIL = 4;
    public static final int GET_RANK_FAIL = 5;

    // the bundle key when handler passes messages
    public static final String JSON_HEADER = "jsonString";

    //local file names
    public static final String ID_FILE_NAME = "uuid.txt";
    public static final String NAME_FILE_NAME = "username.txt";

    //float view type
    public static final int NEED_HELP_FLOAT_VIEW = 0;
    public static final int TOO_LATE_FLOAT_VIEW = 1;

    //EG sdcard dir
    public static final String SDCARD_PATH = "/EyeGuardian";

    //EG local sqlite database info
    public static final String SQLITE_DB_NAME = "eg_data.db";
    public static final int SQLITE_DB_VERSION = 1;
    public static final String TABLE_NAME = "usage_record";
    /**
     * Used as a prefix, so a table name has to be appended after a space.
     */
    public static final String SQL_GET_UPLOAD_DATA_STRING = "select * from";

    //server address and api url; the system property "eyeguardian.server" points the app at
    //another server
    public static final String SERVER_ADDRESS = System.getProperty("eyeguardian.server", "http://203.0.113.10:8888");
    /**
     * The URLs below are built from this once, when the class is initialised; later changes to it
     * do not reach them.
     */
    public static String REGISTER_URL = SERVER_ADDRESS + "/opencloud/";
    public static String UPLOAD_URL = SERVER_ADDRESS + "/update/";
    public static String GETRANK_URL = SERVER_ADDRESS + "/getdata/";
}
