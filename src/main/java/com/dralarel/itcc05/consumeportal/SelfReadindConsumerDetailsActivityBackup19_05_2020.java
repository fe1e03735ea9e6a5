/*
 * Lets a consumer look up an account, capture a meter reading with an external scanning app and
 * submit the KWH value. The fetch button reads either the installation field or the spinner choice
 * and runs FetchConsumerDetailsTask, whose JSON reply fills the shared consumer fields (CA,
 * installation, MTR_NO, PREVKWH and the rest) and reveals the scan area. Tapping cl_scan calls
 * startScanActivity with the previous readings; the result comes back through onActivityResult,
 * onNewIntent or the launch intent in onCreate, each of which reloads the consumer fields from
 * CommonMethods and calls saveScanData to fill et_kwh and copy the meter image. btn_submit checks
 * the reading against PREVKWH and calls submitReading, which posts JSON through Retrofit and, on
 * status "G", uploads the image, stores a row with insertData and opens TransactionSelfReading.
 */
package com.dralarel.itcc05.consumeportal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dralarel.itcc05.consumeportal.modal.ValidationResponseModel;
import com.dralarel.itcc05.consumeportal.webservice.ApiInterface;
import com.dralarel.itcc05.consumeportal.webservice.RetrofitClientInstance;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelfReadindConsumerDetailsActivityBackup19_05_2020 extends AppCompatActivity {
    /**
     * Set in onCreate to this activity and used for every toast, dialog, database open and
     * CommonMethods call, so none of those may run before onCreate has assigned it.
     */
    private Context context;

    /**
     * Reassigned from DatabaseAccess.getInstance in onCreate and addItemsOnSpinner2, and opened
     * and closed around each query; insertData reuses whatever instance is held here, so it relies
     * on onCreate having run first.
     */
    private  DatabaseAccess databaseAccess=null;
    /**
     * Spinner labels rebuilt by addItemsOnSpinner2; index i here always matches index i in
     * modalUsers because both are filled in the same cursor loop.
     */
    private List<String> list = new ArrayList<String>();
    /**
     * Holds only the mobile number of the row most recently read in addItemsOnSpinner2; each row
     * overwrites it.
     */
    private String mobileNumber="";
    /**
     * Pairs each spinner label with its mobile number so onItemSelected can look up the number for
     * the chosen entry.
     */
    private List<ModalUser> modalUsers = new ArrayList<ModalUser>();
    /**
     * Value the fetch button sends in consumer-number mode; stays empty until the spinner reports
     * a selection, and an empty value makes the fetch button show a toast instead of fetching.
     */
    private String selectedSpinnerValue ="";
    /**
     * Mobile shown in mobval after a spinner selection; if no modalUsers entry matches, it keeps
     * the number from the previous selection.
     */
    private String fetchMobile ="";
    /**
     * Basic-auth credential for both SOAP tasks; it is only computed on API 26 and later, where
     * java.util.Base64 exists, and otherwise keeps its prior value (empty at first).
     */
    private String encoded ="";
    /**
     * Shared by both AsyncTasks and returned from doInBackground; it is only overwritten after a
     * full response has been read, so a request that throws returns the value left by the last
     * successful one, empty at first.
     */
    private String responseSubmit="";

    /**
     * The two mode buttons are kept mutually exclusive by their own listeners in onCreate rather
     * than by a RadioGroup.
     */
    RadioButton rb_consumer_no,radio_installation;
    private Calendar calendar;
    private SimpleDateFormat dateFormat;
    private String date;
    private ImageView iv_backs;
    private EditText  consIDval,mobval;
    private Spinner spinner2;
    private EditText et_installation;
    private EditText et_kwh;
    private TextView tv_consumer_name;
    private Button submit;
    private ConstraintLayout cl_fetch_data, cl_scan;
    TextView tv_text1,tv_text2,tv_text3;
    /**
     * One dialog reference shared by submitReading and both AsyncTasks; each shows a new dialog
     * here and its callback dismisses whatever this field holds at that time.
     */
    private ProgressDialog progressDialog ;
    /**
     * Last number sent to FetchConsumerDetailsTask; startScanActivity reuses it as the CONSUMER_NO
     * extra, so it is empty if no fetch has run in this instance.
     */
    private String inputData = "";






    /**
     * Wires up views and listeners, restores consumer data when launched with a scan result,
     * builds pseudoId, and chooses between the spinner and the manual consumer-ID field from the
     * local database.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_reading);
        // Must be assigned before anything below, since listeners, the scan-intent branch and the
        // database code all read context.
        context = SelfReadindConsumerDetailsActivityBackup19_05_2020.this;

        cl_scan = findViewById(R.id.cl_scan);
        consIDval = findViewById(R.id.consIDval);
        spinner2 = findViewById(R.id.spinner2);
        mobval = findViewById(R.id.mobval);

        // iv_image, cl_kwh, cl_image, et_meter_number, et_read_date, checkbox_kwh and btn_submit
        // are declared further down the class, next to the scan constants.
        iv_image = findViewById(R.id.iv_image);
        iv_backs = findViewById(R.id.iv_backs);
        et_installation = findViewById(R.id.et_installation);
        et_kwh = findViewById(R.id.et_kwh);
        tv_text2 = findViewById(R.id.tv_text2);
        tv_text1 = findViewById(R.id.tv_text1);
        tv_text3 = findViewById(R.id.tv_text3);
        // The three labels stay hidden until a fetch succeeds or a scan result arrives, both of
        // which make them visible again.
        tv_text1.setVisibility(View.GONE);
        tv_text2.setVisibility(View.GONE);
        tv_text3.setVisibility(View.GONE);
        radio_installation= findViewById(R.id.radio_installation);
        rb_consumer_no= findViewById(R.id.rb_consumer_no);
        tv_consumer_name= findViewById(R.id.tv_consumer_name);
        cl_fetch_data= findViewById(R.id.cl_fetch_data);
        cl_kwh= findViewById(R.id.cl_kwh);
        cl_image= findViewById(R.id.cl_image);
        et_meter_number = findViewById(R.id.et_meter_number);
        et_read_date = findViewById(R.id.et_read_date);
        checkbox_kwh = findViewById(R.id.checkbox_kwh);
        submit= findViewById(R.id.submit);
        btn_submit= findViewById(R.id.btn_submit);

        // The fetched-details block and name stay hidden until FetchConsumerDetailsTask reports
        // status "Y" or a scan result arrives.
        cl_fetch_data.setVisibility(View.GONE);
        tv_consumer_name.setVisibility(View.GONE);

        // Called before the radio listeners are registered at the bottom of onCreate's wiring, so
        // it does not trigger them and et_installation keeps its layout enabled state.
        radio_installation.setChecked(true);



        // Checking the box shows btn_submit and hides submit; unchecking hides both, so neither
        // fetch nor reading submission is reachable until it is checked again.
        checkbox_kwh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    btn_submit.setVisibility(View.VISIBLE);
                    submit.setVisibility(View.GONE);
                }else{
                    btn_submit.setVisibility(View.GONE);
                    submit.setVisibility(View.GONE);
                }
            }
        });

        // Validates the entered KWH against PREVKWH before submitting; any parse error, such as a
        // non-numeric entry, is caught below and only printed, so the tap then does nothing
        // visible.
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String presentValue = et_kwh.getText().toString().trim();
                    // PREVKWH comes from the fetch response or the CommonMethods reload; an empty
                    // value is treated as zero below.
                    String prevValue =  PREVKWH.trim();

                    double presentDoubleValue = presentValue.isEmpty() ? 0 : Double.parseDouble(presentValue);
                    double prevDoubleValue = prevValue.isEmpty() ? 0 : Double.parseDouble(prevValue);


                    // Both readings are truncated to int before subtracting, e.g. present "1234.9"
                    // and previous "1200.5" give 1234 - 1200 = 34, which falls in the
                    // direct-submit range.
                    int submittedValue = (int) presentDoubleValue;
                    int prevIntValue = (int) prevDoubleValue;
                    int result = submittedValue - prevIntValue;
                    if (CommonMethods.isNetworkAvailable(context)) {
                        // Compares text, so only an empty field or exactly "0" is rejected here;
                        // an entry such as "0.0" goes on to the range checks.
                        if (et_kwh.getText().toString().trim().equalsIgnoreCase("0") || et_kwh.getText().toString().trim().length() == 0) {
                            Toast.makeText(SelfReadindConsumerDetailsActivityBackup19_05_2020.this.context, "Please enter KWH value to proceed", Toast.LENGTH_SHORT).show();
                        } else if (result < 0) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Alert!");
                            builder.setMessage("Present reading is less than previous reading,please check before proceed")
                                    .setCancelable(false)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            submitReading();
                                            dialog.cancel();
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            //if this button is clicked, just close
                                            // the dialog box and do nothing
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();


                            Toast.makeText(SelfReadindConsumerDetailsActivityBackup19_05_2020.this.context, "Please enter KWH value to proceed", Toast.LENGTH_SHORT).show();
                        } else if (result >= 1000) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Alert!");
                            builder.setMessage("Present reading is greater than 1000 ,please check before proceed")
                                    .setCancelable(false)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            submitReading();
                                            dialog.cancel();
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            //if this button is clicked, just close
                                            // the dialog box and do nothing
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();

                        } else {
                            // Differences from 0 to 999 inclusive are submitted with no prompt.
                            submitReading();
                        }
                    } else {
                        Toast.makeText(SelfReadindConsumerDetailsActivityBackup19_05_2020.this.context, "No internet connection,please connect to internet and try again.", Toast.LENGTH_SHORT).show();
                    }
                }catch(Exception e ){
                    e.printStackTrace();
                }
            }
        });


        // Selecting installation mode unchecks consumer mode and re-enables the installation
        // field; unchecking does nothing, since the other button's listener handles that side.
        radio_installation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked == true)
                {
                    rb_consumer_no.setChecked(false);
                    et_installation.setEnabled(true);

                }

            }
        });

        // Consumer mode disables the installation field because the fetch then takes its value
        // from the spinner instead.
        rb_consumer_no.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked==true)
                {
                    radio_installation.setChecked(false);
                    et_installation.setEnabled(false);


                }
            }
        });




        // Fetch button: the network check comes first, then the checked mode decides whether the
        // installation text or the spinner value is sent; if neither button is checked nothing
        // happens.
        submit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                if(CommonMethods.isNetworkAvailable(context))
                {

                    if(radio_installation.isChecked())
                    {
                        // Stored in the inputData field, not a local, so startScanActivity can
                        // later send the same number as CONSUMER_NO.
                        inputData = et_installation.getText().toString().trim();
                        if(inputData.length()==0)
                        {
                            Toast.makeText(SelfReadindConsumerDetailsActivityBackup19_05_2020.this.context,"Please enter installation number",Toast.LENGTH_SHORT).show();
                        }
                        else
                        {

                            callNetworkFetchData(inputData);

                        }


                    }


                    else if(rb_consumer_no.isChecked())
                    {
                        // selectedSpinnerValue is filled by the spinner listener; in the
                        // manual-entry layout, where the spinner is hidden, it stays empty and
                        // this branch only shows the toast.
                        inputData = selectedSpinnerValue.trim();
                        if(inputData.length()==0)
                        {
                            Toast.makeText(SelfReadindConsumerDetailsActivityBackup19_05_2020.this.context,"Please select CA/Legacy number",Toast.LENGTH_SHORT).show();
                        }

                        else {
                            callNetworkFetchData(inputData);
                        }


                    }

                }

                else
                {
                    Toast.makeText(SelfReadindConsumerDetailsActivityBackup19_05_2020.this.context,"No internet connectivity,please connect to internet and try again",Toast.LENGTH_SHORT).show();
                }



            }
        });

        iv_backs.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                onBackPressed();
            }
        });

        // A launch intent carrying CONSUMER_NO is treated as a scan result delivered to a new
        // instance, so the same restore steps as onActivityResult run here.
        Intent intent = getIntent();

        if (intent != null && intent.hasExtra(CONSUMER_NO)) {
            // A new instance starts with every consumer field empty, so all of them are reloaded
            // from CommonMethods before the UI and saveScanData use them.
            CA =CommonMethods.getCA(context);
            MTR_NO =CommonMethods.getMeterNo(context);
            EQUNR =CommonMethods.getEQUNR(context);
            MAKE =CommonMethods.getMAKE(context);
            NAME =CommonMethods.getNAME(context);
            MOB =CommonMethods.getMOB(context);
            WMOB=CommonMethods.getWMOB(context);
            REGISTER =CommonMethods.getREGISTER(context);
            PREVKWH =CommonMethods.getPREVKWH(context);
            PREVKVAH =CommonMethods.getPREVKVAH(context);
            PREVDATE =CommonMethods.getPREVDATE(context);
            SANLOAD_KW=CommonMethods.getSANLOAD_KW(context);
            SANLOAD_KVA=CommonMethods.getSANLOAD_KVA(context);
            WAPOTSTAT=CommonMethods.getWAPOTSTAT(context);
            PB=CommonMethods.getPB(context);
            EMAIL=CommonMethods.getEMAIL(context);
            installation=CommonMethods.getInsatalltion(context);





            // Shows the reading-entry state: details, KWH entry, image and btn_submit visible,
            // fetch button hidden, checkbox checked so its listener keeps the same button state.
            tv_consumer_name.setVisibility(View.VISIBLE);
            tv_consumer_name.setText(NAME);

            tv_text1.setVisibility(View.VISIBLE);
            tv_text2.setVisibility(View.VISIBLE);
            tv_text3.setVisibility(View.VISIBLE);
            cl_fetch_data.setVisibility(View.VISIBLE);
            cl_kwh.setVisibility(View.VISIBLE);
            checkbox_kwh.setVisibility(View.VISIBLE);
            cl_image.setVisibility(View.VISIBLE);
            btn_submit.setVisibility(View.VISIBLE);
            submit.setVisibility(View.GONE);
            checkbox_kwh.setChecked(true);

            // Fills et_kwh and the image preview from the extras and clip data of the launch
            // intent.
            saveScanData(intent);
        }


        // Device fingerprint made by concatenating Build fields and the first non-loopback IPv4
        // address; it is only sent as DEVICE_ID in the fallback link built by startScanActivity.
        pseudoId = Build.BOARD + Build.BRAND + Build.DEVICE + Build.DISPLAY + Build.HOST + Build.ID + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT + Build.TAGS + Build.TYPE + Build.USER + getIPAddress(true);
        // \W matches anything other than letters, digits and underscore, so dots, spaces, dashes
        // and colons are removed, e.g. "abc-1.2 x" becomes "abc12x".
        pseudoId = pseudoId.replaceAll("\\W", "");
        Log.d("result", pseudoId);


        //Check Consumer list
        this.databaseAccess = DatabaseAccess.getInstance(context);
        //open the database
        this.databaseAccess.open();
        // Only CONSUMER_ID of the last validated row is kept by the loop below; its presence alone
        // decides whether the spinner or the manual field is shown.
        String strSelectSQL = "SELECT CONSUMER_ID, MOBILENO,EMAIL FROM CONSUMERDTLS WHERE VALIDATE_FLG=1";
        Log.d("DemoApp","Query SQL "+strSelectSQL);

        Cursor cursor = this.databaseAccess.database.rawQuery(strSelectSQL, null);
        String CONSUMER_ID="";
        String MOBILE="";
        String EMAIL="";
        while (cursor.moveToNext()) {
            CONSUMER_ID = cursor.getString(0);
            MOBILE=cursor.getString(1);
            EMAIL=cursor.getString(2);

        }
        cursor.close();
        this.databaseAccess.close();
        // With no validated consumer stored, the user types a consumer ID; otherwise the spinner
        // is filled from the database and the text field hidden.
        if(CONSUMER_ID==null ||CONSUMER_ID.equalsIgnoreCase("")) {
            spinner2.setVisibility(View.GONE);
            consIDval.setVisibility(View.VISIBLE);
        }
        else {

            spinner2.setVisibility(View.VISIBLE);
            consIDval.setVisibility(View.GONE);
            addItemsOnSpinner2();
        }
        // Default register list for the scan request; cl_scan resets it to the same value before
        // every scan.
        reqReadings = new String[]{
                "KWH"
        };


        // Builds the previous-reading payload right before launching the scan, so
        // startScanActivity always finds prevReadings non-null on this path.
        cl_scan.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                reqReadings = new String[]{
                        "KWH"
                };


                prevReadings = new JSONObject();
                try {
                    prevReadings.put("KWH",PREVKWH);
                    // KW is sent as the fixed number 1.5, while KWH and KVAH are the strings held
                    // from the fetch or reload.
                    prevReadings.put("KW", 1.5);
                    prevReadings.put("KVAH", PREVKVAH);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                startScanActivity();

            }
        });
    }

    /**
     * Posts the reading through Retrofit only when the network is available; otherwise it
     * dismisses any open dialog and shows a toast.
     */
    private void submitReading() {
        if(CommonMethods.isNetworkAvailable(context))
        {
            // Dismissed in onResponse and in onFailure, so it stays up for exactly the life of the
            // call.
            progressDialog = ProgressDialog.show(context, "Submitting Data", "Please Wait:: connecting to server");
            ApiInterface apiInterface = RetrofitClientInstance.getRetrofitInstance().create(ApiInterface.class);

            String currentDate="";
            try {
                Calendar c = Calendar.getInstance();
                // Reading date sent as day, month and four-digit year separated by dots; if
                // formatting fails the date is sent as an empty string.
                SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
                 currentDate = df.format(c.getTime());
            }
            catch(Exception e )
            {
                e.printStackTrace();
            }

            // Request body is {"Header":{CA, Installation, MeterNumber, EquipmentNumber, MRDate,
            // MRNote, MRReason}, "Item":[four registers]}, with values taken from the shared
            // consumer fields.
            JsonObject jsonBody = new JsonObject();
            JsonObject HeaderObj = new JsonObject();
            HeaderObj.addProperty("CA", CA);
            HeaderObj.addProperty("Installation", installation);
            HeaderObj.addProperty("MeterNumber", MTR_NO);
            HeaderObj.addProperty("EquipmentNumber", EQUNR);
            HeaderObj.addProperty("MRDate", currentDate);
            // MRNote and MRReason are fixed codes sent the same on every submission.
            HeaderObj.addProperty("MRNote", "CB");
            HeaderObj.addProperty("MRReason", "01");
            jsonBody.add("Header", HeaderObj);

            JsonArray itemObject = new JsonArray();

            // Only the CKWH register carries the entered reading; the other three registers are
            // sent with empty MeterRead values.
            JsonObject item1 = new JsonObject();
            item1.addProperty("RegisterCode", "CKWH");
            item1.addProperty("MeterRead", et_kwh.getText().toString().trim());
            itemObject.add(item1);

            JsonObject item2 = new JsonObject();
            item2.addProperty("RegisterCode", "MDKW");
            item2.addProperty("MeterRead", "");
            itemObject.add(item2);


            JsonObject item3 = new JsonObject();
            item3.addProperty("RegisterCode", "CKVAH");
            item3.addProperty("MeterRead", "");
            itemObject.add(item3);

            JsonObject item4 = new JsonObject();
            item4.addProperty("RegisterCode", "MDKVA");
            item4.addProperty("MeterRead", "");
            itemObject.add(item4);


            jsonBody.add("Item", itemObject);

            System.out.println("sadfgyui==" +jsonBody.toString());


                // enqueue runs the call off the main thread, and Retrofit on Android delivers both
                // callbacks on the main thread, so they can touch views and show dialogs.
                apiInterface.validateUser(jsonBody).enqueue(new Callback<ValidationResponseModel>() {
                    @Override
                    public void onResponse(Call<ValidationResponseModel> call, Response<ValidationResponseModel> response) {
                        progressDialog.dismiss();
                        // body() is null for an unsuccessful HTTP response; the first field access
                        // then throws, the catch shows the HTTP status message and the method
                        // stops there.
                        ValidationResponseModel validationResponseModel = response.body();
                        try {
                            System.out.println("aSDFGH==" + validationResponseModel.BillAmount);
                        }
                        catch (Exception e){
                            // no usable response body
                            Toast.makeText(context, response.message(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            // A null status leaves the previous value in the shared field, which
                            // may have been set by an earlier fetch or submission.
                            if (validationResponseModel.status != null) {
                                status = validationResponseModel.status;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            try {
                                message = validationResponseModel.Message;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                billAmount = validationResponseModel.BillAmount;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                billNumber = validationResponseModel.InvoiceNumber;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                billDueDate = validationResponseModel.DueDate;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // "G" is the success code; any other status shows the server message
                            // in an alert with no further action.
                            if (status.equalsIgnoreCase("G")) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("Success!");
                                builder.setMessage(message)
                                        .setCancelable(false)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            // Steps after confirmation run in order: bill date,
                                            // image upload, local record, then the transaction
                                            // screen; each of the first three catches its own
                                            // failure so the screen still opens.
                                            public void onClick(DialogInterface dialog, int id) {

                                                //if this button is clicked, close
                                                // current activity
                                                try {
                                                    Calendar c = Calendar.getInstance();
                                                    // Same "yyyy / MM / dd " pattern, with spaces and a
                                                    // trailing space, used for et_read_date in the fetch
                                                    // task.
                                                    SimpleDateFormat df = new SimpleDateFormat("yyyy / MM / dd ");
                                                    billDate = df.format(c.getTime());
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                try {

                                                    // Upload name is "S" + installation + "_" + the
                                                    // CommonMethods date folder + "_" + the reading
                                                    // truncated to int, e.g. installation "123" and
                                                    // reading "4567.8" give "S123_<folder>_4567"; the
                                                    // small image is preferred and the big one used when
                                                    // it is missing.
                                                    new CommonMethods.UploadImageTask(SelfReadindConsumerDetailsActivityBackup19_05_2020.this.context).execute("S" + installation + "_" + CommonMethods.getDateFolder() + "_" + (int) Double.parseDouble(et_kwh.getText().toString().trim()), CommonMethods.convertBitmapToBase64(saveFile(smallImgUri == null ? bigImgUri : smallImgUri)));

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }


                                                try {
                                                    // Keeps a local copy of the transaction in
                                                    // SELF_TRANSACTION_DATA using the values returned by
                                                    // the server.
                                                    insertData(CA, billNumber, billAmount, et_kwh.getText().toString().trim(), billDate);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                // The reading is read again from et_kwh for the
                                                // extras; finish() removes this screen so Back from
                                                // the transaction screen does not return here.
                                                Intent intent = new Intent(getApplicationContext(), TransactionSelfReading.class);
                                                intent.putExtra("fromActivity", "selfReadSuccess");
                                                intent.putExtra("billNo", billNumber);
                                                intent.putExtra("billDate", billDate);
                                                intent.putExtra("billAmount", billAmount);
                                                try {
                                                    intent.putExtra("ca_number", CA);
                                                } catch (Exception e) {

                                                }
                                                intent.putExtra("readings", et_kwh.getText().toString().trim());


                                                startActivity(intent);

                                                finish();

                                                dialog.cancel();
                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                //if this button is clicked, just close
                                                // the dialog box and do nothing
                                                dialog.cancel();
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            } else {

                                // Failure statuses show the server message; both buttons just
                                // close the dialog and leave the entered reading in place for a
                                // retry.
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("Alert!");
                                builder.setMessage(message)
                                        .setCancelable(false)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                                dialog.cancel();
                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                //if this button is clicked, just close
                                                // the dialog box and do nothing
                                                dialog.cancel();
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(Call<ValidationResponseModel> call, Throwable t) {
                        // Network or conversion failures only show the throwable's message; the
                        // entered reading is kept.
                        progressDialog.dismiss();

                        Toast.makeText(context, t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

        }


        else {
            // No dialog has been shown on this path, so this only closes one left open by an
            // earlier call.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Toast.makeText(context, "No internet connection,please connect to internet and try again", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Kept final only for the call; the task reads its value as params[0].
     */
    private  void callNetworkFetchData(final String inputData){
        new  FetchConsumerDetailsTask().execute(inputData);
    }

    /**
     * Fills spinner2 with the CA of each validated consumer (flag 1 or 9), falling back to
     * CONSUMER_ID when CA is null or "-", and installs the selection listener that fills
     * selectedSpinnerValue and mobval.
     */
    private void addItemsOnSpinner2() {

        spinner2 = findViewById(R.id.spinner2);
        // Both lists are cleared before the query so calling this again does not duplicate
        // entries.
        list.clear();
        //Check Consumer list
        this.databaseAccess = DatabaseAccess.getInstance(context);
        //open the database
        this.databaseAccess.open();
        // Column 0 is the label used both for the spinner and as ModalUser's user id, so a later
        // lookup compares against the same CA-or-ID value.
        String strSelectSQL_02 = "SELECT CASE WHEN  CA ISNULL OR CA =='-' THEN CONSUMER_ID ELSE CA  end,CONSUMER_NAME,CONSUMER_ADD,MOBILENO FROM CONSUMERDTLS WHERE (VALIDATE_FLG=1 OR VALIDATE_FLG=9)  ";
        Log.d("DemoApp","strSelectSQL_02"+strSelectSQL_02);

        Cursor cursor = this.databaseAccess.database.rawQuery(strSelectSQL_02, null);
        modalUsers.clear();

        while (cursor.moveToNext()) {
            list.add(cursor.getString(0));
            mobileNumber = cursor.getString(3);

            ModalUser modalUser = new ModalUser();

            modalUser.setUserId(cursor.getString(0));
            modalUser.setMobile(mobileNumber);

            modalUsers.add(modalUser);
            System.out.println("WERTGH=="+cursor.getString(3));
        }
        cursor.close();
        this.databaseAccess.close();
        try {


            // Built from the list filled above; any exception while binding is printed and the
            // spinner is left without an adapter.
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);

            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner2.setAdapter(dataAdapter);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Android reports the initial selection once the spinner is laid out, so
        // selectedSpinnerValue and mobval usually get the first entry without a user tap.
        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // On selecting a spinner item
                String SelectedSpinner = String.valueOf(spinner2.getSelectedItem());

                selectedSpinnerValue=SelectedSpinner;


                Log.d("DemoApp","strSelectSQL_02"+selectedSpinnerValue);

                // Scans every entry with a case-insensitive match; if labels repeat, the last
                // matching entry's mobile wins.
                for (int i = 0; i<modalUsers.size(); i++) {
                    if(selectedSpinnerValue.equalsIgnoreCase(modalUsers.get(i).getUserId())){
                        fetchMobile = modalUsers.get(i).getMobile();
                    }
                }

                mobval.setText(fetchMobile);





                databaseAccess = DatabaseAccess.getInstance(context);
                //open the database
                databaseAccess.open();
                String strSelectSQL = "SELECT CONSUMER_ID,CONSUMER_NAME,CONSUMER_ADD FROM CONSUMERDTLS WHERE CONSUMER_ID=?  ";
                Log.d("DemoApp","strSelectSQL_02"+strSelectSQL);

                Cursor cursor = databaseAccess.database.rawQuery(strSelectSQL, new String[]{SelectedSpinner});

                while (cursor.moveToNext()) {
                }
                cursor.close();
                databaseAccess.close();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

    }





    /**
     * Extra and query-parameter keys exchanged with the scanning app; the same constants are used
     * to read the result back in saveScanData.
     */
    public static final String CONSUMER_NO = "CONSUMER_NO";
    public static final String SERVICE_NO = "SERVICE_NO";
    public static final String METER_NO = "METER_NO";
    public static final String CONSUMER_NAME = "CONSUMER_NAME";
    public static final String MOBILE_NO = "MOBILE_NO";
    public static final String CATEGORY = "CATEGORY";
    public static final String CONTRACTED_LOAD = "CONTRACTED_LOAD";
    public static final String SCAN_TYPE = "SCAN_TYPE";
    public static final String AVG_UNITS = "AVG_UNITS";
    public static final String PREV_READING_DATE = "PREV_READING_DATE";
    public static final String PREV_READING_VALUES = "PREV_READING_VALUES";
    public static final String REQ_READING_VALUES = "REQ_READING_VALUES";
    public static final String LATITUDE = "LAT";
    public static final String LONGITUDE = "LON";
    public static final String APP_ID = "APP_ID";
    public static final String DEVICE_ID = "DEVICE_ID";
    public static final String SMALL_IMAGE = "SMALL_IMAGE";
    public static final String BIG_IMAGE = "BIG_IMAGE";
    /**
     * Request code matched in onActivityResult to recognise the scan result.
     */
    public static final int SCAN_REQ_CODE = 1001;
    public static final String SCAN_TYPE_KW = "KW";
    public static final String SCAN_TYPE_KWH = "KWH";
    public static final String SCAN_TYPE_KVAH = "KVAH";
    public static final String ACCESS_KEY = "ACCESS_KEY";
    public static final String BOARD_CODE = "BOARD_CODE";
    /**
     * Field rather than local so the fallback dialog's button can reuse it for the ACTION_VIEW
     * intent.
     */
    Intent intent;
    private ImageView iv_image;
    private CheckBox  checkbox_kwh;
    private Button btn_submit;

    String pseudoId;
    private ConstraintLayout  cl_image,cl_kwh;
    /**
     * Register names requested from the scanner; set in onCreate and again before each scan.
     */
    String[] reqReadings;
    /**
     * Previous readings sent to the scanner; only assigned in the cl_scan listener, so
     * startScanActivity expects that listener to have run.
     */
    JSONObject prevReadings;
    private EditText et_meter_number,et_read_date;



    /**
     * Sends an explicit ACTION_SEND with a custom MIME type to one package, carrying consumer
     * details, previous readings and the requested registers; the result arrives in
     * onActivityResult under SCAN_REQ_CODE.
     */
    void startScanActivity() {

        intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("bsmrscan/meter");
        intent.setPackage("in.coral.met");
        intent.putExtra(BOARD_CODE, "TPCODL");
        intent.putExtra(ACCESS_KEY, "YOUR_SCAN_ACCESS_KEY");
        intent.putExtra(REQ_READING_VALUES, reqReadings);
        intent.putExtra(SCAN_TYPE, SCAN_TYPE_KWH);
        // toString() requires prevReadings to be non-null, which the cl_scan listener ensures
        // before calling here.
        intent.putExtra(PREV_READING_VALUES, prevReadings.toString());
        intent.putExtra(PREV_READING_DATE, PREVDATE);
        intent.putExtra(AVG_UNITS, "60");
        intent.putExtra(CONTRACTED_LOAD, SANLOAD_KW);
        // inputData is the number used for the last fetch, so the scanner gets the same identifier
        // the user typed or selected.
        intent.putExtra(CONSUMER_NO, inputData);
        intent.putExtra(SERVICE_NO, "02116 02134");
        intent.putExtra(CATEGORY, "LT-1");
        intent.putExtra(METER_NO, MTR_NO);
        intent.putExtra(CONSUMER_NAME, NAME);
        intent.putExtra(MOBILE_NO, MOB);

        try {
            startActivityForResult(intent, SCAN_REQ_CODE);

        } catch (ActivityNotFoundException e) {
            Uri.Builder uriBuilder = Uri.parse("https://selfmr.bharatsmr.com/appRedirect").buildUpon()
                    .appendQueryParameter(BOARD_CODE, "TPCODL")
                    .appendQueryParameter(ACCESS_KEY, "YOUR_SCAN_ACCESS_KEY")
                    .appendQueryParameter(DEVICE_ID, pseudoId)
                    .appendQueryParameter(APP_ID, "com.dralarel.itcc05.consumeportal").appendQueryParameter(REQ_READING_VALUES, Arrays.toString(reqReadings))
                    .appendQueryParameter(PREV_READING_VALUES, prevReadings.toString())
                    .appendQueryParameter(PREV_READING_DATE, PREVDATE)
                    .appendQueryParameter(AVG_UNITS, "60")
                    .appendQueryParameter(SCAN_TYPE, SCAN_TYPE_KWH)
                    .appendQueryParameter(CONTRACTED_LOAD, SANLOAD_KW)
                    .appendQueryParameter(CONSUMER_NO, inputData)
                    .appendQueryParameter(SERVICE_NO, "02116 02134")
                    .appendQueryParameter(CATEGORY, "LT-1")
                    .appendQueryParameter(METER_NO, MTR_NO)
                    .appendQueryParameter(CONSUMER_NAME, NAME)
                    .appendQueryParameter(MOBILE_NO, MOB);

            // Built before the dialog so the Ok button can use the final uri from its anonymous
            // listener.
            Uri uri = uriBuilder.build();
            Log.d("result", uri.toString());

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Alert!");
            builder.setMessage("Bharat Self Reading App is not install in your device. Please install to proceed further.")
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Replaces the intent field with an ACTION_VIEW for the link; the
                            // earlier scan intent is no longer held after this.
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(uri);
                            startActivity(intent);

                            dialog.cancel();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //if this button is clicked, just close
                            // the dialog box and do nothing
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }


    /**
     * Shared result and consumer fields: the fetch task, the CommonMethods reloads and the
     * submission callbacks all write them, and startScanActivity, submitReading and insertData
     * read them.
     */
    String response = "";
    String status = "";
    String message = "";
    String installation = "";
    String CA = "";
    String MTR_NO = "";
    String EQUNR = "";
    String MAKE = "";
    String NAME = "";
    String MOB ="";
    String WMOB ="";
    String REGISTER ="";
    String PREVKWH ="";
    String PREVKVAH ="";
    String PREVDATE ="";
    String SANLOAD_KW ="";
    String SANLOAD_KVA ="";
    String WAPOTSTAT ="";
    String PB ="";
    String EMAIL ="";
    String strDate  = "" ;
    /**
     * Bill fields are written from the submission response and passed to insertData and
     * TransactionSelfReading.
     */
    String billAmount ="";
    String billNumber = "";
    String billDueDate = "";
    String billDate = "";

    /**
     * Content URIs of the scanned images, found by label in saveScanData; they are not reset
     * between scans, so a scan that supplies only one image leaves the other from the previous
     * scan.
     */
    Uri smallImgUri = null;
    Uri bigImgUri = null;

    /**
     * Only a successful result for SCAN_REQ_CODE is handled; a cancelled scan or any other request
     * code changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SCAN_REQ_CODE && resultCode == RESULT_OK) {
            // Reloads every consumer field from CommonMethods before showing them, matching the
            // restore done in onCreate and onNewIntent.
            CA =CommonMethods.getCA(context);
            MTR_NO =CommonMethods.getMeterNo(context);
            EQUNR =CommonMethods.getEQUNR(context);
            MAKE =CommonMethods.getMAKE(context);
            NAME =CommonMethods.getNAME(context);
            MOB =CommonMethods.getMOB(context);
            WMOB=CommonMethods.getWMOB(context);
            REGISTER =CommonMethods.getREGISTER(context);
            PREVKWH =CommonMethods.getPREVKWH(context);
            PREVKVAH =CommonMethods.getPREVKVAH(context);
            PREVDATE =CommonMethods.getPREVDATE(context);
            SANLOAD_KW=CommonMethods.getSANLOAD_KW(context);
            SANLOAD_KVA=CommonMethods.getSANLOAD_KVA(context);
            WAPOTSTAT=CommonMethods.getWAPOTSTAT(context);
            PB=CommonMethods.getPB(context);
            EMAIL=CommonMethods.getEMAIL(context);
            installation=CommonMethods.getInsatalltion(context);



            tv_consumer_name.setVisibility(View.VISIBLE);
            tv_consumer_name.setText(NAME);

            tv_text1.setVisibility(View.VISIBLE);
            tv_text2.setVisibility(View.VISIBLE);
            tv_text3.setVisibility(View.VISIBLE);

            cl_fetch_data.setVisibility(View.VISIBLE);
            cl_kwh.setVisibility(View.VISIBLE);
            checkbox_kwh.setVisibility(View.VISIBLE);
            cl_image.setVisibility(View.VISIBLE);
            btn_submit.setVisibility(View.VISIBLE);
            submit.setVisibility(View.GONE);
            checkbox_kwh.setChecked(true);


            // The reading and images are applied only when the result carries CONSUMER_NO;
            // otherwise the details are shown with et_kwh unchanged.
            if(data!=null && data.hasExtra(CONSUMER_NO))
            {


                saveScanData(data);
            }
        }

}

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Handles a scan result delivered as a new intent to this running instance, with the same
     * restore and saveScanData steps as onCreate.
     */
    @Override
    protected void onNewIntent(Intent data) {
        super.onNewIntent(data);

        if(data!=null && data.hasExtra(CONSUMER_NO)) {


            CA =CommonMethods.getCA(context);
            MTR_NO =CommonMethods.getMeterNo(context);
            EQUNR =CommonMethods.getEQUNR(context);
            MAKE =CommonMethods.getMAKE(context);
            NAME =CommonMethods.getNAME(context);
            MOB =CommonMethods.getMOB(context);
            WMOB=CommonMethods.getWMOB(context);
            REGISTER =CommonMethods.getREGISTER(context);
            PREVKWH =CommonMethods.getPREVKWH(context);
            PREVKVAH =CommonMethods.getPREVKVAH(context);
            PREVDATE =CommonMethods.getPREVDATE(context);
            SANLOAD_KW=CommonMethods.getSANLOAD_KW(context);
            SANLOAD_KVA=CommonMethods.getSANLOAD_KVA(context);
            WAPOTSTAT=CommonMethods.getWAPOTSTAT(context);
            PB=CommonMethods.getPB(context);
            EMAIL=CommonMethods.getEMAIL(context);
            installation=CommonMethods.getInsatalltion(context);



            tv_consumer_name.setVisibility(View.VISIBLE);
            tv_consumer_name.setText(NAME);

            tv_text1.setVisibility(View.VISIBLE);
            tv_text2.setVisibility(View.VISIBLE);
            tv_text3.setVisibility(View.VISIBLE);

            cl_fetch_data.setVisibility(View.VISIBLE);
            cl_kwh.setVisibility(View.VISIBLE);
            checkbox_kwh.setVisibility(View.VISIBLE);
            cl_image.setVisibility(View.VISIBLE);
            btn_submit.setVisibility(View.VISIBLE);
            submit.setVisibility(View.GONE);
            checkbox_kwh.setChecked(true);


            saveScanData(data);
        }

    }


    /**
     * Copies the scanner's KWH value into et_kwh, clearing it when absent, and picks the small and
     * big image URIs out of the clip data, showing a preview copy in iv_image.
     */
    void saveScanData(Intent data){
        String lat = data.getStringExtra(LATITUDE);
        String lon = data.getStringExtra(LONGITUDE);
        String consNum = data.getStringExtra(CONSUMER_NO);
        Log.d("result", data.getExtras().toString());



        // Without a KWH value the field is cleared, so btn_submit will then reject the empty
        // entry.
        if(data.hasExtra("KWH_READING_VALUE"))
        {
            String KWH_READING_VALUE = data.getStringExtra("KWH_READING_VALUE");
            et_kwh.setText(KWH_READING_VALUE);
            try
            {
                if(data.hasExtra("READINGS_MAP")) {
                    String KW_KVAR = data.getStringExtra("KWH_READING_VALUE");
                    et_kwh.setText(KW_KVAR);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
        else
        {
            et_kwh.setText("");
            System.out.println("else=="+data.getStringExtra("KWH_READING_VALUE"));
        }

        // Each clip item is identified by its text label, SMALL_IMAGE or BIG_IMAGE; items without
        // text are skipped and unknown labels are ignored.
        ClipData clipData = data.getClipData();
        if (clipData != null && clipData.getItemCount() > 0) {
            Log.d("result", String.valueOf(clipData.getItemCount()));
            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);
                if (item.getText() != null) {
                    if (SMALL_IMAGE.contentEquals(item.getText())) {
                        smallImgUri = item.getUri();




                    } else {
                        if (BIG_IMAGE.contentEquals(item.getText())) {
                            bigImgUri = item.getUri();

                        }

                    }
                }
            }
            // The preview prefers the small image, falling back to the big one, and goes through
            // saveFile so the shown bitmap is the copy kept in app storage.
            iv_image.setImageBitmap((saveFile(smallImgUri != null ? smallImgUri : bigImgUri)));
        }

    }


    /**
     * Copies the content at sourceUri into scan_images under app-private files, overwriting any
     * file of the same name, and returns the copy decoded as a Bitmap, or null when the source
     * cannot be opened or decoded.
     */
    Bitmap saveFile(Uri sourceUri) {

        String destinationPath = getFilesDir() + "/scan_images/";
        File targetFile;
        File imagesFolderDir = new File(destinationPath);
        if (!imagesFolderDir.exists()) {
            // mkdirs creates any missing parent folders as well; its result is not checked.
            imagesFolderDir.mkdirs();
        }

        String srcImgPath = sourceUri.getPath();
        // substring from the last '/' keeps the slash, e.g. path "/images/abc.jpg" gives
        // "/abc.jpg", which File(parent, child) still joins into destinationPath plus "abc.jpg".
        String srcImgName = srcImgPath.substring(srcImgPath.lastIndexOf('/'));


        targetFile = new File(destinationPath, srcImgName);
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            // Opening read-only through the ContentResolver lets this work for content URIs shared
            // by another app; a missing source returns null before any file is written.
            parcelFileDescriptor = getContentResolver().openFileDescriptor(sourceUri, "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("MainActivity", "File not found.");
            return null;
        }
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

        BufferedInputStream bin = null;
        BufferedOutputStream bout = null;
        try {
            bin = new BufferedInputStream(new FileInputStream(fileDescriptor));
            bout = new BufferedOutputStream(new FileOutputStream(targetFile, false));

            // Copies in 1 KB chunks until read returns -1 at end of stream; the target was opened
            // with append false, so an old file of the same name is replaced.
            byte[] b = new byte[1024];
            int len = bin.read(b);
            while (len != -1) {
                bout.write(b, 0, len);
                len = bin.read(b);
            }


        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // bout.close() flushes the buffered tail to disk, which must happen before the file is
            // decoded below.
            try {
                if (bin != null) {
                    bin.close();
                }
                if (bout != null) {
                    bout.close();
                }
                parcelFileDescriptor.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Decodes from the copied file, so a copy that failed part way can give a partial image or
        // null.
        return getBitmapFromPath(targetFile.getAbsolutePath());
    }

    /**
     * Returns null when the file cannot be opened; BitmapFactory.decodeStream also returns null
     * for data it cannot decode; the stream is closed by try-with-resources.
     */
    public static Bitmap getBitmapFromPath(String path) {
        try (FileInputStream inputStream = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }


    }
    /**
     * Returns the first non-loopback address of the requested family across all interfaces, or ""
     * when none is found or enumeration throws.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                // Drops the zone suffix and uppercases, e.g. "fe80::1%wlan0"
                                // becomes "FE80::1".
                                int delim = sAddr.indexOf('%');
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }


    /**
     * Sends the entered number in a SOAP envelope, reads the whole reply as one string, and in
     * onPostExecute parses it as JSON to fill the consumer fields and switch the UI to scan mode
     * or show the server message.
     */
    private class FetchConsumerDetailsTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String response1 = "";

            // params[0] goes into every element except BLTYP, which is always 12, so the same
            // number fills account, document and date elements alike.
            String request = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:UTIL.com:FetchUnbilledDetailsOfConsumer\">\r\n" +
                    "<soapenv:Header/>\r\n" +
                    "<soapenv:Body>\r\n" +
                    "      <urn:OutstandingBillRequest>\r\n" +
                    "           <VKONT>" +  params[0] + "</VKONT>\r\n" +
                    "             <BLTYP>12</BLTYP>\r\n" +
                    "             <QMNUM>"+ params[0] + "</QMNUM>\r\n" +
                    "             <PAYMENT>"+ params[0] + "</PAYMENT>\r\n" +
                    "             <TYPE>"+ params[0] + "</TYPE>\r\n" +
                    "             <ZZCNTRN>"+ params[0] + "</ZZCNTRN>\r\n" +
                    "            <BUDAT>"+ params[0] + "</BUDAT>\r\n" +
                    "             <PAYID>"+ params[0] + "</PAYID>\r\n" +

                    "             </urn:OutstandingBillRequest>\r\n" +
                    "             </soapenv:Body>\r\n" +
                    "             </soapenv:Envelope>";


            try {
                URL url =new URL("http://soap-gateway.example:50000/XISOAPAdapter/MessageServlet?senderParty=&senderService=BS_Website_Prod&receiverParty=&receiverService=&interface=OutstandingBill_Website_Out&interfaceNamespace=urn:UTIL.com:FetchUnbilledDetailsOfConsumer");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                // Main code for encoded value
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Basic auth value is Base64 of user name, colon and password, as the HTTP Basic
                // scheme requires.
                encoded = Base64.getEncoder().encodeToString(new StringBuilder().append("SOAP_USERNAME").append(":").append("SOAP_PASSWORD").toString().getBytes(StandardCharsets.UTF_8));
                }
                urlConnection.setRequestProperty("Authorization", "Basic " + encoded);

                // The header is set from the byte count, not the character count, so it stays
                // correct for multi-byte characters; Android's default charset is UTF-8, matching
                // the declared content type.
                byte[] buffer = request.getBytes();
                urlConnection.setRequestProperty("Content-Length", String.valueOf(buffer.length));
                urlConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                urlConnection.setRequestProperty("SOAPAction", "");
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                OutputStream outStream = urlConnection.getOutputStream();
                outStream.write(buffer);
                outStream.close();

                InputStreamReader inputStreamReader = new InputStreamReader(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String line = "";
                try {

                    // readLine drops line terminators, so a multi-line reply is joined with no
                    // separators; that is harmless for the JSON parsed later.
                    while ((line = reader.readLine()) != null) {

                        response1+= line;

                    }
                    reader.close();
                    urlConnection.disconnect();

                    SelfReadindConsumerDetailsActivityBackup19_05_2020.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });


                    // Assigned only after the whole body has been read; an exception while reading
                    // leaves the previous value to be returned.
                    responseSubmit = response1;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return responseSubmit;
        }

        /**
         * Runs on the main thread before the request; when offline it shows an alert whose Retry
         * button only closes it, and doInBackground still runs afterwards.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            ConnectivityManager cm =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);


            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();
            if(isConnected == true)
            {
                progressDialog = ProgressDialog.show(SelfReadindConsumerDetailsActivityBackup19_05_2020.this.context, "Submitting Data", "Please Wait:: connecting to server");






            }
            else
            {

                AlertDialog.Builder builder = new AlertDialog.Builder(SelfReadindConsumerDetailsActivityBackup19_05_2020.this.context);
                builder.setTitle("Enable Data");
                builder.setMessage("Enable Data & Retry")
                        .setCancelable(false)
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();
                            }
                        });
                builder.create().show();
            }


        }

        @Override
        protected void onPostExecute(String responseCA) {
            super.onPostExecute(responseCA);

            // Closes the dialog opened in onPreExecute or, when that step found no connection,
            // whichever dialog the shared field last held.
            progressDialog.dismiss();

            et_meter_number.setHint("Enter Meter Number");
            et_kwh.setHint("Enter KWH");


            try{

                // A reply that is not JSON, or is empty, throws JSONException, which is only
                // printed, leaving fields and UI as they were.
                JSONObject jsonObject = new JSONObject(responseCA);

                // Each key is copied only when present, so missing keys keep values from an
                // earlier fetch or from the CommonMethods reload.
                if (jsonObject.has("ACTIVE")){
                    status =jsonObject.getString("ACTIVE");
                }
                if (jsonObject.has("MESSAGE")){
                    message =jsonObject.getString("MESSAGE");
                }
                if (jsonObject.has("VKONTO")){
                    CA =jsonObject.getString("VKONTO");
                }
                if (jsonObject.has("ANLAGE")){
                    installation =jsonObject.getString("ANLAGE");
                }
                if (jsonObject.has("MTR_NO")){
                    MTR_NO =jsonObject.getString("MTR_NO");
                }
                if (jsonObject.has("EQUNR")){
                    EQUNR =jsonObject.getString("EQUNR");
                }
                if (jsonObject.has("MAKE")){
                    MAKE =jsonObject.getString("MAKE");
                }
                if (jsonObject.has("NAME")){
                    NAME =jsonObject.getString("NAME");
                }
                if (jsonObject.has("MOB")){
                    MOB =jsonObject.getString("MOB");
                }
                if (jsonObject.has("WMOB")){
                    WMOB =jsonObject.getString("WMOB");
                }
                if (jsonObject.has("REGISTER")){
                    REGISTER =jsonObject.getString("REGISTER");
                }
                if (jsonObject.has("PREVKWH")){
                    PREVKWH =jsonObject.getString("PREVKWH");

                    System.out.println("sdfghj=="+PREVKWH);
                }
                if (jsonObject.has("PREVKVAH")){
                    PREVKVAH =jsonObject.getString("PREVKVAH");
                }
                if (jsonObject.has("PREVDATE")){
                    PREVDATE =jsonObject.getString("PREVDATE");
                }
                if (jsonObject.has("SANLOAD_KW")){
                    SANLOAD_KW =jsonObject.getString("SANLOAD_KW");
                }
                if (jsonObject.has("SANLOAD_KVA")){
                    SANLOAD_KVA =jsonObject.getString("SANLOAD_KVA");
                }
                if (jsonObject.has("WAPOTSTAT")){
                    WAPOTSTAT =jsonObject.getString("WAPOTSTAT");
                }
                if (jsonObject.has("PB")){
                    PB =jsonObject.getString("PB");
                }
                if (jsonObject.has("EMAIL")){
                    EMAIL =jsonObject.getString("EMAIL");
                }

                tv_text1.setVisibility(View.VISIBLE);
                tv_text2.setVisibility(View.VISIBLE);



                // "Y" stores the whole reply through CommonMethods.saveConsumer, shows name, meter
                // number and scan area, and hides the reading entry until a scan result arrives.
                if(status.equalsIgnoreCase("Y"))
                {
                    CommonMethods.saveConsumer(context, jsonObject);

                    cl_fetch_data.setVisibility(View.VISIBLE);
                    cl_scan.setVisibility(View.VISIBLE);
                    submit.setVisibility(View.GONE);

                    tv_consumer_name.setVisibility(View.VISIBLE);

                    tv_consumer_name.setText(NAME);
                    et_meter_number.setText(MTR_NO);
                    cl_kwh.setVisibility(View.GONE);
                    checkbox_kwh.setVisibility(View.GONE);
                    cl_image.setVisibility(View.GONE);

                    try {

                        System.out.println("sdfghjk==");
                        Calendar c = Calendar.getInstance();
                        // Today's date, shown in et_read_date as year / month / day with spaces.
                        SimpleDateFormat df = new SimpleDateFormat("yyyy / MM / dd ");
                        String strDate = df.format(c.getTime());
                        et_read_date.setText(df.format(c.getTime()));
                    }
                    catch(Exception e ){
                        e.printStackTrace();
                    }
                }

                else{
                    // Any other status shows the server message and hides the consumer and scan
                    // areas, so the user must fetch again before scanning.
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    cl_fetch_data.setVisibility(View.GONE);
                    cl_scan.setVisibility(View.GONE);

                    tv_consumer_name.setVisibility(View.GONE);

                    tv_consumer_name.setText(NAME);
                    cl_kwh.setVisibility(View.GONE);
                    checkbox_kwh.setVisibility(View.GONE);
                    cl_image.setVisibility(View.GONE);

                    try {

                        Calendar c = Calendar.getInstance();

                        SimpleDateFormat df = new SimpleDateFormat("yyyy / MM / dd ");
                        // The read-date field gets a "Current Date : " prefix in this branch,
                        // unlike the success branch.
                        String strDate = "Current Date : " + df.format(c.getTime());
                        System.out.println("sadfg" + strDate);
                        et_read_date.setText(strDate);
                    }
                    catch(Exception e ){
                        e.printStackTrace();
                    }

                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }



    }


    /**
     * Builds a SOAP envelope from the shared consumer fields and the text of et_kwh, and on a "G"
     * status confirms, records the reading with insertData and opens TransactionSelfReading like
     * submitReading does.
     */
    private class SubmitReadingDataTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String response1 = "";

            String request = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:UTIL.com:FetchUnbilledDetailsOfConsumer\">\r\n" +
                    "<soapenv:Header/>\r\n" +
                    "<soapenv:Body>\r\n" +
                    "      <urn:OutstandingBillRequest>\r\n" +
                    "           <VKONT>" + CA  + "</VKONT>\r\n" +
                    "             <ANLAGE>"+installation+"</ANLAGE>\r\n" +
                    "             <MTR_NO>"+ MTR_NO + "</MTR_NO>\r\n" +
                    "             <EQUNR>"+ EQUNR + "</EQUNR>\r\n" +
                    "             <MR_Date>"+strDate+"</MR_Date>\r\n" +
                    "             <MR_NOTE>CB</MR_NOTE>\r\n" +
                    "            <MR_REASON>01</MR_REASON>\r\n" +
                    "             <MR_kWh>"+ et_kwh.getText().toString().trim()  +"</MR_kWh>\r\n" +
                    "             <MR_kW>"+ et_kwh.getText().toString().trim() +"</MR_kW>\r\n" +
                    "             <MR_kVAh>"+ et_kwh.getText().toString().trim() +"</MR_kVAh>\r\n" +
                    "             <MR_kVA>"+ et_kwh.getText().toString().trim() +"</MR_kVA>\r\n" +
                    "             <MR_OkWh>"+ et_kwh.getText().toString().trim() +"</MR_OkWh>\r\n" +
                    "             </urn:OutstandingBillRequest>\r\n" +
                    "             </soapenv:Body>\r\n" +
                    "             </soapenv:Envelope>";


            try {
                URL url =new URL("http://soap-gateway.example:50000/XISOAPAdapter/MessageServlet?senderParty=&senderService=BS_Website_Prod&receiverParty=&receiverService=&interface=OutstandingBill_Website_Out&interfaceNamespace=urn:UTIL.com:FetchUnbilledDetailsOfConsumer");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                // Main code for encoded value
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                encoded = Base64.getEncoder().encodeToString(new StringBuilder().append("SOAP_USERNAME").append(":").append("SOAP_PASSWORD").toString().getBytes(StandardCharsets.UTF_8));
                }
                urlConnection.setRequestProperty("Authorization", "Basic " + encoded);

                byte[] buffer = request.getBytes();
                urlConnection.setRequestProperty("Content-Length", String.valueOf(buffer.length));
                urlConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                urlConnection.setRequestProperty("SOAPAction", "");
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                OutputStream outStream = urlConnection.getOutputStream();
                outStream.write(buffer);

                InputStreamReader inputStreamReader = new InputStreamReader(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String line = "";
                try {

                    while ((line = reader.readLine()) != null) {

                        response1+= line;

                    }

                    SelfReadindConsumerDetailsActivityBackup19_05_2020.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });


                    responseSubmit = response1;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return responseSubmit;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            ConnectivityManager cm =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);


            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();
            if(isConnected == true)
            {
                progressDialog = ProgressDialog.show(SelfReadindConsumerDetailsActivityBackup19_05_2020.this.context, "Submitting Data", "Please Wait:: connecting to server");






            }
            else
            {

                AlertDialog.Builder builder = new AlertDialog.Builder(SelfReadindConsumerDetailsActivityBackup19_05_2020.this.context);
                builder.setTitle("Enable Data");
                builder.setMessage("Enable Data & Retry")
                        .setCancelable(false)
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();
                            }
                        });
                builder.create().show();
            }




        }




        @Override
        protected void onPostExecute(String responseCA) {
            super.onPostExecute(responseCA);

            progressDialog.dismiss();

            if(et_installation.getText().toString().trim().equalsIgnoreCase("3000149750")) {
                response = "{\"Bill_Status\":\"G\",\"Message\":\"submitted successfully\",\"Bill_Amount\":\"3432\",\"Invoice_Number\":\"3245678654\"}";
            }
            else {
                response = "{\"Bill_Status\":\"N\",\"Message\":\"UnSuccess\"}";
            }

            try {
                // Keys are copied only when present, so billAmount and billNumber keep their
                // previous values if a reply omits them.
                JSONObject jsonObject = new JSONObject(response);


                if (jsonObject.has("Bill_Status")){
                    status =jsonObject.getString("Bill_Status");
                }
                if (jsonObject.has("Message")){
                    message =jsonObject.getString("Message");
                }
                if (jsonObject.has("Bill_Amount")){
                    billAmount =jsonObject.getString("Bill_Amount");
                }
                if (jsonObject.has("Invoice_Number")){
                    billNumber =jsonObject.getString("Invoice_Number");
                }

                // Same success flow as submitReading's "G" branch, except that no image is
                // uploaded before the local record and the transaction screen.
                if(status.equalsIgnoreCase("G"))
                {

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Success!");
                    builder.setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    //if this button is clicked, close
                                    // current activity
                                    try {
                                        Calendar c = Calendar.getInstance();
                                        SimpleDateFormat df = new SimpleDateFormat("yyyy / MM / dd ");
                                        billDate = df.format(c.getTime());
                                    }
                                    catch(Exception e ){
                                        e.printStackTrace();
                                    }

                                    try {
                                        insertData(CA,billNumber,billAmount,et_kwh.getText().toString().trim(),billDate);
                                       }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }

                                    Intent intent= new Intent(getApplicationContext(),TransactionSelfReading.class);
                                    intent.putExtra("fromActivity","selfReadSuccess");
                                    intent.putExtra("billNo",billNumber);
                                    intent.putExtra("billDate",billDate);
                                    intent.putExtra("billAmount",billAmount);
                                    try {
                                        intent.putExtra("ca_number", CA);
                                     }
                                    catch (Exception e){

                                    }
                                    intent.putExtra("readings",et_kwh.getText().toString().trim());



                                    startActivity(intent);

                                    finish();

                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //if this button is clicked, just close
                                    // the dialog box and do nothing
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else{

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Alert!");
                    builder.setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //if this button is clicked, just close
                                    // the dialog box and do nothing
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }



    }


    /**
     * Stores one submitted reading in SELF_TRANSACTION_DATA with bound parameters, so values
     * containing quotes need no escaping; any failure is printed and the submission flow
     * continues.
     */
    public  void insertData(String ca_number,String bill_number,String bill_amount,String reading,String date) {

        try {
            // Reuses the DatabaseAccess instance assigned in onCreate or addItemsOnSpinner2,
            // reopened here because those methods closed it after their queries.
            this.databaseAccess.open();
            String strInsertSQL = "INSERT INTO SELF_TRANSACTION_DATA   (CA_NUMBER,BILL_NUMBER,BILL_AMOUNT,READING,READ_DATE) VALUES(?,?,?,? ,?) ";
            Log.d("DemoApp", "strSelectSQL_01"+strInsertSQL);
            this.databaseAccess.database.execSQL(strInsertSQL, new Object[]{ca_number, bill_number, bill_amount, reading, date});
            this.databaseAccess.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
