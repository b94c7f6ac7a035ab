/*
 * A FrameLayout that shows an Image shrunk to fit, with numbered SpotView markers placed over it
 * inside an edition area twice the image's size. setImage registers a global layout listener. The
 * first layout with a nonzero width decodes the image bounds on a new thread, then sizes the image
 * view and edition area and loads the image with Glide on the main thread. A later layout, once
 * imageView has a width, builds the spot views, applies the scale type, calls onSpotsCreated and
 * the listener, and removes the layout listener. The pending decode is cancelled on detach.
 */
package com.garrino.snapschool.ui.assetsEdition;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.model.Image;
import com.garrino.snapschool.data.model.Spot;
import com.garrino.snapschool.ui.utils.UiImage;
import com.garrino.snapschool.utils.DutyImageUtilsKt;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AssetsView extends FrameLayout {


  private Listener listener;

  protected Image image;
  /**
   * Makes loadImage run once per setImage; setImage resets it to false.
   */
  private boolean imageLoaded = false;

  /**
   * Read only when spots are created, so it must be set before the second layout phase to take
   * effect.
   */
  private AssetsViewScaleType scaleType = AssetsViewScaleType.FIT_EDITION_AREA;

  private Subscription computeImageSubscription;

  /**
   * clearSpots keeps this area's first child and treats every later child as a spot.
   */
  protected FrameLayout editionArea;
  protected ImageView imageView;

  public AssetsView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
    bindView();
  }

  private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
    @Override
    public void onGlobalLayout() {
      tryLoadView();
    }
  };

  private void tryLoadView() {
    if(image != null && getWidth() > 0) { //getWidth() > 0 because the view may not be laid out yet
      // The first qualifying pass starts loading; a later pass, once the image view has been
      // measured, places the spots.
      if(!imageLoaded) {
        imageLoaded = true;
        loadImage();
      } else if(imageView.getWidth() > 0) {
        createSpotsFromImage();
        // Removed only after spots exist, so later layouts do nothing until setImage is called
        // again.
        getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
      }
    }
  }

  public AssetsView(@NonNull Context context) {
    this(context, null);
  }

  public AssetsView(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, -1);
  }

  public void setImage(Image image) {
    this.image = image;
    imageLoaded = false;
    // Removing before adding avoids registering the listener twice when setImage is called
    // repeatedly. The direct tryLoadView call handles a view that is already laid out, which may
    // get no new layout pass.
    getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
    getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    tryLoadView();
  }

  public void setScaleType(AssetsViewScaleType scaleType) {
    this.scaleType = scaleType;
  }

  private void init() {
    // Inflates into this view itself, then fills the parent and centers.
    LayoutInflater.from(getContext()).inflate(R.layout.view_assets, this, true);
    setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
  }

  private void bindView() {
    imageView = findViewById(R.id.spotsImage);
    editionArea = findViewById(R.id.editionArea);
  }

  private void loadImage() {
    // Kept so onDetachedFromWindow can cancel it.
    computeImageSubscription = computeImageDimensions(image.getUri()).subscribe(new Subscriber<BitmapFactory.Options>() {

      @Override
      public void onCompleted() {

      }

      @Override
      public void onError(Throwable e) {
        e.printStackTrace();
        // Fallback: the image is loaded at its own size and the edition area is not resized.
        UiImage.glideMe(image.getUri(), imageView);
      }

      @Override
      public void onNext(BitmapFactory.Options options) {
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        // A zero width or height from the decode means nothing is sized or loaded here.
        if(imageHeight > 0 && imageWidth > 0) {
          Pair<Integer, Integer> imageViewDimensions = computeImageViewDimensions(imageWidth, imageHeight);
          computeEditionAreaLayout(imageViewDimensions.first, imageViewDimensions.second);
          UiImage.glideMeResize(image.getUri(), imageView, imageViewDimensions.first, imageViewDimensions.second);
        }
      }
    });
  }

  private Observable<BitmapFactory.Options> computeImageDimensions(final Uri imageUri) {
    return Observable.create(new Observable.OnSubscribe<BitmapFactory.Options>() {
      @Override
      public void call(Subscriber<? super BitmapFactory.Options> subscriber) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only width and height are decoded into outWidth and outHeight; no pixel memory is
        // allocated.
        options.inJustDecodeBounds = true;

        try {
          InputStream is;
          // Network URLs are opened directly. Other URIs go through the content resolver.
          if(URLUtil.isNetworkUrl(imageUri.toString())) {
            is = new URL(imageUri.toString()).openStream();
          }
          else {
            is = getContext().getContentResolver().openInputStream(imageUri);
          }

          if(is != null) {
            BitmapFactory.decodeStream(is, null, options);
            is.close();
          }
        } catch (IOException e) {
          subscriber.onError(e);
        }

        subscriber.onNext(options);
        subscriber.onCompleted();
      }
    }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Only shrinks, keeping the aspect ratio, and never enlarges. Example: view 1000x800, image
   * 2000x1000 gives scaleX 0.5, scaleY 0.8, scale 0.5, result 1000x500. A 500x400 image stays
   * 500x400.
   */
  private Pair<Integer, Integer> computeImageViewDimensions(int imageWidth, int imageHeight) {
    int imageViewWidth = imageWidth;
    int imageViewHeight = imageHeight;

    if(getWidth() < imageWidth || getHeight() < imageHeight) {
      float scaleX = ((float) getWidth()) / ((float) imageWidth);
      float scaleY = ((float) getHeight()) / ((float) imageHeight);
      float scale = Math.min(scaleX, scaleY);

      imageViewWidth = (int) (imageWidth * scale);
      imageViewHeight = (int) (imageHeight * scale);
    }

    return new Pair<>(imageViewWidth, imageViewHeight);
  }

  /**
   * The edition area is twice the image size, and its center is placed on the view's center.
   * Example: view 1000x800, image 1000x500 gives offsets 0 and 150, an area of 2000x1000,
   * translation -500 and -100, and an area center of (500, 400).
   */
  private void computeEditionAreaLayout(int imageViewWidth, int imageViewHeight) {
    float offsetX = ((float) (getWidth() - imageViewWidth)) / 2f;
    float offsetY = ((float) (getHeight() - imageViewHeight)) / 2f;

    editionArea.setLayoutParams(new FrameLayout.LayoutParams(imageViewWidth * 2, imageViewHeight * 2));

    editionArea.setTranslationX(offsetX - ((float) imageViewWidth) / 2f);
    editionArea.setTranslationY(offsetY - ((float) imageViewHeight) / 2f);
  }

  private void createSpotsFromImage() {
    // Old spot views are removed first, so repeated calls do not stack markers.
    clearSpots();
    List<SpotView> spotViews = new ArrayList<>();

    if(image != null && image.hasSpots()) {
      List<Spot> spots = image.getSpots();
      for(Spot spot : spots) {
        spotViews.add(createSpotView(spot));
      }
    }

    // Scaling applies to the whole edition area, after the spots have been positioned in unscaled
    // coordinates.
    switch (scaleType) {
      case FIT_EDITION_AREA:
        //do nothing
        break;
      case CROP_CENTER_IMAGE:
        scaleToCenterCropImage();
        break;
      case FIT_IMAGE_WITH_SPOTS:
        scaleToFitSpots();
        break;
    }

    onSpotsCreated(spotViews);

    if(listener != null)
      listener.onImageLoaded();
  }

  private void scaleToCenterCropImage() {
    float scaleX = ((float) getWidth()) / ((float) imageView.getWidth());
    float scaleY = ((float) getHeight()) / ((float) imageView.getHeight());

    // The larger factor makes the image cover the view and crops the overflow. Example: view
    // 1000x800, image view 1000x500 gives scaleX 1, scaleY 1.6, scale 1.6.
    float scale = Math.max(scaleX, scaleY);

    editionArea.setScaleX(scale);
    editionArea.setScaleY(scale);

    DutyImageUtilsKt.invertSpotViewScale(editionArea, scale);
  }

  private void scaleToFitSpots() {
    // Spot positions are offsets from the image center in image-size units, so ±0.5 are the image
    // edges. Starting there keeps the whole image inside the fitted bounds.
    float minXPos = -0.5f;
    float minYPos = -0.5f;
    float maxXPos = 0.5f;
    float maxYPos = 0.5f;

    if(image.hasSpots()) {
      List<Spot> spots = image.getSpots();
      for(Spot spot : spots) {
        if(spot.xPosition < minXPos)
          minXPos = spot.xPosition;
        else if(spot.xPosition > maxXPos)
          maxXPos = spot.xPosition;
        if(spot.yPosition < minYPos)
          minYPos = spot.yPosition;
        else if(spot.yPosition > maxYPos)
          maxYPos = spot.yPosition;
      }
    }

    // The extent is made symmetric about the center. Example: a spot at x 0.75 with a 1000 px
    // image view gives a width of 0.75*2*1000 = 1500, so a 1000 px view gives scaleX of about
    // 0.667.
    float width = Math.max(1.f * -1 * minXPos, maxXPos) * 2 * imageView.getWidth();
    float height = Math.max(1.f * -1 * minYPos, maxYPos) * 2 * imageView.getHeight();

    float scaleX = ((float) getWidth()) / width;
    float scaleY = ((float) getHeight()) / height;

    float scale = Math.min(scaleX, scaleY);
    editionArea.setScaleX(scale);
    editionArea.setScaleY(scale);

    DutyImageUtilsKt.invertSpotViewScale(editionArea, scale);
  }

  private void clearSpots() {
    // Child 0 is kept; every later child is removed as a spot.
    if(editionArea.getChildCount() > 1)
      editionArea.removeViews(1, editionArea.getChildCount() - 1);
  }

  private SpotView createSpotView(Spot spot){
    SpotView spotView = new SpotView(getContext());

    spotView.setActive(true);
    spotView.setNumber(spot.number);
    spotView.setDescription(spot.text);
    // Places the spot at the image center plus its offset times the image size. Example: image
    // view x 500, width 1000, spot x 0.25 gives 500+500+250 = 1250.
    spotView.setX(imageView.getX() + imageView.getWidth() / 2f + spot.xPosition * imageView.getWidth());
    spotView.setY(imageView.getY() + imageView.getHeight() / 2f + spot.yPosition * imageView.getHeight());

    editionArea.addView(spotView);

    return spotView;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  /**
   * Subclass hook, called after spots are added and scaled but before the listener is notified.
   */
  protected void onSpotsCreated(List<SpotView> spotViews) {
  }

  @Override
  protected void onDetachedFromWindow() {
    // Cancels a pending decode, so its callbacks do not touch a detached view.
    if(computeImageSubscription != null)
      computeImageSubscription.unsubscribe();

    super.onDetachedFromWindow();
  }

  public interface Listener {
    void onImageLoaded();
  }
}
