/*
 * Row model for a data set, with six JavaFX string properties. The no-arg constructor leaves them
 * all null; the six-argument constructor wraps each string in its own property.
 */
package com.cytenia.sgkms.model;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class DataSets {

    StringProperty path;
    StringProperty algo;
    StringProperty creationDate;
    StringProperty users;
    StringProperty dataAdmin;
    StringProperty status;

    public DataSets() {
    }

    /**
     * Arguments are positional and all strings, so a caller that swaps two of them swaps the
     * columns silently.
     */
    public DataSets(String path, String algo, String creationDate, String users, String dataAdmin, String status) {
        this.path = new SimpleStringProperty(path);
        this.algo = new SimpleStringProperty(algo);
        this.creationDate = new SimpleStringProperty(creationDate);
        this.users = new SimpleStringProperty(users);
        this.dataAdmin = new SimpleStringProperty(dataAdmin);
        this.status = new SimpleStringProperty(status);
    }

    public StringProperty getPath() {
        return path;
    }

    /**
     * Replacing the property object means listeners or bindings attached to the old one no longer
     * see changes.
     */
    public void setPath(StringProperty path) {
        this.path = path;
    }

    public StringProperty getAlgo() {
        return algo;
    }

    public void setAlgo(StringProperty algo) {
        this.algo = algo;
    }

    public StringProperty getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(StringProperty creationDate) {
        this.creationDate = creationDate;
    }

    public StringProperty getUsers() {
        return users;
    }

    public void setUsers(StringProperty users) {
        this.users = users;
    }

    public StringProperty getDataAdmin() {
        return dataAdmin;
    }

    public void setDataAdmin(StringProperty dataAdmin) {
        this.dataAdmin = dataAdmin;
    }

    public StringProperty getStatus() {
        return status;
    }

    public void setStatus(StringProperty status) {
        this.status = status;
    }

}
