/*
 * Checks equals on phone fields. An editable field is not equal to a plain one built from
 * identical values, in either direction, while two plain fields with identical values are equal.
 * On the editable field, changing label2, or restoring label2 and changing the default flag,
 * breaks equality with a freshly built editable field.
 */
package com.jaltatia.clientservices.contact.fields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditableContactPhoneFieldTest {

    @Test
    public void equalityNeedsTheSameClassAndValues() {
        EditableContactPhoneField edited = new EditableContactPhoneField(null, null, "1", "a", "b", "c", null,
                false, true);
        ContactPhoneField plain = new ContactPhoneField(null, null, "1", "a", "b", "c", null, false, true);
        assertNotEquals(edited, plain);
        assertNotEquals(plain, edited);
        assertEquals(plain, new ContactPhoneField(null, null, "1", "a", "b", "c", null, false, true));
        edited.setLabel2("other");
        assertNotEquals(new EditableContactPhoneField(null, null, "1", "a", "b", "c", null, false, true), edited);
        edited.setLabel2("b");
        edited.setDefault(false);
        assertNotEquals(new EditableContactPhoneField(null, null, "1", "a", "b", "c", null, false, true), edited);
    }
}
