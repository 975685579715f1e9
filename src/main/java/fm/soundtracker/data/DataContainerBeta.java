/*
 * Central in-memory store for station lists per tab (trendy, my_stations, liked, charts, nearby),
 * chart countries, the user's and another user's follower lists, suggested friends, feed, news,
 * favourite songs, genres, comments, tab state and skin ad campaigns keyed by string. The
 * constructor creates every collection empty, so getters start out non-null. Methods pick a list
 * by switching on a StationObjectsContainer.Type or FriendsObjectsContainer.Type and then return
 * or change that list in place, so callers share the stored objects. Nearby stations live in a
 * NearbyStations object together with the coordinates they belong to.
 */
package fm.soundtracker.data;

import android.util.Log;

import fm.soundtracker.interfaces.FriendsObjectsContainer;
import fm.soundtracker.interfaces.StationObjectsContainer;
import fm.soundtracker.ui.UIFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Main data container
 */
public final class DataContainerBeta {
    private ArrayList<Station> mTrendyStations;
    private ArrayList<Station> mMyStations;
    private ArrayList<Station> mLikedStations;
    private ArrayList<Station> mChartsStations;
    private ArrayList<ChartsCountry> mChartsCountries;
    /**
     * Nearby stations are reached through getStations on this object rather than through a list
     * field. setNearbyStations stores them with their latitude and longitude.
     */
    private NearbyStations nearbyStations;

    private ArrayList<Friend> mFollowers;
    private ArrayList<Friend> mFollowing;

    /**
     * The viewed other user's lists are kept apart from the current user's and are reached only
     * through getOtherUserFriends and setOtherUserFriends.
     */
    private ArrayList<Friend> mOtherUserFollowers;
    private ArrayList<Friend> mOtherUserFollowing;
    private ArrayList<Friend> mSuggestedFriends;

    private ArrayList<Genre> mGenres;
    private ArrayList<News> mFeed;
    private ArrayList<News> mNews;
    private ArrayList<Tag> mSongs;
    private CommentsList mCommentsList;
    /**
     * Stored separately; not derived from the size of mSuggestedFriends.
     */
    private int suggestedFriendsCount = 0;
    private String chartsCountry = "";
    private int nearbyTabState = 0;
    /**
     * Campaigns keyed by an attribute string. The getter and put methods recreate the map if it is
     * ever null.
     */
    private Map<String, SkinAdCampaign> skinAdCampaings;


    public DataContainerBeta() {
        this.mTrendyStations = new ArrayList<Station>();
        this.mMyStations = new ArrayList<Station>();
        this.mLikedStations = new ArrayList<Station>();
        this.mChartsStations = new ArrayList<Station>();
        this.mChartsCountries = new ArrayList<ChartsCountry>();
        this.nearbyStations = new NearbyStations();
        this.mFollowers = new ArrayList<Friend>();
        this.mFollowing = new ArrayList<Friend>();
        this.mOtherUserFollowers = new ArrayList<Friend>();
        this.mOtherUserFollowing = new ArrayList<Friend>();
        this.mSuggestedFriends = new ArrayList<Friend>();
        this.mGenres = new ArrayList<Genre>();
        this.mFeed = new ArrayList<News>();
        this.mNews = new ArrayList<News>();
        this.mSongs = new ArrayList<Tag>();
        this.mCommentsList = new CommentsList();
        this.skinAdCampaings = new HashMap<String, SkinAdCampaign>();
    }

    /**
     * Get stations
     */
    @SuppressWarnings("incomplete-switch")
    public ArrayList<Station> getStations(StationObjectsContainer.Type type) {
        // Any Type constant outside the five cases falls back to the trendy list instead of null.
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
            case charts:
                result = mChartsStations;
                break;
            case nearby:
                result = nearbyStations.getStations();
                break;
            default:
                result = mTrendyStations;
                break;
        }

        return result;
    }

    public ArrayList<ChartsCountry> getChartsCountries() {
        return mChartsCountries;
    }

    /**
     * Appends with no duplicate check. Use addStation for a checked single insert.
     */
    public void addStations(ArrayList<Station> stations, StationObjectsContainer.Type type) {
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
            case charts:
                mChartsStations.addAll(stations);
                break;
            case nearby:
                nearbyStations.getStations().addAll(stations);
                break;
        }
    }

    public void addStation(Station station, StationObjectsContainer.Type type) {
        // Starts as a detached empty list, so a Type outside the five cases adds the station to a
        // list nobody keeps.
        ArrayList<Station> stations = new ArrayList<Station>();
        switch (type) {
            case trendy:
                stations = mTrendyStations;
                break;
            case my_stations:
                stations = mMyStations;
                break;
            case liked:
                stations = mLikedStations;
                break;
            case charts:
                stations = mChartsStations;
                break;
            case nearby:
                stations = nearbyStations.getStations();
                break;
        }

        // Linear scan comparing station ids with ==. The station is dropped if any stored station
        // has the same id.
        for (int i = 0; i < stations.size(); i++) {
            if (stations.get(i).getStationId() == station.getStationId()) return;
        }
        stations.add(station);
    }

    public void addChartsCountry(ChartsCountry chartsCountry) {
        ArrayList<ChartsCountry> chartsCountries = mChartsCountries;
        // Two chart countries count as the same when their getCode values are equal; the later one
        // is not added.
        for (int i = 0; i < chartsCountries.size(); i++) {
            if (chartsCountries.get(i).getCode().equals(chartsCountry.getCode())) return;
        }
        chartsCountries.add(chartsCountry);
    }

    public void setStations(ArrayList<Station> stations, StationObjectsContainer.Type type) {
        // A null list is ignored and the old one kept. nearby has no case here, so nearby results
        // must go through setNearbyStations.
        if (stations != null)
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
                case charts:
                    mChartsStations = stations;
                    break;
            }
    }

    public void setChartsCountries(ArrayList<ChartsCountry> chartsCountries) {
        mChartsCountries = chartsCountries;
    }

    public void setNearbyStations(ArrayList<Station> stations, double lat, double lon) {
        // A null list is ignored, keeping the previous nearby results and coordinates.
        if (stations != null)
            nearbyStations.setStations(stations, lat, lon);
    }

    public boolean isNearbyPlace(double lat, double lon) {
        // The coordinate comparison is done entirely by NearbyStations.equalsPlace.
        return nearbyStations.equalsPlace(lat, lon);
    }

    public void removeStation(Station station, StationObjectsContainer.Type type) {
        // Removes by Station.equals. Unlike the id-based overload, it leaves UIFacade's current
        // station untouched.
        switch (type) {
            case trendy:
                mTrendyStations.remove(station);
                break;
            case my_stations:
                mMyStations.remove(station);
                break;
            case liked:
                mLikedStations.remove(station);
                break;
            case charts:
                mChartsStations.remove(station);
                break;
            case nearby:
                nearbyStations.getStations().remove(station);
                break;
        }
    }

    public void removeStation(long stationId, StationObjectsContainer.Type type) {
        // Detached list for Type constants outside the five cases, so nothing is removed for them.
        ArrayList<Station> stations = new ArrayList<Station>();
        switch (type) {
            case trendy:
                stations = mTrendyStations;
                break;
            case my_stations:
                stations = mMyStations;
                break;
            case liked:
                stations = mLikedStations;
                break;
            case charts:
                stations = mChartsStations;
                break;
            case nearby:
                stations = nearbyStations.getStations();
                break;
        }

        for (int i = 0; i < stations.size(); i++) {
            if (stations.get(i).getStationId() == stationId) {
                Station currentStation;
                stations.remove(i);
                // Whatever list the station was removed from, UIFacade's current station has its
                // tagged flag cleared when its id matches.
                currentStation = UIFacade.getStation();
                if (currentStation != null
                        && currentStation.getStationId() == stationId) {
                    currentStation.setTagged(false);
                    Log.d(getClass().getName(), "Unlike station");
                }
                // Only the first station with the id is removed; later duplicates stay.
                break;
            }
        }

    }

    /**
     * Clears the lists in place, so lists handed out earlier by getStations become empty too.
     * Calling with no arguments does nothing.
     */
    public void resetStations(StationObjectsContainer.Type... types) {
        for (StationObjectsContainer.Type type : types) {
            switch (type) {
                case trendy:
                    mTrendyStations.clear();
                    break;
                case my_stations:
                    mMyStations.clear();
                    break;
                case liked:
                    mLikedStations.clear();
                    break;
                case charts:
                    mChartsStations.clear();
                    break;
                case nearby:
                    nearbyStations.getStations().clear();
                    break;
            }
        }
    }

    public ArrayList<Friend> getFriends(FriendsObjectsContainer.Type type) {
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
            default:
                // Any other Type constant falls back to the suggested list.
                result = mSuggestedFriends;
        }

        return result;
    }

    public ArrayList<Friend> getOtherUserFriends(FriendsObjectsContainer.Type type) {
        ArrayList<Friend> result = null;
        // Only followers and following are handled; any other type returns null.
        switch (type) {
            case followers:
                result = mOtherUserFollowers;
                break;
            case following:
                result = mOtherUserFollowing;
        }

        return result;
    }

    public void addFriends(ArrayList<Friend> friends,
                           FriendsObjectsContainer.Type type) {
        // Appends with no duplicate check, so repeated paging of the same data adds repeats.
        switch (type) {
            case followers:
                mFollowers.addAll(friends);
                break;
            case following:
                mFollowing.addAll(friends);
                break;
            case suggested:
                mSuggestedFriends.addAll(friends);
                break;
        }
    }

    public void addFriend(Friend friend, FriendsObjectsContainer.Type type) {
        // Appends even when an equal friend is already in the list.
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
     * Locks on this container while swapping the reference; a null list is stored as given.
     */
    public synchronized void setFriends(ArrayList<Friend> users, FriendsObjectsContainer.Type type) {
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

    public synchronized void setOtherUserFriends(ArrayList<Friend> users,
                                                 FriendsObjectsContainer.Type type) {
        // Only followers and following are stored; other types leave the other user's lists
        // unchanged.
        switch (type) {
            case followers:
                mOtherUserFollowers = users;
                break;
            case following:
                mOtherUserFollowing = users;
                break;
        }
    }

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

    public void setFeed(ArrayList<News> feed) {
        mFeed = feed;
    }

    public ArrayList<News> getFeed() {
        return mFeed;
    }

    public void setNews(ArrayList<News> news) {
        mNews = news;
    }

    public ArrayList<News> getNews() {
        return mNews;
    }

    public ArrayList<Tag> getFavorites() {
        return mSongs;
    }

    public void addSong(Tag song) {
        int i = 0;
        // Songs count as duplicates when getSongid values are equal by ==; a duplicate is not
        // added.
        for (; i < mSongs.size(); i++) {
            if (mSongs.get(i).getSongid() == song.getSongid()) return;
        }
        mSongs.add(song);
    }

    public void removeSong(Tag song) {
        // A null song is ignored. Only the first stored entry with the same song id is removed.
        if (song != null) {
            for (int i = 0; i < mSongs.size(); i++) {
                if (mSongs.get(i).getSongid() == song.getSongid()) {
                    mSongs.remove(i);
                    break;
                }
            }
        }
    }

    public void setFavorites(ArrayList<Tag> songs) {
        // A null or empty list is ignored, so setFavorites on an empty list leaves [s1, s2] in
        // place. Removing entries must go through removeSong.
        if (songs != null && songs.size() > 0) mSongs = songs;
    }

    public CommentsList getCommentsList() {
        return mCommentsList;
    }

    public void setCommentsList(CommentsList mCommentsList) {
        this.mCommentsList = mCommentsList;
    }

    public void setGenres(ArrayList<Genre> genres) {
        mGenres = genres;
    }

    public ArrayList<Genre> getGenres() {
        return mGenres;
    }

    public int getSuggestedFriendsCount() {
        return suggestedFriendsCount;
    }

    public void setSuggestedFriendsCount(int suggestedFriendsCount) {
        this.suggestedFriendsCount = suggestedFriendsCount;
    }

    public String getChartsCountry() {
        return chartsCountry;
    }

    public void setChartsCountry(String chartsCountry) {
        this.chartsCountry = chartsCountry;
    }

    public int getNearbyTabState() {
        return nearbyTabState;
    }

    public void setNearbyTabState(int nearbyTabState) {
        this.nearbyTabState = nearbyTabState;
    }

    public SkinAdCampaign getSkinAdCampaign(String attribute) {
        // Returns null for a key with no campaign, as HashMap.get does.
        if (skinAdCampaings == null)
            skinAdCampaings = new HashMap<String, SkinAdCampaign>();
        return skinAdCampaings.get(attribute);
    }

    public void putSkinAdCampaign(String key, SkinAdCampaign skinAdCampaing) {
        if (skinAdCampaings == null)
            skinAdCampaings = new HashMap<String, SkinAdCampaign>();
        // Replaces any campaign already stored under the same key.
        skinAdCampaings.put(key, skinAdCampaing);
    }
}
