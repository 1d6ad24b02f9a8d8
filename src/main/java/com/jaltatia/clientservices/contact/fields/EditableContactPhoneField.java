package com.jaltatia.clientservices.contact.fields;

import com.jaltatia.clientservices.common.Capability;
import com.jaltatia.clientservices.contact.ContactProviderSourceType;

/**
 * Editable phone field.
 */
public class EditableContactPhoneField extends ContactPhoneField {
    private static final String TAG = EditableContactPhoneField.class.getSimpleName();

    /**
     * Leaves every value as the no-argument ContactPhoneField constructor sets it; the setters
     * below fill them in.
     */
    public EditableContactPhoneField() {}

    /**
     * Constructs a field with all its values set.
     */
    EditableContactPhoneField(ContactProviderSourceType contactProviderSourceType,
            Capability modifyCapability,
            String phoneNumber,
            String label1,
            String label2,
            String category,
            ContactPhoneNumberType type,
            boolean isSpeedDialEnabled,
            boolean isDefault) {
        // All values are passed to ContactPhoneField unchanged.
        super(contactProviderSourceType,
                modifyCapability,
                phoneNumber,
                label1,
                label2,
                category,
                type,
                isSpeedDialEnabled,
                isDefault);
    }

    /**
     * Set phone number to the field.
     *
     * @param phoneNumber - to set
     */
    public void setPhoneNumber(String phoneNumber) {
        // Setters write the inherited fields directly with no validation, so null or empty values
        // are stored as given.
        this.mPhoneNumber = phoneNumber;
    }

    /**
     * Set first label to the field.
     *
     * @param label1 - to set
     */
    public void setLabel1(String label1) {
        this.mLabel1 = label1;
    }

    /**
     * Set second label to the field.
     *
     * @param label2 - to set
     */
    public void setLabel2(String label2) {
        this.mLabel2 = label2;
    }

    /**
     * Set category to the field.
     *
     * @param category - to set
     */
    public void setCategory(String category) {
        this.mCategory = category;
    }

    /**
     * Set type to the field.
     *
     * @param type - to set
     */
    public void setType(ContactPhoneNumberType type) {
        this.mType = type;
    }

    /**
     * Set is speed dial enabled to the field.
     *
     * @param isSpeedDialEnabled - to set
     */
    public void setSpeedDialEnabled(boolean isSpeedDialEnabled) {
        this.mIsSpeedDialEnabled = isSpeedDialEnabled;
    }

    /**
     * Set is default to the field.
     *
     * @param isDefault - to set
     */
    public void setDefault(boolean isDefault) {
        this.mIsDefault = isDefault;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The other object must also be an EditableContactPhoneField. Only then are the values
        // compared by ContactPhoneField.equals.
        if (!(obj instanceof EditableContactPhoneField)) return false;
        return super.equals(obj);
    }

    @Override
    public String toString() {
        // Wraps the superclass text, e.g. "EditableContactPhoneField{" + super.toString() + "}".
        return TAG + "{"+super.toString()+"}";
    }
}
