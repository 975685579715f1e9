/*
 * Holds in-memory station lists per tab, friend lists per relation, news, genres, comments and a
 * following count, served through FriendsObjectsContainer and StationObjectsContainer. Each method
 * picks a list by switching on a type enum and returns or changes that list directly, so callers
 * share the stored objects. news and mCommentsList stay null until their setters are called, while
 * the other lists start empty. Only setFriends is synchronized.
 */
package fm.soundtracker.data;

import android.util.Log;

import fm.soundtracker.interfaces.FriendsObjectsContainer;
import fm.soundtracker.interfaces.StationObjectsContainer;

import java.util.ArrayList;

/**
 * Main data container
 *
 */
public class DataContainer implements FriendsObjectsContainer, StationObjectsContainer {
    private ArrayList<Friend> mFollowers;
    private ArrayList<Friend> mFollowing;
    private ArrayList<Friend> mSuggestedFriends;
    private ArrayList<LightweightNews> news;

    private ArrayList<Station> mTrendyStations;
    private ArrayList<Station> mMyStations;
    private ArrayList<Station> mLikedStations;

    private ArrayList<Genre> mGenres;
    private CommentsList mCommentsList;
    /**
     * Set separately; nothing here keeps it in step with the size of mFollowing.
     */
    private int followingCount;

    public int getFollowingCount() {
        return followingCount;
    }

    public void setFollowingCount(int followingCount) {
        this.followingCount = followingCount;
    }

    public CommentsList getCommentsList() {
        return mCommentsList;
    }

    public void setCommentsList(CommentsList mCommentsList) {
        this.mCommentsList = mCommentsList;
    }

    public DataContainer() {
        this.mTrendyStations = new ArrayList<Station>();
        this.mMyStations = new ArrayList<Station>();
        this.mLikedStations = new ArrayList<Station>();

        this.mFollowers = new ArrayList<Friend>();
        this.mFollowing = new ArrayList<Friend>();
        this.mSuggestedFriends = new ArrayList<Friend>();

        this.mGenres = new ArrayList<Genre>();
        this.followingCount = 0;
    }

    /**
     * Get stations
     */
    @Override
    @SuppressWarnings("incomplete-switch")
    public ArrayList<Station> getStations(StationObjectsContainer.Type type) {
        Log.d("Get stations", type.name());
        // Stays null for any Type constant other than the three cases below, so callers can
        // receive null.
        ArrayList<Station> result = null;
        switch (type) {
            case trendy:
                result = mTrendyStations;
                break;
            case my_stations:
                result = mMyStations;
                break;
            case liked:
                result = mLikedStations;
                break;
        }

        return result;
    }

    /**
     * Add stations
     *
     * @param stations Stations
     * @param type     Tab type
     */
    @SuppressWarnings("incomplete-switch")
    public void addStations(ArrayList<Station> stations, StationObjectsContainer.Type type) {
        // Appends with no duplicate check, unlike addStation. Types outside the three cases are
        // ignored.
        Log.d("Add stations", type.name());
        switch (type) {
            case trendy:
                mTrendyStations.addAll(stations);
                break;
            case my_stations:
                mMyStations.addAll(stations);
                break;
            case liked:
                mLikedStations.addAll(stations);
                break;
        }
    }

    @Override
    public void setStations(ArrayList<Station> stations, StationObjectsContainer.Type type) {
        // Replaces the list reference for the type. The caller's list becomes the stored one, and
        // a null is stored as given.
        switch (type) {
            case trendy:
                mTrendyStations = stations;
                break;
            case my_stations:
                mMyStations = stations;
                break;
            case liked:
                mLikedStations = stations;
                break;
        }
    }

    @Override
    public ArrayList<Friend> getFriends(FriendsObjectsContainer.Type type) {
        // Stays null for any Type constant other than the three listed.
        ArrayList<Friend> result = null;
        switch (type) {
            case followers:
                result = mFollowers;
                break;
            case following:
                result = mFollowing;
                break;
            case suggested:
                result = mSuggestedFriends;
                break;
        }

        return result;
    }

    /**
     * Locks on this container while swapping the list reference for the type.
     */
    @Override
    public synchronized void setFriends(ArrayList<Friend> users,
                                        FriendsObjectsContainer.Type type) {
        switch (type) {
            case followers:
                mFollowers = users;
                break;
            case following:
                mFollowing = users;
                break;
            case suggested:
                mSuggestedFriends = users;
                break;
        }
    }

    public void addStation(Station station, StationObjectsContainer.Type type) {
        // Only trendy and my_stations are handled; other types add nothing. The duplicate check
        // relies on Station.equals through contains.
        switch (type) {
            case trendy:
                if (!mTrendyStations.contains(station))
                    mTrendyStations.add(station);
                break;
            case my_stations:
                if (!mMyStations.contains(station))
                    mMyStations.add(station);
                break;
        }
    }

    /**
     * Add all friends for specified type
     *
     * @param users friends
     * @param type  tab type
     */
    public void addAllFriends(ArrayList<Friend> users,
                              FriendsObjectsContainer.Type type) {
        // A null users list is ignored. Entries are appended without a duplicate check, unlike
        // addFriends.
        if (users != null)
            switch (type) {
                case followers:
                    mFollowers.addAll(users);
                    break;
                case following:
                    mFollowing.addAll(users);
                    break;
                case suggested:
                    mSuggestedFriends.addAll(users);
                    break;
            }
    }

    /**
     * Add single friend for specified type
     *
     * @param friend Friend
     * @param type   Tab type
     */
    public void addFriend(Friend friend,
                          FriendsObjectsContainer.Type type) {
        // Appends even if an equal friend is already present.
        switch (type) {
            case followers:
                mFollowers.add(friend);
                break;
            case following:
                mFollowing.add(friend);
                break;
            case suggested:
                mSuggestedFriends.add(friend);
                break;
        }
    }

    /**
     * Remove friend
     *
     * @param friend Friend
     * @param type   tab type
     */
    public void removeFriend(Friend friend,
                             FriendsObjectsContainer.Type type) {
        // ArrayList.remove drops only the first element equal to friend by Friend.equals.
        switch (type) {
            case followers:
                mFollowers.remove(friend);
                break;
            case following:
                mFollowing.remove(friend);
                break;
            case suggested:
                mSuggestedFriends.remove(friend);
                break;
        }
    }

    /**
     * Merges users into the chosen list and skips any user already present by Friend.equals. A
     * null users list changes nothing.
     */
    @Override
    public void addFriends(ArrayList<Friend> users, FriendsObjectsContainer.Type type) {
        ArrayList<Friend> listFriends = null;

        if (users != null) {
            switch (type) {
                case followers:
                    listFriends = mFollowers;
                    break;
                case following:
                    listFriends = mFollowing;
                    break;
                case suggested:
                    listFriends = mSuggestedFriends;
                    break;
            }

            // If the selected list is null, for example after setFriends stored null, a new list
            // is created and stored through setFriends before it is filled.
            if (listFriends == null) {
                listFriends = new ArrayList<Friend>();
                setFriends(listFriends, type);
            }

            if (users != null) {
                for (Friend user : users) {
                    // Example: existing [a, b] plus users [b, c] gives [a, b, c].
                    if (!listFriends.contains(user)) listFriends.add(user);
                }
            }
        }
    }

    public void setNews(ArrayList<LightweightNews> news) {
        this.news = news;
    }

    public ArrayList<LightweightNews> getNews() {
        return news;
    }

    public ArrayList<Genre> getGenres() {
        return mGenres;
    }

    public void setGenres(ArrayList<Genre> genres) {
        this.mGenres = genres;
    }
}
