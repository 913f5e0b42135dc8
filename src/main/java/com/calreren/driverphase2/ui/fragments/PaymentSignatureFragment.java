/*
 * Collects a customer signature and, at closeout, a gratuity that is added to the amount to
 * charge, then hands the signature and tip to the hosting PaymentSignatureActivity. onCreate reads
 * the trip, payment request and closeout flag from the arguments, onViewCreated wires the views
 * and listeners, and onActivityCreated decides whether the gratuity controls appear and sets the
 * starting total. Every gratuity path (preset percent, custom amount from a dialog, cancelling
 * that dialog) ends in applyTip, which updates tipAmount and the shown total. The agree button,
 * enabled only while the pad holds a signature, sends the bitmap with the current tipAmount.
 */
package com.calreren.driverphase2.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.calreren.driverphase2.Const;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.models.PaymentProcessRequest;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.ui.activities.BaseActionBarActivity;
import com.calreren.driverphase2.ui.activities.PaymentSignatureActivity;
import com.calreren.driverphase2.utils.PriceTextWatcher;
import com.calreren.driverphase2.utils.StringHelper;
import com.calreren.driverphase2.utils.TripHelper;

public class PaymentSignatureFragment extends Fragment {

  private SignaturePad signaturePad;
  private Button agreeButton;
  private EditText hintInput;
  private Button clearButton;
  private ImageButton closeButton;
  private TextView signatureNote;

  // values for Totals
  private View gratuityHolder;
  private Button noGratButton;
  private Button grat15Button;
  private Button grat20Button;
  private Button grat25Button;
  private Button otherGratButton;
  private TextView totalPriceView;
  private TextView tipLabelView;
  private TextView tipValueView;

  private TripSummary trip;
  private PaymentProcessRequest paymentRequest;

  /**
   * When false, or when the trip is one of the excluded types checked in onActivityCreated, the
   * gratuity controls stay hidden and tipAmount stays 0.
   */
  private boolean closeout;
  /**
   * Last accepted tip; it is what the agree button reports, and it keeps its previous value when
   * applyTip rejects a tip as too large.
   */
  private double tipAmount;
  /**
   * AmountToCharge plus tipAmount, used only for the displayed total.
   */
  private double totalAmount;
  /**
   * Kept so that an earlier "other" dialog is dismissed before a new one opens, and again in
   * onDestroy.
   */
  private MaterialDialog otherGratDialog;


  public static PaymentSignatureFragment newInstance(Bundle args) {
    PaymentSignatureFragment fragment = new PaymentSignatureFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Expects the bundle from newInstance with serializable "trip" and "payment" entries; a
    // missing "closeout" key reads as false.
    trip = (TripSummary) getArguments().getSerializable("trip");
    paymentRequest = (PaymentProcessRequest) getArguments().getSerializable("payment");
    closeout = getArguments().getBoolean("closeout");
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.payment_signature_fragment, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    signaturePad = (SignaturePad) view.findViewById(R.id.signature_pad);
    agreeButton = (Button) view.findViewById(R.id.agree_btn);
    // Stays disabled until the pad reports a signature through onSigned.
    agreeButton.setEnabled(false);
    agreeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Outside a PaymentSignatureActivity the click does nothing; tipAmount is whatever
        // applyTip last accepted.
        if (getActivity() instanceof PaymentSignatureActivity) {
          ((PaymentSignatureActivity) getActivity()).saveSignature(signaturePad.getSignatureBitmap(), tipAmount);
        }
      }
    });
    hintInput = (EditText) view.findViewById(R.id.fake_input);
    signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
      @Override
      public void onStartSigning() {
      }

      @Override
      public void onSigned() {
        // The "sign here" hint is hidden while the pad holds ink.
        agreeButton.setEnabled(true);
        hintInput.setHint("");
      }

      @Override
      public void onClear() {
        // Runs when the pad is cleared, including through the clear button, so agree is disabled
        // again and the prompt returns.
        agreeButton.setEnabled(false);
        hintInput.setHint(getString(R.string.sign_here));
      }
    });

    clearButton = (Button) view.findViewById(R.id.clear_btn);
    clearButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        signaturePad.clear();
      }
    });

    closeButton = (ImageButton) view.findViewById(R.id.close_btn);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (getActivity() instanceof PaymentSignatureActivity) {
          ((PaymentSignatureActivity) getActivity()).closeActivity();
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
        if (getActivity() instanceof  PaymentSignatureActivity) {
          ((PaymentSignatureActivity) getActivity()).showTripTerms();
        }
      }
    });

    // totals
    totalPriceView = (TextView) view.findViewById(R.id.total_price);
    tipLabelView = (TextView) view.findViewById(R.id.tip_label);
    tipValueView = (TextView) view.findViewById(R.id.tip_value);

    // grat buttons
    gratuityHolder = view.findViewById(R.id.gratuity_holder);
    noGratButton = (Button) view.findViewById(R.id.grat_no);
    noGratButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        applyGratuityPercent(0);
      }
    });
    grat15Button = (Button) view.findViewById(R.id.grat_15);
    grat15Button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        applyGratuityPercent(15);
      }
    });
    grat20Button = (Button) view.findViewById(R.id.grat_20);
    grat20Button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        applyGratuityPercent(20);
      }
    });
    grat25Button = (Button) view.findViewById(R.id.grat_25);
    grat25Button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        applyGratuityPercent(25);
      }
    });

    otherGratButton = (Button) view.findViewById(R.id.grat_other);
    otherGratButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Highlights only the "other" button and leaves the label alone until a value is entered.
        selectGratuityButton(-1);

        // Only one custom-gratuity dialog is shown at a time.
        if (otherGratDialog != null) {
          otherGratDialog.dismiss();
        }

        otherGratDialog = new MaterialDialog.Builder(getActivity())
                .content(R.string.other_gratuity)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .input(getString(R.string.other_gratuity_hint), null, new MaterialDialog.InputCallback() {
                  @Override
                  public void onInput(MaterialDialog dialog, CharSequence input) {
                    // An empty field (the price formatting also empties a lone ".") means no
                    // gratuity, as cancelling does.
                    if (input != null && input.toString().matches(".*[0-9].*")) {
                      // Dollar signs and commas are stripped before parsing, so "$1,234.5" becomes
                      // 1234.5, which is then rounded by TripHelper.roundUpPrice before applyTip
                      // checks it.
                      double number = Double.parseDouble(input.toString().replaceAll("[$,]",""));
                      applyTip(TripHelper.roundUpPrice(number));
                      // A custom amount is not tied to a percentage, so the plain gratuity label
                      // is used.
                      updateGratuityLabel(true);
                    } else {
                      applyGratuityPercent(0);
                    }
                  }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                  @Override
                  public void onClick(MaterialDialog dialog, DialogAction which) {
                    // cancel() fires the cancel listener below, so this button and the back key
                    // share one reset path.
                    dialog.cancel();
                  }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling the dialog (back or its Cancel button) falls back to no gratuity,
                    // resetting the tip to 0 and reselecting the "no" button.
                    applyGratuityPercent(0);
                  }
                })
                .showListener(new DialogInterface.OnShowListener() {
                  @Override
                  public void onShow(DialogInterface dialogInterface) {
                    try {
                      // Forces the soft keyboard open when the dialog appears; any failure here,
                      // such as getActivity() returning null, is only printed.
                      InputMethodManager imh = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                      imh.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    } catch (Exception e) {
                      e.printStackTrace();
                    }
                  }
                })
                .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .build();

        if (otherGratDialog.getInputEditText() != null) {
          // The watcher is built for its effect on the input field and the instance isn't kept.
          new PriceTextWatcher(otherGratDialog.getInputEditText());
        }

        otherGratDialog.show();
      }
    });
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Gratuity is offered only at closeout and only when none of TripHelper's isGlTrip, isLATrip,
    // isDATrip or isDEBCTrip checks match; otherwise tipAmount keeps its default of 0.
    if(!closeout || TripHelper.isGlTrip(trip) || TripHelper.isLATrip(trip) || TripHelper.isDATrip(trip)
            || TripHelper.isDEBCTrip(trip)) {
      tipLabelView.setVisibility(View.GONE);
      tipValueView.setVisibility(View.GONE);
      gratuityHolder.setVisibility(View.GONE);
    } else {
      tipLabelView.setText(getString(R.string.payment_gratuity_label));
      tipValueView.setVisibility(View.VISIBLE);
      tipLabelView.setVisibility(View.VISIBLE);
      gratuityHolder.setVisibility(View.VISIBLE);

      // Starts with no gratuity, which selects the "no" button and resets the label.
      applyGratuityPercent(0);
    }

    // In both branches the shown total starts at the base AmountToCharge.
    totalPriceView.setText(StringHelper.formatPrice(paymentRequest.AmountToCharge, true));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (otherGratDialog != null) {
      // Keeps the custom-gratuity dialog from outliving the fragment.
      otherGratDialog.dismiss();
    }
  }

  private void applyGratuityPercent(int percent) {
    selectGratuityButton(percent);
    // The percentage applies to trip.TotalCharge, not AmountToCharge; e.g. TotalCharge 80 at 15
    // gives 80 * 0.15 = 12.0. Multiplying by 1.0 forces floating division, since 15 / 100 in
    // integers is 0.
    double tip = trip.TotalCharge * (percent * 1.0 / 100);
    applyTip(TripHelper.roundUpPrice(tip));
  }

  private void selectGratuityButton(int percent) {
    // All five buttons are cleared first; a percent other than 0, 15, 20, 25 or -1 leaves none
    // selected and the label unchanged.
    noGratButton.setSelected(false);
    grat15Button.setSelected(false);
    grat20Button.setSelected(false);
    grat25Button.setSelected(false);
    otherGratButton.setSelected(false);

    switch (percent) {
      case 0:
        noGratButton.setSelected(true);
        updateGratuityLabel(true);
        break;
      case 15:
        grat15Button.setSelected(true);
        updateGratuityLabel(false);
        break;
      case 20:
        grat20Button.setSelected(true);
        updateGratuityLabel(false);
        break;
      case 25:
        grat25Button.setSelected(true);
        updateGratuityLabel(false);
        break;
      case -1:
        otherGratButton.setSelected(true);
        // label updated after user inputs other value
        break;
    }
  }

  private void updateGratuityLabel(boolean noGratuity) {
    // When a percentage is chosen and TotalCharge differs from TripTotalBalance (exact double
    // comparison), the label names the TotalCharge amount the percentage is based on.
    if (trip.TotalCharge != trip.TripTotalBalance && !noGratuity) {
      String totalChargeStr = StringHelper.formatPrice(trip.TotalCharge, true);
      tipLabelView.setText(String.format(getString(R.string.payment_gratuity_label_alt), totalChargeStr));
    } else {
      tipLabelView.setText(getString(R.string.payment_gratuity_label));
    }
  }

  private void applyTip(double tip) {
    // Tips above three times TotalCharge are refused: with TotalCharge 50, 150 is accepted but
    // 150.01 shows tip_too_large and leaves tip and total as they were. The alert appears only
    // when the host is a BaseActionBarActivity.
    if(tip > trip.TotalCharge * 3) {
      if (getActivity() instanceof BaseActionBarActivity) {
        ((BaseActionBarActivity) getActivity()).showAlertDialog(getString(R.string.tip_too_large));
      }
      return;
    }

    tipAmount = tip;
    totalAmount = paymentRequest.AmountToCharge + tipAmount;
    totalPriceView.setText(StringHelper.formatPrice(totalAmount, true));
    // A zero tip shows no tip text.
    tipValueView.setText(tipAmount > 0 ? String.format(getString(R.string.tip_include), StringHelper.formatPrice(tipAmount, true)) : "");

    // Logged only when Const.DEBUG is set; both values printed are the same accepted tip.
    if (Const.DEBUG) {
      Log.i("DriverAnywhere", "GRAT VAL " + tip + " ADD " + tipAmount);
    }
  }
}
