/*
 * Tests Station's category text without Android. A null, blank or any spacing or case of "other"
 * becomes "Other". The short form keeps a trimmed category of up to 26 characters and cuts a
 * longer one to 25 characters, trims them and adds "..".
 */
package com.zenraro.radioapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StationTest {

    private static Station station(String category) {
        Station station = new Station();
        station.category = category;
        return station;
    }

    @Test
    public void blankNullAndAnySpellingOfOtherAreOther() {
        // Each value, once trimmed and stripped of inner spaces and case, is "other" or empty.
        for (String category : new String[]{null, "  ", "O ther", " OTHER "}) {
            assertEquals("Other", station(category).getCategory());
            assertEquals("Other", station(category).getShortCategory());
        }
        // Only a category that is "other" itself is replaced; "Others" is just trimmed.
        assertEquals("Others", station(" Others ").getCategory());
    }

    @Test
    public void categoriesOverTwentySixCharactersAreCut() {
        String twentySix = "Abcdefghijklmnopqrstuvwxyz";
        // The surrounding spaces are trimmed before measuring, so exactly 26 characters are kept
        // whole.
        assertEquals(twentySix, station(" " + twentySix + " ").getShortCategory());
        // 27 characters are cut to the first 25, plus "..".
        assertEquals("Abcdefghijklmnopqrstuvwxy..", station(twentySix + "1").getShortCategory());
        assertEquals("Gospel Music and Praise F..", station("Gospel Music and Praise From Kenya").getShortCategory());
        assertEquals("Gospel Music and Praise From Kenya", station("Gospel Music and Praise From Kenya").getCategory());
        // The first 25 characters end in two spaces, which are trimmed before ".." is added.
        assertEquals("Gospel Music and Praise..", station("Gospel Music and Praise   From").getShortCategory());
    }
}
