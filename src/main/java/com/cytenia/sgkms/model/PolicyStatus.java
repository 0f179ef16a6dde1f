/*
 * Row model pairing a policy name with a path, creation date and status, each held as a JavaFX
 * string property. It is a separate type from the integer constants nested in Policy that share
 * its name.
 */
package com.cytenia.sgkms.model;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class PolicyStatus {
    StringProperty policy;
    StringProperty path;
    StringProperty creationDate;
    StringProperty status;

    public PolicyStatus() {
    }

    /**
     * Each string is wrapped in a new property; the no-arg constructor instead leaves all four
     * null.
     */
    public PolicyStatus(String policy, String path, String creationDate, String status) {
        this.policy = new SimpleStringProperty(policy);
        this.path = new SimpleStringProperty(path);
        this.creationDate = new SimpleStringProperty(creationDate);
        this.status = new SimpleStringProperty(status);
    }

    public StringProperty getPolicy() {
        return policy;
    }

    public void setPolicy(StringProperty policy) {
        this.policy = policy;
    }

    public StringProperty getPath() {
        return path;
    }

    public void setPath(StringProperty path) {
        this.path = path;
    }

    public StringProperty getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(StringProperty creationDate) {
        this.creationDate = creationDate;
    }

    public StringProperty getStatus() {
        return status;
    }

    public void setStatus(StringProperty status) {
        this.status = status;
    }

    
}
