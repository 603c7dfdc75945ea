/*
 * Shows one document page in the viewer pager, lets its note be edited, and adds annotations where
 * the image is tapped. bind loads the Note named by the id in the arguments, reads the image
 * file's full pixel size and hands the image to the image loader; showMarkers then lays one label
 * per stored annotation over the image. fit maps between view coordinates and original image
 * pixels, both for drawing markers and for storing taps, so an annotation keeps its image point
 * whatever the view's size. The hosting activity must implement ActionMode.Callback, and the
 * fragment's container must be an ImageViewTouchViewPager.
 */
package com.galmetor.sds.frontend.ViewPageActivity.Viewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmetor.docufy.lite.R;
import com.galmetor.sds.SDSApplication;
import com.galmetor.sds.frontend.ViewPageActivity.ImageViewTouchViewPager;
import com.galmetor.sds.pdf.Note;
import com.galmetor.sds.pdf.PageNote;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;

/**
 * One page in the viewer: its image with its annotations as markers, and its note as an inline
 * text field. A long press on the image starts annotation mode, where a tap adds an annotation at
 * that point, kept in the pixels of the original image.
 */
public class DetailsPage extends Fragment {

    /**
     * Set by bind, which first runs in onCreateView, so the public methods that read it need the
     * view to have been created.
     */
    private Note page;
    private ImageView imageView;
    private FrameLayout markers;
    private EditText noteView;
    /**
     * While true, the image consumes every touch and each tap asks for an annotation.
     */
    private boolean annotationMode;
    /**
     * Full size of the image file in pixels, read from its header in bind; showMarkers draws
     * nothing while the width is not positive.
     */
    private int originalWidth, originalHeight;

    /**
     * Only the page id goes into the arguments; everything else is read again in bind, so a
     * recreated fragment needs nothing more.
     */
    public static DetailsPage newInstance(int pageId) {
        DetailsPage page = new DetailsPage();
        Bundle args = new Bundle();
        args.putInt("pageId", pageId);
        page.setArguments(args);
        return page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.details_page, container, false);
        imageView = (ImageView) view.findViewById(R.id.pageImage);
        markers = (FrameLayout) view.findViewById(R.id.markers);
        noteView = (EditText) view.findViewById(R.id.pageNote);
        // Enters annotation mode only for a page with an image and only when not already in it;
        // returning true in every case keeps the press from also acting as a click.
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!annotationMode && page.getImagePath() != null) {
                    // The cast requires the activity to be the action mode's callback;
                    // startActionMode can return null, hence the check before setting the title.
                    ActionMode mode = getActivity().startActionMode((ActionMode.Callback) getActivity());
                    if (mode != null)
                        mode.setTitle(R.string.annotation_hint);
                    ((ImageViewTouchViewPager) container).setScrollEnabled(false);
                    setAnnotationMode(true);
                }
                return true;
            }
        });
        // Returning annotationMode consumes all touches in that mode; the tap is taken at
        // ACTION_UP with coordinates relative to the image view.
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (annotationMode && event.getAction() == MotionEvent.ACTION_UP)
                    askAnnotation(event.getX(), event.getY());
                return annotationMode;
            }
        });
        // Marker positions depend on the view size, so they are rebuilt whenever the width or
        // height changes; post runs this after the current layout pass, since showMarkers adds
        // child views.
        imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
                if (r - l != oldR - oldL || b - t != oldB - oldT)
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            showMarkers();
                        }
                    });
            }
        });
        // bind needs the three views found above, so it runs last.
        bind();
        return view;
    }

    /** Reads the page again and shows its image, note and annotations. */
    public void bind() {
        page = Note.getById(getArguments().getInt("pageId"), getActivity());
        noteView.setText(page.getText());
        if (page.getImagePath() != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoding only the bounds gives the full-size dimensions without loading the bitmap;
            // annotations are stored in these pixels however large the shown bitmap is.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(page.getImagePath(), options);
            originalWidth = options.outWidth;
            originalHeight = options.outHeight;
            String uri = Uri.fromFile(new File(page.getImagePath())).toString();
            // Dropping the cached bitmap first makes an image rewritten under the same path load
            // again instead of showing the old one.
            MemoryCacheUtils.removeFromCache(uri, ImageLoader.getInstance().getMemoryCache());
            ImageLoader.getInstance().displayImage(uri, imageView, SDSApplication.displayOptions);
        }
        // On the first bind the view has no size yet, so this draws nothing and the layout
        // listener draws the markers later.
        showMarkers();
    }

    /** Scale and offsets of the original image shown centred in the image view. */
    private float[] fit() {
        // Returns scale, left offset and top offset of the whole image fitted inside the view,
        // keeping its aspect ratio: a 2000x1000 image in a 1000x800 view gives scale min(0.5,
        // 0.8)=0.5, shown at 1000x500, offsets 0 and (800-500)/2=150.
        float scale = Math.min((float) imageView.getWidth() / originalWidth, (float) imageView.getHeight() / originalHeight);
        return new float[]{scale, (imageView.getWidth() - originalWidth * scale) / 2, (imageView.getHeight() - originalHeight * scale) / 2};
    }

    private void showMarkers() {
        // Every call rebuilds all markers from the database.
        markers.removeAllViews();
        // Before layout, or without a readable image, there is nothing to place; a later layout
        // change calls again.
        if (originalWidth <= 0 || imageView.getWidth() == 0)
            return;
        float[] fit = fit();
        for (PageNote annotation : PageNote.loadForNote(page.getId(), getActivity())) {
            TextView marker = new TextView(getActivity());
            marker.setText(annotation.getContent());
            marker.setBackgroundResource(R.color.orangeColorLight);
            // Image pixels to view: with the numbers in fit, an annotation at (400, 600) is placed
            // at 0+400*0.5=200, 150+600*0.5=450.
            marker.setTranslationX(fit[1] + annotation.getX() * fit[0]);
            marker.setTranslationY(fit[2] + annotation.getY() * fit[0]);
            markers.addView(marker, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private void askAnnotation(float viewX, float viewY) {
        float[] fit = fit();
        // The inverse of the marker mapping: a tap at view (200, 450) becomes image pixel (400,
        // 600) with the numbers in fit.
        final float x = (viewX - fit[1]) / fit[0], y = (viewY - fit[2]) / fit[0];
        // Taps in the margins beside or above the fitted image are ignored.
        if (x < 0 || y < 0 || x > originalWidth || y > originalHeight)
            return;
        final EditText content = new EditText(getActivity());
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.annotation_title)
                .setView(content)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After the annotation row is written, page.update gets the page id and
                        // the count of its annotations read back from the database, and the
                        // markers are rebuilt.
                        PageNote.add(page.getId(), content.getText().toString(), x, y, getActivity());
                        page.update(page.getId(), PageNote.loadForNote(page.getId(), getActivity()).size());
                        showMarkers();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Only the flag changes; pager scrolling is left as it is.
     */
    public void setAnnotationMode(boolean annotationMode) {
        this.annotationMode = annotationMode;
    }

    /**
     * Edit mode only moves keyboard focus to or away from the note field.
     */
    public void setEditMode(boolean editMode) {
        if (editMode)
            noteView.requestFocus();
        else
            noteView.clearFocus();
    }

    /**
     * Compares the field with the note text as read at the last bind.
     */
    public boolean isModified() {
        return !noteView.getText().toString().equals(page.getText());
    }

    public void saveChanges() {
        page.setNote(noteView.getText().toString());
    }

    public void clearFocus() {
        noteView.clearFocus();
    }

    public Note getPageModel() {
        return page;
    }

    public String getPageTitle() {
        return page.getName();
    }
}
