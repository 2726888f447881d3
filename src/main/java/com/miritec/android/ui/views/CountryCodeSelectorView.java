package com.miritec.android.ui.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.miritec.android.models.gson.CountryCodeAdapter;
import com.miritec.android.models.gson.CountryCodeAdapter.CountryCodeSelectedListener;
import com.miritec.android.models.gson.CountryCodeAdapter.CountryCodeSet;
import com.miritec.android.R;
import com.miritec.android.ui.EditTextBackEvent;
import com.miritec.android.ui.EditTextImeBackListener;
import com.miritec.android.utils.DisplayUtils;
import com.miritec.android.utils.LocaleRegionUtils;
import com.miritec.android.utils.PhoneNumberTextWatcher;

/**
 * Goal:
 * The country code selector view consists of two EditText views.
 * EditText #1 shows the region and country code.
 * EditText #2 is the phone number entry box.
 *
 * The PhoneNumberTextWatcher works on the second edit text view.
 */
public class CountryCodeSelectorView extends LinearLayout
    implements CountryCodeSelectedListener
{
    /**
     * Holds a country-code field and a phone-number field. The layout's first child must be a
     * LinearLayout whose children 0 and 1 are those two EditTexts. mCurrentSelection stays null
     * until a non-empty region with a positive code is set, and the getters that read it throw
     * until then.
     */
    private final Context mContext;
    private EditText mPhoneNumberEditText; // 2nd-half of this view
    private EditText mCountryCodeTextView; // 1st-half of this view

    // This class will format the number to the correct format.
    private PhoneNumberTextWatcher mTextWatcher;
    // A user can select from the country code selector, so keep track of
    // what was selected.
    private CountryCodeSet mCurrentSelection;

    // IME action label for the phone number field.
    private String mActionlabel;

    Dialog mCodeChooserDialog;
    private final PhoneNumberUtil mPhoneNumberUtil = PhoneNumberUtil.getInstance();

    public CountryCodeSelectorView(Context context)
    {
        super(context);
        mContext = context;
        mCodeChooserDialog = createCountryChooserDialog(new CountryCodeAdapter(mContext, this));
        inflateViews(context, R.layout.view_country_code_selector);
    }

    public CountryCodeSelectorView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        int layoutId;
        // Attribute index 0 is the layout and index 1 is the IME action label. Without a label the
        // phone_doneString text is used.
        TypedArray resources = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.CountryCodeSelectorView, 0, 0);
        // The layout and the IME action label can be set from the attributes
        layoutId = resources.getResourceId(0, R.layout.view_country_code_selector);
        mActionlabel = resources.getString(1);
        if (mActionlabel == null) {
            mActionlabel = getResources().getString(R.string.phone_doneString);
        }
        resources.recycle();

        // Skip the dialog and the views in the layout editor.
        if (isInEditMode() == false) {
            mCodeChooserDialog = createCountryChooserDialog(new CountryCodeAdapter(mContext, this));

            inflateViews(context, layoutId);
        }
    }

    /**
     * Create the country chooser dialog.
     *
     * @param countryCodeAdapter the list of countries, may be null
     */
    private Dialog createCountryChooserDialog(final CountryCodeAdapter countryCodeAdapter) {
        View customPhonesDialogView =
                LayoutInflater.from(mContext).inflate(R.layout.view_country_code_dialog, null, false);
        if (countryCodeAdapter != null) {
            ListView countryChooserListView =
                    (ListView)customPhonesDialogView.findViewById(R.id.phones_dialog_listview);
            countryChooserListView.setAdapter(countryCodeAdapter);
            // Opens the list scrolled to the adapter's selected country.
            countryChooserListView.setSelection(countryCodeAdapter.getSelectedPosition());
        }

        return new AlertDialog.Builder(mContext)
        .setView(customPhonesDialogView)
        .setInverseBackgroundForced(true)
        .create();
    }

    private void inflateViews(Context context, int layoutId) {
        String regionCode;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutId, this, true);
        // The casts throw ClassCastException if a custom layout breaks the child order described
        // for this class.
        LinearLayout mainView = (LinearLayout)getChildAt(0);
        // 1st element in view
        mCountryCodeTextView = (EditText)mainView.getChildAt(0);
        if (isInEditMode() == false) {
            // A tap can both focus and click the field, so both listeners check isShowing() to
            // avoid showing the dialog twice.
            mCountryCodeTextView.setOnClickListener(mOnClickListener);
            mCountryCodeTextView.setOnFocusChangeListener(mFocusChangeListener);
        }
        // 2nd element in view
        mPhoneNumberEditText = (EditText)mainView.getChildAt(1);

        regionCode = LocaleRegionUtils.getRegionCode(context);
        setRegionCode(regionCode);

        if ( !TextUtils.isEmpty(mPhoneNumberEditText.getText())) {
            mTextWatcher.afterTextChanged(mPhoneNumberEditText.getText());
        }

        mPhoneNumberEditText.setImeActionLabel(mActionlabel, mPhoneNumberEditText.getImeActionId());
        // Configuration.KEYBOARD_12KEY has the value 3, the same as InputType.TYPE_CLASS_PHONE,
        // and that phone input type is what this sets.
        mPhoneNumberEditText.setRawInputType(Configuration.KEYBOARD_12KEY);

    }

    /**
     * Set the region code.
     * @param regionCode depends if you live in the US (US), Canada (CA), etc
     * @param countryPhoneCode depends if you live in the US (1), Canada (1), etc
     */
    private void setRegionCodeAndCountryCode(String regionCode, int countryPhoneCode) {
        DisplayUtils.checkUiThread();
        // A rejected call leaves the selection, the watcher and the field text as they were.
        if (TextUtils.isEmpty(regionCode) || (countryPhoneCode <=0)) {
            return;
        }

        // existing to new phone code
        if (mCurrentSelection == null) {
            // Only the region and code change. A previous country name is carried over as is, or
            // left empty when there was none.
            mCurrentSelection = new CountryCodeSet("", regionCode, countryPhoneCode);
        } else {
            mCurrentSelection = new CountryCodeSet(mCurrentSelection.mCountryName, // keep same
                    regionCode, countryPhoneCode);
        }

        // The old watcher is removed first so that only one watcher, for the current region,
        // formats the text.
        mPhoneNumberEditText.removeTextChangedListener(mTextWatcher);
        mTextWatcher = new PhoneNumberTextWatcher(regionCode, mPhoneNumberEditText);
        mPhoneNumberEditText.addTextChangedListener(mTextWatcher);
        // now that we changed the region code, we need to reformat the
        // exiting phone number for the correct format
        mTextWatcher.afterTextChanged(mPhoneNumberEditText.getText());

        // Show the country code also when setRegionCode is called
        // from outside this class
        mCountryCodeTextView.setText(mContext.getString(R.string.phone_country_no_space_code_format,
                regionCode, countryPhoneCode));
    }

    /**
     * Since the country code is the REAL value behind the region code
     * I use this field.
     */
    public int getCountryCode() {
        return mCurrentSelection.mCountryPhoneCode;
    }

    /**
     * This is the country and phone number selected as a CountryCodeSet
     */
    public CountryCodeSet getCurrentSelection() {
        return mCurrentSelection;
    }

    public String getNationalNumberString() {
        return mPhoneNumberEditText.getText().toString();
    }

    /**
     * Parse the entered number for the selected region.
     *
     * @return the parsed number, or null if it can't be parsed
     */
    public PhoneNumber getPhoneNumber() {
        PhoneNumber phone = null;
        try {
            // Needs mCurrentSelection to be set. The number is read against the selected region,
            // and a parse failure becomes a null return.
            phone = mPhoneNumberUtil.parse(
                    mPhoneNumberEditText.getText().toString(),
                    mCurrentSelection.mRegionCode);
        } catch (NumberParseException e) {
            // Do nothing
        }
        return phone;
    }

    /**
     * In the case that the client wants to set his/her own onTouch listener, he
     * can by getting the EditText view and calling setOnTouch().
     *
     * @return Always returns the 2nd EditText used for the phone number.
     */
    public EditText getPhoneNumberEditText() {
        return mPhoneNumberEditText;
    }

    /**
     * @return true if the phone number is valid
     */
    public boolean hasValidPhoneNumber() {
        boolean result = false;
        PhoneNumber phone = getPhoneNumber();
        // Long if statement
        // 1st check the country code matches our view
        // 2nd validate this phone number object
        if ((phone != null) && phone.hasCountryCode() &&
                (phone.getCountryCode() == mCurrentSelection.mCountryPhoneCode)) {
            result = mPhoneNumberUtil.isValidNumber(phone);

        }

        return result;
    }

    /**
     * The country code dialog has selected a country code!
     * Now format the phone number for this country code!
     *
     * Called from CountryCodeAdapter
     */
    @Override
    public void onCountryCodeSelected(CountryCodeSet countryCodeSet) {
        if (mCodeChooserDialog.isShowing()) {
            mCodeChooserDialog.dismiss();
        }

        if ((countryCodeSet == null) || TextUtils.isEmpty(countryCodeSet.mRegionCode)) {
            return;
        }

        // By reference copy the set
        mCurrentSelection = countryCodeSet;

        mCountryCodeTextView.setText(mContext.getString(R.string.phone_country_no_space_code_format,
                countryCodeSet.mRegionCode, countryCodeSet.mCountryPhoneCode));

        // replace the text watcher with one for the new region
        mPhoneNumberEditText.removeTextChangedListener(mTextWatcher);
        mTextWatcher = new PhoneNumberTextWatcher(countryCodeSet.mRegionCode, mPhoneNumberEditText);
        // Only this path calls reset() on the new watcher. setRegionCodeAndCountryCode does not.
        mTextWatcher.reset();
        mPhoneNumberEditText.addTextChangedListener(mTextWatcher);
        mTextWatcher.afterTextChanged(mPhoneNumberEditText.getText());

        // Taking focus off the country field means that focusing it again fires
        // mFocusChangeListener and reopens the dialog.
        mPhoneNumberEditText.requestFocus();
    }

    /**
     * This passes the Drawable to both EditText views.
      * @param background
     */
    @Override
    public void setBackground(Drawable background) {
        // Either field can still be null here. Anything the superclass constructor calls runs
        // before the fields are assigned, and in the layout editor the fields are never inflated.
        if (mPhoneNumberEditText != null) {
            mPhoneNumberEditText.setBackground(background);
        }
        if (mCountryCodeTextView != null) {
            mCountryCodeTextView.setBackground(background);
        }
    }

    /**
     * This passes the background resource to both EditText views.
      * @param resid
     */
    @Override
    public void setBackgroundResource(int resid) {
        if (mPhoneNumberEditText != null) {
            mPhoneNumberEditText.setBackgroundResource(resid);
        }
        if (mCountryCodeTextView != null) {
            mCountryCodeTextView.setBackgroundResource(resid);
        }
    }

    /**
     * Set the country code.
     * @param countryCode
     */
    public void setCountryCode(int countryCode) {
        // If no region matches the code, or countryCode is not positive, nothing
        // changes.
        String regionCode = mPhoneNumberUtil.getRegionCodeForCountryCode(countryCode);
        setRegionCodeAndCountryCode(regionCode, countryCode);
    }

    public void setNationalNumber(String nationalNumber) {
        DisplayUtils.checkUiThread();
        if (TextUtils.isEmpty(nationalNumber) == false) {

            mPhoneNumberEditText.setText(nationalNumber);
        }
    }

    /**
     * The consumer of this View may want to respond to the back-button events
     * @param listener
     */
    public void setOnEditTextImeBackListener(final EditTextImeBackListener listener) {
        if (mPhoneNumberEditText instanceof EditTextBackEvent) {
            ((EditTextBackEvent) mPhoneNumberEditText).setOnEditTextImeBackListener(listener);
        }
        if (mCountryCodeTextView instanceof EditTextBackEvent) {
            ((EditTextBackEvent) mCountryCodeTextView).setOnEditTextImeBackListener(listener);
        }
    }

    /**
     * In the case that the client wants to set his/her own editor action listener, he
     * can by using this method below.  It is set on the phone number EditText view.
     * @param l
     */
    public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
        mPhoneNumberEditText.setOnEditorActionListener(l);
    }

    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        mPhoneNumberEditText.setOnFocusChangeListener(listener);
    }

    /**
     * Show the phone number in the UI correctly
     *
     * @param phoneNumber ignored unless it is a valid number.
     */
    public void setPhoneNumber(PhoneNumber phoneNumber) {
        DisplayUtils.checkUiThread();
        // A number that is not valid changes nothing at all.
        if ((phoneNumber == null) || (mPhoneNumberUtil.isValidNumber(phoneNumber) == false)) {
            return;
        }

        // The country code is set before the national number. That way setText reaches the new
        // region's watcher, and the number is formatted for that region.
        if (phoneNumber.hasCountryCode()) {
            setCountryCode(phoneNumber.getCountryCode());
        }

        if (phoneNumber.hasNationalNumber() == true) {
            String nationalNumber = mPhoneNumberUtil.getNationalSignificantNumber(phoneNumber);
            setNationalNumber(nationalNumber);
        }
    }

    /**
     * Set the region code.
     * @param regionCode the region code, in any case
     */
    public void setRegionCode(String regionCode) {
        // regionCode must not be null. Both the lookup and the stored selection use upper case, so
        // "us" becomes "US".
        int countryPhoneCode = mPhoneNumberUtil.getCountryCodeForRegion(regionCode.toUpperCase());
        setRegionCodeAndCountryCode(regionCode.toUpperCase(), countryPhoneCode);
    }

    /**
     * Handle when the country code or region code text view is clicked.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCodeChooserDialog.isShowing() == false) {
                mCodeChooserDialog.show();
            }
        }
    };

    /**
     * Handle when the country code or region code text view is focused.
     */
    private final View.OnFocusChangeListener mFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus && (mCodeChooserDialog.isShowing() == false)) {
                mCodeChooserDialog.show();
            }
        }
    };

}
