/*
 * Activity shown over the main activity as a splash or notice screen, bound to the shared
 * TBillConnection taken from CustomApp. It registers itself on the connection, then lets
 * dialogActivityMode choose the content: mode 1 keeps the three message views, other modes hide
 * them, and mode 2 also opens an error alert at once. Pressing back finishes the main activity,
 * releases the connection and closes this activity. showAlertDialog builds a non-cancelable alert
 * with a custom title and message sized from the main activity's font fields.
 */
package ua.cyvetra.sweet.maxnet_ott;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

public class LoginDialogActivity extends Activity {

    private TBillConnection billConnection;

    private AutoCompleteTextView loginInput = null;
    private AutoCompleteTextView passwordInput = null;
    private Button enterButton = null;
    CustomApp customApp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        customApp = (CustomApp)getApplicationContext();
        billConnection = customApp.getBillConnection();
        // Registered before anything else so the connection can reach this activity.
        billConnection.loginDialogActivity = this;

        setContentView(R.layout.splash_dialog_activity);
        if (billConnection.dialogActivityMode != 1)
        {
            findViewById(R.id.message1id).setVisibility(View.GONE);
            findViewById(R.id.message2id).setVisibility(View.GONE);
            findViewById(R.id.message3id).setVisibility(View.GONE);
        }

        // The list-load error alert opens during onCreate, on top of the splash layout.
        if (billConnection.dialogActivityMode == 2)
            showAlertDialog(getString(R.string.oshibkazagruzkispiskashort));


    }

    @Override
    public void onBackPressed()
    {
        billConnection.mainActivity.finish();
        // Release runs inside try/catch so that this activity still finishes even if Release
        // throws. A later getBillConnection then builds a new connection.
        try
        {
            customApp.Release();
        }
        catch (Exception ignored) {}

        LoginDialogActivity.this.finish();
    }

    /**
     * Needs billConnection.mainActivity to be set, because the font size fields are read from it.
     */
    public void showAlertDialog (String string)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginDialogActivity.this);
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(inflater == null)
            return;

        final View view1 = inflater.inflate(R.layout.alert_general_title, null);
        final View view2 = inflater.inflate(R.layout.alert_general, null);


        ((TextView) view1.findViewById(R.id.title)).setTextSize(COMPLEX_UNIT_PX, billConnection.mainActivity.fontsize_17);
        ((TextView) view2.findViewById(R.id.message)).setTextSize(COMPLEX_UNIT_PX, billConnection.mainActivity.fontsize_15);


        ((TextView) view1.findViewById(R.id.title)).setText(R.string.alertstring);
        ((TextView) view2.findViewById(R.id.message)).setText(string);

        // Larger sizes for fontSize 1. This reads through leftDrawer, so leftDrawer must already
        // be set on the connection.
        if (billConnection.leftDrawer.activity.fontSize == 1)
        {
            ((TextView) view1.findViewById(R.id.title)).setTextSize(COMPLEX_UNIT_PX, billConnection.mainActivity.fontsize_26);
            ((TextView) view2.findViewById(R.id.message)).setTextSize(COMPLEX_UNIT_PX, billConnection.mainActivity.fontsize_24);
        }


        builder.setCustomTitle(view1);
        builder.setView(view2);
        // With cancelable false, back and outside taps do not close the alert; only the OK button
        // does.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.окstr1, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();

        // getButton is called after show because the dialog's buttons only exist once it has been
        // shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.color.itemselectedleftlight);
    }

}
