/*
 * Builds and shows in-app dialogs from the pop_up_dialog and pop_up_dialog_2 layouts: a
 * self-closing toast-like popup, confirmation dialogs with one or two buttons, legend and harm
 * dialogs that can open bug or plant detail screens, and an ad dialog with a remote image. Each
 * show method puts a new Dialog in the single field, inflates a layout, shows or hides the shared
 * views (header, two image views, texts, buttons) and calls show. Caller listeners are attached to
 * the buttons unchanged, so closing a button-driven dialog is left to the caller, for example
 * through dismissDialog. In the legend and harm dialogs the icon argument is either a drawable
 * resource id or one of two colour values that switch to a "name/id" text linking to a detail
 * fragment.
 */
package hu.zalroro.macrofarm.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.view.activity.MainActivity;
import hu.zalroro.macrofarm.view.fragment.BugDetailFragment;
import hu.zalroro.macrofarm.view.fragment.PlantDetailFragment;

/**
 * Holds one Dialog at a time. Each show call replaces the field, so dismissDialog only ever
 * reaches the most recently created dialog; the popup timer closes its own popup.
 */
public class PopUpDialog {

    // region Variables
    private Dialog dialog;
    // endregion

    // region ShowToast
    public void showPopup(Activity context, String ocMessage) {
        // Assigning the field first means dismissDialog can also close this popup until another
        // show call replaces it.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.pop_up_dialog);
        RelativeLayout layout = dialog.findViewById(R.id.background);
        // The outer background is made transparent and the inner layout gets the toast_layout
        // drawable, so only the rounded toast area is visible. The view with id layout is hidden
        // as well.
        layout.setBackgroundResource(R.color.transparent);
        LinearLayout lLayout = dialog.findViewById(R.id.layout);
        lLayout.setVisibility(View.GONE);
        RelativeLayout rLayout = dialog.findViewById(R.id.dialogLayout);
        rLayout.setBackgroundResource(R.drawable.toast_layout);
        ImageView popUpDialogHeader = dialog.findViewById(R.id.pop_up_dialog_header);
        popUpDialogHeader.setVisibility(View.VISIBLE);
        ImageView imageView = dialog.findViewById(R.id.pop_up_dialog_image_view);
        imageView.setVisibility(View.GONE);

        TextView textDialog = dialog.findViewById(R.id.text_dialog);
        textDialog.setGravity(Gravity.CENTER);
        textDialog.setText(ocMessage);


        dialog.show();

        // Close the popup automatically after two seconds
        final Dialog popup = dialog;
        // Total time is 2000 ms with a tick every 1000 ms. onTick does nothing, and only onFinish
        // matters, after about two seconds.
        new CountDownTimer(2000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // Cancels this popup, even if another show call has since replaced the field.
                popup.cancel();
            }
        }.start();


    }
    // endregion


    // region ShowDialog
    public void showDialog(Activity context, String msg, String no, String yes, final int image, final View.OnClickListener onYesClick, final View.OnClickListener onNoClick) {
        // Non-cancelable, so neither the back key nor an outside touch closes it. Only the
        // caller's listeners, or dismissDialog, can end it.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.pop_up_dialog);

        ImageView popUpDialogHeader = dialog.findViewById(R.id.pop_up_dialog_header);
        popUpDialogHeader.setVisibility(View.VISIBLE);

        ImageView imageView = dialog.findViewById(R.id.pop_up_dialog_image_view);
        // An image argument of 0 means no picture. Any other value is used as a drawable resource
        // id.
        if (image != 0)
            imageView.setImageResource(image);
        else
            imageView.setVisibility(View.GONE);


        TextView textDialog = dialog.findViewById(R.id.text_dialog);
        textDialog.setText(msg);


        TextView btnYes = dialog.findViewById(R.id.btn_dialog_yes);
        btnYes.setText(yes);
        // The listeners are set as given. No dismiss is added here, so a listener that does not
        // close the dialog leaves it on screen.
        btnYes.setOnClickListener(onYesClick);

        TextView btnNo = dialog.findViewById(R.id.btn_dialog_no);
        btnNo.setText(no);


        btnNo.setOnClickListener(onNoClick);


        dialog.show();

    }
    // endregion


    // region ShowHarmDialog

    public void showHarmDialog(final Activity context, String msg, String ok, int icon, final View.OnClickListener onOkClick, boolean isNormal, boolean isDanger) {
        // Although setCancelable(false) is called first, the later setCanceledOnTouchOutside(true)
        // makes the dialog cancelable again, as the Android Dialog API does. Keep this order, or
        // touches outside stop closing it.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.pop_up_dialog);
        dialog.setCanceledOnTouchOutside(true);

        // setLayoutParams replaces any params defined in the XML. The message is placed below the
        // second image view and centred horizontally, so the icon in image_view_2 sits above the
        // text.
        RelativeLayout.LayoutParams parameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        parameters.addRule(RelativeLayout.BELOW, R.id.pop_up_dialog_image_view_2);
        parameters.addRule(RelativeLayout.CENTER_HORIZONTAL);

        ImageView imageView = dialog.findViewById(R.id.pop_up_dialog_image_view);
        ImageView imageView2 = dialog.findViewById(R.id.pop_up_dialog_image_view_2);
        TextView textDialog = dialog.findViewById(R.id.text_dialog);

        final TextView textDialog2 = dialog.findViewById(R.id.text_dialog2);

        textDialog.setLayoutParams(parameters);
        textDialog.setGravity(Gravity.CENTER);
        int textSize = 22;
        // setTextSize(float) uses sp units, so the message is 22sp and shown in capitals.
        textDialog.setTextSize(textSize);
        textDialog.setAllCaps(true);

        // isDanger only recolours the message red. A colour branch below can still override it
        // with setTextColor(icon).
        if (isDanger)
            textDialog.setTextColor(context.getResources().getColor(R.color.red_text_color));

        // icon 0 means plain text with no images. Otherwise the value is compared against two
        // colours before being treated as a drawable id.
        if (icon != 0) {
            // This colour value marks a bug entry: the message has the form "name/id"
            if (icon == -6153434) {
                imageView.setVisibility(View.GONE);
                imageView2.setVisibility(View.GONE);
                textDialog2.setVisibility(View.VISIBLE);

                // The icon int is used directly as an ARGB colour here, not as a resource id.
                textDialog.setTextColor(icon);
                // The message must hold a slash followed by an integer id. split[0] becomes the
                // visible name and split[1] is parsed only when text_dialog2 is tapped. For
                // example, "Aphid/12" shows "Aphid" and later opens id 12.
                final String[] split = msg.split("/");
                textDialog.setText(split[0]);

                // The context must be a MainActivity for this cast. The tapped id is passed in a
                // Bundle under the key "id" to the new detail fragment.
                textDialog2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("id", Integer.parseInt(split[1]));

                        ((MainActivity) context).changeFragment(new BugDetailFragment(), bundle, context.getString(R.string.bug_detail_fragment));
                        // This cancels whatever Dialog the field holds at tap time. That is this
                        // dialog unless a later show call has replaced it.
                        dialog.cancel();
                    }
                });

            } else if (icon == ContextCompat.getColor(context, R.color.btnColor)) {
                // Matching the btnColor resource takes the plant path. The same "name/id" handling
                // applies, but the tap opens PlantDetailFragment instead.
                imageView.setVisibility(View.GONE);
                imageView2.setVisibility(View.GONE);
                textDialog2.setVisibility(View.VISIBLE);
                textDialog.setTextColor(icon);

                final String[] split = msg.split("/");
                textDialog.setText(split[0]);

                textSize = 22;
                textDialog.setTextSize(textSize);

                textDialog2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("id", Integer.parseInt(split[1]));

                        ((MainActivity) context).changeFragment(new PlantDetailFragment(), bundle, context.getString(R.string.plant_detail_fragment));
                        dialog.cancel();
                    }
                });

            } else {
                // Any other non-zero icon is taken as a drawable id and shown above the message in
                // image_view_2, while the first image view is hidden.
                textDialog.setText(msg);
                imageView2.setImageResource(icon);
                imageView2.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
            }

        } else {
            textDialog.setText(msg);
            imageView.setVisibility(View.GONE);
            imageView2.setVisibility(View.GONE);
        }

        // An empty message hides the text view in every branch. This check runs after the
        // branches, so it overrides the setText calls above.
        if (msg.isEmpty())
            textDialog.setVisibility(View.GONE);

        TextView btnOk = dialog.findViewById(R.id.btn_dialog_yes);
        btnOk.setText(ok);
        btnOk.setOnClickListener(onOkClick);

        // Only the yes button is used here, relabelled with ok. The no button is removed.
        TextView btnNo = dialog.findViewById(R.id.btn_dialog_no);
        btnNo.setVisibility(View.GONE);


        dialog.show();
    }

    // endregion


    // region ShowDialog with negative button



    public void showDialog(Activity context, String msg, String no, String yes, final int image, final boolean isSwipe, final View.OnClickListener onYesClick, final View.OnClickListener onNoClick) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        // Uses the second layout, whose message view is text_dialog_2, so the ids used differ from
        // the other two-button showDialog.
        dialog.setContentView(R.layout.pop_up_dialog_2);


        ImageView popUpDialogHeader = dialog.findViewById(R.id.pop_up_dialog_header);
        popUpDialogHeader.setVisibility(View.VISIBLE);

        ImageView imageView = dialog.findViewById(R.id.pop_up_dialog_image_view);
        if (image != 0)
            imageView.setImageResource(image);
        else
            imageView.setVisibility(View.GONE);


        TextView textDialog = dialog.findViewById(R.id.text_dialog_2);
        textDialog.setText(msg);

        TextView btnYes = dialog.findViewById(R.id.btn_dialog_yes);
        btnYes.setText(yes);
        btnYes.setOnClickListener(onYesClick);

        TextView btnNo = dialog.findViewById(R.id.btn_dialog_no);

        btnNo.setText(no);

        btnNo.setOnClickListener(onNoClick);


        dialog.show();
    }

    // endregion


    // region ShowDialog without negative button
    public void showDialog(Activity context, String msg, String ok, final int image, final View.OnClickListener onOkClick) {
        // Unlike the other button dialogs, the header's visibility is not touched and stays as the
        // layout defines it.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.pop_up_dialog);

        ImageView imageView = dialog.findViewById(R.id.pop_up_dialog_image_view);
        if (image != 0)
            imageView.setImageResource(image);
        else
            imageView.setVisibility(View.GONE);


        TextView textDialog = dialog.findViewById(R.id.text_dialog);

        // An empty message collapses the text view instead of showing a blank line.
        if (msg.isEmpty())
            textDialog.setVisibility(View.GONE);
        else
            textDialog.setText(msg);


        TextView btnOk = dialog.findViewById(R.id.btn_dialog_yes);
        btnOk.setText(ok);
        btnOk.setOnClickListener(onOkClick);

        // Only the ok button stays visible, so the caller's onOkClick is the only way out apart
        // from dismissDialog.
        TextView btnNo = dialog.findViewById(R.id.btn_dialog_no);
        btnNo.setVisibility(View.GONE);


        dialog.show();
    }

    // endregion


    // region ShowLegendDialog

    public void showDialog(final Activity context, String msg, String ok, int icon, final View.OnClickListener onOkClick, boolean ifBug) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.pop_up_dialog);
        // As in showHarmDialog, this line makes the dialog cancelable again despite the call
        // above. An outside touch closes it.
        dialog.setCanceledOnTouchOutside(true);

        RelativeLayout.LayoutParams parameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        parameters.addRule(RelativeLayout.BELOW, R.id.pop_up_dialog_image_view_2);
        parameters.addRule(RelativeLayout.CENTER_HORIZONTAL);


        ImageView imageView = dialog.findViewById(R.id.pop_up_dialog_image_view);
        ImageView imageView2 = dialog.findViewById(R.id.pop_up_dialog_image_view_2);
        TextView textDialog = dialog.findViewById(R.id.text_dialog);

        final TextView textDialog2 = dialog.findViewById(R.id.text_dialog2);

        textDialog.setLayoutParams(parameters);
        textDialog.setGravity(Gravity.CENTER);
        // The base size here is 20sp. The bug and plant branches raise it to 22sp, while image and
        // plain-text legends stay at 20sp.
        int textSize = 20;
        textDialog.setTextSize(textSize);
        textDialog.setAllCaps(true);


        if (icon != 0) {

            // This colour value marks a bug entry: the message has the form "name/id"
            if (icon == -6153434) {
                imageView.setVisibility(View.GONE);
                imageView2.setVisibility(View.GONE);
                textDialog2.setVisibility(View.VISIBLE);

                textDialog.setTextColor(icon);
                final String[] split = msg.split("/");
                textDialog.setText(split[0]);

                // Here the size bump only matters because the base size is 20. With the icon
                // colour set, the bug name shows larger than ordinary legend text.
                textSize = 22;
                textDialog.setTextSize(textSize);

                textDialog2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("id", Integer.parseInt(split[1]));

                        ((MainActivity) context).changeFragment(new BugDetailFragment(), bundle, context.getString(R.string.bug_detail_fragment));
                        dialog.cancel();
                    }
                });

            } else if (icon == ContextCompat.getColor(context, R.color.btnColor)) {
                imageView.setVisibility(View.GONE);
                imageView2.setVisibility(View.GONE);
                textDialog2.setVisibility(View.VISIBLE);

                textDialog.setTextColor(icon);
                final String[] split = msg.split("/");
                textDialog.setText(split[0]);


                textSize = 22;
                textDialog.setTextSize(textSize);

                textDialog2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("id", Integer.parseInt(split[1]));

                        ((MainActivity) context).changeFragment(new PlantDetailFragment(), bundle, context.getString(R.string.plant_detail_fragment));
                        dialog.cancel();
                    }
                });

            } else {
                // A drawable icon is shown through image_view_2, which the message is positioned
                // below by the params set earlier.
                textDialog.setText(msg);
                imageView2.setImageResource(icon);
                imageView2.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
            }

        } else {
            textDialog.setText(msg);
            imageView.setVisibility(View.GONE);
            imageView2.setVisibility(View.GONE);
        }

        if (msg.isEmpty())
            textDialog.setVisibility(View.GONE);


        TextView btnOk = dialog.findViewById(R.id.btn_dialog_yes);
        btnOk.setText(ok);
        btnOk.setOnClickListener(onOkClick);

        TextView btnNo = dialog.findViewById(R.id.btn_dialog_no);
        btnNo.setVisibility(View.GONE);


        dialog.show();

    }
    // endregion


    // region Show Ad Dialog

    public void showDialog(Activity context, String msg, String closeText, String imageUrl, final View.OnClickListener onCloseClick, final View.OnClickListener onImageClick) {
        // The ad dialog hides the header and both standard buttons, and uses the separate
        // ad_x_dialog view as its close control.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.pop_up_dialog);

        ImageView popUpDialogHeader = dialog.findViewById(R.id.pop_up_dialog_header);
        popUpDialogHeader.setVisibility(View.GONE);

        ImageView imageView = dialog.findViewById(R.id.pop_up_dialog_image_view);

        // Without an image there is nothing to show
        if (!imageUrl.equals("")) {
            // Glide loads the URL asynchronously into the first image view and shows the
            // placeholder drawable until the image arrives. dontAnimate prevents a fade between
            // the two.
            Glide.with(context)
                    .load(imageUrl)
                    .placeholder(R.drawable.placeholder)
                    .dontAnimate()
                    .into(imageView);


            // Tapping the image runs the caller's onImageClick. The dialog stays open unless that
            // listener closes it.
            imageView.setOnClickListener(onImageClick);


            TextView textDialog = dialog.findViewById(R.id.text_dialog);

            if (msg.isEmpty())
                textDialog.setVisibility(View.GONE);
            else
                textDialog.setText(msg);

            TextView btnYes = dialog.findViewById(R.id.btn_dialog_yes);
            btnYes.setVisibility(View.GONE);

            TextView btnNo = dialog.findViewById(R.id.ad_x_dialog);
            btnNo.setVisibility(View.VISIBLE);
            btnNo.setText(closeText);
            btnNo.setOnClickListener(onCloseClick);

            TextView btnNegative = dialog.findViewById(R.id.btn_dialog_no);
            btnNegative.setVisibility(View.GONE);

            // Returning here skips the dismiss below, so only a non-empty URL produces a visible
            // dialog.
            dialog.show();
            return;
        }

        // With an empty URL the dialog was created but never shown, and this dismiss ends it
        // without it appearing.
        dialog.dismiss();
    }

    // endregion


    public void dismissDialog() {
        // The field is only set by a show method, so this must not be called before one has run.
        // It closes only the most recent dialog.
        dialog.dismiss();
    }
}
