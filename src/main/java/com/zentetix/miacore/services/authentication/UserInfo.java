/*
 * Holds a user's profile and credentials and turns them into a JSON object for authentication
 * requests. Instances are made through the nested Builder: callers set raw values, build() hands
 * the builder to the constructor, and the constructor copies each field and then passes login and
 * password through applyHash, using the hash types it copied just before. toJSONObject reads every
 * field back through the getters, so the login and password it writes are the stored values, which
 * may already be MD5-encoded. After construction only login, password, appId and userid can still
 * be changed.
 */
package com.zentetix.miacore.services.authentication;

import com.zentetix.miacore.core.Md5Encoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private String userid;
    /**
     * Stored after applyHash, so with hashLogin set to md5 this holds the encoded value, not the
     * text the caller gave.
     */
    private String login;
    /**
     * Same rule as login, but driven by hashPassword.
     */
    private String password;
    private String appId;
    /**
     * Name of the algorithm for login. applyHash compares it ignoring case, and md5 is the only
     * name that changes the value.
     */
    private String hashLogin;
    /**
     * Read each time setPassword runs, so later calls keep using the algorithm chosen when the
     * object was built.
     */
    private String hashPassword;
    private String fbAccessToken;
    private String fbUserId;
    private String city;
    private String countryCode;
    private String gender;
    private String name;
    private String surname;
    private String birthDay;
    private String zipCode;
    private String mobilePhone;
    private String deviceToken;
    private String district;
    private String country;
    private String address;
    private String birthLocation;
    private String taxNumber;
    private String email;
    private String phone;
    private String phone1;
    private String fax;
    private String membershipId;
    private String defaultLocationId;
    private String defaultLocationType;
    private String externalId;
    private String externalId2;
    private String extra;
    private String extra2;
    private String notes;
    /**
     * An Integer rather than an int so it can stay unset. When it is null, subscribe_newsletter is
     * left out of the JSON.
     */
    private Integer newslettersSubscription;
    private String acquisitionChannel;
    private String company;
    private String role;
    private String installId;
    private String groupId;
    private Integer accessLevel;

    /**
     * A null builder is allowed and gives an object whose fields are all null.
     */
    public UserInfo(Builder in) {
        if (in != null) {
            this.appId = in.appId;
            this.userid = in.userid;
            this.hashLogin = in.hashLogin;
            this.hashPassword = in.hashPassword;
            this.fbAccessToken = in.fbAccessToken;
            this.fbUserId = in.fbUserId;
            this.city = in.city;
            this.countryCode = in.countryCode;
            this.gender = in.gender;
            this.name = in.name;
            this.surname = in.surname;
            this.birthDay = in.birthDay;
            this.zipCode = in.zipCode;
            this.mobilePhone = in.mobilePhone;
            this.deviceToken = in.deviceToken;
            this.district = in.district;
            this.country = in.country;
            this.address = in.address;
            this.birthLocation = in.birthLocation;
            this.taxNumber = in.taxNumber;
            this.email = in.email;
            this.phone = in.phone;
            this.phone1 = in.phone1;
            this.fax = in.fax;
            this.membershipId = in.membershipId;
            this.defaultLocationId = in.defaultLocationId;
            this.defaultLocationType = in.defaultLocationType;
            this.externalId = in.externalId;
            this.externalId2 = in.externalId2;
            this.extra = in.extra;
            this.extra2 = in.extra2;
            this.notes = in.notes;
            this.newslettersSubscription = in.newslettersSubscription;
            this.acquisitionChannel = in.acquisitionChannel;
            this.company = in.company;
            this.role = in.role;
            this.installId = in.installId;
            this.groupId = in.groupId;
            this.accessLevel = in.accessLevel;
            // These two calls must come after hashLogin and hashPassword are copied above.
            // applyHash reads those fields, so if these calls ran first both would still be null,
            // and the raw login and password would be stored unhashed.
            setLogin(in.login);
            setPassword(in.password);
        }
    }

    //region Builder

    public static class Builder {
        /**
         * Raw login as the caller gave it. No hashing happens in the builder; the UserInfo
         * constructor does it.
         */
        private String login;
        private String hashLogin;
        private String password;
        /**
         * Picks the algorithm applied to password when build() runs. Setting it after setPassword
         * still takes effect, because nothing is hashed before build().
         */
        private String hashPassword;
        private String appId;
        private String userid;
        private String fbAccessToken;
        private String fbUserId;
        private String city;
        private String district;
        private String country;
        private String address;
        private String countryCode;
        private String gender;
        private String name;
        private String surname;
        private String birthDay;
        private String birthLocation;
        private String taxNumber;
        private String acquisitionChannel;
        private String phone;
        private String phone1;
        private String fax;
        private String zipCode;
        private String mobilePhone;
        private String email;
        private String membershipId;
        private String defaultLocationId;
        private String defaultLocationType;
        private String externalId;
        private String externalId2;
        private String extra;
        private String extra2;
        private String notes;
        /**
         * Passed through unchanged and written as subscribe_newsletter.
         */
        private Integer newslettersSubscription;
        private String company;
        private String role;
        private String deviceToken;

        private String installId;
        private String groupId;
        /**
         * Boxed like newslettersSubscription, so leaving it unset keeps access_level out of the
         * JSON.
         */
        private Integer accessLevel;

        /**
         * Each call makes a new UserInfo from the values set at that moment, so one builder can
         * produce several objects. The builder itself keeps the raw password.
         */
        public UserInfo build() {
            return new UserInfo(this);
        }

        /**
         * Every setter returns this same builder, so calls can be chained before build().
         */
        public Builder setLogin(String login) {
            this.login = login;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setUserid(String userid) {
            this.userid = userid;
            return this;
        }

        public Builder setHashLogin(String hashLogin) {
            this.hashLogin = hashLogin;
            return this;
        }

        public Builder setHashPassword(String hashPassword) {
            this.hashPassword = hashPassword;
            return this;
        }

        public Builder setFbAccessToken(String fbAccessToken) {
            this.fbAccessToken = fbAccessToken;
            return this;
        }

        public Builder setFbUserId(String fbUserId) {
            this.fbUserId = fbUserId;
            return this;
        }

        public Builder setCity(String city) {
            this.city = city;
            return this;
        }

        public Builder setDistrict(String district) {
            this.district = district;
            return this;
        }

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public Builder setAddress(String address) {
            this.address = address;
            return this;
        }

        public Builder setCountryCode(String countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        public Builder setGender(String gender) {
            this.gender = gender;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setSurname(String surname) {
            this.surname = surname;
            return this;
        }

        public Builder setBirthDay(String birthDay) {
            this.birthDay = birthDay;
            return this;
        }

        public Builder setBirthLocation(String birthLocation) {
            this.birthLocation = birthLocation;
            return this;
        }

        public Builder setTaxNumber(String taxNumber) {
            this.taxNumber = taxNumber;
            return this;
        }

        public Builder setAcquisitionChannel(String acquisitionChannel) {
            this.acquisitionChannel = acquisitionChannel;
            return this;
        }

        public Builder setPhone(String phone) {
            this.phone = phone;
            return this;
        }

        public Builder setPhone1(String phone1) {
            this.phone1 = phone1;
            return this;
        }

        public Builder setFax(String fax) {
            this.fax = fax;
            return this;
        }

        public Builder setZipCode(String zipCode) {
            this.zipCode = zipCode;
            return this;
        }

        public Builder setMobilePhone(String mobilePhone) {
            this.mobilePhone = mobilePhone;
            return this;
        }

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder setMembershipId(String membershipId) {
            this.membershipId = membershipId;
            return this;
        }

        public Builder setDefaultLocationId(String defaultLocationId) {
            this.defaultLocationId = defaultLocationId;
            return this;
        }

        public Builder setDefaultLocationType(String defaultLocationType) {
            this.defaultLocationType = defaultLocationType;
            return this;
        }

        public Builder setExternalId(String externalId) {
            this.externalId = externalId;
            return this;
        }

        public Builder setExternalId2(String externalId2) {
            this.externalId2 = externalId2;
            return this;
        }

        public Builder setExtra(String extra) {
            this.extra = extra;
            return this;
        }

        public Builder setExtra2(String extra2) {
            this.extra2 = extra2;
            return this;
        }

        public Builder setNotes(String notes) {
            this.notes = notes;
            return this;
        }

        public Builder setNewslettersSubscription(Integer newslettersSubscription) {
            this.newslettersSubscription = newslettersSubscription;
            return this;
        }

        public Builder setCompany(String company) {
            this.company = company;
            return this;
        }

        public Builder setRole(String role) {
            this.role = role;
            return this;
        }

        public Builder setDeviceToken(String deviceToken) {
            this.deviceToken = deviceToken;
            return this;
        }

        public Builder setInstallId(String installId) {
            this.installId = installId;
            return this;
        }

        public Builder setGroupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        public Builder setAccessLevel(Integer accessLevel) {
            this.accessLevel = accessLevel;
            return this;
        }
    }

    //endregion

    public JSONObject toJSONObject() {
        // Keys use the service's short names, such as usr, pwd, ccode, bdate and sex. With
        // org.json, putting a null value removes the key, so unset fields are missing from the
        // object rather than sent as JSON null.
        JSONObject object = new JSONObject();
        try {
            object.put("appid", this.getAppId());
            object.put("userid", this.getUserid());
            // Login and password go out in their stored form. With hashLogin or hashPassword set
            // to md5, the MD5 value is written, not the raw text.
            object.put("usr", this.getLogin());
            object.put("pwd", this.getPassword());
            object.put("fb_access_token", this.getFbAccessToken());
            object.put("fb_user_id", this.getFbUserId());
            object.put("city", this.getCity());
            object.put("ccode", this.getCountryCode());
            object.put("name", this.getName());
            object.put("surname", this.getSurname());
            // Worked out from name and surname each time this runs, so it always matches them. An
            // empty result is still a non-null string and is written.
            object.put("complete_name", this.getCompleteName());
            object.put("sex", this.getGender());
            object.put("bdate", this.getBirthDay());
            object.put("dtoken", this.getDeviceToken());
            object.put("install_id", this.getInstallId());
            object.put("group_id", this.getGroupId());
            // An Integer, so the JSON number keeps the value as given.
            object.put("access_level", this.getAccessLevel());
            object.put("zip", this.getZipCode());
            object.put("email", this.getEmail());
            object.put("mobile", this.getMobilePhone());

            object.put("district", this.getDistrict());
            object.put("country", this.getCountry());
            object.put("address", this.getAddress());
            object.put("blocation", this.getBirthLocation());
            object.put("tax_number", this.getTaxNumber());
            object.put("phone", this.getPhone());
            object.put("phone1", this.getPhone1());
            object.put("fax", this.getFax());
            object.put("membership_id", this.getMembershipId());
            object.put("default_location_id", this.getDefaultLocationId());
            object.put("default_location_type", this.getDefaultLocationType());
            // The same externalId value is written under two keys, external_sw_id and external_id.
            object.put("external_sw_id", this.getExternalId());
            object.put("external_id", this.getExternalId());
            object.put("external_sw_id2", this.getExternalId2());
            object.put("extra", this.getExtra());
            object.put("extra_2", this.getExtra2());
            object.put("notes", this.getNotes());
            object.put("subscribe_newsletter", this.getNewslettersSubscription());
            object.put("acquisition_channel", this.getAcquisitionChannel());
            object.put("company", this.getCompany());
            object.put("role", this.getRole());

            // The password is written a second time under pws, and the device token again under
            // device_token, alongside pwd and dtoken above.
            object.put("pws", this.getPassword());
            object.put("device_token", this.getDeviceToken());
        } catch (JSONException e) {
            // Any failed put lands here, and the method returns null instead of a partly filled
            // object, so callers need a null check.
            e.printStackTrace();
            return null;
        }

        return object;
    }

    public String getLogin() {
        return login;
    }

    /**
     * Uses the hash type fixed at construction. Passing a value that is already encoded while md5
     * is set encodes it a second time.
     */
    public void setLogin(String login) {
        this.login = applyHash(login, this.hashLogin);
    }

    public String getPassword() {
        return password;
    }

    /**
     * Same behaviour as setLogin, using hashPassword.
     */
    public void setPassword(String password) {
        this.password = applyHash(password, this.hashPassword);
    }

    public String getAppId() {
        return appId;
    }

    public String getUserid() {
        return userid;
    }

    public String getFbAccessToken() {
        return fbAccessToken;
    }

    public String getFbUserId() {
        return fbUserId;
    }

    public String getCity() {
        return city;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getDistrict() {
        return this.district;
    }

    public String getCountry() {
        return this.country;
    }

    public String getAddress() {
        return this.address;
    }

    public String getGender() {
        return gender;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    /**
     * Missing parts become empty before joining, and trim removes the leftover space. For example,
     * name Ana with surname Ruiz gives "Ana Ruiz", surname Ruiz alone gives "Ruiz", and neither
     * set gives an empty string.
     */
    public String getCompleteName() {
        return ((name != null ? name : "") + " " + (surname != null ? surname : "")).trim();
    }

    public String getBirthDay() {
        return birthDay;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getEmail() {
        return email;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getInstallId() {
        return installId;
    }

    public String getGroupId() {
        return groupId;
    }

    public Integer getAccessLevel() {
        return accessLevel;
    }

    public String getBirthLocation() {
        return this.birthLocation;
    }

    public String getTaxNumber() {
        return this.taxNumber;
    }

    public String getPhone() {
        return this.phone;
    }

    public String getPhone1() {
        return this.phone1;
    }

    public String getFax() {
        return this.fax;
    }

    public String getMembershipId() {
        return this.membershipId;
    }

    public String getDefaultLocationType() {
        return this.defaultLocationType;
    }

    public String getDefaultLocationId() {
        return this.defaultLocationId;
    }

    public String getExternalId() {
        return this.externalId;
    }

    public String getExternalId2() {
        return this.externalId2;
    }

    public String getExtra() {
        return this.extra;
    }

    public String getExtra2() {
        return this.extra2;
    }

    public String getNotes() {
        return this.notes;
    }

    public Integer getNewslettersSubscription() {
        return this.newslettersSubscription;
    }

    public String getAcquisitionChannel() {
        return this.acquisitionChannel;
    }

    public String getCompany() {
        return this.company;
    }

    public String getRole() {
        return this.role;
    }

    /**
     * Changes only the field. Unlike setLogin, nothing is hashed here.
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    /**
     * Returns the input unchanged when hashType is null or names anything other than md5. The
     * match ignores case, so MD5 and Md5 also select Md5Encoder.
     */
    private String applyHash(String input, String hashType) {
        if (hashType != null) {
            switch (hashType.toLowerCase()) {
                case "md5": {
                    // This is the only branch that alters the value. A new algorithm name needs
                    // its own case here; otherwise it falls through to default and the value is
                    // stored raw.
                    return Md5Encoder.encode(input);
                }
                default: {
                    return input;
                }
            }
        }

        // Reached when no hash type was set.
        return input;
    }
}
