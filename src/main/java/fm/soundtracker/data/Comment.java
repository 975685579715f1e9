package fm.soundtracker.data;

import android.content.Context;

import fm.soundtracker.util.FmStringUtil;

/**
 * A comment on a station, a chat message or an inbox entry. objectId is the id of the station or
 * chat it belongs to; createdTs is a server timestamp, or a local one ending in '@'.
 */
public class Comment {

	/**
	 * Kinds of comment, named as the server sends them.
	 */
	public enum Type {
		chat,
		station,
		sharedstation,
		tag,
		sharedtag
	}

	public boolean isOnline;
	/**
	 * Unread comments of the same object, counted by CommentsList.
	 */
	public int newComments;

	private long id;
	private long objectId;
	private long userId;
	private Type type;
	private String comment;
	private String ownerName;
	private String ownerImageURL;
	private String picture60URL;
	private String createdTs;
	private String location = "";
	private boolean read;
	private int unreadMessages;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getObjectId() {
		return objectId;
	}

	public void setObjectId(long objectId) {
		this.objectId = objectId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public Type getType() {
		return type;
	}

	/**
	 * Takes the type's name; a name that is no Type throws IllegalArgumentException.
	 */
	public void setType(String type) {
		this.type = Type.valueOf(type);
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public String getOwnerImageURL() {
		return ownerImageURL;
	}

	public void setOwnerImageURL(String ownerImageURL) {
		this.ownerImageURL = ownerImageURL;
	}

	public void setPicture60URL(String picture60URL) {
		this.picture60URL = picture60URL;
	}

	public String getCreatedTs() {
		return createdTs;
	}

	public void setCreatedTs(String createdTs) {
		this.createdTs = createdTs;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public Boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public int getUnreadMessages() {
		return unreadMessages;
	}

	public void setUnreadMessages(int unreadMessages) {
		this.unreadMessages = unreadMessages;
	}

	/**
	 * How long ago the comment was made, as text ("5 minutes ago").
	 */
	public String initTime(Context context) {
		return FmStringUtil.getElapsedTimeInHours(createdTs, context.getResources());
	}
}
