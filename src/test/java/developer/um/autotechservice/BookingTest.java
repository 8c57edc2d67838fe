/*
 * Tests booking submission end to end against a separate local HTTP server process run from
 * stubs/ScriptsStandIn.java, which appends orders to orders.tsv and writes mails into an outbox
 * folder inside a temporary directory. The server starts once for the whole class, its address is
 * parsed from its first output line, and the scripts.base system property is set to that address
 * before each activity launch. Each test fills the form through FormTest's helpers and submits. It
 * then alternates sleeping with idling the main looper until the activity finishes or unlocks, and
 * compares only the file contents added during that test, because every test shares the same
 * folder.
 */
package developer.um.autotechservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Books through the stand-in for the two scripts, started as the README starts it. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {
    /**
     * One server process shared by every test in the class, killed in stopStandIn.
     */
    private static Process standIn;
    private static String base;
    private static Path folder;
    private WashingCleaningActivity activity;

    @BeforeClass
    public static void startStandIn() throws Exception {
        folder = Files.createTempDirectory("stand-in");
        // Runs the server with the same JDK in single-source-file mode, so the relative path
        // requires the project root as the working directory; port 0 lets the OS pick a free port,
        // and stderr is merged into the one stream read below.
        standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScriptsStandIn.java",
                "0", folder.toString()).redirectErrorStream(true).start();
        // Blocks until the first line arrives; main prints it only after server.start(), so the
        // server is already listening when this returns.
        String first = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
        base = first.replaceAll(".* at (\\S+) .*", "$1");
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.destroy();
    }

    @Before
    public void launch() throws Exception {
        // Reset before every launch because the unreachable-server test points the property at a
        // closed port.
        System.setProperty("scripts.base", base);
        activity = (WashingCleaningActivity) Launcher.start();
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after 30 seconds with a failed assertion instead of hanging the build.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep lets the request run on its own threads; idling the main looper then runs
            // whatever callbacks it posted back, such as the toast or finish().
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private boolean busy() {
        // The window counts as busy when it ignores touches; the next line also checks that the
        // progress bar is visible exactly then, so every call verifies that the two stay in step.
        boolean blocked = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
        assertEquals(blocked, activity.findViewById(R.id.wc_progressBar).getVisibility() == View.VISIBLE);
        return blocked;
    }

    private List<String> orders() throws Exception {
        File file = folder.resolve("orders.tsv").toFile();
        // Before any order has been written the file is absent, which counts as zero lines.
        return file.exists() ? Files.readAllLines(file.toPath()) : List.of();
    }

    @Test
    public void validFormSendsOrderThenEmailAndCloses() throws Exception {
        FormTest.fillValid(activity);
        // Expected as "Flat 4" in the order line below, so the surrounding spaces must be trimmed;
        // " Civic " from fillValid likewise becomes "Civic".
        FormTest.type(activity, R.id.wc_address_line2, "  Flat 4 ");
        // Counts are taken before submitting because earlier tests may already have written to the
        // shared folder.
        int sent = orders().size();
        File[] outbox = folder.resolve("outbox").toFile().listFiles();
        activity.submit(null);
        assertTrue(busy());
        // Back while the request is pending must not close the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        waitUntil(activity::isFinishing);
        assertFalse(busy());
        assertEquals("Successfully Submitted", ShadowToast.getTextOfLatestToast());
        // Tab-separated in the server's FIELDS order: wash, vehicle, modelName, fullName, phone,
        // addressLine1, addressLine2, city, state, pin, landmark, email.
        String booking = "Foam Wash\tCar\tCivic\tRavi Kumar\t9876543210\t12 MG Road\tFlat 4\tBengaluru\tKarnataka\t560001\tNear the park\travi@example.com";
        List<String> orders = orders();
        assertEquals(List.of(booking), orders.subList(sent, orders.size()));
        File[] mails = folder.resolve("outbox").toFile().listFiles();
        assertEquals(outbox.length + 1, mails.length);
        String mail = Files.readString(mails[mails.length - 1].toPath());
        assertTrue(mail, mail.startsWith("To: ravi@example.com\n"));
        // The server writes one "field: value" line per field, so each booking value must appear
        // between ": " and a newline.
        for (String value : booking.split("\t"))
            assertTrue(value, mail.contains(": " + value + "\n"));
    }

    @Test
    public void offlineToastsAndSendsNothingThenBackCloses() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, submit has to stop before any request is made.
        shadowOf(cm).setActiveNetworkInfo(null);
        FormTest.fillValid(activity);
        activity.submit(null);
        assertEquals("No Internet", ShadowToast.getTextOfLatestToast());
        assertFalse(busy());
        // Since nothing is pending, back closes at once.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreachableScriptsUnlockTheFormAndSubmitSendsAgain() throws Exception {
        int closed;
        // Binding port 0 and closing the socket leaves a port that is very likely refused, so the
        // request fails quickly.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        System.setProperty("scripts.base", "http://127.0.0.1:" + closed + "/macros/s/");
        FormTest.fillValid(activity);
        activity.submit(null);
        assertTrue(busy());
        waitUntil(() -> !busy());
        assertFalse(activity.isFinishing());
        // The failed request leaves the typed text untouched, including the untrimmed spaces.
        assertEquals(" Civic ", ((EditText) activity.findViewById(R.id.wc_model_name)).getText().toString());
        // Restored without relaunching, so the second submit reaching the server shows that the
        // address is read at submit time.
        System.setProperty("scripts.base", base);
        int sent = orders().size();
        activity.submit(null);
        waitUntil(activity::isFinishing);
        List<String> orders = orders();
        assertEquals(sent + 1, orders.size());
        assertTrue(orders.get(sent).contains("Civic\tRavi Kumar\t9876543210\t12 MG Road\t\tBengaluru"));
    }
}
