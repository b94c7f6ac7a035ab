/*
 * Lets the user place numbered spots on an image by dragging them, edit each spot's description,
 * undo drags, and read the result back as an Image. Spots already on the image are shown active,
 * and one inactive spare spot waits below the image. Dragging the spare activates it and adds the
 * next spare through onTranslationEnded. Each finished drag is pushed on undoStack so cancel can
 * reverse it. The spots array maps each number to its Spot, so descriptions are kept until
 * getImage writes positions and returns them.
 */
package com.garrino.snapschool.ui.assetsEdition;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;

import com.garrino.snapschool.data.model.Image;
import com.garrino.snapschool.data.model.Spot;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Contract
 * <ul>
 * <li>Need an instance of {@link AppCompatActivity}.</li>
 * </ul>
 */
public class EditableAssetsView extends AssetsView implements SpotMultiTouchListener.MovementListener, SpotDescriptionEditDialog.Listener {

    /**
     * Number given to the next spot made by addSpot; it is incremented after each spot is created,
     * so it stays one past the spare's number.
     */
    private int                         nextSpotNumber = 1;
    private MultiTouchListener          editionAreaMultiTouch;
    /**
     * The spare most recently added; cancel renumbers it when the spot activated before it is
     * removed.
     */
    private SpotView                    nextDeactivatedSpot;
    /**
     * Finished drags, newest on top; cancel only undoes TRANSLATION actions.
     */
    private Stack<Action>               undoStack = new Stack<>();
    /**
     * Spot data keyed by spot number, including an empty entry for the spare; getImage reads
     * descriptions from here and writes positions into these objects.
     */
    private SparseArray<Spot>           spots = new SparseArray<>();

    public EditableAssetsView(Context context) {
        this(context, null);
    }

    public EditableAssetsView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public EditableAssetsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        editionArea.setBackgroundColor(Color.WHITE);
        initEditionAreaMultiTouchListener();
    }

    private void initEditionAreaMultiTouchListener() {
        // Gestures on the edition area pan and zoom it but never rotate it.
        editionAreaMultiTouch = new MultiTouchListener(getContext(), editionArea, false);
        editionAreaMultiTouch.setRotateEnabled(false);
        editionArea.setOnTouchListener(editionAreaMultiTouch);
    }

    /**
     * SpotMultiTouchListener calls this with false on touch down and with true on pointer up, up
     * or cancel, so the area does not zoom while a spot is held.
     */
    public void enableScale(boolean enable) {
        editionAreaMultiTouch.setScaleEnabled(enable);
    }

    @Override
    protected void onSpotsCreated(List<SpotView> spotViews) {
        super.onSpotsCreated(spotViews);

        // Spots already on the image become active and draggable; their data is copied into spots
        // by number before the spare is added.
        for (final SpotView spotView : spotViews) {
            spotView.setActive(true);

            initSpotListeners(spotView);
        }

        if (image.getSpots() != null) {
            for (final Spot spot : image.getSpots()) {
                spots.put(spot.number, spot);
            }
        }

        addSpot();
    }

    private void initSpotListeners(final SpotView spotView) {
        SpotMultiTouchListener spotMultiTouch = new SpotMultiTouchListener();
        spotMultiTouch.setMovementListener(this);
        spotView.setOnTouchListener(spotMultiTouch);

        spotView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only active spots open the editor; tapping the spare does nothing until it has
                // been dragged.
                if (v instanceof SpotView && ((SpotView) v).isActive()) {
                    showDialog(spotView.getNumber());
                }
            }
        });
    }

    private void showDialog(int spotNumber) {
        SpotDescriptionEditDialog dialog = SpotDescriptionEditDialog.newInstance(spotNumber, spots.get(spotNumber).text);
        dialog.setListener(this);
        // The context must be an AppCompatActivity, as the class contract says, or this cast
        // throws ClassCastException.
        dialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), SpotDescriptionEditDialog.TAG);
    }

    public void addSpot() {
        // The spare starts 120dp above the bottom of the image, at its horizontal centre.
        float pxBottomMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());
        // Children are scaled with the edition area, so the inverse scale keeps the spot the same
        // size on screen: at a zoom of 2 the spot gets 0.5.
        final float defaultScale = 1/editionArea.getScaleX();
        final SpotView spot = new SpotView(getContext());
        spot.setNumber(nextSpotNumber);
        spot.setY(imageView.getBottom() - pxBottomMargin);
        spot.setX(imageView.getX() + imageView.getWidth() / 2.0F);
        spot.setScaleX(defaultScale);
        spot.setScaleY(defaultScale);

        initSpotListeners(spot);

        // An empty entry is stored at once so the spot already has data when it is tapped after
        // activation.
        spots.put(nextSpotNumber, new Spot(nextSpotNumber, "", 0, 0));

        // Kept so its number can be shifted back when the last first translation is undone
        nextDeactivatedSpot = spot;
        editionArea.addView(spot);

        nextSpotNumber++;
    }

    public void cancel() {
        if (!undoStack.isEmpty()) {
            final Action action = undoStack.pop();
            if (action.getType() == Action.ActionType.TRANSLATION) {
                final Translation translation = (Translation) action;

                // Undoing the drag that activated spot n: its view is removed, the spare made
                // after it (numbered n+1) is renumbered n, nextSpotNumber drops from n+2 to n+1,
                // the entry for n+1 is removed and n gets a fresh empty entry.
                if (translation.firstTranslation()) {
                    editionArea.removeView(translation.getView());
                    nextDeactivatedSpot.setNumber(nextDeactivatedSpot.getNumber() - 1);
                    nextSpotNumber--;
                    // The removed spot's entry, description included, is replaced by the spare's.
                    spots.remove(nextSpotNumber);
                    spots.put(nextDeactivatedSpot.getNumber(), new Spot(nextDeactivatedSpot.getNumber(), "", 0, 0));
                } else {
                    // A later drag is reversed by moving the view by its recorded totals negated.
                    MultiTouchListener.moveView(translation.getView(), translation.getTranslationX() * -1, translation.getTranslationY() * -1);
                }
            }
        }
    }

    public Image getImage() {

        List<Spot> spotsList = new ArrayList<>();
        // Child 0 is skipped, so only children from index 1 are read as spots; the cast throws if
        // one of them is not a SpotView.
        for (int i = 1; i < editionArea.getChildCount(); i++) {

            SpotView spotView = (SpotView) editionArea.getChildAt(i);
            // The inactive spare is left out of the result.
            if (spotView.isActive()) {

                Spot spot = spots.get(spotView.getNumber());

                // Positions are stored relative to the image centre as fractions of its size: an
                // image at x 0 and width 200 with the spot at x 150 gives (150 - 100) / 200 =
                // 0.25.
                spot.xPosition = (spotView.getX() - (imageView.getX() + imageView.getWidth() / 2.0F)) / imageView.getWidth();
                spot.yPosition = (spotView.getY() - (imageView.getY() + imageView.getHeight() / 2.0F)) / imageView.getHeight();

                spotsList.add(spot);
            }

        }

        // The returned object is the view's own image, updated in place with the active spots.
        image.setSpots(spotsList);
        return image;
    }

    @Override
    public void onTranslationEnded(SpotView spot, float translationX, float translationY) {
        final Translation translation = new Translation(spot, translationX, translationY);
        // The first drag of the spare turns it into a real spot and adds a new spare behind it;
        // the flag lets cancel undo both.
        if (!spot.isActive()) {
            spot.setActive(true);
            translation.setFirstTranslation(true);
            addSpot();
        }
        undoStack.push(translation);
    }

    @Override
    public void onSpotTextChanged(int spotNumber, String spotText) {
        // The spot data and every view showing this number get the new text; each view's commented
        // marker follows whether the text is empty.
        spots.get(spotNumber).text = spotText;

        for (int i = 1; i < editionArea.getChildCount(); i++) {
            SpotView spotView = (SpotView) editionArea.getChildAt(i);
            if (spotView.getNumber() == spotNumber) {
                spotView.setDescription(spotText);
            }
        }
    }

    /**
     * Only spots created afterwards by addSpot use the new value; numbers already given are
     * unchanged.
     */
    public void setNextSpotNumber(int minSpotNumber) {
        nextSpotNumber = minSpotNumber;
    }
}
