/*
 * Exercises the statistics screen's cloud switch end to end against a local cloud server process
 * started once for the class. Switching on leads through a maths question and a name dialog.
 * Worker threads then register, upload the pending usage rows and fetch the rank, and the tests
 * run the main looper until the status text reports the outcome. Other tests call the data
 * helper's cloud methods directly, point the register address at a closed port, remove the network
 * or cancel the question. Theme 0 and mounted external storage are set before each test, since the
 * user's id file and name are kept there.
 */
package hci.five.eyeguardian.controller;

import static hci.five.eyeguardian.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import hci.five.eyeguardian.R;
import hci.five.eyeguardian.model.Constant;
import hci.five.eyeguardian.model.DataAccessHelperTest;
import hci.five.eyeguardian.model.service.DataAccessHelper;
import hci.five.eyeguardian.model.service.WebCommunicator;
import hci.five.eyeguardian.view.SwitchButton;

import java.io.File;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The cloud switch against the stand-in cloud service, started where eyeguardian.server points. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    /**
     * The server process is shared by every test of the class and destroyed once after the last
     * one.
     */
    private static Process server;
    /**
     * Maps each maths question the dialog can show to its correct answer.
     */
    private static final Map<String, String> ANSWERS = new HashMap<String, String>();

    @BeforeClass
    public static void startServer() throws Exception {
        String port = System.getProperty("eyeguardian.server").replaceAll(".*:", "");
        // The server runs as a Java source file in a separate JVM from the same Java installation
        // as the tests, with its output joined to theirs.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/cloud/CloudServer.java", port)
                .inheritIO().start();
        // Polls for up to 100 × 200 ms = 20 s until the port accepts a connection; if it never
        // does, the loop simply ends without an error.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(port))) {
                break;
            } catch (java.io.IOException notYet) {
                Thread.sleep(200);
            }
        }
        ANSWERS.put("12 × 13 = ?", "156");
        ANSWERS.put("144 ÷ 12 = ?", "12");
        ANSWERS.put("37 + 48 = ?", "85");
        ANSWERS.put("91 - 29 = ?", "62");
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void setUp() {
        loadTheme(0);
        // The id file and the name are written to external storage, which must read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static SwitchButton cloudSwitch(StatisticsController statistics) {
        return statistics.findViewById(R.id.statistics_switchbutton_cloudswitch);
    }

    private static String status(StatisticsController statistics) {
        return ((TextView) statistics.findViewById(R.id.statistics_textview_status)).getText().toString();
    }

    /** Runs the main looper until the status says so, while the worker threads talk to the cloud. */
    private static void awaitStatus(StatisticsController statistics, String expected) throws InterruptedException {
        // Waits for up to 100 rounds of 100 ms, about ten seconds; each round drains the main
        // looper so results posted by the workers reach the status text.
        for (int i = 0; i < 100 && !expected.equals(status(statistics)); i++) {
            Thread.sleep(100);
            idle(0);
        }
        assertEquals(expected, status(statistics));
    }

    private static void answerMaths(String answer) {
        Dialog maths = latestDialog();
        // With a null answer, the correct one is looked up by the question shown; a question
        // missing from ANSWERS would yield null.
        String question = text(maths, R.id.maths_textview);
        ((EditText) maths.findViewById(R.id.maths_edittext)).setText(answer == null ? ANSWERS.get(question) : answer);
        click(maths, R.id.maths_button_confirm);
    }

    private static void register(String name) {
        Dialog register = latestDialog();
        ((EditText) register.findViewById(R.id.register_edittext_name)).setText(name);
        click(register, R.id.register_button_register);
    }

    @Test
    public void switchingOnRegistersUploadsAndShowsTheRankWithItsBadge() throws Exception {
        // Registers a second user and uploads its usage directly through the web service, so the
        // ranking holds someone besides the user this test creates.
        String other = new JSONObject(WebCommunicator.httpClientSendPost(Constant.REGISTER_URL, "{\"name\":\"other\"}"))
                .getString("userid");
        WebCommunicator.httpClientSendPost(Constant.UPLOAD_URL,
                "{\"userid\":\"" + other + "\",\"array\":[{\"date\":\"2026-12-01\",\"time\":90}]}");
        DataAccessHelper helper = new DataAccessHelper(app());
        // This dirty row from yesterday is what switching on must upload; getUsageRecord returning
        // no rows later shows it is no longer pending.
        helper.getWritableDatabase().execSQL("insert into usage_record(date,time,dirty) values(?,?,1)",
                new Object[] {DataAccessHelperTest.daysAgo(1), 30});

        ActivityController<StatisticsController> screen =
                Robolectric.buildActivity(StatisticsController.class).setup();
        StatisticsController statistics = screen.get();
        cloudSwitch(statistics).performClick();
        // A wrong answer only brings a toast, and the question is answered again; then an empty
        // name is refused with a toast before a real one is sent.
        answerMaths("-1");
        assertEquals("答案错误哦", ShadowToast.getTextOfLatestToast());
        answerMaths(null);
        register("");
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        register("小明");

        // Registration, upload and ranking run off the main thread, so the test waits on the
        // status text instead of checking right away.
        awaitStatus(statistics, "获取排名成功");
        File dir = new File(Environment.getExternalStorageDirectory(), Constant.SDCARD_PATH);
        assertTrue(new File(dir, Constant.ID_FILE_NAME).exists());
        assertEquals("小明", helper.readNameFromSDCard());
        assertEquals("小明", ((TextView) statistics.findViewById(R.id.statistics_textview_username)).getText().toString());
        assertEquals("50%", ((TextView) statistics.findViewById(R.id.statistics_textview_rank)).getText().toString());
        assertEquals(View.VISIBLE, statistics.findViewById(R.id.statistics_linearlayout_criticalarea).getVisibility());
        // The rank also opens a badge dialog, here with the third badge's description.
        assertEquals(statistics.getString(R.string.badge_description_3), text(latestDialog(), R.id.badge_textview_description));
        assertEquals(0, helper.getUsageRecord().getCount());

        Dialog badge = latestDialog();
        // The rank reaches the preferences asynchronously; the loop waits up to five seconds for
        // 50 so the reopened screen starts from it.
        screen.pause().stop().destroy();
        for (int i = 0; i < 50 && prefs().getInt("rank", -1) != 50; i++) {
            Thread.sleep(100);
        }
        StatisticsController reopened = start(StatisticsController.class, null);
        // The switch state is kept in the preferences, and the reopened screen fetches the rank
        // again.
        assertTrue(cloudSwitch(reopened).isChecked());
        awaitStatus(reopened, "获取排名成功");
        // The same rank opens no new badge dialog: the latest dialog is still the one from the
        // first screen.
        assertEquals(badge, latestDialog());
        helper.close();
    }

    @Test
    public void failingCloudCallsAnswerNothing() {
        DataAccessHelper helper = new DataAccessHelper(app());
        // An empty name gets no id, an unknown user's upload fails and its rank comes back as -1,
        // while a non-empty name is registered.
        assertNull(helper.getUserIdFromServer(""));
        assertFalse(helper.uploadDataToServer("{\"userid\":\"nobody\",\"array\":[]}"));
        assertEquals(-1, helper.getRankFromServer("nobody"));
        assertNotNull(helper.getUserIdFromServer("someone"));
        helper.close();
    }

    @Test
    public void unreachableServerEndsInTheStatusMessage() throws Exception {
        // REGISTER_URL is a static field shared by all tests, so the finally block puts it back
        // even when the wait fails.
        String registerUrl = Constant.REGISTER_URL;
        // Nothing is expected to listen on local port 9, so registering can't connect and the
        // screen ends on its error status.
        Constant.REGISTER_URL = "http://127.0.0.1:9/opencloud/";
        try {
            StatisticsController statistics = start(StatisticsController.class, null);
            cloudSwitch(statistics).performClick();
            answerMaths(null);
            register("小明");
            awaitStatus(statistics, "云端出了点问题，暂时无法注册，请迟点再试吧");
        } finally {
            Constant.REGISTER_URL = registerUrl;
        }
    }

    @Test
    public void noNetworkOffersTheSettingsAndTurnsTheSwitchOff() {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity check report no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        StatisticsController statistics = start(StatisticsController.class, null);
        cloudSwitch(statistics).performClick();
        Dialog dialog = latestDialog();
        assertEquals("你没有开启网络功能，马上去设置吗？", text(dialog, R.id.alertdialog_textview_message));
        assertEquals("确定", text(dialog, R.id.alertdialog_button_positive));
        assertEquals("取消", text(dialog, R.id.alertdialog_button_negative));
        // The switch and the stored flag are checked only after idling, so anything the click
        // posted to the main looper has run.
        idle(0);
        assertFalse(cloudSwitch(statistics).isChecked());
        assertFalse(prefs().getBoolean("isOpenCloud", true));
        click(dialog, R.id.alertdialog_button_positive);
        // The positive button opens the system settings screen.
        assertEquals(android.provider.Settings.ACTION_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void backOnTheMathsQuestionOrSwitchingOffHidesThePanel() {
        StatisticsController statistics = start(StatisticsController.class, null);
        cloudSwitch(statistics).performClick();
        // Backing out of the maths question turns the switch off, hides the ranking panel,
        // restores the status hint and stores the switch as off.
        click(latestDialog(), R.id.maths_button_back);
        assertFalse(cloudSwitch(statistics).isChecked());
        assertEquals(View.INVISIBLE, statistics.findViewById(R.id.statistics_linearlayout_criticalarea).getVisibility());
        assertEquals(statistics.getString(R.string.no_name_info), status(statistics));
        assertFalse(prefs().getBoolean("isOpenCloud", true));
    }
}
