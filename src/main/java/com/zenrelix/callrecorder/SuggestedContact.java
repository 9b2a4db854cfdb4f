package com.zenrelix.callrecorder;

/**
 * A recently picked contact, kept by SelectContactActivity as Gson JSON.
 */
public class SuggestedContact {
    private String name;
    private String number;
    private String contactId;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getContactId() { return contactId; }
    public void setContactId(String contactId) { this.contactId = contactId; }

    /** The image-loader key: ContactPhotoLoader reads a contact id as the photo's address. */
    public String getPhotoUri() { return contactId; }
}
