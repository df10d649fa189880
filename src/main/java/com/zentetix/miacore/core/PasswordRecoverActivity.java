/*
 * The screen fills in the address from the stored user_email preference and checks it when the
 * button is pressed. It then posts the e-mail, the app id and the language code of the current
 * locale in a task built with TaskBuilder. The parsed JSON reply is handled in the task's post
 * operation. A reply whose code starts with "200" shows a success alert whose OK sets RESULT_OK
 * and closes the screen. Any other reply, including none, shows the server's message or a default
 * text below the field.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.EmailUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.TaskBuilder;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The password recovery screen (the instances tcpos_instance_password_recover and recover_pwd):
 * sends the typed e-mail address to the auth backend, which mails a new password. A success is
 * confirmed and returns RESULT_OK; a refusal shows the server's message under the field.
 */
public class PasswordRecoverActivity extends ZenteTixActivity {

    private static final String RECOVER_URL = "https://api.appbackend.example/auth/recoverpwd.php?";

    private ClearableEditText email;
    private TextView message;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_recover_activity, R.id.container);
        onCreateContentView();
        forceBackButton();
        hideProgressDialog();
    }

    @Override
    public void onCreateContentView() {
        email = (ClearableEditText) findViewById(R.id.etAccount);
        email.setHint(getString(R.string.email_hint));
        // A stored address is filled in so the user can submit without typing it.
        String known = mAppPreference.getString("user_email");
        if (Utils.isNotEmpty(known)) {
            email.setText(known);
        }
        message = (TextView) findViewById(R.id.error_message);
        message.setVisibility(View.GONE);
        CustomButton send = (CustomButton) findViewById(R.id.btnSubmit);
        send.setBackgroundStateColors("reserve", true, true);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is trimmed so that surrounding spaces neither fail validation nor
                // reach the server.
                recover(email.getText().trim());
            }
        });
    }

    private void recover(String address) {
        // The previous refusal is hidden before each new attempt, so an old message never stays
        // next to a new result.
        message.setVisibility(View.GONE);
        // An invalid address ends here with an error on the field, and nothing is sent.
        if (!EmailUtils.isValidAddress(address)) {
            email.setError(R.string.recovery_text_not_valid);
            return;
        }
        // Without a connection the Wi-Fi alert is shown and no request is made.
        if (!haveNetConnection()) {
            showAlertBoxForWIFI();
            return;
        }
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("email", address));
        params.add(new BasicNameValuePair("appid", getString(R.string.user_id)));
        // ccode is only the language part of the locale, for example "de" for a German locale.
        params.add(new BasicNameValuePair("ccode", LocaleUtils.getInstance().getLocale(this).getLanguage()));
        // A one-element array, because the anonymous work operation cannot assign a local
        // variable. It writes the parsed reply into this slot, and the post operation reads it
        // from there.
        final HashMap<String, String>[] answer = new HashMap[1];
        showProgressDialogWithArgs(getString(R.string.recover_password), getString(R.string.data_sending_text));
        new TaskBuilder().addWorkOperation(new TaskBuilder.WorkOperation() {
            @Override
            public void doWork() {
                HTTPResponse response = new HTTPConnection().doPost(RECOVER_URL, params);
                // A response without an input stream leaves answer[0] null, which onAnswer treats
                // as a failure.
                if (response.getInputStream() != null) {
                    answer[0] = (HashMap<String, String>) JSONParser.getInstance().parse(response.getInputStream(), HashMap.class);
                }
            }
        }).addPostOperation(new TaskBuilder.PostOperation() {
            @Override
            public void doWork() {
                // The progress dialog is hidden before the answer is handled, on success and
                // failure alike.
                hideProgressDialog();
                onAnswer(answer[0]);
            }
        }).build().run();
    }

    private void onAnswer(HashMap<String, ?> answer) {
        Object code = answer != null ? answer.get("code") : null;
        Logger.onChannel(Channel.DEBUG, "# password recovery answer code : " + code);
        // String.valueOf with startsWith accepts the code as a number or as text. 200 and "200"
        // match, and so does a Double 200.0 printed as "200.0"; 404 or a missing code goes to the
        // error branch.
        if (code != null && String.valueOf(code).startsWith("200")) {
            new AlertDialog.Builder(this).setMessage(R.string.recovery_text_success)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    }).show();
        } else {
            Object text = answer != null ? answer.get("message") : null;
            // The server's message is shown when present; a missing answer or message shows the
            // default error text.
            message.setText(text != null ? text.toString() : getString(R.string.recovery_text_error));
            message.setVisibility(View.VISIBLE);
        }
    }
}
