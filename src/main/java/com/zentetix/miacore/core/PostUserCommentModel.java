/*
 * Holds the data for one user comment: its id, relative time text, body, location text, thread id,
 * author name, picture and an owned flag, plus an optional error with a code and message. It has
 * no logic beyond storing and returning values. The no-arg constructor and the full constructor
 * differ in which fields they fill. An Error can only be created through an enclosing instance of
 * this class.
 */
package com.zentetix.miacore.core;

public class PostUserCommentModel {

    /**
     * Non-static inner class, so creating one from outside needs an enclosing model, as in
     * model.new Error(404, "text"); a default Error has code 0 and an empty message.
     */
    public class Error{

        private int code;
        private String message="";

        public Error() {
            this.message = "";
        }

        public Error(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    /**
     * Sets every string field to an empty string so getters never return null here; error stays
     * null and owned stays 0, so callers of getError() must handle null.
     */
    public PostUserCommentModel() {
        this.uniqueid = "";
        this.time_ago = "";
        this.text = "";
        this.near_by = "";
        this.thread_id = "";
        this.name = "";
        this.picture = "";
    }
    /**
     * Stores each argument exactly as passed, nulls included, with no checks.
     */
    public PostUserCommentModel(PostUserCommentModel.Error error, String uniqueid, String time_ago, String text, String near_by, String thread_id, String name, String picture, int owned) {
        this.error = error;
        this.uniqueid = uniqueid;
        this.time_ago = time_ago;
        this.text = text;
        this.near_by = near_by;
        this.thread_id = thread_id;
        this.name = name;
        this.picture = picture;
        this.owned = owned;
    }

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    public String getUniqueid() {
        return uniqueid;
    }

    public void setUniqueid(String uniqueid) {
        this.uniqueid = uniqueid;
    }

    public String getTime_ago() {
        return time_ago;
    }

    public void setTime_ago(String time_ago) {
        this.time_ago = time_ago;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getNear_by() {
        return near_by;
    }

    public void setNear_by(String near_by) {
        this.near_by = near_by;
    }

    public String getThread_id() {
        return thread_id;
    }

    public void setThread_id(String thread_id) {
        this.thread_id = thread_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public int getOwned() {
        return owned;
    }

    public void setOwned(int owned) {
        this.owned = owned;
    }

    /**
     * Fields are declared after the methods; error carries a failure status alongside the comment
     * fields rather than in place of them.
     */
    private PostUserCommentModel.Error error;
    private String uniqueid;
    private String time_ago;
    private String text;
    private String near_by;
    private String thread_id;
    private String name;
    private String picture;
    private int owned;
}
