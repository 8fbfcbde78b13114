/*
 * Robolectric tests drive real activities through menu items, building each next screen from the
 * intent the previous one recorded. Plain JUnit checks cover the date, time, XML and network
 * helpers with worked inputs. The helper tests pin down formats, null returns for missing data and
 * exact error texts.
 */
package it.welbenix.qrcodereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import it.welbenix.date.SheepieDate;
import it.welbenix.qrcodereader.date.BlipDate;
import it.welbenix.qrcodereader.network.NetworkUtils;
import it.welbenix.qrcodereader.xml.XmlDocument;
import it.welbenix.time.TimeFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/** About, Exit and the helpers offered to callers. */
@RunWith(RobolectricTestRunner.class)
public class AboutExitHelpersTest {

    @Test
    public void privacyPolicyLabelOpensItsLink() {
        QrCodeReaderHomeActivity home = Robolectric.setupActivity(QrCodeReaderHomeActivity.class);
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menuAbout));
        // The About screen is built from the intent the menu recorded, so any extras it carries
        // reach onCreate.
        QrCodeReaderAboutActivity about = Robolectric.buildActivity(QrCodeReaderAboutActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        TextView label = about.findViewById(R.id.privacyPolicy);
        label.performClick();
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The link opened is the label's own text, so changing the shown text changes the target.
        assertEquals(label.getText().toString(), web.getDataString());
    }

    @Test
    public void exitFromAnotherScreenSetsTheFlagAndReturnsHome() {
        QrCodeReaderApplication app = (QrCodeReaderApplication) RuntimeEnvironment.getApplication();
        QrCodeReaderInfoActivity info = Robolectric.setupActivity(QrCodeReaderInfoActivity.class);
        info.onOptionsItemSelected(new RoboMenuItem(R.id.menuExit));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you really want to exit QrCodeReader Application?",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // The flag is still false while the dialog is open. Only the positive button sets it.
        assertFalse(app.doIWannaExit());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's queued work run before the flag and the started
        // intent are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.doIWannaExit());
        Intent home = shadowOf(info).getNextStartedActivity();
        assertEquals(QrCodeReaderHomeActivity.class.getName(), home.getComponent().getClassName());
        // The flags are compared for equality, so any extra flag on the home intent fails this
        // test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
        assertTrue(info.isFinishing());
    }

    @Test
    public void sheepieDateGivesTodaysDateAndTime() {
        // getDate must match ISO order yyyy-MM-dd. getTime only needs three two-digit groups
        // separated by colons.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), SheepieDate.getDate());
        assertTrue(SheepieDate.getTime().matches("\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void blipDateRoundTripsAndRejectsNonDates() {
        // The long holds the fields as decimal digits yyyyMMddHHmmss. For example, 2024-01-31
        // 23:59:58 gives 20240131235958, and parsing that back gives the same instant. 123 is not
        // such a date, so parsing it returns null.
        Calendar c = new GregorianCalendar(2024, Calendar.JANUARY, 31, 23, 59, 58);
        long l = BlipDate.formatDateAsLong(c);
        assertEquals(20240131235958L, l);
        assertEquals(c.getTime(), BlipDate.getCalendarFromFormattedLong(l).getTime());
        assertNull(BlipDate.getCalendarFromFormattedLong(123));
    }

    @Test
    public void timeFactoryFormatsAndParsesDates() throws Exception {
        // Reformatting uses the given input and output patterns. An unparsable input returns the
        // text "Null Timestamp" instead of throwing.
        assertEquals("2024-01-31", TimeFactory.getFormattedDate("31/01/2024", "dd/MM/yyyy", "yyyy-MM-dd"));
        assertEquals("Null Timestamp", TimeFactory.getFormattedDate("junk", "dd/MM/yyyy", "yyyy-MM-dd"));
        Date d = new GregorianCalendar(2024, Calendar.JANUARY, 31).getTime();
        // Day-month-year is accepted with slash, dash or dot separators. An empty string gives
        // null, and other text throws with that fixed message.
        assertEquals(d, TimeFactory.getDate("31/01/2024"));
        assertEquals(d, TimeFactory.getDate("31-01-2024"));
        assertEquals(d, TimeFactory.getDate("31.01.2024"));
        assertEquals("31.01.2024", TimeFactory.getFormattedDate(d, "dd.MM.yyyy"));
        assertNull(TimeFactory.getDate(""));
        try {
            TimeFactory.getDate("no date");
            fail();
        } catch (Exception expected) {
            assertEquals("Data input non riconosciuta", expected.getMessage());
        }
    }

    @Test
    public void xmlDocumentReadsAndCountsElements() throws Exception {
        // ElementValue trims the content, so " 8001 " gives "8001". It takes a zero-based
        // occurrence index and returns null for an absent tag or an index past the last match. The
        // array form looks up each name at the same index and leaves null where a tag is missing.
        String xml = "<r><item><code> 8001 </code><name>Pasta</name></item><item><code>8002</code><name>Rice</name></item></r>";
        assertEquals("8001", XmlDocument.ElementValue(xml, "code"));
        assertEquals("Rice", XmlDocument.ElementValue(xml, "name", 1));
        assertNull(XmlDocument.ElementValue(xml, "price"));
        String[] second = XmlDocument.ElementValue(xml, 1, "code", "price", "name");
        assertEquals("8002", second[0]);
        assertNull(second[1]);
        assertEquals("Rice", second[2]);
        assertNull(XmlDocument.ElementValue(xml, 2, "code")[0]);
        assertNull(XmlDocument.ElementValue(xml, "name", 2));
        assertEquals(2, XmlDocument.CountElements(xml, "item"));
    }

    @Test
    public void networkUtilsFormatsTheWifiLease() {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // With no DHCP lease, every getter returns an empty string rather than null or an
        // exception.
        shadowOf(wifi).setDhcpInfo(null);
        assertEquals("", NetworkUtils.getWifiInfo(app));
        assertEquals("", NetworkUtils.getIpAddress(app));
        assertEquals("", NetworkUtils.getSubnetMask(app));
        assertEquals("", NetworkUtils.getDnsAddress(app, 1));
        assertEquals("", NetworkUtils.getDefaultGatewayAddress(app));
        DhcpInfo lease = new DhcpInfo();
        lease.ipAddress = 0x0A01A8C0;
        lease.gateway = 0x0101A8C0;
        lease.netmask = 0x00FFFFFF;
        lease.leaseDuration = 3600;
        shadowOf(wifi).setDhcpInfo(lease);
        assertEquals("192.168.1.10", NetworkUtils.getIpAddress(app));
        assertEquals("255.255.255.0", NetworkUtils.getSubnetMask(app));
        String report = NetworkUtils.getWifiInfo(app);
        // The report lists gateway, IP and lease time on consecutive lines in that order. The
        // message argument prints the whole report if the check fails.
        assertTrue(report, report.contains("Default Gateway: 192.168.1.1\nIP Address: 192.168.1.10\nLease Time: 3600\n"));
    }
}
