/*
 * Collects a signature with no gratuity step and passes the bitmap to the hosting
 * SignatureActivity's saveSignature. The agree button is enabled only while the pad holds a
 * signature; clearing it disables agree and restores the "sign here" hint. Close and the terms
 * note forward to the activity, and every action does nothing when the host is a different
 * activity.
 */
package com.calreren.driverphase2.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.ui.activities.SignatureActivity;

public class SignatureFragment extends Fragment {

  private SignaturePad signaturePad;
  private Button agreeButton;
  private EditText hintInput;
  private Button clearButton;
  private ImageButton closeButton;
  private TextView signatureNote;

  public static SignatureFragment newInstance(Bundle args) {
    SignatureFragment fragment = new SignatureFragment();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Reads nothing from the arguments bundle set by newInstance.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.signature_fragment, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    signaturePad = (SignaturePad) view.findViewById(R.id.signature_pad);
    agreeButton = (Button) view.findViewById(R.id.agree_btn);
    // Stays disabled until the pad's onSigned callback fires.
    agreeButton.setEnabled(false);
    agreeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (getActivity() instanceof SignatureActivity) {
          ((SignatureActivity) getActivity()).saveSignature(signaturePad.getSignatureBitmap());
        }
      }
    });
    // This field is used only to show the "sign here" hint over the pad.
    hintInput = (EditText) view.findViewById(R.id.fake_input);

    signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
      @Override
      public void onStartSigning() {
        // Event triggered when the pad is touched
      }

      @Override
      public void onSigned() {
        agreeButton.setEnabled(true);
        hintInput.setHint("");
      }

      @Override
      public void onClear() {
        agreeButton.setEnabled(false);
        hintInput.setHint(getString(R.string.sign_here));
      }
    });

    clearButton = (Button) view.findViewById(R.id.clear_btn);
    clearButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Clearing the pad fires onClear, which disables agree and restores the hint.
        signaturePad.clear();
      }
    });

    closeButton = (ImageButton) view.findViewById(R.id.close_btn);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (getActivity() instanceof SignatureActivity) {
          ((SignatureActivity) getActivity()).closeActivity();
        }
      }
    });

    // signature note
    signatureNote = (TextView) view.findViewById(R.id.signature_note);
    // The note text is parsed as HTML; tapping it asks the activity to show the trip terms.
    signatureNote.setText(Html.fromHtml(getString(R.string.sign_note)));
    signatureNote.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (getActivity() instanceof  SignatureActivity) {
          ((SignatureActivity) getActivity()).showTripTerms();
        }
      }
    });
  }
}
