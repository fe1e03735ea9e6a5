/*
 * Robolectric tests that drive the self-reading activity against StandInServer, which is started
 * once for the class. Most tests call open() to build the screen, fetch() to look a consumer up
 * over the network and scanned() to hand back a scan result, then work the submit controls;
 * waitFor() runs the main looper until answers from other threads have landed. Consumers for the
 * spinner are seeded into CONSUMERDTLS through DatabaseAccess before open(), and CommonMethods'
 * preferences carry the fetched consumer from step to step. Robolectric gives each test a fresh
 * application, so rows and preferences do not leak between tests.
 */
package com.dralarel.itcc05.consumeportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SelfReadingTest {
    private static final String ELIGIBLE = "3000149750"; // stubs/consumers.csv: PREVKWH 4175, tariff 4.50
    private Context context;
    /**
     * Kept so that newIntent can hand an intent to the same live activity.
     */
    private ActivityController<SelfReadindConsumerDetailsActivityBackup19_05_2020> controller;
    private Activity screen;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // start() returns at once when the server is already up in this process or the port is
        // taken, so it reuses whatever is already listening.
        StandInServer.start();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private void open() {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and isShown means what the user would see.
        controller = Robolectric.buildActivity(SelfReadindConsumerDetailsActivityBackup19_05_2020.class).setup();
        screen = controller.get();
    }

    private <T extends View> T view(int id) {
        return screen.findViewById(id);
    }

    /**
     * Work done off the main thread posts back to the main looper, which Robolectric runs only
     * when idled; each pass idles it and checks, sleeping 20 ms between passes, and the test fails
     * after ten seconds.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void register(String consumerId, String ca, String mobile, int flag) {
        DatabaseAccess db = DatabaseAccess.getInstance(context);
        db.open();
        // Positional ? arguments are bound from the array in order; the name is "Consumer " plus
        // the id, and flag sets VALIDATE_FLG, which the spinner test varies.
        db.database.execSQL("INSERT INTO CONSUMERDTLS (CONSUMER_ID, CA, CONSUMER_NAME, MOBILENO, VALIDATE_FLG) VALUES (?,?,?,?,?)",
                new Object[]{consumerId, ca, "Consumer " + consumerId, mobile, flag});
        db.close();
    }

    /**
     * The hint is cleared first and then waited for, so its return is the sign that the fetch
     * answer was applied; refusals also pass through here, so the test needs the activity to set
     * the hint whatever the answer.
     */
    private void fetch(String installation) throws InterruptedException {
        ((EditText) view(R.id.et_meter_number)).setHint(null);
        ((EditText) view(R.id.et_installation)).setText(installation);
        view(R.id.submit).performClick();
        waitFor(() -> ((EditText) view(R.id.et_meter_number)).getHint() != null);
    }

    private AlertDialog awaitAnswer() throws InterruptedException {
        // ProgressDialog is itself an AlertDialog, so it is ruled out to skip the wait spinner;
        // the latest dialog must also be showing, not one already dismissed.
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && !(d instanceof ProgressDialog) && d.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog dialog) {
        // Idling after the click runs whatever the button's handler posted, such as starting the
        // next screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private Intent scanResult(String kwh, boolean withSmall) throws Exception {
        // Two real PNGs, 4×4 and 8×8, are written so they decode; the clip always holds BIG_IMAGE
        // first, and holds SMALL_IMAGE second only when withSmall is true.
        File dir = new File(context.getCacheDir(), "scanner");
        dir.mkdirs();
        File small = new File(dir, "small.png");
        File big = new File(dir, "big.png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", small);
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", big);
        ClipData clip = new ClipData("images", new String[]{"image/png"}, new ClipData.Item("BIG_IMAGE", null, Uri.fromFile(big)));
        if (withSmall) {
            clip.addItem(new ClipData.Item("SMALL_IMAGE", null, Uri.fromFile(small)));
        }
        // The consumer number is always ELIGIBLE; only the reading changes between calls.
        Intent data = new Intent().putExtra("CONSUMER_NO", ELIGIBLE).putExtra("KWH_READING_VALUE", kwh);
        data.setClipData(clip);
        return data;
    }

    private void scanned(String kwh) throws Exception {
        // The result must answer the very request the activity started, so that request is taken
        // from the started-for-result queue, the queue is cleared, and RESULT_OK is delivered
        // against it.
        fetch(ELIGIBLE);
        view(R.id.cl_scan).performClick();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).clearNextStartedActivities();
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, scanResult(kwh, true));
    }

    private void assertScanShown(String kwh, String image) {
        // The image is expected to be copied to files/scan_images under the source file's own name
        // and shown in iv_image.
        assertEquals(View.VISIBLE, view(R.id.cl_kwh).getVisibility());
        assertEquals(kwh, ((EditText) view(R.id.et_kwh)).getText().toString());
        assertTrue(new File(context.getFilesDir(), "scan_images/" + image).isFile());
        assertNotNull(((ImageView) view(R.id.iv_image)).getDrawable());
    }

    /**
     * A fresh screen starts keyed by installation, with every consumer panel and the spinner
     * hidden and the consumer-id field shown.
     */
    @Test
    public void opensWithInstallationKeyAndPanelsHidden() {
        open();
        assertTrue(((RadioButton) view(R.id.radio_installation)).isChecked());
        for (int id : new int[]{R.id.cl_fetch_data, R.id.tv_consumer_name, R.id.tv_text1, R.id.tv_text2, R.id.tv_text3, R.id.spinner2}) {
            assertFalse(view(id).isShown());
        }
        assertTrue(view(R.id.consIDval).isShown());
    }

    /**
     * C1 with flag 1 and C2 with flag 9 are expected in the spinner in that order, with C3 and
     * flag 0 left out, giving a count of 2; picking the second entry must fill C2's mobile, which
     * is waited for because the fill may be posted.
     */
    @Test
    public void spinnerListsRegisteredConsumersAndFillsMobile() throws Exception {
        register("C1", "-", "9000000011", 1);
        register("C2", "80000966889", "9000000012", 9);
        register("C3", "80000968604", "9000000013", 0);
        open();
        Spinner spinner = view(R.id.spinner2);
        assertTrue(spinner.isShown());
        assertFalse(view(R.id.consIDval).isShown());
        assertEquals(2, spinner.getCount());
        assertEquals("C1", spinner.getItemAtPosition(0));
        spinner.setSelection(1);
        waitFor(() -> "9000000012".equals(((EditText) view(R.id.mobval)).getText().toString()));
    }

    /**
     * Each radio turns the other off, and only the installation key leaves et_installation
     * enabled.
     */
    @Test
    public void keyRadiosExcludeEachOther() {
        open();
        RadioButton installation = view(R.id.radio_installation);
        RadioButton consumerNo = view(R.id.rb_consumer_no);
        consumerNo.performClick();
        assertFalse(installation.isChecked());
        assertFalse(view(R.id.et_installation).isEnabled());
        installation.performClick();
        assertFalse(consumerNo.isChecked());
        assertTrue(view(R.id.et_installation).isEnabled());
    }

    /**
     * Besides what the screen shows, the CA read through CommonMethods proves that the gateway's
     * answer went into the shared preferences under VKONTO.
     */
    @Test
    public void fetchByInstallationShowsConsumerAndScanPanel() throws Exception {
        open();
        fetch(ELIGIBLE);
        assertEquals("TEST CONSUMER ONE", ((TextView) view(R.id.tv_consumer_name)).getText().toString());
        assertEquals("TS0080768", ((EditText) view(R.id.et_meter_number)).getText().toString());
        assertTrue(((EditText) view(R.id.et_read_date)).getText().length() > 0);
        assertTrue(view(R.id.cl_scan).isShown());
        assertEquals("80000966889", CommonMethods.getCA(context));
    }

    /**
     * With the CA key chosen, the registered C7 is picked, its mobile filled and the fetch sent by
     * CA; StandInServer's gateway falls back from ANLAGE to VKONTO, and the saved installation
     * comes from that row.
     */
    @Test
    public void fetchByPickedCa() throws Exception {
        register("C7", "80000967102", "9000000003", 1);
        open();
        view(R.id.rb_consumer_no).performClick();
        waitFor(() -> "9000000003".equals(((EditText) view(R.id.mobval)).getText().toString()));
        view(R.id.submit).performClick();
        waitFor(() -> "TEST CONSUMER THREE".equals(((TextView) view(R.id.tv_consumer_name)).getText().toString()));
        assertEquals("3000149761", CommonMethods.getInsatalltion(context));
    }

    /**
     * Refusals in order: an empty installation is refused before any request; 3000149755 is
     * answered as not eligible, and 1234 as unknown with the gateway's own message; an empty CA
     * choice is refused locally; and once the active network is set to null, isNetworkAvailable
     * turns false and submit stops with a "No internet" toast.
     */
    @Test
    public void fetchRefusalsShowToastAndKeepPanelsHidden() throws Exception {
        open();
        view(R.id.submit).performClick();
        assertEquals("Please enter installation number", ShadowToast.getTextOfLatestToast());
        fetch("3000149755");
        assertEquals("Not Eligible for Mtr Reading", ShadowToast.getTextOfLatestToast());
        assertFalse(view(R.id.cl_fetch_data).isShown());
        assertFalse(view(R.id.cl_scan).isShown());
        fetch("1234");
        assertEquals("No consumer found for 1234", ShadowToast.getTextOfLatestToast());
        view(R.id.rb_consumer_no).performClick();
        view(R.id.submit).performClick();
        assertEquals("Please select CA/Legacy number", ShadowToast.getTextOfLatestToast());
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        view(R.id.submit).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No internet"));
    }

    /**
     * The request goes to the scanning app's package with the meter number, the name and a
     * previous reading that includes PREVKWH 4175. When checkActivities(true) makes Robolectric
     * refuse intents that no installed activity resolves, the screen shows a "not install" alert
     * instead; checking is turned off before OK so the intent that OK starts is recorded, and that
     * page's address carries METER_NO.
     */
    @Test
    public void scanRequestGoesToScanningAppElseToItsWebAddress() throws Exception {
        open();
        fetch(ELIGIBLE);
        view(R.id.cl_scan).performClick();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("in.coral.met", request.getPackage());
        assertEquals("TS0080768", request.getStringExtra("METER_NO"));
        assertEquals("TEST CONSUMER ONE", request.getStringExtra("CONSUMER_NAME"));
        assertTrue(request.getStringExtra("PREV_READING_VALUES").contains("4175"));

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        view(R.id.cl_scan).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message(alert).contains("not install"));
        shadowOf(screen).clearNextStartedActivities();
        ok(alert);
        Uri page = shadowOf(screen).getNextStartedActivity().getData();
        assertEquals("TS0080768", page.getQueryParameter("METER_NO"));
    }

    /**
     * The same reading arrives three ways: as an activity result, as a new intent to the running
     * screen, and as the launch intent of a fresh screen. The last has no SMALL_IMAGE, so big.png
     * must be used; it is deleted beforehand so that its presence proves a new copy. That screen
     * must also show the consumer name although fetch was never run on it.
     */
    @Test
    public void scanResultIsTakenThreeWays() throws Exception {
        open();
        scanned("4300");
        assertScanShown("4300", "small.png");

        controller.newIntent(scanResult("4301", true));
        assertScanShown("4301", "small.png");

        new File(context.getFilesDir(), "scan_images/big.png").delete();
        screen = Robolectric.buildActivity(SelfReadindConsumerDetailsActivityBackup19_05_2020.class, scanResult("4302", false)).setup().get();
        assertScanShown("4302", "big.png");
        assertEquals("TEST CONSUMER ONE", ((TextView) view(R.id.tv_consumer_name)).getText().toString());
    }

    /**
     * Unchecking the kWh box hides submit, and checking it again shows it.
     */
    @Test
    public void kwhCheckBoxTogglesSubmitButton() throws Exception {
        open();
        scanned("4300");
        CheckBox kwh = view(R.id.checkbox_kwh);
        kwh.performClick();
        assertFalse(view(R.id.btn_submit).isShown());
        kwh.performClick();
        assertTrue(view(R.id.btn_submit).isShown());
    }

    /**
     * With PREVKWH 4175 and tariff 4.50, StandInServer bills max(0, 4295 − 4175) = 120 units at
     * 4.50, which is 540.00. The photo name joins "S" and the installation, the date folder and
     * the reading with underscores, and any old file of that name is deleted so that only this
     * upload can end the wait. OK on the success dialog must start TransactionSelfReading, finish
     * this screen and leave one row holding the CA, the amount and the reading.
     */
    @Test
    public void submittedReadingIsBilledStoredAndShown() throws Exception {
        String photo = "S" + ELIGIBLE + "_" + CommonMethods.getDateFolder() + "_4295";
        File uploaded = StandInServer.UPLOADS.resolve(photo).toFile();
        uploaded.delete();
        open();
        scanned("4295");
        view(R.id.btn_submit).performClick();
        AlertDialog success = awaitAnswer();
        assertEquals("Success!", shadowOf(success).getTitle().toString());
        assertEquals("Meter reading submitted successfully", message(success));
        ok(success);

        Intent shown = shadowOf(screen).getNextStartedActivity();
        assertEquals(TransactionSelfReading.class.getName(), shown.getComponent().getClassName());
        assertEquals("540.00", shown.getStringExtra("billAmount"));
        assertNotNull(shown.getStringExtra("billNo"));
        assertTrue(screen.isFinishing());
        DatabaseAccess db = DatabaseAccess.getInstance(context);
        db.open();
        Cursor row = db.database.rawQuery("SELECT CA_NUMBER, BILL_AMOUNT, READING FROM SELF_TRANSACTION_DATA", null);
        assertTrue(row.moveToFirst());
        assertEquals("80000966889|540.00|4295", row.getString(0) + "|" + row.getString(1) + "|" + row.getString(2));
        row.close();
        db.close();
        // The upload runs in the background and may end after the dialog, so its file is waited
        // for rather than checked once.
        waitFor(uploaded::isFile);
        assertTrue(Files.size(uploaded.toPath()) > 0);
    }

    /**
     * A reading of 0 and an empty field are both refused by toast, with the toast reset in between
     * so the second assertion sees a new one. Readings of 4100, below PREVKWH 4175, and 5175, 1000
     * above it, each ask for confirmation first and then succeed; for 4100 the bill covers max(0,
     * −75) = 0 units.
     */
    @Test
    public void readingRules() throws Exception {
        open();
        scanned("0");
        Button submit = view(R.id.btn_submit);
        EditText kwh = view(R.id.et_kwh);
        submit.performClick();
        assertEquals("Please enter KWH value to proceed", ShadowToast.getTextOfLatestToast());
        kwh.setText("");
        ShadowToast.reset();
        submit.performClick();
        assertEquals("Please enter KWH value to proceed", ShadowToast.getTextOfLatestToast());

        for (String reading : new String[]{"4100", "5175"}) {
            kwh.setText(reading);
            submit.performClick();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(message(ask).startsWith("Present reading is"));
            ok(ask);
            AlertDialog answer = awaitAnswer();
            assertEquals("Success!", shadowOf(answer).getTitle().toString());
            answer.dismiss();
        }

        // Only MTR_NO is overwritten and the rest of the saved consumer stays, so the meter number
        // sent no longer matches the CA's row, and the service answers with status "E".
        CommonMethods.saveConsumer(context, new JSONObject().put("MTR_NO", "TS9999999"));
        controller.newIntent(scanResult("4200", true));
        submit.performClick();
        AlertDialog refused = awaitAnswer();
        assertEquals("Alert!", shadowOf(refused).getTitle().toString());
        assertTrue(message(refused).startsWith("Installation or meter number does not belong"));
        refused.dismiss();

        // With the server stopped, any toast will do; the server is restarted in finally so later
        // tests still find it even if the wait times out.
        ShadowToast.reset();
        StandInServer.stop();
        try {
            submit.performClick();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            StandInServer.start();
        }

        // Last, with no network, submit must stop with the "No internet" toast.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        submit.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No internet"));
    }

    /**
     * Each extra must appear behind its label, in the order the five views are read.
     */
    @Test
    public void transactionScreenShowsWhatItIsHanded() {
        Intent intent = new Intent(context, TransactionSelfReading.class)
                .putExtra("billNo", "3245678655").putExtra("billDate", "2026 / 12 / 15 ")
                .putExtra("billAmount", "540.00").putExtra("ca_number", "80000966889").putExtra("readings", "4295");
        screen = Robolectric.buildActivity(TransactionSelfReading.class, intent).setup().get();
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.tv_bill_no, R.id.tv_bill_date, R.id.tv_bill_amount, R.id.tv_ca_number, R.id.tv_readings}) {
            shown.append(((TextView) view(id)).getText()).append('\n');
        }
        assertEquals("Bill number: 3245678655\nDate: 2026 / 12 / 15 \nAmount: 540.00\nCA number: 80000966889\nReading: 4295\n", shown.toString());
    }

    /**
     * The back arrow finishes the activity.
     */
    @Test
    public void backArrowClosesScreen() {
        open();
        view(R.id.iv_backs).performClick();
        assertTrue(screen.isFinishing());
    }
}
