/*
 * Tests MainActivity's station list against the local server's station data: the four-column grid
 * with favourites first, the server-error and no-network messages, name search, the category menu,
 * A-Z sorting, the grid/list and day/night toggles, and the rate popup. One test rebinds a row
 * before its asynchronously loaded logo arrives, to check that the late logo does not land on the
 * new station. Helpers from the base class read rows, views and drawables back from the live
 * activity.
 */
package com.zenraro.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import com.zenraro.radioapp.Kenya.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

public class StationListTest extends AppTestBase {

    /**
     * Stream URL of Kenya News FM, stored as a favourite before launch.
     */
    static final String KENYA_NEWS = "http://127.0.0.1:8089/stream/kenya-news.wav";

    @Test
    public void stationsShowInAFourColumnGridWithFavouritesMarked() throws Exception {
        // The favourite is written before launch, so the first load already marks it.
        FavouriteDatabase db = FavouriteDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        db.insertFavourite(KENYA_NEWS);
        db.close();
        launch();
        assertEquals(Arrays.asList("Kenya News FM", "Nairobi Talk", "Coast Beats", "Highland Hits", "Rift Valley Gospel",
                "Sauti Gospel", "Lake Radio", "Mombasa Mix", "Offline FM", "Sports Arena", "Get Radio Plus"), rows());
        assertEquals(4, ((GridLayoutManager) list().getLayoutManager()).getSpanCount());
        assertEquals("Kenya News FM", text(row(0).findViewById(R.id.txt_name)));
        // The favourite's station carries index 1 and the next station carries 0, so the favourite
        // mark shows in this field.
        assertEquals(1, ((Station) adapter().getItems().get(0)).index);
        assertEquals(0, ((Station) adapter().getItems().get(1)).index);
    }

    @Test
    public void anEmptyAnswerShowsTheServerError() throws Exception {
        // An empty JSON array counts as a server error, not as an empty list.
        serve("server/kenya.json", "[]");
        launch();
        assertEquals(View.VISIBLE, view(R.id.txt_message).getVisibility());
        assertEquals(main.getString(R.string.server_error), text(view(R.id.txt_message)));
    }

    @Test
    public void noNetworkShowsItsMessageAndToast() throws Exception {
        // Stops the local server and waits for it to end, and the next line drops the active
        // network, so launch meets no connection.
        Launcher.server.destroy();
        Launcher.server.waitFor();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch();
        assertEquals(main.getString(R.string.no_network_connection_message), text(view(R.id.txt_message)));
        assertTrue(toasted(R.string.no_network_connection_toast));
    }

    @Test
    public void searchFiltersByNameAndCloseShowsAll() throws Exception {
        launch();
        click(R.id.img_search);
        assertEquals(View.VISIBLE, view(R.id.layout_search).getVisibility());
        ((EditText) view(R.id.edt_search)).setText("GOSPEL");
        frames();
        assertEquals(Arrays.asList("Rift Valley Gospel", "Sauti Gospel"), rows());
        ((EditText) view(R.id.edt_search)).setText("");
        frames();
        assertEquals(11, rows().size());
        click(R.id.img_close);
        assertEquals(View.GONE, view(R.id.layout_search).getVisibility());
        assertEquals("All (11 stations)", text(view(R.id.txt_title)));
    }

    @Test
    public void categoryMenuListsAndFiltersSorted() throws Exception {
        launch();
        click(R.id.img_category);
        // The menu starts with the total count and fixed entries, then one entry per category.
        // Long categories use the 26-character short form.
        assertEquals(Arrays.asList("( 11 ) All Radio Stations", "- Sort Radio Stations by A-Z", "- Has logo", "- Records",
                "Other", "News", "Music", "Gospel Music and Praise F..", "Sports", "Apps"), menuTitles());
        choose("Music");
        assertEquals("Music", text(view(R.id.txt_title)));
        assertEquals(Arrays.asList("Coast Beats", "Highland Hits"), rows());
        choose("Other");
        assertEquals(Arrays.asList("Lake Radio", "Mombasa Mix"), rows());
        choose("- Has logo");
        assertEquals(Arrays.asList("Kenya News FM", "Coast Beats", "Highland Hits", "Sauti Gospel", "Mombasa Mix",
                "Sports Arena", "Get Radio Plus"), rows());
    }

    @Test
    public void sortAToZOrdersByNameWithCapitalsFirst() throws Exception {
        // Names chosen to show how sorting treats capitals and a leading space.
        serve("server/kenya.json", "[{\"name\": \"beta\"}, {\"name\": \" Zulu\"}, {\"name\": \"Alpha\"}]");
        launch();
        click(R.id.img_category);
        choose("- Sort Radio Stations by A-Z");
        // " Zulu" comes after "Alpha", so the leading space is ignored. "beta" comes last because
        // lowercase letters sort after capitals.
        assertEquals(Arrays.asList("Alpha", " Zulu", "beta"), rows());
        click(R.id.img_category);
        choose("( 3 ) All Radio Stations");
        // Choosing All again restores the server's own order.
        assertEquals(Arrays.asList("beta", " Zulu", "Alpha"), rows());
    }

    @Test
    public void gridListAndDayNightToggleTheRows() throws Exception {
        launch();
        // Switching to list mode changes the mode icon to the grid icon, which is the next mode.
        // The list rows show the category.
        click(R.id.layout_mode);
        assertEquals(R.drawable.ic_grid, drawn(view(R.id.img_mode)));
        assertTrue(!(list().getLayoutManager() instanceof GridLayoutManager));
        assertEquals("News", text(row(0).findViewById(R.id.txt_category)));
        assertEquals(R.drawable.btn_black_list, drawn(row(0).findViewById(R.id.layout_row)));
        // The day/night toggle changes the row backgrounds from black to white in list mode.
        click(R.id.layout_privacy);
        assertEquals(R.drawable.ic_night, drawn(view(R.id.img_privacy)));
        assertEquals(R.drawable.btn_white_list, drawn(row(0).findViewById(R.id.layout_row)));
        // Back in grid mode the white theme stays, using the large grid background, and no rows
        // are lost.
        click(R.id.layout_mode);
        assertTrue(list().getLayoutManager() instanceof GridLayoutManager);
        assertEquals(R.drawable.btn_white_big, drawn(row(0).findViewById(R.id.layout_row)));
        assertEquals(11, rows().size());
    }

    @Test
    public void aRowBoundAgainBeforeItsLogoArrivesKeepsTheNewStation() throws Exception {
        launch();
        View grid = rebindBeforeTheLogoArrives();
        assertEquals(View.VISIBLE, grid.findViewById(R.id.txt_name).getVisibility());
        // In grid mode the name shows and the logo stays hidden for a station without one.
        assertEquals(View.INVISIBLE, grid.findViewById(R.id.img_logo).getVisibility());
        click(R.id.layout_mode);
        View row = rebindBeforeTheLogoArrives();
        // In list mode the logo frame stays visible but its image is hidden.
        assertEquals(View.VISIBLE, row.findViewById(R.id.layout_logo).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.img_logo).getVisibility());
    }

    /** Binds row 0's holder to Kenya News FM with its logo not cached, then at once to Nairobi Talk (no logo). */
    private View rebindBeforeTheLogoArrives() throws Exception {
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(0);
        // A second holder that loads the same logo signals when that logo has arrived.
        RecyclerView.ViewHolder witness = list().findViewHolderForAdapterPosition(2);
        // Clearing the cached logo makes the first bind load it asynchronously instead of at once.
        Picasso.get().invalidate("http://127.0.0.1:8089/logo/kenya-news.png");
        adapter().onBindViewHolder(holder, 0);
        // Rebinds the same holder to the next station before the logo load from the first bind has
        // finished.
        adapter().onBindViewHolder(holder, 1);
        adapter().onBindViewHolder(witness, 0);
        // Once the witness shows its logo, the earlier load of the same logo has finished too. The
        // holder must still show the second station.
        until(() -> witness.itemView.findViewById(R.id.img_logo).getVisibility() == View.VISIBLE);
        frames();
        assertEquals("Nairobi Talk", text(holder.itemView.findViewById(R.id.txt_name)));
        return holder.itemView;
    }

    @Test
    public void ratePopupOpensStoreMailAndShare() throws Exception {
        launch();
        click(R.id.layout_rate);
        choose("★   Rate & Review");
        assertEquals("market://details?id=com.zenraro.radioapp.Kenya", shadowOf(main).getNextStartedActivity().getDataString());
        // With no app that handles mailto, Contact Us only shows a toast.
        choose("☎   Contact Us");
        assertTrue(toasted(R.string.no_email_toast));
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail";
        mail.activityInfo.name = "mail.Compose";
        // Registers a mail app for SENDTO mailto, so the second Contact Us resolves and starts the
        // compose intent.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        choose("☎   Contact Us");
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("feedback@mail.example", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        choose("🔗   Share With Friends");
        // Sharing goes through the system chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
    }
}
