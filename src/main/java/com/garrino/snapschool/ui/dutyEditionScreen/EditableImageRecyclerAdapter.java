/*
 * Extends the image list with one final row that opens a bottom sheet for choosing a picture from
 * the gallery or taking a photo, and lets each image row be removed. The add row sits at position
 * data.size(), so getItemCount, getItemViewType and onCreateViewHolder must agree on it: with
 * three images the count is four and position 3 gets the add type. Deletion, clear and
 * addImageList change the list given to the constructor in place. A registered Listener hears
 * about each image just before it is removed. Permission results must be passed through here so
 * the PictureRetriever receives them.
 */
package com.garrino.snapschool.ui.dutyEditionScreen;

import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.cocosw.bottomsheet.BottomSheet;
import com.garrino.snapschool.R;
import com.garrino.snapschool.activities.DutyEditionActivity;
import com.garrino.snapschool.activities.PhotoViewActivity;
import com.garrino.snapschool.data.model.Image;
import com.garrino.snapschool.ui.common.PictureRetriever;
import com.garrino.snapschool.ui.widget.HeaderDialog;

import java.util.ArrayList;
import java.util.List;

public class EditableImageRecyclerAdapter extends ImageRecyclerAdapter
{

    /**
     * Must differ from the base class image type, which is 0. The base returns no holder for this
     * value, which is how onCreateViewHolder knows to build the add row.
     */
    private final static int TYPE_buttonAdd = 1;

    private Listener listener;
    private PictureRetriever pictureRetriever;
    /**
     * When true, a confirmation dialog sits between a tap on delete and the removal.
     */
    private boolean showDialogBeforeDeletion;

    public EditableImageRecyclerAdapter(List<Image> listImage, AppCompatActivity activity, PictureRetriever pictureRetriever, boolean showDialogBeforeDeletion)
    {
        super(listImage, activity);

        this.pictureRetriever = pictureRetriever;
        this.showDialogBeforeDeletion = showDialogBeforeDeletion;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Any position past the last image is the add row; with two images, position 2 gets
        // TYPE_buttonAdd.
        return ((position < data.size()) ? super.getItemViewType(position) : TYPE_buttonAdd);
    }

    @Override
    public void onImageItemClick(ImageViewHolder holder, int position)
    {
        // A DutyEditionActivity receives its own copy of the list; any other activity is started
        // with an intent built from the live list.
        if (activity instanceof DutyEditionActivity)
        {
            ((DutyEditionActivity) activity).startPhotoViewActivity(new ArrayList<>(data), position);
        }
        else
        {
            activity.startActivity(PhotoViewActivity.buildIntent(activity, data, position, false));
        }
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        BaseHolder holder = super.onCreateViewHolder(parent, viewType);

        // A null holder means the view type was not the image type, so the add row is built here.
        if (holder == null)
        {
            ensureInflater(parent);
            final View itemView = inflater.inflate(R.layout.item_duty_image_button_add, parent, false);

            setButtonAddClick(itemView);

            holder = new ButtonAddViewHolder(itemView);
        }

        return (holder);
    }

    @Override
    public void onBindViewHolder(final BaseHolder holder, int position)
    {
        // The delete listener is set again on every bind, so a recycled holder's button acts on
        // the row it now shows; deleteImage reads the position at tap time.
        if (holder instanceof ImageViewHolder)
        {
            ((ImageViewHolder) holder).setOnDeleteClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (showDialogBeforeDeletion) {
                        showDeletePictureDialog(holder);
                    } else {
                        deleteImage(holder);
                    }
                }
            });
        }

        super.onBindViewHolder(holder, position);
    }

    /**
     * The image is removed only when the user confirms; cancel just closes the dialog.
     */
    private void showDeletePictureDialog(final BaseHolder holder) {
        final HeaderDialog dialog = new HeaderDialog();
        dialog.setImage(R.drawable.ic_delete_image_dialog, true);
        dialog.setMessage(activity.getString(R.string.delete_image_dialog_message));
        dialog.setColor(ContextCompat.getColor(activity, R.color.deleteImageDialogColor));
        dialog.setButtons(activity.getString(R.string.deletePicture), activity.getString(android.R.string.cancel),
                new HeaderDialog.DialogButtonClickListener() {
                    @Override
                    public void onPositiveBtnClick() {
                        deleteImage(holder);
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegativeBtnClick() {
                        dialog.dismiss();
                    }
                });
        dialog.show(activity.getSupportFragmentManager(), HeaderDialog.TAG);
    }

    private void deleteImage(BaseHolder holder) {
        // Position and size are read when the deletion happens, as earlier deletions move the rows;
        // a row already removed has no position and deletes nothing.
        int adapterPosition = holder.getAdapterPosition();
        int adapterSize = getItemCount();
        if (adapterPosition == RecyclerView.NO_POSITION)
            return;

        // The listener gets the image while it is still in the list.
        if (listener != null)
            listener.onImageItemDeleteClick(data.get(adapterPosition));

        data.remove(adapterPosition);
        notifyItemRemoved(adapterPosition);

        // Rebinds the rows from the deleted position onward so they pick up their shifted
        // positions; adapterSize was counted before the removal and includes the add row.
        notifyItemRangeChanged(adapterPosition, adapterSize);
    }

    public void clear()
    {
        data.clear();
        notifyDataSetChanged();
    }

    private void setButtonAddClick(View itemView)
    {
        itemView.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The chosen menu item id selects the picture source; any other id does nothing.
                new BottomSheet.Builder(v.getContext(), R.style.BottomSheet_Dialog).sheet(R.menu.image_picker_chooser).listener(new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case R.id.byGallery:
                                pictureRetriever.getPictureFromGallery();
                                break;
                            case R.id.byPhoto:
                                pictureRetriever.takePhoto();
                                break;
                        }
                    }
                }).show();
            }
        });
    }

    @Override
    public int getItemCount()
    {
        // One more than the image count for the add row, so with no images the list still shows
        // the button; data must not be null here.
        return (data.size() + 1);
    }

    public void addImageList(List<Image> imageList) {
        data.addAll(imageList);
        notifyDataSetChanged();
    }

    /**
     * Passes the activity's permission results to the PictureRetriever unchanged.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        pictureRetriever.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onImageItemDeleteClick(Image image);
    }
}
