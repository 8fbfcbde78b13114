/*
 * Checks the home screen and the options menu shared by the app's activities. preparedMenu fills
 * and prepares a RoboMenu the way the framework does before showing a menu, so visibility can be
 * read without a real action bar. The menu test changes preferences and prepares a new menu to see
 * the change. The last test walks the menu items in order and builds each target activity from the
 * recorded intent, so a crash or missing resource in any screen fails it.
 */
package it.welbenix.qrcodereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.Button;

import androidx.preference.PreferenceManager;

import it.welbenix.qrcodereader.dbserver.MyDbServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/** The start of the app and its options menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void startShowsTitleWithVersionAndScanButtonInIconFont() {
        QrCodeReaderApplication app = (QrCodeReaderApplication) RuntimeEnvironment.getApplication();
        // The application is registered on MyDbServer._app before any activity is started.
        assertSame(app, MyDbServer._app);
        QrCodeReaderHomeActivity home = Robolectric.setupActivity(QrCodeReaderHomeActivity.class);
        assertEquals("QrCodeReader - 1.0", home.getTitle().toString());
        Button scan = home.findViewById(R.id.homeScanBtn);
        // Only checks that some typeface is set on the button, not which one.
        assertNotNull(scan.getTypeface());
        // The static mCurrentActivity points at the home activity once it is set up.
        assertSame(QrCodeReaderApplication.mCurrentActivity, home);
    }

    /**
     * Create is called before prepare, the order the framework uses, so the items exist when their
     * visibility is set.
     */
    private Menu preparedMenu(QrCodeReaderActivity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void menuShowsBluetoothAndInfoOnlyWithTheirSettings() {
        QrCodeReaderHomeActivity home = Robolectric.setupActivity(QrCodeReaderHomeActivity.class);
        Menu menu = preparedMenu(home);
        assertFalse(menu.findItem(R.id.menuBt).isVisible());
        assertFalse(menu.findItem(R.id.menuInfo).isVisible());
        // Search stays hidden on home; the same menu on the history screen shows it (see the last
        // assertion).
        assertFalse(menu.findItem(R.id.menuSearch).isVisible());

        // Both settings are turned on together, and a new menu is prepared because the earlier one
        // keeps the visibility it was given.
        PreferenceManager.getDefaultSharedPreferences(home).edit()
                .putBoolean("bt_synch_check", true).putBoolean("server_app_check", true).commit();
        menu = preparedMenu(home);
        assertTrue(menu.findItem(R.id.menuBt).isVisible());
        assertTrue(menu.findItem(R.id.menuInfo).isVisible());

        QrCodeReaderHistoryActivity history = Robolectric.setupActivity(QrCodeReaderHistoryActivity.class);
        assertTrue(preparedMenu(history).findItem(R.id.menuSearch).isVisible());
    }

    @Test
    public void eachMenuItemOpensItsScreen() {
        // items and screens are parallel arrays: items[i] must open screens[i], so a new menu
        // entry needs an entry in both at the same index.
        int[] items = {R.id.menuPrefs, R.id.menuBt, R.id.menuHistory, R.id.menuHome, R.id.menuHitHistory,
                R.id.menuInfo, R.id.menuAbout};
        Class<?>[] screens = {QrCodeReaderSettingsActivity.class, QrCodeReaderBluetoothActivity.class,
                QrCodeReaderHistoryActivity.class, QrCodeReaderHomeActivity.class, QrCodeReaderCheckReadsActivity.class,
                QrCodeReaderInfoActivity.class, QrCodeReaderAboutActivity.class};
        QrCodeReaderHomeActivity home = Robolectric.setupActivity(QrCodeReaderHomeActivity.class);
        Menu menu = preparedMenu(home);
        for (int i = 0; i < items.length; i++) {
            // Each selection records one started intent, and getNextStartedActivity consumes it,
            // so the loop reads exactly the intent of this item.
            home.onOptionsItemSelected(menu.findItem(items[i]));
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // every screen opens with its resources
            ActivityController<?> c = Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), next).setup();
            shadowOf(Looper.getMainLooper()).idle();
            // Each screen goes through pause, stop and destroy, so its teardown runs too before
            // the next one is built.
            c.pause().stop().destroy();
        }
    }
}
