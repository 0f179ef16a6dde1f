/*
 * Bean for a person record whose fields are JavaFX string properties, for UI binding. The no-arg
 * constructor leaves every property null until its setter runs, and setters replace the property
 * object rather than its value. getName builds a display name from the last and first names.
 */
package com.cytenia.sgkms.model;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Actor {

    /**
     * Package-private fields; each getter returns null before its setter has been called.
     */
    StringProperty type;
    StringProperty id;
    StringProperty fname;
    StringProperty lname;
    StringProperty email;
    StringProperty phone;
    StringProperty created;
    StringProperty rotated;
    StringProperty revoked;
    StringProperty responsible;
    StringProperty status;

    public Actor() {
    }

    public StringProperty getType() {
        return type;
    }

    public void setType(StringProperty type) {
        this.type = type;
    }

    public StringProperty getId() {
        return id;
    }

    public void setId(StringProperty id) {
        this.id = id;
    }

    public StringProperty getFname() {
        return fname;
    }

    public void setFname(StringProperty fname) {
        this.fname = fname;
    }

    public StringProperty getLname() {
        return lname;
    }

    public void setLname(StringProperty lname) {
        this.lname = lname;
    }

    /**
     * For lname "Doe" and fname "Ann" this yields "Doe, Ann". It is a new, unbound property on
     * each call, so later name edits do not update it. An unset property throws; a property
     * holding null gives "null, Ann".
     */
    public StringProperty getName() {
        StringProperty value = new SimpleStringProperty();
        value.setValue(lname.getValue() + ", " + fname.getValue());
        return value;
    }

    public StringProperty getEmail() {
        return email;
    }

    public void setEmail(StringProperty email) {
        this.email = email;
    }

    public StringProperty getPhone() {
        return phone;
    }

    public void setPhone(StringProperty phone) {
        this.phone = phone;
    }

    public StringProperty getCreated() {
        return created;
    }

    public void setCreated(StringProperty created) {
        this.created = created;
    }

    public StringProperty getRotated() {
        return rotated;
    }

    public void setRotated(StringProperty rotated) {
        this.rotated = rotated;
    }

    public StringProperty getResponsible() {
        return responsible;
    }

    public void setResponsible(StringProperty responsible) {
        this.responsible = responsible;
    }

    public StringProperty getStatus() {
        return status;
    }

    public void setStatus(StringProperty status) {
        this.status = status;
    }

    public StringProperty getRevoked() {
        return revoked;
    }

    public void setRevoked(StringProperty revoked) {
        this.revoked = revoked;
    }

}
