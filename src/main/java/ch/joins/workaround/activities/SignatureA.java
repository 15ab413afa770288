/*
 * Signature screen: the user draws on a SignaturePad and picks a black or theme pen color; on
 * save, the drawing is converted with ImageUtils.convert and posted as form data to the stored
 * SignageURL. actionSave converts and clears the pad, shows a non-cancelable progress dialog and
 * calls uploadDataOnServer, which dismisses the dialog on each path: empty URL, response or error.
 * The request carries the API key and the "type" and "id" extras of the starting Intent. A JSON
 * response that parses shows its "msg" text and closes the screen.
 */
package ch.joins.workaround.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import ch.joins.workaround.AppController;
import ch.joins.workaround.R;
import ch.joins.workaround.support.ImageUtils;
import ch.joins.workaround.support.Preference;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.github.gcacace.signaturepad.views.SignaturePad;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Show Signage / Signature
 */
public class SignatureA extends Activity {
    public static final String TAG = MainActivity.class.getSimpleName();
    SignaturePad signatureView;
    Button btnTheme, btnBlack;

    ProgressDialog dialog;
    /**
     * Holds the converted drawing from actionSave until getParams reads it; it stays empty until
     * the first save.
     */
    String base64Img = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signage);

        // Created once and reused for every upload.
        dialog = new ProgressDialog(this);

        setInitialValues();
    }

    private void setInitialValues() {
        TextView tvTitle = findViewById(R.id.tvTitle);
        signatureView = findViewById(R.id.signature_view);

        btnTheme = findViewById(R.id.btnThemeHigh);
        btnBlack = findViewById(R.id.btnBlackHigh);

        tvTitle.setText(R.string.signage);

        ImageButton ivCustomLeft = findViewById(R.id.ivCustomLeft);
        ivCustomLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    public void actionSave(View v) {
        // The bitmap is converted before clear() because clearing discards the drawing; if the
        // upload then fails, the pad stays empty while base64Img keeps the last conversion.
        Bitmap bitmap = signatureView.getSignatureBitmap();
        base64Img = ImageUtils.convert(bitmap);
        signatureView.clear();

        // The dialog cannot be cancelled, so the user waits until one of the upload paths
        // dismisses it.
        dialog.show();
        dialog.setMessage("Uploading...");
        dialog.setCancelable(false);
        uploadDataOnServer();
    }

    public void actionCancel(View v) {
        signatureView.clear();
    }

    public void actionBlackColor(View v) {
        // The button left visible shows which pen color is active.
        btnTheme.setVisibility(View.INVISIBLE);
        btnBlack.setVisibility(View.VISIBLE);

        signatureView.setPenColor(Color.BLACK);
    }

    public void actionThemeColor(View v) {
        btnTheme.setVisibility(View.VISIBLE);
        btnBlack.setVisibility(View.INVISIBLE);

        signatureView.setPenColor(getResources().getColor(R.color.colorPrimary));
    }

    public void uploadDataOnServer() {

        Preference pref = Preference.getInstance(this);
        String url =  pref.getString("SignageURL");

        // Empty URL: no request is sent, the dialog closes and the screen stays open.
        if(url.length()<=0)
        {
            dialog.dismiss();
        }
        else {

            // Volley calls both listeners on the main thread, so they can show toasts and dismiss
            // the dialog directly.
            StringRequest sr = new StringRequest(Request.Method.POST,url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d(TAG, response);

                    try {
                        // The screen closes only after "msg" is read; malformed JSON or a missing
                        // key prints the exception and keeps the screen open.
                        JSONObject obj = new JSONObject(response);
                        Toast.makeText(SignatureA.this, obj.getString("msg"), Toast.LENGTH_LONG).show();
                        SignatureA.this.finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs whether or not parsing succeeded.
                        dialog.dismiss();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d(TAG, "Error: " + error.getMessage());
                    Log.d(TAG, error.getMessage()+","+error.toString());

                    dialog.dismiss();
                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();

                    params.put("apikey", pref.getString("APIKey"));
                    params.put("setSignature", "1");
                    // "type" and "id" come from the Intent that started this screen.
                    params.put("type",getIntent().getStringExtra("type"));
                    params.put("id",getIntent().getStringExtra("id"));
                    params.put("signature",base64Img);

                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    // Declares the same form encoding that getParams produces.
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    return headers;
                }
            };

            // Queued on the shared AppController queue; the result arrives later in one of the
            // listeners above.
            AppController.getInstance().addToRequestQueue(sr);
        }
    }
}
