// Stand-in for old Google Play services (com.google.android.gms.plus.model.people.Person): a
// Google+ profile.
package com.google.android.gms.plus.model.people;

public interface Person {

    interface Name {
        String getGivenName();

        String getFamilyName();
    }

    String getId();

    String getDisplayName();

    Name getName();
}
