/*
 * Shows the in-app store as a RecyclerView list that mixes section headers with add-on purchase
 * rows; each provider item's view type decides which kind of row it gets. onCreateViewHolder picks
 * one of three layouts by that type. onBindViewHolder sends headers to a title-only binder and
 * every purchase variant to one shared binder. The shared binder fills the thumbnail, texts,
 * status and badge from the item's AddOnPurchase, and wires the row and its menu indicator to
 * popup menus that open the store URL or start or remove a trial through PhotoSyncPrefs. Paid
 * state is widened by hasBundle: one paid fullfeatured SKU anywhere in the provider marks every
 * non-external row as purchased.
 */
package com.elsavo.photosync.adapters;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.inapp.maintenance.AbstractDataProvider;
import com.elsavo.photosync.inapp.maintenance.AddOnPurchase;
import com.elsavo.photosync.settings.PhotoSyncPrefs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/**
 * Reads every row from the shared AbstractDataProvider by adapter position, so positions here and
 * in the provider must line up.
 */
public class InAppListAdapter extends RecyclerView.Adapter<InAppListAdapter.ViewHolder> {

    private static final String TAG = "InAppListAdapter";

    /**
     * Source of all rows; item count, view types, binding and the bundle scan all read it live
     * rather than from a copy.
     */
    private AbstractDataProvider mProvider;

    /**
     * Activity used to anchor popup menus, start store intents, and resolve strings, colors and
     * plural texts.
     */
    private AppCompatActivity _c;

    public AppCompatActivity getActivity() {
        return _c;
    }

    public InAppListAdapter(AppCompatActivity activity, @NonNull AbstractDataProvider dataProvider) {
        _c = activity;
        setDataProvider(dataProvider);
    }

    /**
     * Replacing the provider redraws the whole list, because no per-item change information is
     * kept. The constructor goes through here too.
     */
    public void setDataProvider(@NonNull AbstractDataProvider dataProvider) {
        mProvider = dataProvider;
        notifyDataSetChanged();
    }

    /**
     * Values that AbstractDataProvider.Data.getViewType may return; any other value makes
     * onCreateViewHolder throw IllegalStateException.
     */
    private static final int ITEM_VIEW_TYPE_IAP_PURCHASE = 0;
    private static final int ITEM_VIEW_TYPE_IAP_PURCHASED = 1;
    private static final int ITEM_VIEW_TYPE_IAP_BUNDLE_PURCHASE = 2;
    private static final int ITEM_VIEW_TYPE_IAP_BUNDLE_PURCHASED = 3;
    private static final int ITEM_VIEW_TYPE_SECTION_HEADER = 10;

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View v;
        switch (viewType) {
            case ITEM_VIEW_TYPE_IAP_PURCHASE:
            case ITEM_VIEW_TYPE_IAP_PURCHASED:
                v = inflater.inflate(R.layout.inapp_purchase_row, parent, false);
                break;
            case ITEM_VIEW_TYPE_IAP_BUNDLE_PURCHASE:
            case ITEM_VIEW_TYPE_IAP_BUNDLE_PURCHASED:
                v = inflater.inflate(R.layout.inapp_bundle_row, parent, false);
                break;
            case ITEM_VIEW_TYPE_SECTION_HEADER:
                v = inflater.inflate(R.layout.inapp_section_header, parent, false);
                break;
            default:
                throw new IllegalStateException("Unexpected viewType (= " + viewType + ")");
        }

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Uses the type the holder was created for. Only the five known types can reach here,
        // because any other type already threw during creation.
        final int viewType = holder.getItemViewType();

        switch (viewType) {
            case ITEM_VIEW_TYPE_IAP_PURCHASE:
            case ITEM_VIEW_TYPE_IAP_PURCHASED:
            case ITEM_VIEW_TYPE_IAP_BUNDLE_PURCHASE:
            case ITEM_VIEW_TYPE_IAP_BUNDLE_PURCHASED:
                onBindInAppPurchaseViewHolder(holder, position);
                break;
            case ITEM_VIEW_TYPE_SECTION_HEADER:
                onBindSectionHeaderViewHolder(holder, position);
                break;
        }
    }

    /**
     * Header rows fill only the title, which the ViewHolder maps from the inapp_header view.
     */
    private void onBindSectionHeaderViewHolder(@NonNull ViewHolder holder, int position) {
        final AbstractDataProvider.Data item = mProvider.getItem(position);
        holder.title.setText(item.getTitle());

    }

    /**
     * Splits the path into folder and file name, lists that asset folder and looks for an exact
     * name match. For example "img/a.png" lists "img" and looks for "a.png", while a bare "a.png"
     * lists the asset root "". An IOException or an empty listing gives false.
     */
    private static boolean assetExists(AssetManager assetManager, String s) {
        try {
            File file = new File(s);

            String parent = file.getParent();

            if (parent == null)
                parent = "";

            String fileName = file.getName();
            String[] f = assetManager.list(parent);
            if (f != null && f.length > 0)
                for (String i : f)
                    if (fileName.equals(i))
                        return true;
        } catch (IOException exception) {

        }

        return false;
    }

    /**
     * Sets up two popup triggers, the whole row and the menu indicator. Both choose the menu the
     * same way: external add-ons get the "get" menu and the fullfeatured SKU gets the buy menu.
     * Any other add-on gets the buy-or-trial menu only when no trial has started (getTrial() is
     * 0), it is unpaid and no bundle is owned; otherwise it gets the buy menu.
     */
    private void onBindInAppPurchaseViewHolder(@NonNull ViewHolder holder, int position) {
        final AbstractDataProvider.Data item = mProvider.getItem(position);

        holder.rowBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kept in a final local because the menu listener's parameter named item hides the
                // outer Data item, so the inner code can reach the purchase only through iap.
                final AddOnPurchase iap = item.getIap();

                // The popup is anchored to the indicator icon even when the row background was
                // tapped, so both triggers open the menu at the same place.
                PopupMenu popup = new PopupMenu(_c, holder.menu_indicator);

                if (item.getIap().isExternal()) {
                    popup.getMenuInflater().inflate(R.menu.inapp_menu_get, popup.getMenu());
                } else if (item.getIap().getSku().equals("com.elsavo.photosync.fullfeatured")) {
                    popup.getMenuInflater().inflate(R.menu.inapp_menu_buy, popup.getMenu());
                } else {
                    if (item.getIap().getTrial() == 0 && !item.getIap().isPayed() && !hasBundle())
                        popup.getMenuInflater().inflate(R.menu.inapp_menu_buy_trial, popup.getMenu());
                    else
                        popup.getMenuInflater().inflate(R.menu.inapp_menu_buy, popup.getMenu());
                }

                popup.show();

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The item id is read once because it is both the switch key and the
                        // analytics ITEM_ID.
                        final int itemId = item.getItemId();
                        switch (itemId) {
                            case R.id.get_app:
                            case R.id.store:
                                Intent intent = new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(iap.getStoreUrl()));
                                _c.startActivity(intent);

                                FirebaseAnalytics firebaseAnalytics = PhotoSyncApp.INSTANCE.getFirebaseAnalytics(_c);
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "goto store " + iap.getSku());
                                // ITEM_ID holds the menu resource id as a decimal integer after
                                // the "R.id." prefix, not the id's name.
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.format("R.id.%1$d", itemId));
                                // When the app gives no analytics instance, the event is dropped
                                // and the store intent has already been started.
                                if (firebaseAnalytics != null)
                                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                break;
                            case R.id.trial:
                                // Trial start and removal are handled by PhotoSyncPrefs for this
                                // SKU. The activity is passed so it can show its own message.
                                PhotoSyncPrefs.getInstance().showTrialMessage(iap.getSku(), getActivity());

                                firebaseAnalytics = PhotoSyncApp.INSTANCE.getFirebaseAnalytics(_c);
                                bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "start trial " + iap.getSku());
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.format("R.id.%1$d", itemId));
                                if (firebaseAnalytics != null)
                                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                break;
                            case R.id.remove:
                                Log.v(TAG, "Remove trial");
                                PhotoSyncPrefs.getInstance().removeTrialMessage(iap.getSku(), getActivity());

                                firebaseAnalytics = PhotoSyncApp.INSTANCE.getFirebaseAnalytics(_c);
                                bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "remove trial " + iap.getSku());
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.format("R.id.%1$d", itemId));
                                if (firebaseAnalytics != null)
                                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                break;
                        }
                        return true;
                    }
                });
            }
        });


        // The thumbnail comes from an app drawable that PhotoSyncPrefs maps from the add-on's
        // thumbnail URL string; nothing is downloaded here.
        holder.thumbnail.setImageResource(PhotoSyncPrefs.getInstance().getDrawableResource(item.getIap().getThumbnailURL()));
        holder.title.setText(item.getIap().getTitle());

        // Only the fullfeatured SKU gets ", " appended to its description.
        if (item.getIap().getSku().equals("com.elsavo.photosync.fullfeatured")) {
            holder.subtitle.setText(item.getIap().getDescription() + ", ");
        } else {
            holder.subtitle.setText(item.getIap().getDescription());
        }

        // External add-ons clear the label explicitly, because a recycled holder may still show
        // the text from a previous row.
        if (!item.getIap().isExternal()) {
            holder.noAds.setText(R.string.no_ads);
        } else {
            holder.noAds.setText("");
        }

        holder.menu_indicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AddOnPurchase iap = item.getIap();

                // Anchored to the tapped view, which here is the indicator itself.
                PopupMenu popup = new PopupMenu(_c, v);

                if (item.getIap().isExternal()) {
                    popup.getMenuInflater().inflate(R.menu.inapp_menu_get, popup.getMenu());
                } else if (item.getIap().getSku().equals("com.elsavo.photosync.fullfeatured")) {
                    popup.getMenuInflater().inflate(R.menu.inapp_menu_buy, popup.getMenu());
                } else {
                    if (item.getIap().getTrial() == 0 && !item.getIap().isPayed() && !hasBundle())
                        popup.getMenuInflater().inflate(R.menu.inapp_menu_buy_trial, popup.getMenu());
                    else
                        popup.getMenuInflater().inflate(R.menu.inapp_menu_buy, popup.getMenu());
                }

                popup.show();

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.get_app:
                            case R.id.store:
                                // If no activity can handle the store URL, the failure is logged
                                // through log4j and the popup stays closed without crashing.
                                try {
                                    Intent intent = new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(iap.getStoreUrl()));
                                    _c.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    Logger.getLogger(TAG).error (PhotoSyncApp.INSTANCE.getLogInfo() + PhotoSyncApp.INSTANCE.getExceptionMessage(e, "There is no app installed that is able to handle web URLs: "));
                                }
                                break;
                            case R.id.trial:
                                PhotoSyncPrefs.getInstance().showTrialMessage(iap.getSku(), getActivity());
                                break;
                            case R.id.remove:
                                Log.v(TAG, "Remove trial");
                                PhotoSyncPrefs.getInstance().removeTrialMessage(iap.getSku(), getActivity());
                                break;
                        }
                        return true;
                    }
                });

            }
        });

        // The status text follows the same paid, bundle and trial precedence as the badge below.
        holder.status.setText(getAttributedStatus(item.getIap()));

        // Every branch sets both visibility and image, because recycled holders keep the previous
        // row's badge.
        if ((item.getIap().isPayed() || hasBundle()) && !item.getIap().isExternal()) {
            holder.addOnSymbol.setVisibility(View.VISIBLE);
            holder.addOnSymbol.setImageResource(R.drawable.addon_purchased);
        } else {
            if (item.getIap().getTrial() > 0) {
                // Check if trial is expired
                GregorianCalendar trialDate = new GregorianCalendar();
                // The trial value is read as seconds since the epoch and turned into milliseconds;
                // a trial end before now counts as expired.
                trialDate.setTimeInMillis(item.getIap().getTrial() * 1000);
                GregorianCalendar nowDate = new GregorianCalendar();
                if (trialDate.compareTo(nowDate) < 0) {
                    holder.addOnSymbol.setVisibility(View.VISIBLE);
                    holder.addOnSymbol.setImageResource(R.drawable.addon_trial_expired);
                } else {
                    holder.addOnSymbol.setVisibility(View.VISIBLE);
                    holder.addOnSymbol.setImageResource(R.drawable.addon_trial_running);
                }
            } else {
                holder.addOnSymbol.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Builds the uppercase status text with color spans. Paid or bundled non-external add-ons show
     * the purchased string in green. A started trial shows the expired string in red, or the
     * remaining time with only the time part in red. Everything else shows the price in green.
     */
    public Spannable getAttributedStatus(AddOnPurchase item) {

        if ((item.isPayed() || hasBundle()) && !item.isExternal()) {
            String attributedStatus = getActivity().getResources().getString(R.string.purchased_state).toUpperCase();
            SpannableString spanString = new SpannableString(attributedStatus);

            spanString.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.TBGreenColor)), 0,  attributedStatus.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            return spanString;
        } else {
            if (item.getTrial() > 0) {
                // Check if trial is expired
                GregorianCalendar trialDate = new GregorianCalendar();
                trialDate.setTimeInMillis(item.getTrial() * 1000);
                GregorianCalendar nowDate = new GregorianCalendar();
                if (trialDate.compareTo(nowDate) < 0) {
                    String attributedTrialExpired = getActivity().getResources().getString(R.string.trial_expired).toUpperCase();
                    SpannableString spanString = new SpannableString(attributedTrialExpired);

                    spanString.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.TBRedColor)), 0,  attributedTrialExpired.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    return spanString;
                } else {
                    // The remaining time is shown in the largest whole unit. 90,000,000 ms is 1
                    // day. 5,400,000 ms gives 0 days and then 1 hour. 300,000 ms gives 0 hours and
                    // then 5 minutes. Under a minute shows 0 minutes. diffDays holds whichever
                    // unit was chosen.
                    long diffMillis = trialDate.getTimeInMillis() - nowDate.getTimeInMillis();
                    long diffDays = diffMillis / (24 * 60 * 60 * 1000);

                    String diffText;
                    // Check if trial is less than 1 full day remaining
                    if (diffDays == 0) {
                        diffDays = diffMillis / (60 * 60 * 1000);
                        if (diffDays == 0) {
                            diffDays = diffMillis / (60 * 1000);
                            diffText = getActivity().getResources().getQuantityString(R.plurals.no_of_minutes, (int)diffDays);
                        } else {
                            diffText = getActivity().getResources().getQuantityString(R.plurals.no_of_hours, (int)diffDays);
                        }
                    } else {
                        diffText = getActivity().getResources().getQuantityString(R.plurals.no_of_days, (int)diffDays);
                    }

                    // The plural text is used as a format string with the chosen count, then
                    // placed into the trial_expires template, and the whole result is uppercased.
                    String attributedIapTrialRemaining =  String.format(getActivity().getResources().getString(R.string.trial_expires), String.format(diffText, diffDays)).toUpperCase();
                    // The uppercased time text is looked up again at its last occurrence, so only
                    // that part is colored red. For example, if the time text is "3 days", the
                    // span covers "3 DAYS" inside the full status.
                    int start = new StringBuffer(attributedIapTrialRemaining).lastIndexOf(String.format(diffText, diffDays).toUpperCase());
                    SpannableString spanString = new SpannableString(attributedIapTrialRemaining);
                    spanString.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.TBRedColor)), start, start + String.format(diffText, diffDays).length(), 0);

                    return spanString;
                }
            } else {
                // Shows the store's price string as is, only uppercased.
                String attributedStatus = item.getPrice().toUpperCase();
                SpannableString spanString = new SpannableString(attributedStatus);

                spanString.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.TBGreenColor)), 0,  attributedStatus.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                return spanString;
            }
        }
    }

    /**
     * Shows the add-on actions as a plain list inside a MaterialDialog instead of a popup menu.
     * External add-ons get the "get" label and the fullfeatured SKU gets only the store label.
     * Other add-ons get the store label, plus the trial label while getTrial() is 0.
     */
    public void openContextMenu(final AddOnPurchase item, View v) {

        final ListView listView = new ListView(_c);

        ArrayList<String> menuItems = new ArrayList<String>();

        if (item.isExternal()) {
            menuItems.add(_c.getResources().getString(R.string.get_label));
        } else if (item.getSku().equals("com.elsavo.photosync.fullfeatured")) {
            menuItems.add(_c.getResources().getString(R.string.goto_store));
        } else {
            menuItems.add(_c.getResources().getString(R.string.goto_store));
            if (item.getTrial() == 0)
                menuItems.add(_c.getResources().getString(R.string.start_trial));
        }

        // The list background follows the app theme chosen on PhotoSyncApp at the time the dialog
        // opens.
        if (PhotoSyncApp.INSTANCE.getThemeValue() == PhotoSyncApp.THEME_DARK)
            listView.setBackgroundResource(R.color.TBPopupMenuBackgroundColorDark);
        else
            listView.setBackgroundResource(R.color.TBPopupMenuBackgroundColorLight);

        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(_c,
                android.R.layout.simple_list_item_1, menuItems);

        MaterialDialog dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
        // The ListView becomes the dialog's custom content, and the dialog can only be closed
        // through its rows or the back button.
        DialogCustomViewExtKt.customView(dialog, null,listView, false, true, false, true);

        dialog.cancelOnTouchOutside(false);

        listView.setAdapter(modeAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Tapping any listed row dismisses the dialog.
                switch (position) {
                    case 0:
                        dialog.dismiss();
                        break;
                    case 1:
                        dialog.dismiss();
                        break;
                    case 2:
                        dialog.dismiss();
                        break;

                }

            }
        });

        dialog.show();

    }


    protected void openIapDetailsActivity(@NonNull String iapSku, @NonNull String iapType, @NonNull String iapText) {

    }

    /**
     * Scans every provider item for a paid fullfeatured SKU, so each call costs one pass over the
     * list. It runs for each bound row and each status text. A NullPointerException anywhere in
     * the scan, such as an item with no AddOnPurchase, makes the result false.
     */
    public boolean hasBundle() {
        try {
            for (int i = 0 ; i < mProvider.getCount() ; i++) {
                AbstractDataProvider.Data item = mProvider.getItem(i);
                if (item.getIap().getSku().equals("com.elsavo.photosync.fullfeatured") && item.getIap().isPayed()) {
                    return true;
                }
            }
        }
        catch (NullPointerException e) {
            return false;
        }

        return false;
    }

    @Override
    public int getItemCount() {
        // The count is always read live from the provider, matching how setDataProvider refreshes
        // the list.
        return mProvider.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        // The provider item's own view type decides which layout and binder the position gets.
        return mProvider.getItem(position).getViewType();
    }

    /**
     * One holder class serves all three layouts. Each field is filled only if its id exists in the
     * inflated layout and stays null otherwise, so each binder touches only the fields its layout
     * provides.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumbnail;
        public TextView title;
        public TextView subtitle;
        public TextView noAds;
        public TextView status;
        public ImageView addOnSymbol;
        public ImageView menu_indicator;
        public LinearLayout rowBackground;


        public ViewHolder(View v) {
            super(v);

            View view;

            view = v.findViewById(R.id.title);
            if (view != null)
                title = (TextView)view;

            view = v.findViewById(R.id.subtitle);
            if (view != null)
                subtitle = (TextView)view;

            view = v.findViewById(R.id.adfree);
            if (view != null)
                noAds = (TextView)view;

            view = v.findViewById(R.id.status);
            if (view != null)
                status = (TextView)view;

            view = v.findViewById(R.id.addon_symbol);
            if (view != null)
                addOnSymbol = (ImageView)view;

            view = v.findViewById(R.id.list_image);
            if (view != null)
                thumbnail = (ImageView)view;

            view = v.findViewById(R.id.menu_indicator);
            if (view != null)
                menu_indicator = (ImageView)view;

            // Header layouts put their text into title through this id, so the header binder and
            // the purchase binder share one field. If a layout had both ids, the header view would
            // win.
            view = v.findViewById(R.id.inapp_header);
            if (view != null)
                title = (TextView)view;

            view = v.findViewById(R.id.rowbackground);
            if (view != null)
                rowBackground = (LinearLayout)view;

        }
    }
}
