/*
 * Binds the rows of a cursor of folders and documents to card views in a RecyclerView, grouped
 * under sticky folder and document headers, and tracks a multi-selection that runs through the
 * host fragment's action mode. Each bind builds a DocumentHelper from the current cursor row. It
 * styles the card by three things: whether that row's cursor position is in selectedPositions,
 * whether it is a folder, and whether the host shows a list or a grid. It then wires the click,
 * long-click and overflow-menu listeners. Selection state is held twice, as an id-to-holder map
 * reported to the host and as a list of cursor positions read while binding, and clearSelection
 * empties both together.
 */
package com.galmetor.sds.frontend.MainActivity.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.galmetor.docufy.lite.R;
import com.galmetor.sds.CursorRecyclerAdapter;
import com.galmetor.sds.SDSApplication;
import com.galmetor.sds.util.Analytics;
import com.galmetor.sds.pdf.Document2;
import com.galmetor.sds.pdf.DocumentHelper;
import com.galmetor.sds.pdf.Note;
import com.galmetor.sds.pdf.PdfCreator;
import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter whose rows come from the cursor given to the superclass and whose header ids split the
 * rows into folders (0) and documents (1) for the sticky header decoration.
 */
public class DocumentAdapter extends CursorRecyclerAdapter<DocumentAdapter.DocumentViewHolder> implements StickyHeaderAdapter<DocumentAdapter.HeaderViewHolder> {
    /**
     * Cursor positions of the selected rows; bindDocumentViewHolder checks this list to pick
     * selected or unselected styling, so it must change together with selectedItems.
     */
    private ArrayList<Integer> selectedPositions;
    /**
     * Selected rows keyed by document id, each mapped to the holder it was chosen from; its size
     * feeds the action mode title and the map itself is passed to host.showActionModeBar.
     */
    private HashMap<Integer, DocumentAdapter.DocumentViewHolder> selectedItems;
    private Context context;
    private MyScansFragment host;
    /**
     * Shared image options from the application object, reused for every thumbnail and placeholder
     * load.
     */
    private DisplayImageOptions displayOptions;
    private float unselectedElevation;
    private float selectedElevation;


    public DocumentAdapter(Context context, Cursor cursor, MyScansFragment host) {
        super(context, cursor);
        this.context = context;
        this.host = host;
        displayOptions = SDSApplication.displayOptions;
        selectedItems = new HashMap<>();
        selectedPositions = new ArrayList<>();
        // Elevations converted from dp to pixels for this screen's density, e.g. 1dp at density
        // 2.0 gives 2px, while 0dp stays 0; selected cards therefore lie flat and unselected ones
        // are slightly raised.
        selectedElevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, this.host.getResources().getDisplayMetrics());
        unselectedElevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.host.getResources().getDisplayMetrics());
    }

    @Override
    public DocumentAdapter.DocumentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the item view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_folder_card_view, parent, false);
        return new DocumentAdapter.DocumentViewHolder(view);
    }


    @Override
    public void bindDocumentViewHolder(final DocumentAdapter.DocumentViewHolder holder, Cursor cursor) {
        // A fresh helper is filled from the current cursor row and captured by the listeners
        // below, so every click acts on the data this row held when it was bound.
        final DocumentHelper document = new DocumentHelper(context);
        document.populate(cursor, document);

        // Records the cursor position that the toggle methods add to or remove from
        // selectedPositions; it is reset on every rebind of a recycled holder.
        holder.position = cursor.getPosition();

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A folder tap runs toggleSelection 200ms later through a Handler on the current
                // thread's looper, while a document tap runs it at once.
                if (document.getType() == DocumentHelper.TYPE_FOLDER) { // It's a folder
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            toggleSelection(document, holder);
                        }
                    }, 200);
                } else { // It's a document
                    toggleSelection(document, holder);
                }
            }
        });

        holder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press starts or extends the selection only when the host is not in its
                // cut selection mode; otherwise it shows a toast. Returning true consumes the
                // press in both cases, so no click follows it.
                if (!host.isSelectionMode()) {
                    toggleSelectionAt(document, holder, holder.cardView.getTop(), holder.cardView.getHeight());
                } else {
                    Toast.makeText(host.getActivity(), "Cut mode enabled", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });


        holder.nameText.setText(document.getName());
        // The creation label is the "created" string, a space, and the date formatted by
        // Analytics.formatDate with an empty second argument.
        holder.dateText.setText(host.getActivity().getResources().getString(R.string.created) + " " + Analytics.formatDate(document.getCreatedDate(), ""));
        holder.favoriteCheckBox.setChecked(document.isStarred());

        // Selection is decided by cursor position, not by id, so a selected row keeps its styling
        // only while its position in the cursor stays the same.
        if (selectedPositions.contains(cursor.getPosition())) {
            holder.cardView.setCardElevation(selectedElevation);
            holder.cardView.setCardBackgroundColor(host.getResources().getColor(R.color.selected_card));

            // A selected folder swaps its folder icon for the select icon and hides the thumbnail,
            // note text and selection overlay.
            if (document.getType() == DocumentHelper.TYPE_FOLDER) { // It's a folder
                holder.folderIcon.setBackgroundResource(R.drawable.select_icon);
                holder.thumbnailImage.setVisibility(View.GONE);
                holder.noteText.setVisibility(View.GONE);
                holder.selectionIcon.setVisibility(View.GONE);
            } else {
                // A selected document in list view keeps its thumbnail but dims it and its note
                // text to half opacity and shows the selection overlay on top.
                if (host.isListView()) { //It's a document - List View
                    holder.folderIcon.setBackgroundResource(R.drawable.icon_doc);
                    holder.thumbnailImage.setVisibility(View.VISIBLE);
                    holder.selectionIcon.setVisibility(View.VISIBLE);
                    holder.cardView.setCardElevation(selectedElevation);
                    holder.thumbnailImage.setAlpha(0.5f);
                    holder.noteText.setAlpha(0.5f);

                    ImageLoader imageLoader = ImageLoader.getInstance();
                    // Check if there is a thumbnail
                    if (document.getThumbnailPath() != null) {
                        // Each progress report from the loader restarts a one-second decelerating
                        // fade of the thumbnail from transparent to opaque.
                        imageLoader.displayImage(Uri.fromFile(new File(document.getThumbnailPath())).toString(), holder.thumbnailImage, this.displayOptions, new SimpleImageLoadingListener(), new ImageLoadingProgressListener() {
                            @Override
                            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                                AlphaAnimation fadeImage = new AlphaAnimation(0, 1);
                                fadeImage.setDuration(1000);
                                fadeImage.setInterpolator(new DecelerateInterpolator());
                                holder.thumbnailImage.startAnimation(fadeImage);
                            }
                        });
                    } else {
                        //If there is no thumbnail load a default image.
                        imageLoader.displayImage("drawable://" + R.drawable.doc_placeholder, holder.thumbnailImage, this.displayOptions);
                    }
                } else { // It's a document - Grid View
                    // In grid view only the icon is swapped; the other views keep whatever
                    // visibility and alpha the recycled holder already had.
                    holder.folderIcon.setBackgroundResource(R.drawable.select_icon);
                }
            }
        } else { // It's not selected
            // Holders are recycled, so the unselected path resets background, elevation, overlay
            // and both alphas that a previous selected bind may have changed.
            holder.cardView.setCardBackgroundColor(host.getResources().getColor(android.R.color.white));
            holder.cardView.setCardElevation(unselectedElevation);

            holder.selectionIcon.setVisibility(View.GONE);
            holder.thumbnailImage.setAlpha(1.0f);
            holder.noteText.setAlpha(1.0f);

            // Folders show only the folder icon, name and date; thumbnail, note and favorite views
            // are hidden.
            if (document.getType() == DocumentHelper.TYPE_FOLDER) { // Folder
                holder.folderIcon.setBackgroundResource(R.drawable.icon_folder);
                holder.thumbnailImage.setVisibility(View.GONE);
                holder.noteText.setVisibility(View.GONE);
                holder.favoriteCheckBox.setVisibility(View.GONE);
            } else { // Document
                holder.folderIcon.setBackgroundResource(R.drawable.icon_doc);

                if (host.isListView()) {
                    holder.thumbnailImage.setVisibility(View.VISIBLE);
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    // Check if there is a thumbnail
                    if (document.getThumbnailPath() != null) {
                        // A real thumbnail replaces the note preview, so the note text is hidden.
                        holder.noteText.setVisibility(View.GONE);
                        imageLoader.displayImage(Uri.fromFile(new File(document.getThumbnailPath())).toString(), holder.thumbnailImage, this.displayOptions, new SimpleImageLoadingListener(), new ImageLoadingProgressListener() {
                            @Override
                            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                                AlphaAnimation fadeImage = new AlphaAnimation(0, 1);
                                fadeImage.setDuration(1000);
                                fadeImage.setInterpolator(new DecelerateInterpolator());
                                holder.thumbnailImage.startAnimation(fadeImage);
                            }
                        });
                    } else {
                        // If there is no thumbnail, show the text of a note or a default image.
                        Document2 fullDocument = Document2.load(document.getId(), context, false);
                        // Picks the first page whose text is not empty; if every page is empty the
                        // loop ends on the last page. For pages with texts "", "abc", "" the card
                        // shows "abc", and when all three are empty it shows the last page's empty
                        // text.
                        Note note = null;
                        if (fullDocument.getPages().size() > 0) {
                            for (int i = 0; i < fullDocument.getPages().size(); i++) {
                                note = fullDocument.getPages().get(i);
                                if (!note.getText().equals("")) break;
                            }
                            holder.noteText.setVisibility(View.VISIBLE);
                            if (note != null)
                                holder.noteText.setText(note.getText());
                        } else {
                            // A document with no pages and no thumbnail gets the placeholder
                            // drawable and no note text.
                            holder.noteText.setVisibility(View.GONE);
                            imageLoader.displayImage("drawable://" + R.drawable.doc_placeholder, holder.thumbnailImage, this.displayOptions);
                        }
                    }
                } else {
                    // Grid view shows neither a thumbnail nor a note preview for documents.
                    holder.noteText.setVisibility(View.GONE);
                    holder.thumbnailImage.setVisibility(View.GONE);
                }
                // The favorite view stays visible only for starred documents; unstarred ones get
                // the inactive icon and are then hidden.
                holder.favoriteCheckBox.setVisibility(View.VISIBLE);
                if (document.isStarred()) {
                    holder.favoriteCheckBox.setBackgroundResource(R.drawable.icon_fav_active);
                } else {
                    holder.favoriteCheckBox.setBackgroundResource(R.drawable.icon_fav_inactive);
                    holder.favoriteCheckBox.setVisibility(View.GONE);
                }
            }
            // This runs for folders and documents alike. A starred folder gets the active icon but
            // stays hidden, because the folder branch set it to GONE and nothing here makes it
            // visible again.
            if (document.isStarred()) {
                holder.favoriteCheckBox.setBackgroundResource(R.drawable.icon_fav_active);
            } else {
                holder.favoriteCheckBox.setBackgroundResource(R.drawable.icon_fav_inactive);
                holder.favoriteCheckBox.setVisibility(View.GONE);
            }
        }

        // Overflow menu for this row; folders and documents inflate different menus, and the cases
        // below handle the item ids from both.
        holder.moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(context, v);

                if (document.getType() == DocumentHelper.TYPE_FOLDER)
                    popup.getMenuInflater().inflate(R.menu.popup_menu_folder, popup.getMenu());
                else
                    popup.getMenuInflater().inflate(R.menu.popup_menu_document, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.shareDocument:
                                shareDocument(0, document);
                                break;

                            case R.id.sendFaxDocument:
                                // The fax share runs only when Analytics.isFaxAvailable reports it
                                // for the activity; otherwise the item does nothing.
                                if (Analytics.isFaxAvailable(host.getActivity()))
                                    shareDocument(1, document);
                                break;

                            case R.id.renameDocument:
                                String title = host.getResources().getString(R.string.AddDoceumentDialogTitle);
                                // Opens the host's name dialog with the document title, the
                                // current name and this row's id.
                                host.showCreateFileDialog(title, document.getName(), 0, document.getId());
                                break;

                            case R.id.cutDocument:
                                // A cut ends any selection, hands just this one id to the host and
                                // then clears the map at once, so a cut never leaves an item marked
                                // as selected.
                                clearSelection();
                                selectedItems.put(document.getId(), holder);
                                host.setSelectionMode(true, selectedItems.keySet().toArray());
                                selectedItems.clear();
                                break;

                            case R.id.deleteDocument:
                                // Deletion goes through a confirmation dialog; nothing is removed
                                // until the user confirms.
                                confirmDelete(document.getId(), holder.getAdapterPosition());
                                break;

                            case R.id.renameFolder:
                                title = host.getResources().getString(R.string.AddFolderDialogTitle);
                                host.showCreateFileDialog(title, document.getName(), 0, document.getId());
                                break;

                            // Mirrors the document cut branch above for a folder, passing the
                            // single folder id to the host.
                            case R.id.cutFolder:
                                clearSelection();
                                selectedItems.put(document.getId(), holder);
                                host.setSelectionMode(true, selectedItems.keySet().toArray());
                                selectedItems.clear();
                                break;

                            case R.id.deleteFolder:
                                confirmDelete(document.getId(), holder.getAdapterPosition());
                                break;
                        }

                        // Every menu click counts as handled, including any id not matched above.
                        return true;
                    }
                });

                popup.show();
            }
        });

        // Runs last, so while action mode is active it hides the favorite view whatever the
        // branches above chose; INVISIBLE keeps its space in the layout.
        if (host.isActionModeActive())
            holder.favoriteCheckBox.setVisibility(View.INVISIBLE);
    }


    /**
     * shareType 0 builds a generic send-multiple intent, and any other value builds the fax send
     * action. At most one PDF is built here, from the document loaded with the true flag, and it
     * is shared only if it has pages and the creator succeeds.
     */
    public void shareDocument(int shareType, DocumentHelper document) {
        int id = document.getId();
        String pdfTitle = "";
        ArrayList<String> paths = new ArrayList<>();

        Document2 fileDocument = Document2.load(id, host.getActivity(), true);

        if (fileDocument.getPages().size() > 0) {
            PdfCreator pdfCreator = new PdfCreator();
            // The PDF is created from the document id with null and false options; its output path
            // is read only after create reports success.
            boolean createPdfSuccess = pdfCreator.create(host.getActivity(), fileDocument.getId(), null, null, false, null);
            if (createPdfSuccess) {
                paths.add(pdfCreator.getOutputPath());
                pdfTitle += fileDocument.getName() + ", ";
            }
        }


        // An empty path list means the document had no pages or the PDF could not be created, so
        // the user gets a failure toast and no intent is started.
        if (paths.size() == 0) {
            Toast.makeText(host.getActivity(), host.getActivity().getResources().getText(R.string.PDFShareFailed), Toast.LENGTH_SHORT).show();
        }

        if (paths.size() != 0) {
            Intent shareIntent;
            if (shareType == 0) {
                shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            } else
                shareIntent = new Intent("com.galmetor.android.fax.action.SEND_FAX");
            // The generic application MIME type lets any app that accepts attachments appear in
            // the chooser; the files travel as file URIs under EXTRA_STREAM.
            shareIntent.setType("application/*");
            ArrayList<Uri> fileUris = new ArrayList<Uri>();

            for (String path : paths) {
                fileUris.add(Uri.fromFile(new File(path)));
            }

            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
            // Strips the trailing ", " added after each title, e.g. "Invoice, " becomes "Invoice".
            // This only runs when a path was added, so the string is never shorter than two
            // characters here.
            pdfTitle = pdfTitle.substring(0, pdfTitle.length() - 2);

            shareIntent.putExtra(Intent.EXTRA_TEXT, host.getActivity().getResources().getString(R.string.email_signature));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, pdfTitle);

            host.getActivity().startActivity(Intent.createChooser(shareIntent, host.getActivity().getResources().getText(R.string.send_pdf_to)));
        }
    }

    /**
     * Shows a yes/no dialog; yes deletes the item through DocumentHelper.delete with the false
     * flag, and no just closes the dialog.
     */
    private void confirmDelete(final int id, int position) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(host.getActivity());

        alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DocumentHelper.delete(id, false, context);
            }
        });
        alertDialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.setTitle(R.string.DeleteDialogTitle);
        alertDialog.setMessage(host.getActivity().getString(R.string.DeleteMessage));
        alertDialog.show();
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    /**
     * Rows with the same header id share one sticky header. Each call looks the row up by its item
     * id, narrowed from long to int, and returns 0 for a folder and 1 for a document.
     */
    @Override
    public long getHeaderId(int position) {
        int id = (int) getItemId(position);
        DocumentHelper document = new DocumentHelper(this.context).getById(id);
        return (document.getType() == DocumentHelper.TYPE_FOLDER) ? 0 : 1;
    }

    @Override
    public DocumentAdapter.HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_test, parent, false);
        return new DocumentAdapter.HeaderViewHolder(view);
    }

    /**
     * Position 0 gets the folders title unless the host reports no folders, in which case the
     * first header reads "documents"; every other header reads "documents".
     */
    @Override
    public void onBindHeaderViewHolder(DocumentAdapter.HeaderViewHolder viewholder, int position) {
        if (position == 0) { // It's a header for folders
            if (host.hasNoFolders())
                viewholder.titleText.setText(host.getString(R.string.DOCUMENTS));
            else
                viewholder.titleText.setText(host.getString(R.string.FOLDERS));
        } else { // It's a header for documents
            viewholder.titleText.setText(host.getString(R.string.DOCUMENTS));
        }
    }

    /**
     * Outside action mode a tap opens the folder or document. Inside it, the tap adds or removes
     * the row, updates the "N selected" title, and shows the action bar again with no anchor (top
     * and height 0). Removing the last item calls clearSelection, which ends action mode.
     */
    public void toggleSelection(DocumentHelper document, DocumentAdapter.DocumentViewHolder holder) {
        if (host.isActionModeActive()) {
            if (this.selectedItems.containsKey(document.getId())) { // It's already selected
                this.selectedItems.remove(document.getId());
                // indexOf is needed because remove(int) on an ArrayList of Integer removes by
                // index, not by value; passing holder.position directly would drop the wrong
                // entry.
                this.selectedPositions.remove(this.selectedPositions.indexOf(holder.position));

                host.getActionMode().setTitle(selectedItems.size() + " " + this.host.getResources().getString(R.string.selection_mode));
                if (this.selectedItems.isEmpty()) {
                    clearSelection();
                } else
                    host.showActionModeBar(selectedItems, 0, 0);
            } else {
                this.selectedItems.put(document.getId(), holder);
                selectedPositions.add(holder.position);
                host.getActionMode().setTitle(selectedItems.size() + " " + this.host.getResources().getString(R.string.selection_mode));
                host.showActionModeBar(selectedItems, 0, 0);
            }
            // Rebinds every row so each card redraws its selected or unselected styling from
            // selectedPositions.
            notifyDataSetChanged();

        } else {
            if (document.getType() == DocumentHelper.TYPE_FOLDER) //Open folder
                host.openFolder(document);
            else
                host.openDocument(document.getId());
        }
    }

    /**
     * Long-press form of toggleSelection. When action mode is not active it starts it and selects
     * this row as the first item. It passes the card's top and height to the action bar so the bar
     * can be placed relative to the pressed card.
     */
    public void toggleSelectionAt(DocumentHelper document, DocumentAdapter.DocumentViewHolder holder, int top, int height) {
        if (!host.isActionModeActive()) {//Nothing is selected
            host.startActionMode();
            this.selectedItems.put(document.getId(), holder);
            selectedPositions.add(holder.position);
            // The title is set only if starting action mode produced one; the other branches call
            // getActionMode without this check.
            if (host.getActionMode() != null)
                host.getActionMode().setTitle(selectedItems.size() + " " + host.getResources().getString(R.string.selection_mode));
            host.showActionModeBar(selectedItems, top, height);
        } else { //Something is selected
            if (this.selectedItems.containsKey(document.getId())) { // It's already selected
                this.selectedItems.remove(document.getId());
                this.selectedPositions.remove(this.selectedPositions.indexOf(holder.position));

                host.getActionMode().setTitle(selectedItems.size() + " " + this.host.getResources().getString(R.string.selection_mode));
                if (this.selectedItems.isEmpty())
                    clearSelection();
                else
                    host.showActionModeBar(selectedItems, top, height);
            } else { //It's not selected yet
                this.selectedItems.put(document.getId(), holder);
                selectedPositions.add(holder.position);
                host.getActionMode().setTitle(selectedItems.size() + " " + this.host.getResources().getString(R.string.selection_mode));
                host.showActionModeBar(selectedItems, top, height);
            }
        }
        // Runs after both branches so every row redraws its selection styling.
        notifyDataSetChanged();

    }

    /**
     * Empties both selection structures together and ends the host's action mode if it is running.
     * It does not notify the adapter itself; the toggle methods call notifyDataSetChanged after
     * it.
     */
    public void clearSelection() {
        this.selectedItems.clear();
        this.selectedPositions.clear();
        if (host.isActionModeActive())
            host.onDestroyActionMode(host.getActionMode());
    }

    /**
     * Returns the live map, not a copy, so changes made by callers change the adapter's own
     * selection.
     */
    public HashMap<Integer, DocumentAdapter.DocumentViewHolder> getSelectedItems() {
        return this.selectedItems;
    }

    /**
     * Holder for a sticky header; its title is set in onBindHeaderViewHolder.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            this.titleText = (TextView) itemView.findViewById(R.id.headerTitle);
        }
    }

    /**
     * Holds the views of one document or folder card, looked up once when the view is created so
     * binds can reuse them.
     */
    public class DocumentViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView nameText;
        TextView dateText;
        TextView noteText;
        CheckBox favoriteCheckBox;
        ImageView thumbnailImage;
        ImageView folderIcon;
        ImageView selectionIcon;
        ImageView moreIcon;
        // Cursor position of the bound item
        int position;

        public DocumentViewHolder(View itemView) {
            super(itemView);

            this.cardView = (CardView) itemView.findViewById(R.id.cardView);
            this.nameText = (TextView) itemView.findViewById(R.id.name);
            this.dateText = (TextView) itemView.findViewById(R.id.creationDate);
            this.favoriteCheckBox = (CheckBox) itemView.findViewById(R.id.isFavoriteCheckBox);
            noteText = (TextView) itemView.findViewById(R.id.noteText);

            this.thumbnailImage = (ImageView) itemView.findViewById(R.id.thumbnailImage);
            this.folderIcon = (ImageView) itemView.findViewById(R.id.folderIcon);
            this.selectionIcon = (ImageView) itemView.findViewById(R.id.selectionIcon);
            this.moreIcon = (ImageView) itemView.findViewById(R.id.moreIcon);

            // -1 marks a holder that has not been bound yet; bindDocumentViewHolder replaces it
            // with a real cursor position.
            this.position = -1;
        }
    }
}
