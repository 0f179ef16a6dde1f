/*
 * Policy record held as JavaFX string properties, plus one plain encodedPath string.
 * setStatus(int) turns a PolicyStatus code into a localized status label through ResourceManager.
 */
package com.cytenia.sgkms.model;

import com.cytenia.sgkms.ResourceManager;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Policy {

    StringProperty policy_shortname;
    StringProperty da_id;
    StringProperty cipher;
    StringProperty repo;
    StringProperty app_name;
    StringProperty allowed_users;
    StringProperty status;
    StringProperty created;

    /**
     * A plain String rather than a property, so changes to it cannot be observed or bound.
     */
    String encodedPath;

    public String getEncodedPath() {
        return encodedPath;
    }

    public void setEncodedPath(String encodedPath) {
        this.encodedPath = encodedPath;
    }

    /**
     * Codes accepted by setStatus(int). Inside Policy this nested name hides the top-level
     * PolicyStatus class in the same package.
     */
    public interface PolicyStatus {

        int Unknown = 0;
        int Mounted = 1;
        int Unmounted = 2;
    }

    public StringProperty getPolicy_shortname() {
        return policy_shortname;
    }

    public void setPolicy_shortname(StringProperty policy_shortname) {
        this.policy_shortname = policy_shortname;
    }

    /**
     * SgKmsGui.showPolicyInterface reads this property's value for any non-null policy, so it must
     * be set before such a policy is passed there.
     */
    public StringProperty getDa_id() {
        return da_id;
    }

    public void setDa_id(StringProperty da_id) {
        this.da_id = da_id;
    }

    public StringProperty getCipher() {
        return cipher;
    }

    public void setCipher(StringProperty cipher) {
        this.cipher = cipher;
    }

    public StringProperty getRepo() {
        return repo;
    }

    public void setRepo(StringProperty repo) {
        this.repo = repo;
    }

    public StringProperty getApp_name() {
        return app_name;
    }

    public void setApp_name(StringProperty app_name) {
        this.app_name = app_name;
    }

    public StringProperty getAllowed_users() {
        return allowed_users;
    }

    public void setAllowed_users(StringProperty allowed_users) {
        this.allowed_users = allowed_users;
    }

    public StringProperty getStatus() {
        return status;
    }

    public void setStatus(StringProperty status) {
        this.status = status;
    }

    public StringProperty getCreated() {
        return created;
    }

    public void setCreated(StringProperty created) {
        this.created = created;
    }

    /**
     * Replaces the status property with a localized label. Any code not in PolicyStatus leaves
     * the status unchanged, and listeners on the old property are not carried over to the new one.
     */
    public void setStatus(int policyStatus) {
        // Example: code 1 stores the string for "info.status.policy.mounted"; code 2 stores the
        // one for "info.status.policy.unmounted".
        switch (policyStatus) {
            case PolicyStatus.Unknown:
                this.status = new SimpleStringProperty(ResourceManager.getString("info.status.policy.unknown"));
                break;
            case PolicyStatus.Mounted:
                this.status = new SimpleStringProperty(ResourceManager.getString("info.status.policy.mounted"));
                break;
            case PolicyStatus.Unmounted:
                this.status = new SimpleStringProperty(ResourceManager.getString("info.status.policy.unmounted"));
                break;
        }
    }

}
