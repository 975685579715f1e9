/*
 * Friend is a User that can be shown as a list item and passed between Android components through
 * a Parcel. writeToParcel and the private Parcel constructor must use the same field order,
 * because the fields are written and read back purely by position. Only the fields listed there
 * survive parceling, so type, mostRecentStation, online and the purchase items come back at their
 * defaults. The Comment, Profile and User constructors each copy only a subset of the source's
 * fields.
 */
package fm.soundtracker.data;

import android.os.Parcel;
import android.os.Parcelable;

import fm.soundtracker.immutables.DataType;
import fm.soundtracker.interfaces.ListItem;

/**
 * This object represents a friend' data model object
 * 
 */
public class Friend extends User implements Parcelable, ListItem {
    /**
     * Values for the public type field, which the Friend(int) constructor sets; the default is
     * TYPE_FRIEND.
     */
    public static final int TYPE_FRIEND = 0;
    public static final int TYPE_NEW_FRIEND = 1;
    
    /**
     * Parcelable requires this static CREATOR so Android can rebuild a Friend, or an array of
     * them, from a Parcel.
     */
    public static final Parcelable.Creator<Friend> CREATOR
    = new Parcelable.Creator<Friend>() {
        public Friend createFromParcel(Parcel in) {
            return new Friend(in);
        }

        public Friend[] newArray(int size) {
            return new Friend[size];
        }
    };
    
    private long mostRecentStation;
    
	private PurchasedStationsItem purchasedStationsInfo = new PurchasedStationsItem();
    
    private PurchasedSubscriptionItem purchasedSubscriptionInfo = new PurchasedSubscriptionItem();
  
    /**
     * Static, so this count is shared by every Friend and is separate from the per-instance string
     * field below.
     */
    public static int sSuggestedFriendsCount = 0;
    private String suggestedFriendsCount = "";
    
    private DataType dataType = DataType.FRIEND;
    public int type = TYPE_FRIEND;
    
    public Friend(int type) {
        this.type = type;
    }
    
    /**
     * Reads strings in exactly the order writeToParcel writes them, so any added field must be
     * added at the same position in both methods. The id arrives as a decimal string, so a missing
     * or non-numeric value makes parseInt throw.
     */
    private Friend(Parcel in) {
        name = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        logIn = in.readString();
        password = in.readString();
        address = in.readString();
        email = in.readString();
        client = in.readString();
        useragent = in.readString();
        id = Integer.parseInt(in.readString());
        
        mOwnerImageURL = in.readString();
        mOwnerImageURL40 = in.readString();
        mOwnerImageURL60 = in.readString();
        mOwnerImageURL180 = in.readString();
        gpUid = in.readString();
        gpToken = in.readString();
        
        // If either follower count cannot be parsed, the exception is swallowed and that count and
        // any count after it keep their defaults.
        try {
            setNumFollowers(Integer.valueOf(in.readString()));
            setNumFollowing(Integer.valueOf(in.readString()));
        } catch (Exception ex) {

        }

    }

    public Friend() {
    }
    
    /**
     * Only id, image URL and name come from the comment; every other field stays at its default.
     */
    public Friend(Comment c) {
        setId(c.getUserId());
        setOwnerImageURL(c.getOwnerImageURL());
        setName(c.getOwnerName());
    }
    
    public Friend(Profile profile) {
        setName(profile.getName());
        // Online is stored as a string: a profile value of 1 becomes "true", and any other value
        // becomes "false".
        setOnline(profile.getOnline() == 1 ? "true" : "false");
        setOwnerImageURL(profile.getPictureUrl());
        setId(profile.getId());
    }

    public Friend(User user) {
        setMostRecentStation(user.getMostRecentStation());
        setName(user.getName());
        setOnline(user.getOnline());
        setAddress(user.getAddress());
        setClient(user.getClient());
        setEmail(user.getEmail());
        setFbSessionKey(user.getFbSessionKey());
        setFbUid(user.getFbUid());
        setFirstName(user.getFirstName());
        setLastName(user.getLastName());
        // The 180-sized image of the user becomes this friend's main owner image URL.
        setOwnerImageURL(user.getOwnerImageURL180());
        setId(user.getId());
    }

    public enum Tag {
        STATION, SONG
    };

    @Override
    public DataType getType() {
    	// Always FRIEND, because dataType is never reassigned after it is initialized.
    	return dataType;
    }
    
    @Override
    public long getItemId() {
        // The int id is widened to long to serve as the list item id.
        return id;
    }
    
    @Override
    public String getImageUrl() {
        return mOwnerImageURL;
    }
    
    @Override
	public int describeContents() {
		return 0;
	}
	
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    @Override
    public String getItemTitle() {
        return name;
    }

	/**
	 * Writes each value as a string, including the numbers; for example, id 42 is written as "42".
	 * The positions must match Friend(Parcel).
	 */
	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeString(name);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(logIn);
		dest.writeString(password);
		dest.writeString(address);
		dest.writeString(email);
		dest.writeString(client);
		dest.writeString(useragent);
		dest.writeString(String.valueOf(id));
		
		dest.writeString(mOwnerImageURL);
		dest.writeString(mOwnerImageURL40);
		dest.writeString(mOwnerImageURL60);
		dest.writeString(mOwnerImageURL180);
		dest.writeString(gpUid);
		dest.writeString(gpToken);
		
		dest.writeString(String.valueOf(getNumFollowers()));
		dest.writeString(String.valueOf(getNumFollowing()));
	}
	
    public void setPurchasedStationsInfo(PurchasedStationsItem infos) {
        purchasedStationsInfo = infos;
    }

    public PurchasedStationsItem getPurchasedStationsInfo() {
        return purchasedStationsInfo;
    }
    
    public void setPurchasedSubscriptionInfo(PurchasedSubscriptionItem infos) {
        purchasedSubscriptionInfo = infos;
    }

    public PurchasedSubscriptionItem getPurchasedSubscriptionInfo() {
        return purchasedSubscriptionInfo;
    }
    
    public void setSuggestedFriendsCount(String s) {
        suggestedFriendsCount = s;
    }

    public String getSuggestedFriendsCount() {
        return suggestedFriendsCount;
    }

    /**
     * Backed by this class's own field, so a value stored on the User part is not seen here.
     */
    @Override
    public long getMostRecentStation() {
        return mostRecentStation;
    }

    @Override
    public void setMostRecentStation(long mostRecentStation) {
        this.mostRecentStation = mostRecentStation;
    }

}
