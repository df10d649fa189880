/*
 * Holds one page of user comments together with the paging strings next and count, display
 * settings, an error and a last comment, and lets callers edit the comment array in place. Every
 * array edit builds a new array and assigns it to data rather than resizing. addCommentArray puts
 * the new comments first, addComment appends one at the end, orderComments reverses the order, and
 * removeComment filters by id. getImagesUrls walks the same array to collect picture URLs for each
 * comment and its latest reply. The nested classes are inner, non-static classes, so code creating
 * them needs an enclosing UserCommentWrapper instance.
 */
package com.zentetix.miacore.core;

import java.util.ArrayList;
import java.util.Arrays;

public class UserCommentWrapper {
	
	/**
	 * Inside this class, Error names the inner Error class declared below, not java.lang.Error.
	 */
	private Error error;
	
	/**
	 * Can become null through the full constructor or setData; every array method here checks for
	 * null before reading it.
	 */
	private UserCommentModel[] data;
	private UserCommentModel last_comment;
	private String next = "";
	private String count = "";
	private Settings settings;

	/**
	 * Starts with an empty array, so the array methods and getImagesUrls can run without a null
	 * check on a freshly built wrapper.
	 */
	public UserCommentWrapper() {
		this.next = "";
		this.count = "";
		this.data = new UserCommentModel[0];
	}
	
	public UserCommentWrapper(Error error, UserCommentModel[] data,
			String next, String count, Settings settings, UserCommentModel last_comment) {
		super();
		this.error = error;
		this.data = data;
		this.next = next;
		this.count = count;
		this.settings = settings;
		this.last_comment = last_comment;
	}
	
	/**
	 * Keeps every entry whose id differs from uniqueid, ignoring case, so all matches are dropped
	 * and not just the first; for example, [a, B, c] with "b" gives [a, c]. Each element, its id
	 * and uniqueid must be non-null, because compareToIgnoreCase is called on every one.
	 */
	public void removeComment(String uniqueid) {
		if (data != null) {
			UserCommentModel newArray[] = new UserCommentModel[data.length];
			int cc = 0, c;
	        for (c = 0; c < data.length; c ++) {
	        	UserCommentModel cmm = data[c];
	        	if (cmm.getUniqueid().compareToIgnoreCase(uniqueid) != 0) {
	        		newArray[cc] = cmm;
	        		cc ++;
	        	}
	         }
	        // Trims the tail slots left null by skipped entries; with no match the result has the
	        // same length and contents as before.
	        newArray = Arrays.copyOf(newArray, cc);
	        
	        data = newArray;
	        
		}
	}
	
	/**
	 * Prepends the new comments in their given order ahead of the existing ones, and treats a null
	 * on either side as empty; for example, data [x, y] plus [a, b] gives [a, b, x, y].
	 */
	public void addCommentArray(UserCommentModel[] new_comments) {
		int c = 0;
		if (data == null) {
			data = new UserCommentModel[0];
		}
		if (new_comments == null) {
			new_comments = new UserCommentModel[0];
		}
		UserCommentModel[] _data = new UserCommentModel[data.length + new_comments.length];
        for (c = 0; c < new_comments.length; c ++) {
        	_data[c] = new_comments[c];
         }
        
        // c already equals new_comments.length here, so the existing comments fill the slots after
        // the new ones.
        for (int i = 0; i < data.length; i ++) {
        	_data[c] = data[i];
        	c ++;
        }
        
		data = _data;
	}
	
	/**
	 * Appends one comment at the end, and a null argument is stored as a null slot; for example,
	 * data of length 2 becomes length 3 with the comment at index 2.
	 */
	public void addComment(UserCommentModel comment) {
		int c = 0;
		if (data == null) {
			data = new UserCommentModel[0];
		}
		UserCommentModel[] new_comments = new UserCommentModel[data.length + 1];
       for (c = 0; c < data.length; c ++) {
    	   new_comments[c] = data[c];
        }
       // After the loop, c equals data.length, which is the one extra slot.
       new_comments[c] = comment;
       data = new_comments;
	}


	/**
	 * Reverses the order, so [a, b, c] becomes [c, b, a] and a second call restores it; null
	 * arrays and arrays of 0 or 1 entries are left as they are.
	 */
	public void orderComments() {
		if (data != null && data.length > 1) {
			UserCommentModel newArray[] = new UserCommentModel[data.length];
	        int cc = 0, c;
	        // c counts down from length to 1, so data[c - 1] reads indexes from last to first
	        // while cc fills the new array from the front.
	        for (c = data.length; c > 0; c --) {
	        	newArray[cc] = data[c - 1];
	        	cc ++;
	         }
	        data = newArray;
		}
	}


	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}
	
	public Settings getSettings() {
		return settings;
	}

	public void setSettings(Settings settings) {
		this.settings = settings;
	}

	public UserCommentModel[] getData() {
		return data;
	}

	public void setData(UserCommentModel[] data) {
		this.data = data;
	}

	public String getNext() {
		return next;
	}

	public void setNext(String next) {
		this.next = next;
	}
	
	public Error getError() {
		return error;
	}

	public void setError(Error error) {
		this.error = error;
	}

	/**
	 * Error code and message; the default constructor leaves code at 0 and message empty.
	 */
	public class Error {
		
		private int code;
		private String message;
		
		public Error() {
			this.message = "";
		}
		
		public Error(int code, String message) {
			super();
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

	public UserCommentModel getLast_comment() {
		return last_comment;
	}

	public void setLast_comment(UserCommentModel last_comment) {
		this.last_comment = last_comment;
	}

	/**
	 * Its string fields start as empty strings and owned starts at 0; the adapter treats owned ==
	 * 1 as the viewer's own comment, and replies stays null unless given.
	 */
	public class UserCommentModel {
		
		private Error error;
		
		private String uniqueid="";
		private String text="";
		private String name="";
		private String picture="";
		private String time_ago="";
		private String near_by="";
		private String thread_id="";
		private String style="";
		private String at="";
		private int owned;
		private Replies replies;

		public UserCommentModel() {
			
		}
		
		public UserCommentModel(String uniqueid, String text, String name,
				String picture, String time_ago, String near_by, String thread_id, String style,
				String at, int owned, Replies replies, Error error) {
			super();
			this.uniqueid = uniqueid;
			this.text = text;
			this.name = name;
			this.picture = picture;
			this.time_ago = time_ago;
			this.near_by = near_by;
			this.thread_id = thread_id;
			this.style = style;
			this.at = at;
			this.owned = owned;
			this.replies = replies;
			this.error = error;
		}
		
        public String getAt() {
			return at;
		}

		public void setAt(String at) {
			this.at = at;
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

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getPicture() {
			// Maps a null picture to an empty string, so getImagesUrls and the adapter never
			// receive null from this getter.
			return picture == null ? "" : picture;
		}

		public void setPicture(String picture) {
			this.picture = picture;
		}

		public String getTime_ago() {
			return time_ago;
		}

		public void setTime_ago(String time_ago) {
			this.time_ago = time_ago;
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

		public int getOwned() {
			return owned;
		}

		public void setOwned(int owned) {
			this.owned = owned;
		}
		
		public String getStyle() {
			return style;
		}

		public void setStyle(String style) {
			this.style = style;
		}

		public Replies getReplies() {
			return replies;
		}

		public void setReplies(Replies replies) {
			this.replies = replies;
		}


	}
	
	/**
	 * Reply summary for a comment: how many replies there are, a url, and the most recent reply,
	 * which the adapter shows as a preview.
	 */
	public class Replies {
		
		private int count;
		private String url;
		private UserCommentModel last_reply;
		
		public Replies() {
			
		}
		
		public Replies(int count, String url, UserCommentModel last_reply) {
			super();
			this.count = count;
			this.url = url;
			this.last_reply = last_reply;
		}

		public int getCount() {
			return count;
		}
		
		/**
		 * String.valueOf on an int returns its decimal digits, for example 3 gives "3".
		 */
		public String getCountString() {
			try {
				return String.valueOf(count);
			} catch (Exception e) {
				return "";
			}
		}

		public void setCount(int count) {
			this.count = count;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public UserCommentModel getLast_reply() {
			return last_reply;
		}

		public void setLast_reply(UserCommentModel last_reply) {
			this.last_reply = last_reply;
		}

	}
	
	/**
	 * Three display flags, and the default constructor sets all of them to false.
	 */
	public class Settings {
		
		private boolean group_comments;
		private boolean enable_replies;
		private boolean highlight_owner;

		public Settings() {
			this.group_comments = false;
			this.enable_replies = false;
			this.highlight_owner = false;
		}
		
		public Settings(boolean group_comments,
				boolean enable_replies, boolean highlight_owner) {
			super();
			this.group_comments = group_comments;
			this.enable_replies = enable_replies;
			this.highlight_owner = highlight_owner;
		}

		public boolean isGroup_comments() {
			return group_comments;
		}

		public void setGroup_comments(boolean group_comments) {
			this.group_comments = group_comments;
		}

		public boolean isEnable_replies() {
			return enable_replies;
		}

		public void setEnable_replies(boolean enable_replies) {
			this.enable_replies = enable_replies;
		}

		public boolean isHighlight_owner() {
			return highlight_owner;
		}

		public void setHighlight_owner(boolean highlight_owner) {
			this.highlight_owner = highlight_owner;
		}

	}

	/**
	 * Adds each non-null comment's picture with a large-size query, and right after it the picture
	 * of that comment's last reply with a small-size query, so the two kinds are interleaved. For
	 * example, comments p1 (with reply r1) and p2 give [p1?type=large&redirect=true,
	 * r1?type=small&redirect=true, p2?type=large&redirect=true]. A null or empty array gives an
	 * empty list.
	 */
	public ArrayList<String> getImagesUrls() {
		ArrayList<String> images = new ArrayList<String>();
		if (this.data != null && this.data.length > 0) {
			for (UserCommentModel c : this.data) {
				if (c != null) {
					images.add(c.getPicture() + "?type=large&redirect=true");
					if (c.getReplies() != null && c.getReplies().getLast_reply() != null) {
						images.add(c.getReplies().getLast_reply().getPicture() + "?type=small&redirect=true");
					}
				}
			}
		}
		return images;
	}

}
