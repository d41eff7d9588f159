package com.brilazo.tpm;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;

import okhttp3.Credentials;

import stubservice.StandInService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J11 edit password and J13 new password, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EditPasswordTest {

    StandInService service;
    AppDriver app;

    @Before
    public void start() throws Exception {
        service = StandInService.start(0);
        app = AppDriver.launch();
        app.signIn(service.baseUrl(), "user", "user123");
        app.waitFor("active passwords", new Callable<Boolean>() {
            public Boolean call() {
                return app.activity.findViewById(android.R.id.list) != null && Constantes.items_password != null
                        && Constantes.items_password.size() > 0;
            }
        });
    }

    @After
    public void stop() {
        service.stop();
    }

    @Test
    public void editPasswordSavesToServiceAndDetail() throws Exception {
        openDetail("Shop admin");
        tapIn(top(), R.id.btn_edit);
        final Fragment form = top();
        typeIn(form, R.id.value_name, "Shop owner");
        typeIn(form, R.id.value_user, "owner");
        typeIn(form, R.id.value_email, "owner@client-c.example.org");
        typeIn(form, R.id.value_password, "N3w-Pass");
        typeIn(form, R.id.value_password_validate, "N3w-Pass");
        typeIn(form, R.id.value_notas, "New notes");
        tapIn(form, R.id.relexpire);
        pickDate(in5Days());
        assertEquals(ymd(in5Days()), ((TextView) in(form, R.id.value_expire)).getText().toString());
        ViewGroup customs = in(form, R.id.InflateLayout);
        ((EditText) ((ViewGroup) customs.getChildAt(0)).getChildAt(1)).setText("ops@client-c.example.org");
        assertTrue(((ViewGroup) in(form, R.id.InflateLayoutAdd)).getChildAt(0).performClick());
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.popup_newpass)).setText("PIN");
        ((Spinner) popup.findViewById(R.id.popup_newsubproject)).setSelection(0);
        app.advance(100);
        popup.findViewById(R.id.popup_ok).performClick();
        ((EditText) ((ViewGroup) customs.getChildAt(2)).getChildAt(1)).setText("4242");
        ViewGroup chips = in(form, R.id.tag_group);
        ((ViewGroup) chips.getChildAt(1)).getChildAt(1).performClick();
        addTag(form, "vip");
        System.out.println("FORM\n" + dump(form.getView()));
        tapIn(form, R.id.btn_save);
        app.waitFor("detail again", new Callable<Boolean>() {
            public Boolean call() {
                return top() instanceof Fragment_DetallPassword;
            }
        });
        app.settle();
        System.out.println("DETAIL alpha=" + in(top(), R.id.relContingut).getAlpha() + " avi=" + in(top(), R.id.avi).getVisibility());
        System.out.println("DETAIL\n" + dump(top().getView()));
        System.out.println("SERVICE " + getJson("passwords/16.json"));
    }

    @Test
    public void newPasswordFromProjectOpensItsDetail() throws Exception {
        app.tap(R.id.menuHeader);
        app.tap(R.id.btn_activeprojects);
        app.waitFor("active projects", new Callable<Boolean>() {
            public Boolean call() {
                return top() instanceof Fragment_ActiveProject && Constantes.items_project != null
                        && Constantes.items_project.size() > 0;
            }
        });
        ListView list = in(top(), android.R.id.list);
        int pos = -1;
        for (int i = 0; i < Constantes.items_project.size(); i++) {
            if (Constantes.items_project.get(i).getName().equals("Shop")) {
                pos = i;
            }
        }
        clickRow(list, pos);
        app.waitFor("project detail", new Callable<Boolean>() {
            public Boolean call() {
                return top() instanceof Fragment_DetallProject && in(top(), R.id.btn_addnew).getVisibility() == View.VISIBLE;
            }
        });
        tapIn(top(), R.id.btn_addnew);
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_newpass).performClick();
        app.advance(1100);
        final Fragment form = top();
        System.out.println("NEWFORM " + form.getClass() + "\n" + dump(form.getView()));
        typeIn(form, R.id.value_name, "Shop FTP");
        typeIn(form, R.id.value_access, "ftp://shop.example.org");
        typeIn(form, R.id.value_user, "ftpuser");
        typeIn(form, R.id.value_email, "ftp@client-c.example.org");
        typeIn(form, R.id.value_notas, "Uploads only");
        tapIn(form, R.id.btn_generatepassword);
        app.waitFor("generated password", new Callable<Boolean>() {
            public Boolean call() {
                return ((EditText) in(form, R.id.value_password)).getText().length() > 0;
            }
        });
        tapIn(form, R.id.relexpire);
        pickDate(in5Days());
        addTag(form, "ftp");
        addTag(form, "upload");
        tapIn(form, R.id.btn_save);
        app.waitFor("new password's detail", new Callable<Boolean>() {
            public Boolean call() {
                return top() instanceof Fragment_DetallPassword && Constantes.item_detall_password != null;
            }
        });
        app.settle();
        System.out.println("NEWDETAIL alpha=" + in(top(), R.id.relContingut).getAlpha() + " avi=" + in(top(), R.id.avi).getVisibility());
        System.out.println("SERVICE " + getJson("passwords/" + Constantes.item_detall_password.getId() + ".json"));
    }

    private void openDetail(final String name) {
        ListView list = app.view(android.R.id.list);
        int pos = -1;
        for (int i = 0; i < Constantes.items_password.size(); i++) {
            if (Constantes.items_password.get(i).getName().equals(name)) {
                pos = i;
            }
        }
        clickRow(list, pos);
        app.waitFor("detail of " + name, new Callable<Boolean>() {
            public Boolean call() {
                return top() instanceof Fragment_DetallPassword && Constantes.item_detall_password != null
                        && ((TextView) top().getView().findViewById(R.id.value_name)).getText().toString().equals(name);
            }
        });
    }

    private void typeIn(Fragment f, int id, String text) {
        ((EditText) in(f, id)).setText(text);
    }

    private void addTag(Fragment f, String tag) {
        EditText tags = in(f, R.id.value_tags);
        tags.requestFocus();
        tags.setText(tag);
        tags.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        app.advance(100);
    }

    private static Calendar in5Days() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 5);
        return c;
    }

    private static String ymd(Calendar c) {
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    private void pickDate(Calendar c) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.advance(100);
    }

    private JsonObject getJson(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(service.baseUrl() + "index.php/api/v4/" + path).openConnection();
        c.setRequestProperty("Authorization", Credentials.basic("user", "user123"));
        Reader r = new InputStreamReader(c.getInputStream(), "UTF-8");
        try {
            return new JsonParser().parse(r).getAsJsonObject();
        } finally {
            r.close();
        }
    }

    private void clickRow(ListView list, int pos) {
        list.setSelection(pos);
        app.advance(100);
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
    }

    private Fragment top() {
        return app.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    private <T extends View> T in(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    private void tapIn(Fragment f, int id) {
        assertTrue(in(f, id).performClick());
        app.advance(400);
    }

    private String dump(View v) {
        StringBuilder out = new StringBuilder();
        dump(v, out, "");
        return out.toString();
    }

    private void dump(View v, StringBuilder out, String ind) {
        out.append(ind).append(v.getClass().getSimpleName()).append(' ').append(v.getId() > 0 && v.getId() < 0x7fffffff ? safeName(v.getId()) : "" + v.getId())
                .append(v.getVisibility() == View.VISIBLE ? "" : v.getVisibility() == View.GONE ? " GONE" : " INVIS");
        if (v instanceof TextView) {
            out.append(" '").append(((TextView) v).getText()).append("'");
        }
        out.append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), out, ind + "  ");
            }
        }
    }

    private String safeName(int id) {
        try {
            return app.activity.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return "" + id;
        }
    }
}
