/*
 * Drives registration from the home screen's button through RegisterUserActivity and its SMS-code
 * dialog, against the registration server on port 7070. setUp starts the server before the home
 * screen is built and makes AsyncTasks inline. openDialog fills and submits the form, and submit
 * types a code into the dialog, each running the main looper so that the next view is already
 * showing. The server supplies the code sent for each mobile number, so a test can enter the right
 * one, a wrong one or a non-number.
 */
package com.lanvodor.eshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.RegistrationServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private RegistrationServer server;
    private MainActivity home;
    private RegisterUserActivity form;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new RegistrationServer(7070);
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Frees port 7070 for the next test's server.
        server.close();
    }

    // from the home screen's button through the form: the dialog, once it has asked for the SMS
    private Dialog openDialog(String email, String mobile) {
        home.findViewById(R.id.btn_register).performClick();
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        form = Robolectric.buildActivity(RegisterUserActivity.class, intent).setup().get();
        String[] values = {email, mobile, "secret", "Sara", "Khan", "1 Mall Road", "1990-01-01", "Lahore", "PK", "F"};
        int[] ids = {R.id.email, R.id.mobile, R.id.password, R.id.first_name, R.id.last_name, R.id.address, R.id.dob,
                R.id.city, R.id.country, R.id.gender};
        // The two arrays are matched by index, so they must stay the same length and order (ten
        // fields).
        for (int i = 0; i < ids.length; i++) ((EditText) form.findViewById(ids[i])).setText(values[i]);
        form.findViewById(R.id.btn_register).performClick();
        // Runs the posted work so that the code dialog is showing before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void submit(Dialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.et_ident_code)).setText(code);
        dialog.findViewById(R.id.btn_submit_registered_code).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the dialog's whole view tree for a TextView whose text matches exactly.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void registersWithTheCodeSentBySms() {
        Dialog dialog = openDialog("sara@example.com", "03001234567");
        submit(dialog, String.valueOf(server.codeFor("03001234567")));

        assertTrue(form.isFinishing());
        Intent result = shadowOf(form).getResultIntent();
        // The "resultCode" extra tells the home screen the outcome.
        assertTrue(result.getBooleanExtra("resultCode", false));
        assertEquals("sara@example.com", GDC.user_id);
        assertEquals("sara@example.com", home.getSharedPreferences("eshop", 0).getString("userName", null));
        // The stored value is the salted hash, so the plain password must not appear in it.
        assertFalse(home.getSharedPreferences("eshop", 0).getString("password", null).contains("secret"));

        shadowOf(home).receiveResult(shadowOf(home).peekNextStartedActivity(), Activity.RESULT_OK, result);
        // The home screen shows the extra it received as "resultCode: true".
        assertEquals("resultCode: true", ((TextView) home.findViewById(R.id.txt_result)).getText().toString());
    }

    @Test
    public void dialogShowsEachFailure() throws Exception {
        Dialog dialog = openDialog("sara@example.com", "03001234567");
        // "12a" is not a number and gets "Incorrect Number". The code plus one is a number but
        // wrong. The real code then completes the registration of sara.
        submit(dialog, "12a");
        assertTrue(shows(dialog.getWindow().getDecorView(), "Incorrect Number"));
        submit(dialog, String.valueOf(server.codeFor("03001234567") + 1));
        assertTrue(shows(dialog.getWindow().getDecorView(), "Incorrect Code Entered"));
        submit(dialog, String.valueOf(server.codeFor("03001234567")));

        // The same email with a new mobile must be refused, with the error on the email field and
        // the form left open.
        dialog = openDialog("sara@example.com", "03007654321");
        submit(dialog, String.valueOf(server.codeFor("03007654321")));
        assertEquals(form.getString(R.string.error_email_already_registered), form.mEmailView.getError().toString());
        assertFalse(form.isFinishing());

        dialog = openDialog("ali@example.com", "03009999999");
        server.close();
        // With the server closed, the submit cannot reach it. The form then marks the password
        // field and leaves the email field without an error.
        submit(dialog, "1234");
        assertEquals(form.getString(R.string.error_incorrect_password), form.mPasswordView.getError().toString());
        assertNull(form.mEmailView.getError());
    }
}
