/*
 * Drives VatActivity under Robolectric through its keypad, lock button, toolbar menu, history
 * drawer and dialogs, then checks the inputs, toasts, focus, icons, colours and stored settings a
 * user would meet. Each test calls start(), which launches the activity from the manifest's launch
 * intent; restart() destroys it and builds a new one, so anything seen afterwards must come from
 * stored settings. Helpers idle the main looper before reading toasts, menus and the drawer, so
 * queued work has run first. Keys are pressed through type(), which maps one letter to each keypad
 * button.
 */
package com.alteza;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the screen, used as a person would, on VatActivity as the manifest starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class VatActivityTest {
    /**
     * The order ex-VAT, rate, VAT, in-VAT is the order of every array that inputs() is compared
     * with.
     */
    private static final int[] INPUTS = {R.id.input_ex_vat, R.id.input_rate, R.id.input_vat, R.id.input_in_vat};

    /**
     * The application context outlives each activity, so strings, settings files and system
     * services read through it stay the same across restarts.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Kept so restart() can run the same instance down and so selectMenuItem can re-read the
     * activity.
     */
    private ActivityController<VatActivity> controller;
    private VatActivity activity;

    @Before
    public void locale() {
        // Expected texts such as "134,567" and "1.23" use US separators; fixing the default locale
        // makes them match on any host.
        Locale.setDefault(Locale.US);
    }

    private void start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Proves the manifest's launcher entry is VatActivity before building it with that same
        // intent.
        assertEquals(VatActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(VatActivity.class, launch).setup();
        activity = controller.get();
    }

    private void restart() {
        // Running the old instance down through destroy before building a new one means the new
        // one holds nothing in memory and has to read what was stored.
        controller.pause().stop().destroy();
        start();
    }

    private void idle() {
        // Runs every task already queued on the main looper, such as posted toasts or menu
        // updates, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String[] inputs() {
        String[] values = new String[INPUTS.length];
        for (int i = 0; i < INPUTS.length; i++) {
            values[i] = text(INPUTS[i]);
        }
        return values;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the keypad's keys: digits, "." and the words D(own), U(p), L(eft), R(ight), X (delete), = and A(ll clear). */
    private void type(String keys) {
        // For example "1.D" clicks key_1, then key_dot (index 0 of ".DULRX=A"), then key_down
        // (index 2); a character in neither string gives index -1 and throws.
        for (char c : keys.toCharArray()) {
            String name = "0123456789".indexOf(c) >= 0 ? "key_" + c
                    : new String[] {"key_dot", "key_down", "key_up", "key_left", "key_right", "key_del", "key_calc", "key_clear"}[".DULRX=A".indexOf(c)];
            // Ids are looked up by name so one string can press any key; performClick goes through
            // the same listener as a tap.
            activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName())).performClick();
        }
    }

    /** The text of the newest toast, or null when none was shown since the last call. */
    private String toast() {
        // Toasts may be shown by posted work, so the looper is idled first; reset() then clears
        // them so the next call only sees newer toasts.
        idle();
        Toast toast = ShadowToast.getLatestToast();
        ShadowToast.reset();
        // The message is read from the R.id.toast view inside the toast's layout.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast)).getText().toString();
    }

    private MenuItem menuItem(int id) {
        // Idling first lets any queued menu refresh run before an item's title, icon or enabled
        // state is read.
        idle();
        return ((Toolbar) activity.findViewById(R.id.app_bar)).getMenu().findItem(id);
    }

    private void selectMenuItem(int id) {
        idle();
        ((Toolbar) activity.findViewById(R.id.app_bar)).getMenu().performIdentifierAction(id, 0);
        idle();
        // The activity is re-read from the controller after the action, so later lookups use
        // whatever instance it now holds.
        activity = controller.get();
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private SharedPreferences settings(String file) {
        return app.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    private int rowTop(int key) {
        // A key's parent is its keypad row, so comparing row tops shows which layout is on screen:
        // the 7 row above the 1 row by default, the reverse for layout two.
        return ((View) activity.findViewById(key).getParent()).getTop();
    }

    private int toolbarColour() {
        // The toolbar background is a ColorDrawable, and its ARGB value is compared with fixed
        // colours in the theme tests.
        return ((ColorDrawable) activity.findViewById(R.id.app_bar).getBackground()).getColor();
    }

    private RecyclerView drawerList() {
        // Idling lets the adapter bind its rows before the list is read.
        idle();
        return activity.findViewById(R.id.fragment_navigation_drawer);
    }

    private String[] row(int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the
        // drawer must be open; drawerList() idles first.
        View row = drawerList().findViewHolderForAdapterPosition(position).itemView;
        return new String[] {text(row, R.id.ex_vat), text(row, R.id.rate), text(row, R.id.vat), text(row, R.id.in_vat)};
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsEmptyInputsThenStoredOnes() {
        start();
        // The rate field still shows its "%" sign when it holds no number.
        assertArrayEquals(new String[] {"", "%", "", ""}, inputs());
        assertTrue(activity.findViewById(R.id.app_bar).isShown());
        assertTrue(activity.findViewById(R.id.lockButton).isShown());
        assertTrue(activity.findViewById(R.id.key_calc).isShown());
        // In the default layout the 7-8-9 row sits above the 1-2-3 row.
        assertTrue(rowTop(R.id.key_7) < rowTop(R.id.key_1));

        // The activity is destroyed before writing, and commit() writes at once, so the next start
        // reads exactly these values.
        controller.pause().stop().destroy();
        settings(app.getString(R.string.sp_file_name)).edit()
                .putString("EX_VAT", "100").putString("RATE", "20%").putInt("KEYBOARD", 2).commit();
        start();
        assertArrayEquals(new String[] {"100", "20%", "", ""}, inputs());
        assertTrue(rowTop(R.id.key_1) < rowTop(R.id.key_7));
    }

    @Test
    public void startReadsTheOldSettingsFileAndItsThemeIds() {
        // The values are written to a file named by this number rather than sp_file_name, with
        // THEME holding the view id R.id.middle; start must still show "7" and the matching
        // toolbar colour.
        settings("2131099666").edit().putString("EX_VAT", "7").putInt("THEME", R.id.middle).commit();
        start();
        assertEquals("7", text(R.id.input_ex_vat));
        assertEquals(0xFF3F51B5, toolbarColour());
    }

    @Test
    public void keypadEditsTheFocusedField() {
        start();
        // Trace: "12", then L puts the cursor between 1 and 2, "3" gives "132", R moves past the 2
        // and X deletes it, leaving "13".
        type("12L3RX");
        assertEquals("13", text(R.id.input_ex_vat));
        type("4567");
        // Grouping is on by default, so "134567" shows as "134,567".
        assertEquals("134,567", text(R.id.input_ex_vat));
        type("D");
        assertSame(activity.findViewById(R.id.input_rate), activity.getCurrentFocus());
        type("U");
        assertSame(activity.findViewById(R.id.input_ex_vat), activity.getCurrentFocus());
        // key_clear_input empties the focused field in one press.
        activity.findViewById(R.id.key_clear_input).performClick();
        assertEquals("", text(R.id.input_ex_vat));
    }

    @Test
    public void keypadRefusesWithItsToast() {
        start();
        // A third decimal is refused: "1.23" stays and the decimal toast is shown.
        type("1.234");
        assertEquals("1.23", text(R.id.input_ex_vat));
        assertEquals(app.getString(R.string.toast_invalid_decimal), toast());

        // Four deletes empty "1.23"; ten digits are then accepted, and the eleventh below is
        // refused with the max-digits toast.
        type("XXXX1234567890");
        assertEquals("1,234,567,890", text(R.id.input_ex_vat));
        type("1");
        assertEquals("1,234,567,890", text(R.id.input_ex_vat));
        assertEquals(app.getString(R.string.toast_invalid_max_digits), toast());

        // D moves to the rate; "15" is taken, but a further "0" would make 150, so it is refused
        // with the rate toast.
        type("D150");
        assertEquals("15%", text(R.id.input_rate));
        assertEquals(app.getString(R.string.toast_invalid_rate), toast());

        EditText rate = activity.findViewById(R.id.input_rate);
        // With the cursor at 3, after the "%" of "15%", X removes the 5, not the sign, giving
        // "1%".
        rate.setSelection(3);
        type("X");
        assertEquals("1%", text(R.id.input_rate));
    }

    @Test
    public void calculateFillsTheOtherTwoAndLocksTheInputs() {
        start();
        // Ex-VAT 100 at 20% gives VAT 100 × 20 / 100 = 20 and in-VAT 120, each shown with two
        // decimals.
        type("100D20=");
        assertArrayEquals(new String[] {"100.00", "20.00%", "20.00", "120.00"}, inputs());
        // After a result the digit keys are disabled, so typing 7 leaves the inputs as they are.
        assertFalse(activity.findViewById(R.id.key_7).isEnabled());
        type("7");
        assertEquals("100.00", text(R.id.input_ex_vat));
    }

    @Test
    public void calculateRefusesWithItsToastAndKeepsTheInputs() {
        start();
        // With only one value the calculation is refused, and the typed "100" is kept unformatted.
        type("100=");
        assertEquals(app.getString(R.string.toast_invalid_number_inf), toast());
        assertArrayEquals(new String[] {"100", "%", "", ""}, inputs());

        // Trace: XXX deletes "100", DD moves past the rate to VAT for "50", D reaches in-VAT for
        // "40"; a VAT above in-VAT is refused.
        type("XXXDD50D40=");
        assertEquals(app.getString(R.string.toast_invalid_input), toast());
        assertArrayEquals(new String[] {"", "%", "50", "40"}, inputs());

        controller.pause().stop().destroy();
        settings(app.getString(R.string.sp_file_name)).edit()
                .putString("EX_VAT", "100").putString("RATE", "150%").putString("VAT", "").putString("IN_VAT", "").commit();
        start();
        type("=");
        assertEquals(app.getString(R.string.toast_invalid_rate), toast());
        assertArrayEquals(new String[] {"100", "150%", "", ""}, inputs());
    }

    @Test
    public void clearAllEmptiesAndUnlocksTheInputs() {
        start();
        type("100D20=A");
        // Clear-all empties all four inputs and re-enables the keys after a result.
        assertArrayEquals(new String[] {"", "%", "", ""}, inputs());
        assertTrue(activity.findViewById(R.id.key_7).isEnabled());
        type("5");
        assertEquals("5", text(R.id.input_ex_vat));
    }

    @Test
    public void lockRateKeepsItThroughClearAll() {
        start();
        ImageButton lock = activity.findViewById(R.id.lockButton);
        // Locking with no rate is refused, and focus moves to the rate field to ask for one.
        lock.performClick();
        assertEquals(app.getString(R.string.toast_invalid_rate), toast());
        assertSame(activity.findViewById(R.id.input_rate), activity.getCurrentFocus());

        type("20");
        // With "20" typed the lock takes: closed icon, focus moved on to VAT and the rate's cursor
        // hidden.
        lock.performClick();
        assertEquals(app.getString(R.string.toast_locked), toast());
        assertEquals(R.drawable.lock_closed, shadowOf(lock.getDrawable()).getCreatedFromResId());
        assertSame(activity.findViewById(R.id.input_vat), activity.getCurrentFocus());
        EditText rate = activity.findViewById(R.id.input_rate);
        assertFalse(rate.isCursorVisible());

        // Typing into the locked rate is refused with the locked toast and leaves "20%".
        type("U5");
        assertEquals("20%", text(R.id.input_rate));
        assertEquals(app.getString(R.string.toast_locked), toast());

        type("100=A");
        // The locked rate survives clear-all, now in its calculated form "20.00%", while the other
        // three are emptied.
        assertArrayEquals(new String[] {"", "20.00%", "", ""}, inputs());
        type("D");
        // D lands on the VAT field rather than the locked rate.
        assertSame(activity.findViewById(R.id.input_vat), activity.getCurrentFocus());

        lock.performClick();
        // Unlocking restores the open icon and the rate's cursor.
        assertEquals(app.getString(R.string.toast_unlocked), toast());
        assertEquals(R.drawable.lock_open, shadowOf(lock.getDrawable()).getCreatedFromResId());
        assertTrue(rate.isCursorVisible());
    }

    @Test
    public void historyListsCalculationsAndLoadsARow() {
        start();
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        ArrayList<View> toggle = new ArrayList<>();
        // The drawer toggle is found through its content description, the drawer_open string.
        activity.findViewById(R.id.app_bar).findViewsWithText(toggle, app.getString(R.string.drawer_open), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        toggle.get(0).performClick();
        // With no history the toggle leaves the drawer shut and shows the empty-history toast.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(app.getString(R.string.hist_empty), toast());

        type("100D20=A");
        // Second calculation: rate 10% with VAT 5 gives ex-VAT 5 / 0.10 = 50 and in-VAT 55.
        type("D10D5=");
        // Opening without animation makes the drawer open at once.
        drawer.openDrawer(GravityCompat.START, false);
        assertEquals(app.getString(R.string.sub_title), ((Toolbar) activity.findViewById(R.id.app_bar)).getSubtitle());
        assertEquals(2, drawerList().getAdapter().getItemCount());
        // Rows are newest first, so row 0 holds the second calculation.
        assertArrayEquals(new String[] {"50.00", "10.00%", "5.00", "55.00"}, row(0));
        assertArrayEquals(new String[] {"100.00", "20.00%", "20.00", "120.00"}, row(1));

        drawerList().findViewHolderForAdapterPosition(1).itemView.performClick();
        // Over a result, a clicked row loads straight into the inputs.
        assertArrayEquals(new String[] {"100.00", "20.00%", "20.00", "120.00"}, inputs());

        type("A");
        drawer.openDrawer(GravityCompat.START, false);
        drawerList().findViewHolderForAdapterPosition(0).itemView.performClick();
        assertArrayEquals(new String[] {"50.00", "10.00%", "5.00", "55.00"}, inputs());

        type("A7");
        drawer.openDrawer(GravityCompat.START, false);
        drawerList().findViewHolderForAdapterPosition(1).itemView.performClick();
        // Over the typed "7" a row click first asks for confirmation, and the inputs change only
        // once it is accepted.
        assertEquals("7", text(R.id.input_ex_vat));
        confirm();
        assertArrayEquals(new String[] {"100.00", "20.00%", "20.00", "120.00"}, inputs());

        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // Back closes the drawer; moving the clock one second and running computeScroll lets the
        // closing slide finish before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void historyKeepsTheNewestUpToItsLengthAndSkipsEmptyRecords() {
        start();
        // The history length is a string resource, parsed here so the test follows any change to
        // it.
        int length = Integer.parseInt(app.getString(R.string.hist_length));
        for (int i = 1; i <= length + 1; i++) {
            // Each pass clears, types i as ex-VAT and 10 as the rate, then calculates, giving one
            // record more than the history holds.
            type("A" + i + "D10=");
        }
        assertEquals(length, activity.getData().size());
        assertEquals(length + 1 + ".00", activity.getData().get(0).ex_vat);
        // The first record, "1.00", is dropped and the newest, length + 1, sits at index 0.
        assertEquals("2.00", activity.getData().get(length - 1).ex_vat);

        settings(app.getString(R.string.sp_file_name)).edit()
                .putString("HIST_EX_VAT", "5  7").putString("HIST_RATE", "1% 2% 3%").commit();
        assertEquals(2, activity.getData().size());
        assertEquals("7", activity.getData().get(1).ex_vat);
    }

    @Test
    public void eraseHistoryAfterConfirming() {
        start();
        // Erasing history is disabled until a calculation has been stored.
        assertFalse(menuItem(R.id.menu_item_hist).isEnabled());
        type("100D20=");
        assertTrue(menuItem(R.id.menu_item_hist).isEnabled());
        selectMenuItem(R.id.menu_item_hist);
        confirm();
        assertEquals(0, drawerList().getAdapter().getItemCount());
        // After the confirmed erase the list is empty and the menu item is disabled again.
        assertFalse(menuItem(R.id.menu_item_hist).isEnabled());
    }

    @Test
    public void soundTogglesThroughTheMenu() {
        start();
        // The activity hands out the application's AudioManager rather than one tied to itself.
        assertSame(app.getSystemService(Context.AUDIO_SERVICE), activity.getSystemService(Context.AUDIO_SERVICE));
        assertEquals(app.getString(R.string.option_volume_on), menuItem(R.id.menu_item_volume).getTitle());
        selectMenuItem(R.id.menu_item_volume);
        assertEquals(app.getString(R.string.option_volume_off), menuItem(R.id.menu_item_volume).getTitle());
        // The volume icon is checked by the resource it was created from.
        assertEquals(R.drawable.volume_off, shadowOf(menuItem(R.id.menu_item_volume).getIcon()).getCreatedFromResId());
    }

    @Test
    public void keypadLayoutTwoFromTheMenu() {
        start();
        selectMenuItem(R.id.menu_item_keyboard_layout2);
        assertTrue(rowTop(R.id.key_1) < rowTop(R.id.key_7));
        // The chosen layout's menu title gains a "✓ " prefix.
        assertEquals("✓ " + app.getString(R.string.keyboard_layout2), menuItem(R.id.menu_item_keyboard_layout2).getTitle());
    }

    @Test
    public void numberFormatOnAndOff() {
        start();
        assertTrue(menuItem(R.id.menu_item_format_on).getTitle().toString().startsWith("✓"));
        type("1234.5D20=");
        // 1234.5 at 20% gives VAT 246.90 and in-VAT 1481.40, grouped while formatting is on.
        assertArrayEquals(new String[] {"1,234.50", "20.00%", "246.90", "1,481.40"}, inputs());

        selectMenuItem(R.id.menu_item_format_off);
        assertTrue(menuItem(R.id.menu_item_format_off).getTitle().toString().startsWith("✓"));
        type("A1234.5D20=");
        // With formatting off the same results show without grouping separators.
        assertArrayEquals(new String[] {"1234.50", "20.00%", "246.90", "1481.40"}, inputs());
    }

    @Test
    public void themeFromTheMenuIsKept() {
        start();
        assertEquals(0xFF1976D2, toolbarColour());
        selectMenuItem(R.id.theme_green);
        assertEquals(0xFF388E3C, toolbarColour());
        restart();
        // The green colour after restart shows the chosen theme is stored.
        assertEquals(0xFF388E3C, toolbarColour());
    }

    @Test
    public void aboutShowsTheVersionUntilClosed() {
        start();
        selectMenuItem(R.id.menu_item_about);
        android.app.Dialog about = ShadowDialog.getLatestDialog();
        // The version text sits inside the dialog's content view.
        assertEquals("3.0.0", text(about.findViewById(android.R.id.content), R.id.version_number));
        about.findViewById(R.id.close_btn).performClick();
        idle();
        assertFalse(about.isShowing());
    }

    @Test
    public void fieldTouches() {
        start();
        EditText exVat = activity.findViewById(R.id.input_ex_vat);
        exVat.performLongClick();
        // A long press on an empty field shows the empty-clipboard toast.
        assertEquals(app.getString(R.string.clipboard_toast_empty), toast());

        // Hardware key events reach the field as typing, so "4" then the keypad's "2" give "42".
        exVat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_4));
        exVat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_4));
        type("2");
        assertEquals("42", text(R.id.input_ex_vat));
        exVat.performLongClick();
        // A long press on a filled field copies its text to the clipboard.
        assertEquals(app.getString(R.string.clipboard_toast_success), toast());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Tapping a field's label focuses that field.
        activity.findViewById(R.id.label_input_vat).performClick();
        assertSame(activity.findViewById(R.id.input_vat), activity.getCurrentFocus());

        long now = SystemClock.uptimeMillis();
        // A press one pixel inside the field's right edge and one pixel down clears its text.
        exVat.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, exVat.getRight() - 1, 1, 0));
        assertEquals("", text(R.id.input_ex_vat));
    }

    @Test
    public void stateIsKeptAcrossStarts() {
        start();
        type("12");
        selectMenuItem(R.id.menu_item_volume);
        selectMenuItem(R.id.menu_item_format_off);
        restart();
        // Typed text, sound and number format all come back after a full restart.
        assertEquals("12", text(R.id.input_ex_vat));
        assertEquals(app.getString(R.string.option_volume_off), menuItem(R.id.menu_item_volume).getTitle());
        assertTrue(menuItem(R.id.menu_item_format_off).getTitle().toString().startsWith("✓"));
    }
}
