/*
 * Holds one phone number of a contact with its labels, category, type and flags, and compares,
 * hashes and prints it by all nine values. The fields are protected and the no-argument
 * constructor leaves them unset, so a subclass can fill them in. The full constructor is
 * package-private.
 */
package com.jaltatia.clientservices.contact.fields;

import com.jaltatia.clientservices.common.Capability;
import com.jaltatia.clientservices.contact.ContactProviderSourceType;

import java.util.Objects;

/**
 * A phone number field of a contact.
 */
public class ContactPhoneField {
    /**
     * Static and fixed to this class, so toString on a subclass still prints ContactPhoneField.
     */
    private static final String TAG = ContactPhoneField.class.getSimpleName();

    protected ContactProviderSourceType mContactProviderSourceType;
    protected Capability mModifyCapability;
    protected String mPhoneNumber;
    protected String mLabel1;
    protected String mLabel2;
    protected String mCategory;
    protected ContactPhoneNumberType mType;
    protected boolean mIsSpeedDialEnabled;
    protected boolean mIsDefault;

    /**
     * Leaves every value unset: null, or false for the flags.
     */
    protected ContactPhoneField() {}

    ContactPhoneField(ContactProviderSourceType contactProviderSourceType,
            Capability modifyCapability,
            String phoneNumber,
            String label1,
            String label2,
            String category,
            ContactPhoneNumberType type,
            boolean isSpeedDialEnabled,
            boolean isDefault) {
        this.mContactProviderSourceType = contactProviderSourceType;
        this.mModifyCapability = modifyCapability;
        this.mPhoneNumber = phoneNumber;
        this.mLabel1 = label1;
        this.mLabel2 = label2;
        this.mCategory = category;
        this.mType = type;
        this.mIsSpeedDialEnabled = isSpeedDialEnabled;
        this.mIsDefault = isDefault;
    }

    /**
     * Equal when of the same class with the same values, so a field never equals an editable one.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Comparing getClass rather than using instanceof keeps equals symmetric between this
        // class and a subclass: each rejects the other even when the values are equal.
        if (obj == null || getClass() != obj.getClass()) return false;
        ContactPhoneField other = (ContactPhoneField) obj;
        // Enums compare with ==, the rest with Objects.equals, so a null value matches only null.
        // The capability compares by its own equals.
        return mContactProviderSourceType == other.mContactProviderSourceType
                && Objects.equals(mModifyCapability, other.mModifyCapability)
                && Objects.equals(mPhoneNumber, other.mPhoneNumber)
                && Objects.equals(mLabel1, other.mLabel1)
                && Objects.equals(mLabel2, other.mLabel2)
                && Objects.equals(mCategory, other.mCategory)
                && mType == other.mType
                && mIsSpeedDialEnabled == other.mIsSpeedDialEnabled
                && mIsDefault == other.mIsDefault;
    }

    @Override
    public int hashCode() {
        // Uses the same nine values as equals, so equal fields hash alike. A value added to one
        // must be added to the other, or equal objects could land in different hash buckets.
        return Objects.hash(mContactProviderSourceType, mModifyCapability, mPhoneNumber, mLabel1, mLabel2,
                mCategory, mType, mIsSpeedDialEnabled, mIsDefault);
    }

    @Override
    public String toString() {
        return TAG + "{source=" + mContactProviderSourceType + ", modifyCapability=" + mModifyCapability
                + ", phoneNumber=" + mPhoneNumber + ", label1=" + mLabel1 + ", label2=" + mLabel2
                + ", category=" + mCategory + ", type=" + mType + ", speedDial=" + mIsSpeedDialEnabled
                + ", default=" + mIsDefault + "}";
    }
}
