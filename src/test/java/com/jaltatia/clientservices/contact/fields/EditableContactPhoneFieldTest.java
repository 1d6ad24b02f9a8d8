package com.jaltatia.clientservices.contact.fields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditableContactPhoneFieldTest {

    @Test
    public void settersFillTheFieldThatEqualsAndPrints() {
        EditableContactPhoneField edited = new EditableContactPhoneField();
        edited.setPhoneNumber("+15550100");
        edited.setLabel1("work");
        edited.setLabel2("desk");
        edited.setCategory("office");
        edited.setType(null);
        edited.setSpeedDialEnabled(true);
        edited.setDefault(true);
        EditableContactPhoneField built = new EditableContactPhoneField(null, null, "+15550100", "work", "desk",
                "office", null, true, true);
        assertEquals(built, edited);
        assertEquals(built.hashCode(), edited.hashCode());
        assertEquals("EditableContactPhoneField{ContactPhoneField{source=null, modifyCapability=null,"
                + " phoneNumber=+15550100, label1=work, label2=desk, category=office, type=null,"
                + " speedDial=true, default=true}}", edited.toString());
    }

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
