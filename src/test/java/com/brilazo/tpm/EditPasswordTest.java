package com.brilazo.tpm;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Edit password, and new password from a project's + button, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EditPasswordTest {

    /**
     * Exact toast text expected when the password and repeat fields differ; both halves of
     * passwordMatchCheckAndBadEmailSendNothing compare against it.
     */
    static final String MISMATCH = "The Password field does not match the Repeat password field.";

    /**
     * Supplies standIn.service, the backend every test talks to and reads back from; tests set its
     * plainNoContent flag or stop it to change how it answers.
     */
    @Rule
    public final AppDriver.StandIn standIn = new AppDriver.StandIn();
    AppDriver app;

    @Before
    public void signIn() {
        // The static reasons list is cleared so state from an earlier test in the same run does
        // not carry over; lockedPasswordEditedAfterItsReason relies on its reason dialog
        // appearing.
        Constantes.list_reasons = null;
        app = AppDriver.signedIn(standIn.service, "user", "user123");
    }

    @Test
    public void editPasswordReachesServiceDetailAndList() throws Exception {
        openDetail("Shop admin");
        Fragment form = openEdit();
        type(form, R.id.value_name, "Shop owner");
        type(form, R.id.value_user, "owner");
        type(form, R.id.value_email, "owner@client-c.example.org");
        type(form, R.id.value_password, "N3w-Pass");
        type(form, R.id.value_password_validate, "N3w-Pass");
        // Show switches the button label to Hide and the input type to a visible-password
        // variation; both are checked before moving on.
        app.tapIn(form.getView(), R.id.rel_btn_show);
        assertEquals("Hide", ((TextView) in(form, R.id.btn_show)).getText().toString());
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, ((EditText) in(form, R.id.value_password)).getInputType());
        type(form, R.id.value_notas, "New notes");
        app.tapIn(form.getView(), R.id.relexpire);
        pickDate(5);
        assertEquals(ymd(5), ((TextView) in(form, R.id.value_expire)).getText().toString());
        // InflateLayout holds one row per custom field, and addCustomField appends a row, so the
        // new PIN row is index 2 after the two rows already there.
        ViewGroup customs = in(form, R.id.InflateLayout);
        customField(customs, 0).setText("ops@client-c.example.org");
        addCustomField(form, "PIN");
        customField(customs, 2).setText("4242");
        // Removing chip 1 drops the admin tag and leaves shop; adding vip must then be stored as
        // "shop,vip".
        deleteChip(form, 1);
        addTag(form, "vip");
        save(form);

        // The detail hides the password until relPassword is tapped, so the tap comes before the
        // text that must contain N3w-Pass is read.
        app.tapIn(app.top(), R.id.relPassword);
        String detail = app.text(app.top());
        // Tags are matched with a newline on each side so the check hits a whole chip line, not
        // part of some other value; Will expire soon follows from the expiry set 5 days ahead.
        for (String shown : new String[]{"Shop owner", "owner@client-c.example.org", "N3w-Pass", "New notes", ymd(5),
                "Will expire soon", "ops@client-c.example.org", "PIN", "4242", "\nshop\n", "\nvip\n"}) {
            assertTrue(shown + " in\n" + detail, detail.contains(shown));
        }
        assertFalse(detail.contains("\nadmin\n"));
        // The stored JSON proves what was actually sent; custom_field1 and custom_field3
        // correspond to list positions 0 and 2.
        JsonObject held = getJson("passwords/16.json");
        assertEquals("Shop owner", held.get("name").getAsString());
        assertEquals("owner", held.get("username").getAsString());
        assertEquals("owner@client-c.example.org", held.get("email").getAsString());
        assertEquals("N3w-Pass", held.get("password").getAsString());
        assertEquals("New notes", held.get("notes").getAsString());
        assertEquals(ymd(5), held.get("expiry_date").getAsString());
        assertEquals("shop,vip", held.get("tags").getAsString());
        assertEquals("ops@client-c.example.org", held.getAsJsonObject("custom_field1").get("data").getAsString());
        assertEquals("PIN", held.getAsJsonObject("custom_field3").get("label").getAsString());
        assertEquals("4242", held.getAsJsonObject("custom_field3").get("data").getAsString());

        // Back from the detail lands on the list, which must already show the new name.
        app.activity.onBackPressed();
        app.advance(400);
        assertTrue(app.shows("Shop owner"));
    }

    /** A save answered with plain 204s (no Content-Length header) sends the password data too and closes the form. */
    @Test
    public void editSavedWhenTheServiceAnswersAPlainNoContent() throws Exception {
        openDetail("Shop admin");
        Fragment form = openEdit();
        type(form, R.id.value_name, "Shop owner");
        customField((ViewGroup) in(form, R.id.InflateLayout), 0).setText("ops@client-c.example.org");
        // Set only after the form is open, so the bare 204s answer the save requests.
        standIn.service.plainNoContent = true;
        save(form);
        // value_name found on the top fragment shows the form has closed and the detail is back
        // with the new name.
        assertEquals("Shop owner", ((TextView) in(app.topFragment(), R.id.value_name)).getText().toString());
        JsonObject held = getJson("passwords/16.json");
        assertEquals("Shop owner", held.get("name").getAsString());
        assertEquals("ops@client-c.example.org", held.getAsJsonObject("custom_field1").get("data").getAsString());
    }

    /** A save that cannot reach the service says so and stops the spinner. */
    @Test
    public void editSaveWithTheServiceDownSaysSo() {
        openDetail("Shop admin");
        final Fragment form = openEdit();
        type(form, R.id.value_name, "Shop owner");
        standIn.service.stop();
        // A plain tap rather than save(), which would wait for a detail that never comes.
        app.tapIn(form.getView(), R.id.btn_save);
        // String.valueOf turns a missing toast into "null", so contains() can be polled without a
        // null check.
        app.waitFor("the failure shown", new Callable<Boolean>() {
            public Boolean call() {
                return String.valueOf(ShadowToast.getTextOfLatestToast()).contains("127.0.0.1");
            }
        });
        // The spinner must be hidden again and the form left on top so the user can retry.
        assertFalse(in(form, R.id.avi).isShown());
        assertTrue(app.topFragment() == form);
    }

    @Test
    public void newPasswordFromProjectIsStoredAndItsDetailOpens() throws Exception {
        final Fragment form = openNewPasswordForm("Shop");
        type(form, R.id.value_name, "Shop FTP");
        type(form, R.id.value_access, "ftp://shop.example.org");
        type(form, R.id.value_user, "ftpuser");
        type(form, R.id.value_email, "ftp@client-c.example.org");
        type(form, R.id.value_notas, "Uploads only");
        // The password field fills only once the generate tap has been processed, hence the wait;
        // the repeat field must hold the same value so the save passes the match check.
        app.tapIn(form.getView(), R.id.btn_generatepassword);
        app.waitFor("generated password", new Callable<Boolean>() {
            public Boolean call() {
                return ((EditText) in(form, R.id.value_password)).getText().length() > 0;
            }
        });
        String generated = ((EditText) in(form, R.id.value_password)).getText().toString();
        assertEquals(generated, ((EditText) in(form, R.id.value_password_validate)).getText().toString());
        app.tapIn(form.getView(), R.id.relexpire);
        pickDate(5);
        addTag(form, "ftp");
        addTag(form, "upload");
        app.tapIn(form.getView(), R.id.btn_save);
        // The opened detail is recognised by its name and by its content having a nonzero alpha.
        app.waitFor("the new password's detail", new Callable<Boolean>() {
            public Boolean call() {
                return app.topFragment() instanceof Fragment_DetallPassword
                        && in(app.topFragment(), R.id.relContingut).getAlpha() > 0
                        && ((TextView) in(app.topFragment(), R.id.value_name)).getText().toString().equals("Shop FTP");
            }
        });

        app.tapIn(app.top(), R.id.relPassword);
        String detail = app.text(app.top());
        for (String shown : new String[]{"Shop", "ftp://shop.example.org", "ftpuser", "ftp@client-c.example.org",
                generated, "Uploads only", ymd(5), "\nftp\n", "\nupload\n"}) {
            assertTrue(shown + " in\n" + detail, detail.contains(shown));
        }
        // Constantes.item_detall_password holds the opened detail's item with the id the service
        // assigned; that id must be in project 9's list, and the stored record must point back to
        // project 9.
        int id = Constantes.item_detall_password.getId();
        assertTrue(getJson("projects/9/passwords.json", "[").contains("\"id\":" + id));
        JsonObject held = getJson("passwords/" + id + ".json");
        assertEquals(9, held.getAsJsonObject("project").get("id").getAsInt());
        assertEquals("Shop FTP", held.get("name").getAsString());
        assertEquals("ftpuser", held.get("username").getAsString());
        assertEquals("ftp@client-c.example.org", held.get("email").getAsString());
        assertEquals("ftp://shop.example.org", held.get("access_info").getAsString());
        assertEquals(generated, held.get("password").getAsString());
        assertEquals("Uploads only", held.get("notes").getAsString());
        assertEquals(ymd(5), held.get("expiry_date").getAsString());
        assertEquals("ftp,upload", held.get("tags").getAsString());
    }

    /** The edit screen works out the expiry badge from the picked date; cancel in the picker clears it. */
    @Test
    public void expiryStatusFollowsThePickedDate() throws Exception {
        openDetail("Shop admin");
        // Badge boundaries: a date before today is Expired, today is Expires today, 1 through 14
        // days ahead is Will expire soon, and 15 days ahead shows no badge (GONE).
        int[] days = {-1, 0, 1, 14, 15};
        String[] badge = {"Expired", "Expires today", "Will expire soon", "Will expire soon", null};
        // Each round opens a fresh edit form on password 16, so each save overwrites the previous
        // round's expiry.
        for (int i = 0; i < days.length; i++) {
            Fragment form = openEdit();
            app.tapIn(form.getView(), R.id.relexpire);
            pickDate(days[i]);
            save(form);
            TextView shown = in(app.topFragment(), R.id.alert_expired);
            assertEquals(ymd(days[i]), ((TextView) in(app.topFragment(), R.id.value_expire)).getText().toString());
            if (badge[i] == null) {
                assertEquals(View.GONE, shown.getVisibility());
            } else {
                assertTrue(shown.isShown());
                assertEquals(badge[i], shown.getText().toString());
            }
            assertEquals(ymd(days[i]), getJson("passwords/16.json").get("expiry_date").getAsString());
        }
        // The date picker's negative button empties the expiry field; saving then hides the whole
        // expiry row and stores "".
        Fragment form = openEdit();
        app.tapIn(form.getView(), R.id.relexpire);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.advance(100);
        assertEquals("", ((TextView) in(form, R.id.value_expire)).getText().toString());
        save(form);
        assertEquals(View.GONE, in(app.topFragment(), R.id.relexpire).getVisibility());
        assertEquals("", getJson("passwords/16.json").get("expiry_date").getAsString());
    }

    /** Custom fields go back by list position: an emptied one clears its slot, a new one takes the next slot. */
    @Test
    public void customFieldSlotsSent() throws Exception {
        // Row 0 is emptied and a Door code row added. The stored custom_field1 disappears, and
        // custom_field2 keeps its label and data. The new row lands in custom_field3 because it
        // sits at list position 2.
        openDetail("Shop admin");
        Fragment form = openEdit();
        ViewGroup customs = in(form, R.id.InflateLayout);
        customField(customs, 0).setText("");
        addCustomField(form, "Door code");
        customField(customs, 2).setText("1234");
        save(form);

        JsonObject held = getJson("passwords/16.json");
        assertFalse(held.has("custom_field1"));
        assertEquals("API key", held.getAsJsonObject("custom_field2").get("label").getAsString());
        assertEquals("sk-shop-1234567890", held.getAsJsonObject("custom_field2").get("data").getAsString());
        assertEquals("Door code", held.getAsJsonObject("custom_field3").get("label").getAsString());
        assertEquals("1234", held.getAsJsonObject("custom_field3").get("data").getAsString());
        String detail = app.text(app.top());
        assertFalse(detail.contains("Alerts e-mail"));
        assertTrue(detail.contains("API key") && detail.contains("Door code") && detail.contains("1234"));
    }

    /** Removing every chip saves "" and hides the detail's tags row; adding one again brings it back. */
    @Test
    public void tagsRowFollowsTheSavedTags() throws Exception {
        openDetail("Shop admin");
        Fragment form = openEdit();
        // Chip 1 goes first so that index 0 still points at the remaining chip after the first
        // removal.
        deleteChip(form, 1);
        deleteChip(form, 0);
        save(form);
        assertEquals("", getJson("passwords/16.json").get("tags").getAsString());
        assertEquals(View.GONE, in(app.topFragment(), R.id.reltags).getVisibility());

        form = openEdit();
        addTag(form, "vip");
        save(form);
        assertEquals("vip", getJson("passwords/16.json").get("tags").getAsString());
        assertTrue(in(app.topFragment(), R.id.reltags).isShown());
        // containerTags shows one tag per line, so a single tag reads "vip\n".
        assertEquals("vip\n", app.text(in(app.topFragment(), R.id.containerTags)));
    }

    /** A locked password is edited after its reason, which the save sends along. */
    @Test
    public void lockedPasswordEditedAfterItsReason() throws Exception {
        tapRow("Production DB root");
        // Tapping a locked password's row brings up the reason dialog before any detail; its
        // value_user field takes the reason text.
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) reason.findViewById(R.id.value_user)).setText("maintenance");
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDetail();
        Fragment form = openEdit();
        type(form, R.id.value_name, "Production DB");
        save(form);
        assertEquals("Production DB", ((TextView) in(app.topFragment(), R.id.value_name)).getText().toString());
        assertEquals("Production DB", getJson("passwords/1.json").get("name").getAsString());
    }

    /** Mismatched passwords (edit and new) and a bad e-mail give their toasts and send nothing. */
    @Test
    public void passwordMatchCheckAndBadEmailSendNothing() throws Exception {
        openDetail("Shop admin");
        Fragment form = openEdit();
        type(form, R.id.value_name, "Renamed");
        // The e-mail check fires when the field loses focus, so focus is given to it, the text is
        // set, and focus moves back to the name field before the toast is read.
        EditText email = in(form, R.id.value_email);
        email.requestFocus();
        email.setText("not-an-address");
        in(form, R.id.value_name).requestFocus();
        app.advance(100);
        assertEquals("Invalid e-mail address", ShadowToast.getTextOfLatestToast());
        type(form, R.id.value_password, "one");
        type(form, R.id.value_password_validate, "two");
        // A plain tap and settle instead of save(), since this save must not leave the form.
        app.tapIn(form.getView(), R.id.btn_save);
        app.settle();
        assertEquals(MISMATCH, ShadowToast.getTextOfLatestToast());
        assertTrue(app.topFragment() == form);
        // Name and e-mail are still the old values at the service, so neither the rename nor the
        // bad address was sent.
        JsonObject held = getJson("passwords/16.json");
        assertEquals("Shop admin", held.get("name").getAsString());
        assertEquals("shop@client-c.example.org", held.get("email").getAsString());
        // Cancel closes the edit form before the new-password half starts.
        app.tapIn(form.getView(), R.id.btn_cancel);

        Fragment newForm = openNewPasswordForm("Shop");
        type(newForm, R.id.value_name, "Never stored");
        type(newForm, R.id.value_password, "one");
        type(newForm, R.id.value_password_validate, "two");
        app.tapIn(newForm.getView(), R.id.btn_save);
        app.settle();
        assertEquals(MISMATCH, ShadowToast.getTextOfLatestToast());
        assertTrue(app.topFragment() == newForm);
        // The project's list is read raw (an array starting with "[") and searched for the name,
        // since the refused save must create no record.
        assertFalse(getJson("projects/9/passwords.json", "[").contains("Never stored"));
    }

    /**
     * For a locked password, call tapRow, answer the reason dialog, then waitForDetail instead.
     */
    private void openDetail(String name) {
        tapRow(name);
        waitForDetail();
    }

    /**
     * The name must appear in the static Constantes.items_password before the row is opened, since
     * the list may still be loading.
     */
    private void tapRow(final String name) {
        app.waitFor("row " + name, new Callable<Boolean>() {
            public Boolean call() {
                return rowOf(name) >= 0;
            }
        });
        app.open(name);
    }

    /**
     * Ready means the detail fragment is on top, its content has nonzero alpha and the edit button
     * is shown, so callers must hold edit permission.
     */
    private void waitForDetail() {
        app.waitFor("password detail", new Callable<Boolean>() {
            public Boolean call() {
                return app.topFragment() instanceof Fragment_DetallPassword
                        && in(app.topFragment(), R.id.relContingut).getAlpha() > 0
                        && in(app.topFragment(), R.id.btn_edit).isShown();
            }
        });
    }

    /**
     * Index of the first item with exactly this name, or -1 while the list is null or lacks it.
     */
    private int rowOf(String name) {
        for (int i = 0; Constantes.items_password != null && i < Constantes.items_password.size(); i++) {
            if (Constantes.items_password.get(i).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The edit fragment is checked right after the tap with no wait, so the tap must push it at
     * once.
     */
    private Fragment openEdit() {
        app.tapIn(app.top(), R.id.btn_edit);
        assertTrue(app.topFragment() instanceof Fragment_EditPassword);
        return app.topFragment();
    }

    /**
     * Goes menu header, active projects, the named project, its add button, then the popup's
     * new-password entry; each wait makes sure the next tap's target exists.
     */
    private Fragment openNewPasswordForm(String project) {
        app.tap(R.id.menuHeader);
        app.tap(R.id.btn_activeprojects);
        app.waitFor("active projects", new Callable<Boolean>() {
            public Boolean call() {
                return app.topFragment() instanceof Fragment_ActiveProject && Constantes.items_project != null
                        && Constantes.items_project.size() > 0;
            }
        });
        app.open(project);
        app.waitFor("project detail", new Callable<Boolean>() {
            public Boolean call() {
                return app.topFragment() instanceof Fragment_DetallProject
                        && in(app.topFragment(), R.id.btn_addnew).isShown();
            }
        });
        app.tapIn(app.top(), R.id.btn_addnew);
        // performClick returns true only if the entry has a click listener. The 1100 ms advance
        // lets scheduled work run before the new form is checked.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.popup_newpass).performClick());
        app.advance(1100);
        assertTrue(app.topFragment() instanceof Fragment_NewPassword);
        return app.topFragment();
    }

    /**
     * Waits only for the detail fragment to be on top, then advances 400 ms so its views are
     * filled before the caller reads them.
     */
    private void save(final Fragment form) {
        app.tapIn(form.getView(), R.id.btn_save);
        app.waitFor("the detail after saving", new Callable<Boolean>() {
            public Boolean call() {
                return app.topFragment() instanceof Fragment_DetallPassword;
            }
        });
        app.advance(400);
    }

    /**
     * The first child of InflateLayoutAdd is the add control. The label field in the popup reuses
     * the popup_newpass id, and 100 ms pass before OK is clicked.
     */
    private void addCustomField(Fragment form, String label) {
        assertTrue(((ViewGroup) in(form, R.id.InflateLayoutAdd)).getChildAt(0).performClick());
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.popup_newpass)).setText(label);
        app.advance(100);
        popup.findViewById(R.id.popup_ok).performClick();
    }

    /**
     * Child 1 of each custom row is taken as its value EditText; index is the row's list position.
     */
    private static EditText customField(ViewGroup customs, int index) {
        return (EditText) ((ViewGroup) customs.getChildAt(index)).getChildAt(1);
    }

    /**
     * Child 1 of a chip is its delete control, and the click must reach a listener.
     */
    private void deleteChip(Fragment form, int index) {
        ViewGroup chips = in(form, R.id.tag_group);
        assertTrue(((ViewGroup) chips.getChildAt(index)).getChildAt(1).performClick());
    }

    /**
     * A tag is committed by an Enter key press in the focused tags field, not by the text alone.
     */
    private void addTag(Fragment form, String tag) {
        EditText tags = in(form, R.id.value_tags);
        tags.requestFocus();
        tags.setText(tag);
        tags.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        app.advance(100);
    }

    /**
     * The latest dialog must be the date picker opened by relexpire. Calendar rolls the month and
     * year as needed, so the 31st plus 1 day gives the 1st of the next month.
     */
    private void pickDate(int daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysFromToday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.advance(100);
    }

    /**
     * Same offset arithmetic as pickDate, in the yyyy-MM-dd form the form, detail and service all
     * use.
     */
    private static String ymd(int daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /**
     * Generic, so callers get the view type they assign to without a cast; a wrong type fails with
     * ClassCastException at the call site.
     */
    private <T extends View> T in(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    private void type(Fragment f, int id, String text) {
        ((EditText) in(f, id)).setText(text);
    }

    private JsonObject getJson(String path) throws Exception {
        return new JsonParser().parse(getJson(path, "{")).getAsJsonObject();
    }

    /** What the service answers user (with an unlock reason) on a GET of path. */
    private String getJson(String path, String starts) throws Exception {
        // The prefix check fails fast on an error answer before any JSON parsing.
        String answer = AppDriver.serviceCall(standIn.service, "GET", path, "user", "test", null);
        assertTrue(answer.startsWith(starts));
        return answer;
    }
}
