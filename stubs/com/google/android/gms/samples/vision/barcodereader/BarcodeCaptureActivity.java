/*
 * Stand-in for the Mobile Vision sample's BarcodeCaptureActivity (a sample class, not a library;
 * this build has no camera scanner). A small screen where the code's text is typed or pasted:
 * OK returns it the way the sample does, result CommonStatusCodes.SUCCESS with a Barcode in the
 * "Barcode" extra; Back returns no data. The AutoFocus/UseFlash extras are accepted and unused.
 */
package com.google.android.gms.samples.vision.barcodereader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

public final class BarcodeCaptureActivity extends Activity {

    public static final String AutoFocus = "AutoFocus";
    public static final String UseFlash = "UseFlash";
    public static final String BarcodeObject = "Barcode";

    private EditText codeField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        codeField = new EditText(this);
        codeField.setId(android.R.id.edit);
        codeField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        codeField.setSingleLine(true);
        root.addView(codeField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        Button okButton = new Button(this);
        okButton.setId(android.R.id.button1);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnCode(codeField.getText().toString().trim());
            }
        });
        root.addView(okButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private void returnCode(String value) {
        if (value.length() == 0) {
            return;
        }
        Intent data = new Intent();
        // Every entered code is reported as QR_CODE, whatever symbol it came from, whereas the
        // sample's scanner reports the format it actually read.
        data.putExtra(BarcodeObject, new Barcode(Barcode.QR_CODE, value));
        setResult(CommonStatusCodes.SUCCESS, data);
        finish();
    }
}
