// Stand-in for the SoundTracker backend (stubs/server): the seed catalogue of genres, artists, albums,
// songs and chart countries, read from stand-in-catalogue.txt.
package fm.soundtracker.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Catalogue {

    static final class Genre {
        long id;
        String name;
    }

    static final class Artist {
        long id;
        String name;
        long genreId;
        int popularity;
        String type;
        final List<Album> albums = new ArrayList<Album>();
    }

    static final class Album {
        long id;
        String title;
        Artist artist;
        final List<Song> songs = new ArrayList<Song>();
    }

    static final class Song {
        long id;
        String title;
        String duration;
        Album album;
    }

    static final class Country {
        String code;
        String name;
    }

    static final class Venue {
        String id;
        String name;
        double latitude;
        double longitude;
        String address;
        String category;
    }

    final Map<Long, Genre> genres = new LinkedHashMap<Long, Genre>();
    final Map<Long, Artist> artists = new LinkedHashMap<Long, Artist>();
    final Map<Long, Album> albums = new LinkedHashMap<Long, Album>();
    final Map<Long, Song> songs = new LinkedHashMap<Long, Song>();
    final Map<String, Country> countries = new LinkedHashMap<String, Country>();
    final List<Venue> venues = new ArrayList<Venue>();

    static Catalogue load() throws IOException {
        InputStream in = Catalogue.class.getResourceAsStream("/stand-in-catalogue.txt");
        if (in == null) {
            throw new IOException("stand-in-catalogue.txt is not on the class path");
        }
        Catalogue catalogue = new Catalogue();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().length() > 0 && !line.startsWith("#")) {
                    catalogue.add(line.split("\\|"));
                }
            }
        } finally {
            reader.close();
        }
        return catalogue;
    }

    private void add(String[] f) {
        if ("genre".equals(f[0])) {
            Genre genre = new Genre();
            genre.id = Long.parseLong(f[1]);
            genre.name = f[2];
            genres.put(genre.id, genre);
        } else if ("artist".equals(f[0])) {
            Artist artist = new Artist();
            artist.id = Long.parseLong(f[1]);
            artist.name = f[2];
            artist.genreId = Long.parseLong(f[3]);
            artist.popularity = Integer.parseInt(f[4]);
            artist.type = f[5];
            artists.put(artist.id, artist);
        } else if ("album".equals(f[0])) {
            Album album = new Album();
            album.id = Long.parseLong(f[1]);
            album.artist = artists.get(Long.parseLong(f[2]));
            album.title = f[3];
            album.artist.albums.add(album);
            albums.put(album.id, album);
        } else if ("song".equals(f[0])) {
            Song song = new Song();
            song.id = Long.parseLong(f[1]);
            song.album = albums.get(Long.parseLong(f[2]));
            song.title = f[3];
            song.duration = f[4];
            song.album.songs.add(song);
            songs.put(song.id, song);
        } else if ("country".equals(f[0])) {
            Country country = new Country();
            country.code = f[1];
            country.name = f[2];
            countries.put(country.code, country);
        } else if ("venue".equals(f[0])) {
            Venue venue = new Venue();
            venue.id = f[1];
            venue.name = f[2];
            venue.latitude = Double.parseDouble(f[3]);
            venue.longitude = Double.parseDouble(f[4]);
            venue.address = f[5];
            venue.category = f[6];
            venues.add(venue);
        }
    }

    Genre genreByName(String name) {
        for (Genre genre : genres.values()) {
            if (genre.name.equalsIgnoreCase(name == null ? "" : name.trim())) {
                return genre;
            }
        }
        return null;
    }

    Artist artistByName(String name) {
        for (Artist artist : artists.values()) {
            if (artist.name.equalsIgnoreCase(name == null ? "" : name.trim())) {
                return artist;
            }
        }
        return null;
    }

    List<Artist> artistsOfGenre(long genreId) {
        List<Artist> list = new ArrayList<Artist>();
        for (Artist artist : artists.values()) {
            if (artist.genreId == genreId) {
                list.add(artist);
            }
        }
        return list;
    }
}
