/*
 * Runs the SMS step of user registration in a dialog. When the dialog is created it sends the
 * mobile number in a background request. The user then types the received code, which is sent with
 * every registration field in a second background request. Each of the two AsyncTask inner classes
 * reads the dialog's fields and is guarded by its own task field, which is cleared again in
 * onPostExecute or onCancelled. Each reply is reduced to one status value, which onPostExecute
 * maps to either finishing the host activity or showing errors. The host must be a
 * RegisterUserActivity, because both tasks cast it to call showProgress and reach its input views.
 */
package com.lanvodor.eshop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class SMSConfirmDialog extends Dialog implements View.OnClickListener
{
    public Activity      pActivity;
    public TextView      txt_cancel;
    public Button        btn_submit_code;

    private String       mEmail = null;
    private String       mPassword = null;
    private String       mFirstName = null;
    private String       mLastName = null;
    private String       mMobileNo = null;

    private String mAddress = null;
    private String mDob = null;
    private String mCountry = null;
    private String mCity = null;
    private String mGender = null;

    private UserLoginTask mAuthTask = null;
    private SendSMSTask mSendSMSTask = null;

    /**
     * All values are stored unchecked and sent later exactly as given, so any validation has to
     * happen before the dialog is built.
     */
    public SMSConfirmDialog(String email, String mobile,String password, String firstName, String lastName,
                            String address,String dob,String city,String country,String gender, Activity pActivity)
    {
        super(pActivity);
        this.pActivity = pActivity;
        this.mEmail = email;
        this.mPassword = password;
        this.mFirstName = firstName;
        this.mLastName = lastName;
        this.mMobileNo = mobile;

        this.mAddress = address;
        this.mDob = dob;
        this.mCountry = country;
        this.mCity = city;
        this.mGender = gender;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, because Android throws once content
        // has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sms_confirm_dialog);

        btn_submit_code = (Button) findViewById(R.id.btn_submit_registered_code);
        btn_submit_code.setOnClickListener(this);

        txt_cancel = (TextView) findViewById(R.id.txt_cancel);
        txt_cancel.setOnClickListener(this);

        // The SMS request starts as soon as the dialog is first created, so the user never has to
        // ask for a code.
        sendSMS();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit_registered_code:
                authenticateSMS();
                break;
            case R.id.txt_cancel:
                this.dismiss();
                break;
            default:
                break;
        }
    }

    public void authenticateSMS()
    {
        // A second tap while a submission is still running is ignored, because mAuthTask is only
        // reset in the task's onPostExecute or onCancelled.
        if (mAuthTask != null) {
            return;
        }

        try {
            // Empty input, non-digits or a value outside the int range all throw
            // NumberFormatException, which is reported as "Incorrect Number" and starts no task.
            int intIdentCode = Integer.parseInt(((EditText) findViewById(R.id.et_ident_code)).getText().toString());
            // Show a progress spinner, and kick off a background task to
            // perform the registration attempt.
            ((RegisterUserActivity)pActivity).showProgress(true);
            mAuthTask = new UserLoginTask(intIdentCode);
            mAuthTask.execute();
        }catch (NumberFormatException nfe)
        {
            Snackbar.make(findViewById(R.id.sms_confirm_layout), "Incorrect Number", Snackbar.LENGTH_SHORT).show();
        }
        catch (Exception ex)
        {
            // Any other failure, such as the host not being a RegisterUserActivity, shows the
            // exception message instead of crashing.
            Snackbar.make(findViewById(R.id.sms_confirm_layout), ex.getMessage(), Snackbar.LENGTH_SHORT).show();
        }
    }

    private void sendSMS() {
        // Same guard as authenticateSMS: only one SMS request may be running at a time.
        if (mSendSMSTask != null) {
            return;
        }

        mSendSMSTask = new SendSMSTask();
        mSendSMSTask.execute();
    }

    public class SendSMSTask extends AsyncTask<Void, Void, Boolean>
    {
        private byte cmd = 0;
        private byte successCode = 0;

        SendSMSTask()
        {
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            try
            {
                NWSocket s = new NWSocket ();

                SGDC q = new SGDC ();

                // The values 4 and 1 are written first, then the mobile number, and all of them go
                // out in a single send.
                q.set(4);
                q.set(1);
                q.setString(mMobileNo);
                s.send(q);

                RGDC a = new RGDC();

                a.reset();
                s.receive(a);
                // Only the first value of the reply is kept, as the status that onPostExecute
                // checks.
                successCode = a.get();

                s.close();
            }
            catch (Exception e)
            {
                // A failure to connect, send or receive turns into false, so onPostExecute shows
                // no message for it.
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            // Clearing the field lets sendSMS run again, though in this dialog sendSMS is only
            // called from onCreate.
            mSendSMSTask = null;
            ((RegisterUserActivity)pActivity).showProgress(false);

            if (success)
            {
                // Status 111 means the code was sent, so nothing is shown. Statuses 102 and 104
                // each get their own message, and any other value, for example 0, falls through to
                // "Error occured".
                if (successCode == 111)
                {
                    // code sent, nothing to report
                }
                else if (successCode == 102)
                    Snackbar.make(findViewById(R.id.sms_confirm_layout), "Mobile Service Error", Snackbar.LENGTH_SHORT).show();
                else if (successCode == 104)
                    Snackbar.make(findViewById(R.id.sms_confirm_layout), "Mobile Number is incorrect", Snackbar.LENGTH_SHORT).show();
                else
                    Snackbar.make(findViewById(R.id.sms_confirm_layout), "Error occured", Snackbar.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled()
        {
            // A cancelled request releases the guard and hides the spinner, but it shows no
            // message.
            mSendSMSTask = null;
            ((RegisterUserActivity)pActivity).showProgress(false);
        }
    }

    public class UserLoginTask extends AsyncTask<Void, Void, Boolean>
    {
        private byte cmd = 0;
        private byte successCode = 0;
        private int  mIdentCode = 0;

        UserLoginTask(int identCode)
        {
            mIdentCode = identCode;
        }

        @Override
        protected Boolean doInBackground (Void... params)
        {
            try
            {
                NWSocket s = new NWSocket ();

                SGDC q = new SGDC ();

                // The request starts with 1 and then the code as a 32-bit int, followed by every
                // registration field in this fixed order.
                q.set(1);
                q.setString(mMobileNo);
                q.setInt32(mIdentCode);
                q.setString(mFirstName);
                q.setString(mLastName);
                q.setString(mEmail);
                q.setString(mPassword);
                q.setString(mAddress);
                q.setString(mGender);
                q.setString(mDob);
                q.setString(mCountry);
                q.setString(mCity);
                s.send(q);

                RGDC a = new RGDC();

                a.reset();
                s.receive(a);

                // As in SendSMSTask, the first value of the reply decides which result branch
                // runs.
                successCode = a.get();


                s.close();
            }
            catch (Exception e)
            {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            // Errors left from an earlier attempt are cleared first, so that only the outcome of
            // this attempt is shown.
            mAuthTask = null;
            ((RegisterUserActivity)pActivity).mEmailView.setError(null);
            ((RegisterUserActivity)pActivity).mMobileNo.setError(null);
            ((RegisterUserActivity)pActivity).mPasswordView.setError(null);

            ((RegisterUserActivity)pActivity).showProgress(false);

            if (success)
            {
                // A reply of 111 counts as a finished registration, while 112, 102, 103 and 104
                // each point to a specific problem.
                if (successCode == 111)
                {
                    // The credentials go into both the static fields and the AppController, so
                    // that later logins can use them without asking again.
                    GDC.user_id  = mEmail;
                    GDC.password = mPassword;
                    (AppController.getInstance ()).setUserName (mEmail);
                    (AppController.getInstance ()).setPassword (mPassword);

                    Intent intent = new Intent();
                    intent.putExtra("resultCode", true);
                    // The caller gets RESULT_OK along with the extra "resultCode" set to true. The
                    // activity is finished first, and then the dialog is dismissed.
                    pActivity.setResult(Activity.RESULT_OK, intent);
                    pActivity.finish();
                    dismiss();
                }
                else if (successCode == 112)
                {
                    ((RegisterUserActivity) pActivity).mEmailView.setError(pActivity.getString(R.string.error_email_already_registered));
                    ((RegisterUserActivity) pActivity).mEmailView.requestFocus();
                    // The dialog is closed so that the user can change the email field, where the
                    // error is now shown.
                    dismiss();
                } else if (successCode == 102)
                {
                    // The dialog stays open, so the user can fix the code and submit again.
                    Snackbar.make(findViewById(R.id.sms_confirm_layout), "Incorrect Code Entered", Snackbar.LENGTH_LONG).show();
                }
                else if (successCode == 103)
                {
                    ((RegisterUserActivity) pActivity).mMobileNo.setError(pActivity.getString(R.string.error_mobile_number_already_registered));
                    ((RegisterUserActivity) pActivity).mMobileNo.requestFocus();
                    // The dialog is closed and the mobile field shows the error instead.
                    dismiss();
                }
                else if (successCode == 104)
                {
                    ((RegisterUserActivity) pActivity).mMobileNo.setError(pActivity.getString(R.string.error_incorrect_mobile_number));
                    ((RegisterUserActivity) pActivity).mMobileNo.requestFocus();
                    // As with 103, the dialog is closed so that the mobile number can be corrected
                    // in the activity.
                    dismiss();
                }
                else
                {
                    // For any unrecognised status the dialog stays open, so the user can submit
                    // again.
                    Snackbar.make(findViewById(R.id.sms_confirm_layout), "User cannot be registered at the moment, please try again", Snackbar.LENGTH_LONG).show();
                }
            }
            else
            {
                ((RegisterUserActivity) pActivity).mPasswordView.setError (pActivity.getString(R.string.error_incorrect_password));
                ((RegisterUserActivity) pActivity).mPasswordView.requestFocus();
            }
        }

        @Override
        protected void onCancelled()
        {
            // Clearing the guard hides the spinner before the activity is closed.
            mAuthTask = null;
            ((RegisterUserActivity)pActivity).showProgress(false);

            // A cancellation still returns RESULT_OK, so callers must read the "resultCode" extra,
            // here false, to tell it apart from success.
            Intent intent = new Intent();
            intent.putExtra("resultCode", false);
            intent.putExtra("resultText", "User cannot be registered");
            pActivity.setResult(Activity.RESULT_OK, intent);
            pActivity.finish();
        }
    }
}
