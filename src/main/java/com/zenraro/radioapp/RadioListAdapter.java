/*
 * Backs a fast-scrolling RecyclerView whose list mixes radio Station rows with two kinds of native
 * ads, giving each its own view type, holder and bind method. onCreateViewHolder picks a layout
 * from view type, layoutMode (0 grid, 1 list) and themeMode (0 dark, 1 white), and
 * onBindViewHolder sends each item to bindRadioRow, bindUnifiedAd or bindFacebookAd. The item
 * list, the two modes and the screen width read at construction are shared by every bind. The
 * station row matching the saved "station_url" preference is drawn with a green background, so
 * calling refresh after that preference changes re-marks the playing row.
 */
package com.zenraro.radioapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenraro.radioapp.Kenya.R;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class RadioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FastScrollRecyclerView.SectionedAdapter {

    private final Context context;
    /**
     * Holds Station objects and ad objects side by side; the class of each entry alone decides its
     * view type.
     */
    private ArrayList<Object> items;
    /**
     * screenWidth is measured once in the constructor and used to size ad media views in grid
     * mode.
     */
    private int layoutMode, themeMode, screenWidth;
    /**
     * Twelve parseable hex colors for letter tiles; randomInRange(0, 12) returns an index from 0
     * to 11, so it always lands inside this array.
     */
    private String colors[] = {"#d500f9", "#f44336", "#31b048", "#c51162", "#6200ee", "#03dac5", "#ffde03",
            "#0336ff", "#2196f3", "#ff9800", "#546e7a", "#69f0ae"};

    /**
     * The context must be an Activity, because it is cast to one to reach the window manager; any
     * other Context throws ClassCastException here.
     */
    public RadioListAdapter(Context context, ArrayList<Object> items, int layoutMode, int themeMode) {
        this.context = context;
        this.items = items;
        this.layoutMode = layoutMode;
        this.themeMode = themeMode;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
    }

    @Override
    public String getSectionName(final int position) {
        Object obj = items.get(position);

        if (obj instanceof Station) {
            String name = ((Station) obj).name.trim();
            if (name.equals(""))
                return "Other";
            return name.substring(0, 1);
        } else
            return "Ad";
    }

    @Override
    public int getItemCount() {
        // A null list is reported as empty, so the RecyclerView asks for no positions.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object recyclerViewItem = items.get(position);
        if (recyclerViewItem instanceof UnifiedNativeAd) {
            return 1;
        }
        if (recyclerViewItem instanceof NativeAd) {
            return 2;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 0:
                Station row = (Station) items.get(position);
                bindRadioRow(row, (RadioRowHolder) holder);
                break;
            case 1:
                UnifiedNativeAd nativeAd = (UnifiedNativeAd) items.get(position);
                UnifiedNativeAdView adView = ((UnifiedAdHolder) holder).getAdView();
                bindUnifiedAd(nativeAd, adView);
                break;

            case 2:
                NativeAd nativeAd2 = (NativeAd) items.get(position);
                bindFacebookAd(nativeAd2, (FacebookAdHolder) holder);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            // default also covers view type 0, so stations and any unknown type get a station row
            // holder.
            default:
                if (layoutMode == 0 && themeMode == 0) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_radio_row, parent, false);
                    return new RadioRowHolder(view);
                } else if (layoutMode == 1 && themeMode == 0) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_radio_row_list, parent, false);
                    return new RadioRowHolder(view);
                } else if (layoutMode == 0 && themeMode == 1) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_radio_row_white, parent, false);
                    return new RadioRowHolder(view);
                } else {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_radio_row_list_white, parent, false);
                    return new RadioRowHolder(view);
                }
            case 1:
                if (layoutMode == 0 && themeMode == 0) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_native_ad, parent, false);
                    return new UnifiedAdHolder(view, 0);
                } else if (layoutMode == 1 && themeMode == 0) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_native_ad_list, parent, false);
                    return new UnifiedAdHolder(view, 1);
                } else if (layoutMode == 0 && themeMode == 1) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_native_ad_white, parent, false);
                    return new UnifiedAdHolder(view, 0);
                } else {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_native_ad_list_white, parent, false);
                    return new UnifiedAdHolder(view, 1);
                }
            case 2:
                if (layoutMode == 0 && themeMode == 0) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_native_ad_fb, parent, false);
                    return new FacebookAdHolder(view, 0);
                } else if (layoutMode == 1 && themeMode == 0) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_native_ad_list_fb, parent, false);
                    return new FacebookAdHolder(view, 1);
                } else if (layoutMode == 0 && themeMode == 1) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_native_ad_white_fb, parent, false);
                    return new FacebookAdHolder(view, 0);
                } else {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_native_ad_list_white_fb, parent, false);
                    return new FacebookAdHolder(view, 1);
                }
        }
    }

    private void bindFacebookAd(NativeAd nativeAd, FacebookAdHolder adHolder) {
        // Unregisters any views the ad was attached to before, since recycled holders can bind the
        // same ad again and it is registered anew at the end.
        nativeAd.unregisterView();

        //Populates a native ad
        adHolder.getHeadline().setText(nativeAd.getAdvertiserName());
        AdOptionsView adOptionsView = new AdOptionsView(context, nativeAd, adHolder.getAdLayout());
        // Clears the container before adding, so a rebound holder does not stack a second options
        // view next to the old one.
        adHolder.getChoicesContainer().removeAllViews();
        adHolder.getChoicesContainer().addView(adOptionsView, 0);

        if (layoutMode == 0) {
            // Grid cells get a 4:3 media area derived from the screen width with integer math; at
            // 1080 px wide, (1080 - 100) / 4 - 35 = 210 high and 210 * 4 / 3 = 280 wide.
            int height = ((screenWidth - 100) / 4) - 35;
            int width = height * 4 / 3;

            adHolder.getMediaView().getLayoutParams().height = height;
            adHolder.getMediaView().getLayoutParams().width = width;
        }

        // INVISIBLE rather than GONE keeps the button's space, so ads with and without a call to
        // action line up.
        adHolder.getCallToAction().setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        adHolder.getCallToAction().setText(nativeAd.getAdCallToAction());

        // Registering for interaction
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(adHolder.getHeadline());
        clickableViews.add(adHolder.getCallToAction());
        clickableViews.add(adHolder.getMediaView());

        // Only the headline, call-to-action and media views react to clicks; the rest of the ad
        // layout does not.
        nativeAd.registerViewForInteraction(adHolder.getAdLayout(), adHolder.getMediaView(), clickableViews);
    }

    private void bindRadioRow(final Station row, final RadioRowHolder holder) {
        //adapting to the current playing radio
        String stationUrl = Prefs.getString(MyApplication.getContext(), "station_url");

        // The green background wins over the theme, with only the layout choosing between its list
        // and big variants.
        if (row.url.equals(stationUrl))
            if (layoutMode == 1)
                holder.row.setBackgroundResource(R.drawable.btn_green_list);
            else
                holder.row.setBackgroundResource(R.drawable.btn_green);
        else {
            if (layoutMode == 0 && themeMode == 0)
                holder.row.setBackgroundResource(R.drawable.btn_black_big);
            else if (layoutMode == 1 && themeMode == 0)
                holder.row.setBackgroundResource(R.drawable.btn_black_list);
            else if (layoutMode == 0 && themeMode == 1)
                holder.row.setBackgroundResource(R.drawable.btn_white_big);
            else
                holder.row.setBackgroundResource(R.drawable.btn_white_list);
        }

        if (layoutMode == 0) {
            holder.name.setText(row.name.trim());

            // The name stays visible behind an invisible logo until Picasso succeeds, so a slow or
            // failed load still shows which station this is.
            if (!row.logo.trim().equals("")) {
                holder.logo.setVisibility(View.INVISIBLE);
                holder.name.setVisibility(View.VISIBLE);
                Picasso.get()
                        .load(row.logo.trim())
                        .fit()
                        .centerInside()
                        .into(holder.logo, new Callback() {
                            @Override
                            public void onSuccess() {
                                holder.logo.setVisibility(View.VISIBLE);
                                holder.name.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onError(Exception e) {
                                holder.logo.setVisibility(View.INVISIBLE);
                                holder.name.setVisibility(View.VISIBLE);
                            }
                        });
            } else {
                // Cancels any earlier load into this recycled ImageView; otherwise a finished
                // request from a previous station could show the wrong logo here.
                Picasso.get().cancelRequest(holder.logo);
                holder.name.setVisibility(View.VISIBLE);
                holder.logo.setVisibility(View.INVISIBLE);
            }
        } else {
            //setting the name, category and logo
            holder.name.setText(row.name.trim());
            // Only the list branch uses category, logoContainer and logoText; the grid branch
            // touches just logo, name and row.
            holder.category.setText(row.getCategory());
            if (!row.logo.trim().equals("")) {
                Picasso.get()
                        .load(row.logo.trim())
                        .fit()
                        .centerInside()
                        .into(holder.logo, new Callback() {
                            @Override
                            public void onSuccess() {
                                holder.logoContainer.setVisibility(View.INVISIBLE);
                                holder.logo.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError(Exception e) {
                                // On a failed load the list row shows a tile with the name's first
                                // letter in upper case on a random palette color instead of the
                                // logo.
                                holder.logoContainer.setVisibility(View.VISIBLE);
                                holder.logo.setVisibility(View.INVISIBLE);
                                // The color is chosen again on each bind, so the same station can
                                // get a different tile color after scrolling.
                                int random = randomInRange(0, 12);
                                holder.logoContainer.setBackgroundColor(Color.parseColor(colors[random]));
                                // Guards substring(0, 1), which would throw on an empty trimmed
                                // name; in that case the tile keeps whatever text it had before.
                                if (row.name.trim().length() > 0)
                                    holder.logoText.setText(row.name.trim().substring(0, 1).toUpperCase());
                            }
                        });
            } else {
                Picasso.get().cancelRequest(holder.logo);
                holder.logoContainer.setVisibility(View.VISIBLE);
                holder.logo.setVisibility(View.INVISIBLE);
                int random = randomInRange(0, 12);
                holder.logoContainer.setBackgroundColor(Color.parseColor(colors[random]));
                if (row.name.trim().length() > 0)
                    holder.logoText.setText(row.name.trim().substring(0, 1).toUpperCase());
            }
        }

    }

    /**
     * Returns a value from min up to but not including max. Random.nextInt throws
     * IllegalArgumentException when max - min is zero or negative, and that case falls back to 1.
     */
    private int randomInRange(int min, int max) {
        int x;

        try {
            Random r = new Random();
            x = r.nextInt(max - min) + min;
        } catch (Exception e) {
            x = 1;
        }

        return x;
    }

    private void bindUnifiedAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        //headline
        TextView headlineView = (TextView) adView.getHeadlineView();
        headlineView.setText(nativeAd.getHeadline());

        // List layouts registered body and icon views and grid layouts registered only a media
        // view, so each branch touches just the views its holder set.
        if (layoutMode == 1) {
            TextView bodyView = (TextView) adView.getBodyView();
            bodyView.setText(nativeAd.getBody());

            //icon
            com.google.android.gms.ads.formats.NativeAd.Image icon = nativeAd.getIcon();

            // With no icon the slot is hidden but keeps its space, so the text does not shift
            // between ads.
            if (icon == null) {
                adView.getIconView().setVisibility(View.INVISIBLE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }
        } else {
            // Same 4:3 sizing as the grid Facebook ad, keeping both ad kinds the same size in the
            // grid.
            int height = ((screenWidth - 100) / 4) - 35;
            int width = height * 4 / 3;

            adView.getMediaView().getLayoutParams().height = height;
            adView.getMediaView().getLayoutParams().width = width;
        }

        //call to action
        TextView callToActionView = (TextView) adView.getCallToActionView();
        callToActionView.setText(nativeAd.getCallToAction());

        // Called after all asset views are filled, attaching the ad to this view so it can handle
        // clicks on them.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Returns the live list, so callers that change it must notify the adapter themselves.
     */
    public ArrayList<Object> getItems() {
        return items;
    }

    /**
     * A shallow copy: the list is new but holds the same Station and ad objects.
     */
    public ArrayList<Object> copyItems() {
        ArrayList<Object> copy = new ArrayList<>();
        copy.addAll(items);
        return copy;
    }

    /**
     * Redraws the rows, so the playing station's row is marked.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Empties the list in place without notifying, so the caller must still call refresh or
     * another notify method.
     */
    public void clearItems() {
        if (items != null)
            items.clear();
    }

    /**
     * Caches the row's child views once per inflated view so binding skips repeated findViewById
     * calls.
     */
    private class RadioRowHolder extends RecyclerView.ViewHolder {

        private ImageView logo;
        private TextView name, category, logoText;
        private RelativeLayout row;
        private LinearLayout logoContainer;

        RadioRowHolder(View v) {
            super(v);
            logo = v.findViewById(R.id.img_logo);
            name = v.findViewById(R.id.txt_name);
            category = v.findViewById(R.id.txt_category);
            row = v.findViewById(R.id.layout_row);
            logoContainer = v.findViewById(R.id.layout_logo);
            logoText = v.findViewById(R.id.txt_logo);
        }
    }

    private class FacebookAdHolder extends RecyclerView.ViewHolder {

        private NativeAdLayout adLayout;
        private LinearLayout choicesContainer;
        private com.facebook.ads.MediaView mediaView;
        private TextView headline, callToAction;

        /**
         * Child views are looked up inside the NativeAdLayout, which is the container later passed
         * to registerViewForInteraction.
         */
        FacebookAdHolder(View v, int ad_layout) {
            super(v);

            adLayout = v.findViewById(R.id.ad_view);
            choicesContainer = v.findViewById(R.id.ad_choices_container);

            mediaView = adLayout.findViewById(R.id.ad_media);
            headline = adLayout.findViewById(R.id.ad_headline);
            callToAction = adLayout.findViewById(R.id.ad_call_to_action);
        }

        public TextView getCallToAction() {
            return callToAction;
        }

        public LinearLayout getChoicesContainer() {
            return choicesContainer;
        }

        public com.facebook.ads.MediaView getMediaView() {
            return mediaView;
        }

        public TextView getHeadline() {
            return headline;
        }

        public NativeAdLayout getAdLayout() {
            return adLayout;
        }
    }

    private class UnifiedAdHolder extends RecyclerView.ViewHolder {

        private UnifiedNativeAdView adView;

        /**
         * ad_layout 0 registers a media view for grid cards, and any other value registers icon
         * and body views for list rows; bindUnifiedAd uses layoutMode to read back exactly these
         * views.
         */
        UnifiedAdHolder(View v, int ad_layout) {
            super(v);

            adView = v.findViewById(R.id.ad_view);

            if (ad_layout == 0) {
                MediaView mediaView = adView.findViewById(R.id.ad_media);
                adView.setMediaView(mediaView);
            } else {
                adView.setIconView(adView.findViewById(R.id.ad_logo));
                adView.setBodyView(adView.findViewById(R.id.ad_body));
            }
            // Headline and call to action are registered in both layouts, so bindUnifiedAd can set
            // them without checking the mode.
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        }

        public UnifiedNativeAdView getAdView() {
            return adView;
        }
    }
}
