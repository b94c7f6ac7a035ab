/*
 * Shows one response row: its rich content, post date, author, vote widget and, where allowed,
 * best-answer and report buttons. setResponse drives the binding. createContent turns the
 * response's nodes into one SpannableStringBuilder, with a placeholder span for each image node,
 * and records where each node starts and which nodes carry image URLs. Glide then loads each
 * image, and when a bitmap arrives for the nodes still shown, an ImageSpan is laid over that
 * node's text and the TextView is set again. The builder, URL map and start offsets are reused
 * across bindings and reset at the start of each.
 */
package com.garrino.snapschool.ui.dutyDetailScreen;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.garrino.snapschool.R;
import com.garrino.snapschool.data.model.Duty;
import com.garrino.snapschool.data.model.DutyResponseBase;
import com.garrino.snapschool.data.model.DutyResponseV2;
import com.garrino.snapschool.data.model.DutyStatus;
import com.garrino.snapschool.modules.PreferenceHelper;
import com.garrino.snapschool.ui.utils.UiBottomSheet;
import com.garrino.snapschool.ui.utils.UiImage;
import com.garrino.snapschool.ui.utils.UiText;
import com.garrino.snapschool.ui.utils.richcontent.BitmapUtils;
import com.garrino.snapschool.ui.utils.richcontent.Node;
import com.garrino.snapschool.ui.utils.richcontent.SpannableUtils;

public class ResponseViewHolder extends RecyclerView.ViewHolder implements DialogInterface.OnClickListener, View.OnClickListener, VoteView.Listener {


    /**
     * Image URLs keyed by node index, so each loaded bitmap can be matched back to its node.
     */
    private SparseArray<String> bitmapUrlList = new SparseArray<>();
    private SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
    private Context context;
    private int responseId;
    private ResponseAdapter.ResponseListener mReportListener;
    private final TextView content;
    private final TextView report;
    private final TextView dutyPostDate;
    private final TextView authorName;
    private final Button bestAnswer;
    private final RecyclerView imageRecycler;
    private VoteView voteWidget;
    /**
     * The offset in the builder at which each node's text begins, one entry per node.
     */
    private int[] spannableStartPosition;
    /**
     * The nodes of the response shown now, which the images being loaded must belong to.
     */
    private Node[] contentNodes;

    public ResponseViewHolder(View itemView, ResponseAdapter.ResponseListener reportListener, Context context) {
        super(itemView);
        this.context = context;
        mReportListener = reportListener;
        content = (TextView) itemView.findViewById(R.id.text);

        voteWidget = (VoteView) itemView.findViewById(R.id.voteWidget);
        voteWidget.setListener(this);

        dutyPostDate = (TextView) itemView.findViewById(R.id.dutyPostDate);
        initPostDate();
        // Read once at creation, so the report button's visibility and listener follow the sign-in
        // state of that moment, not of each binding.
        boolean isAuthenticated = PreferenceHelper.userIsAuthenticated();
        report = (TextView) itemView.findViewById(R.id.report);
        initReportButton(isAuthenticated);
        bestAnswer = (Button) itemView.findViewById(R.id.bestAnswer);
        authorName = (TextView) itemView.findViewById(R.id.authorName);
        initAuthorName();
        imageRecycler = (RecyclerView) itemView.findViewById(R.id.dutyResponseImageList);

        if (isAuthenticated)
            report.setOnClickListener(this);
    }

    public static int getLayoutResId() {
        return R.layout.item_duty_response;
    }

    private void initPostDate() {
        int dutyResponsePostDateColor = ContextCompat.getColor(context, R.color.dutyDateAndAuthor);
        dutyPostDate.setTextColor(dutyResponsePostDateColor);
        UiImage.changeIconColor(dutyPostDate.getCompoundDrawables(), dutyResponsePostDateColor);
    }

    private void initReportButton(boolean isAuthenticated) {
        if (isAuthenticated)
            report.setVisibility(View.VISIBLE);
        else
            report.setVisibility(View.GONE);
    }

    private void initAuthorName() {
        int authorColor = ContextCompat.getColor(context, R.color.dutyDateAndAuthor);
        authorName.setTextColor(authorColor);
        UiImage.changeIconColor(authorName.getCompoundDrawables(), authorColor);
    }

    /**
     * createContent must run first: the image loads it starts compare against contentNodes, which
     * it sets before loading.
     */
    public void setResponse(final DutyResponseV2 dutyResponse, long referenceDate, final Duty duty) {
        responseId = dutyResponse.id;

        createContent(dutyResponse.nodes);

        UiText.setPostDate(dutyPostDate, dutyResponse, referenceDate);

        voteWidget.setVote(dutyResponse.nbrLike, dutyResponse.nbrDislike, dutyResponse.voted);

        UiText.setAuthor(authorName,dutyResponse);

        // The image list is hidden on every binding.
        imageRecycler.setVisibility(View.GONE);

        // A response with no author counts as the signed-in user's own, and such rows hide both
        // voting and best answer.
        if (!isOwnResponse(dutyResponse)) {
            // Best answer is shown only for a pending duty with no author, and its click passes
            // this response's id.
            if (duty.author == null && (duty.status == DutyStatus.PENDING.ordinal())) {
                bestAnswer.setVisibility(View.VISIBLE);
                bestAnswer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mReportListener.onBestAnswerClickListener(dutyResponse.id);
                    }
                });
            } else {
                bestAnswer.setVisibility(View.GONE);
            }
            voteWidget.setVisibility(View.VISIBLE);
        } else {
            voteWidget.setVisibility(View.GONE);
            bestAnswer.setVisibility(View.GONE);
        }
    }

    private boolean isOwnResponse(DutyResponseBase dutyResponse) {
        return PreferenceHelper.userIsAuthenticated() && dutyResponse.author == null;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The type argument 1 marks a report on a response, while the description row passes 0.
        mReportListener.onReportClickListener(1, which, responseId);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.report)
            UiBottomSheet.showReportBottomSheet(getActivity(v), this);
    }

    /**
     * The view's context may be a ContextWrapper around the Activity, so the chain is unwrapped
     * until one is found; returns null if none is.
     */
    private Activity getActivity(View view) {
        Context context = view.getContext();
        if (context instanceof Activity) {
            return (Activity) context;
        }
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private void createContent(Node[] nodes) {
        contentNodes = nodes;
        spannableStringBuilder.clear();
        spannableStringBuilder.clearSpans();
        bitmapUrlList.clear();

        // Sized to the new node count, so offsets from an earlier response never carry over.
        spannableStartPosition = new int[nodes.length];

        buildSpannableContent(nodes);

        refreshContentTextView();

        loadAllMediaImageFromInternet(nodes);
    }

    private void buildSpannableContent(Node[] nodes) {
        for (int i = 0; i < nodes.length; i++) {
            Node currentNode = nodes[i];
            // A node of any other type adds no text but still gets a start offset, the same as the
            // next node's.
            SpannableString currentSpannableString = new SpannableString("");
            String type = currentNode.getType();

            if (TextUtils.equals(type, "text")) {
                currentSpannableString = SpannableUtils.buildSpanForText(currentNode.getText());
            } else if (TextUtils.equals(type, "image")) {
                // Keyed by the node index i rather than a count of images, so a loaded bitmap can
                // find that node's offset and tag.
                bitmapUrlList.put(i, currentNode.getUrl());
                currentSpannableString = SpannableUtils.buildSpanForImage(itemView.getContext(), currentNode, R.drawable.ic_image_placeholder_response, true);
            }

            // Example: a 12-character text node followed by an image node gives offsets 0 and 12.
            spannableStartPosition[i] = spannableStringBuilder.length();
            spannableStringBuilder.append(currentSpannableString);
        }
    }

    private void refreshContentTextView() {
        content.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
        // Links in the spans respond to taps only with this movement method.
        content.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void loadAllMediaImageFromInternet(Node[] nodes) {
        // SparseArray keys are visited in ascending order, so images are requested in node order,
        // though they may arrive in any order.
        for (int i = 0; i < bitmapUrlList.size(); i++) {
            int mediaIndex = bitmapUrlList.keyAt(i);
            String url = bitmapUrlList.get(mediaIndex);
            loadMediaImageFromInternet(mediaIndex, url, nodes);
        }
    }

    private void loadMediaImageFromInternet(final int mediaPositionInTextBlock, final String url, final Node[] nodes) {
        // Each downloaded bitmap is resized for the content through BitmapUtils; Glide uses the id
        // to tell this transformation apart in its cache keys.
        BitmapTransformation transformation = new BitmapTransformation(itemView.getContext()) {
            @Override
            protected Bitmap transform(BitmapPool bitmapPool, Bitmap bitmap, int outWidth, int outHeight) {
                return BitmapUtils.generateBitmapForContent(itemView.getContext(), bitmap);
            }

            @Override
            public String getId() {
                return "transformationResize";
            }
        };

        Glide
                .with(itemView.getContext())
                .load(url)
                .asBitmap()
                .transform(transformation)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(final Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // An image of a response this row no longer shows is dropped.
                        if (nodes == contentNodes) {
                            checkAndUpdateImageInRichText(mediaPositionInTextBlock, resource, nodes);
                        }
                    }
                });
    }

    private void checkAndUpdateImageInRichText(int positionToReplace, Bitmap bitmap, Node[] nodes) {
        ImageSpan imageSpan = new ImageSpan(itemView.getContext(), bitmap, ImageSpan.ALIGN_BASELINE);

        spannableStringBuilder.getSpans(0, spannableStringBuilder.length(), SpannableString.class);
        // The image span covers the node's tag text, starting one character past the node's
        // offset; with an offset of 12 and an 8-character tag it spans 13 to 21.
        int startPositionSpan = spannableStartPosition[positionToReplace] + 1;
        int spanTitleSize = SpannableUtils.buildTagForImageSpan(nodes[positionToReplace]).length();
        spannableStringBuilder.setSpan(imageSpan, startPositionSpan, startPositionSpan + spanTitleSize, 1);


        // The builder is set on the TextView again so the new span is drawn.
        refreshContentTextView();
    }

    @Override
    public void onVoteListener(int voteType) {
        mReportListener.onResponseVoteClickListener(voteType, responseId);
    }
}
