/*
 * Registration form screen. The register button shows the progress view and opens an
 * SMSConfirmDialog. The dialog receives the values of ten form fields and this activity.
 */
package com.lanvodor.eshop;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class RegisterUserActivity extends Activity {

    public EditText mEmailView;
    public EditText mMobileNo;
    public EditText mPasswordView;

    private View mProgressView;
    private View mRegisterFormView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user);

        mEmailView = (EditText) findViewById(R.id.email);
        mMobileNo = (EditText) findViewById(R.id.mobile);
        mPasswordView = (EditText) findViewById(R.id.password);
        mProgressView = findViewById(R.id.register_progress);
        mRegisterFormView = findViewById(R.id.register_form);

        findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(true);
                // The field values are read once, at the moment of the click; edits made while the
                // dialog is open do not reach it.
                new SMSConfirmDialog(text(R.id.email), text(R.id.mobile), text(R.id.password),
                        text(R.id.first_name), text(R.id.last_name), text(R.id.address), text(R.id.dob),
                        text(R.id.city), text(R.id.country), text(R.id.gender), RegisterUserActivity.this).show();
            }
        });
    }

    /**
     * Returns "" for an empty field; the id must refer to an EditText, or the cast throws.
     */
    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }

    /**
     * Exactly one of the progress view and the form is visible at any time.
     */
    public void showProgress(final boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mRegisterFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }
}
