/*
 * An activity that shows the pages of one stored document in a swipeable pager, one page at a
 * time. It loads the document from the intent's id and fills the adapter from loader 0's cursor.
 * It keeps the page on screen in currentPage and pagePosition, and saves that page's edits before
 * moving to another. From the toolbar the user can rename a page, share its image, share it as a
 * one-page PDF, or export it as a PDF under a chosen name. Export takes two steps: the PDF is
 * built, its path is held in pdfPath, and the file is saved only after the name dialog is
 * confirmed.
 */
package com.galmetor.sds.frontend.ViewPageActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galmetor.docufy.lite.R;
import com.galmetor.sds.AppPreferences;
import com.galmetor.sds.util.Analytics;
import com.galmetor.sds.dialog.PdfSaveDialog;
import com.galmetor.sds.dialog.ShareImagesDialog;
import com.galmetor.sds.dialogs.NameDialog;
import com.galmetor.sds.dialogs.NameInputDialog;
import com.galmetor.sds.frontend.ViewPageActivity.Viewer.DetailsPage;
import com.galmetor.sds.frontend.ViewPageActivity.Viewer.PageAdapter;
import com.galmetor.sds.pdf.Document2;
import com.galmetor.sds.pdf.Note;
import com.galmetor.sds.pdf.PageLoader;
import com.galmetor.sds.pdf.PdfCreator;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity listens to its own dialogs, loader, pager, action mode and name input, so most
 * callbacks below work on the same shared fields.
 */
public class ViewPagesActivity extends AppCompatActivity implements DialogInterface.OnClickListener,
        LoaderManager.LoaderCallbacks,
        ViewPager.OnPageChangeListener,
        ActionMode.Callback,
        NameInputDialog.Listener {
    /**
     * Index of the selected page. It starts from the "pagePosition" intent extra, and loadPages
     * returns to it after each load. onPageSelected uses it to tell a real page change from a
     * repeat, and result code 3 uses it to pick the page to invalidate.
     */
    private int pagePosition;
    /**
     * The page on screen. It may be null while the adapter has no page for the index yet, so
     * several methods fetch it again from pageAdapter before using it.
     */
    private DetailsPage currentPage;
    private ImageViewTouchViewPager viewPager;
    private PageAdapter pageAdapter;
    private int documentId;
    private Document2 document;
    private LoaderManager loaderManager;
    /**
     * Output path of the PDF built for export, held while the name dialog is open. It is cleared
     * when the dialog is cancelled and after savePdf passes it on.
     */
    private String pdfPath;
    private NameDialog nameDialog;
    private ActionMode actionMode;
    private TextView titleView, pageCountView;
    private Toolbar toolbar;
    private ImageView previousButton, nextButton;
    private Handler handler;
    /**
     * While true, back restores the controls instead of leaving the activity.
     */
    private boolean backPending;
    /**
     * Checked by the previous and next buttons, and kept in step with the pager's own swiping
     * through setPagingEnabled.
     */
    private boolean pagingEnabled = true;
    /**
     * Switches onNameEntered from renaming the page to storing note text, and is reset after one
     * use.
     */
    boolean addingNote = false;
    /**
     * Turns paging back on, clears backPending and takes the current page out of edit mode,
     * resolving the page first if none is held.
     */
    private Runnable restoreControlsTask = new Runnable() {
        @Override
        public void run() {
            setPagingEnabled(true);
            backPending = false;
            if (currentPage == null)
                currentPage = pageAdapter.getPageAt(viewPager.getCurrentItem());

            if (currentPage != null)
                currentPage.setEditMode(false);
        }
    };


    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Only cursors are expected here; loadPages decides what to do by the loader's id.
        loadPages(loader, (Cursor) data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pages);

        //Support action bar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The built-in title is hidden because the custom toolbarTitle view shows the page name,
        // and tapping that view opens the rename dialog.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Enable the Up button
        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.setHomeAsUpIndicator(R.drawable.action_bar_back);
            ab.setDisplayHomeAsUpEnabled(true);
        }
        titleView = (TextView) findViewById(R.id.toolbarTitle);

        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog();
            }
        });

        previousButton = (ImageView) findViewById(R.id.previousBtn);
        nextButton = (ImageView) findViewById(R.id.nextBtn);
        pageCountView = (TextView) findViewById(R.id.pageCount);

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing on the first page or while paging is turned off.
                if (pagingEnabled && viewPager.getCurrentItem() - 1 >= 0)
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With 3 pages on index 2, 3 < 3 fails, so the last page does not move.
                if (pagingEnabled && viewPager.getCurrentItem() + 1 < pageAdapter.getCount())
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            }
        });
        // Falls back to 0 when the extra is missing.
        documentId = getIntent().getIntExtra("documentId", 0);

        document = Document2.load(documentId, this, true);
        pagePosition = getIntent().getIntExtra("pagePosition", 0);
        // A missing or deleted document gives the same message and closes the activity.
        if (document == null) {
            Toast.makeText(this, getResources().getString(R.string.scan_deleted), Toast.LENGTH_LONG).show();
            finish();
        } else if (document.isDeleted()) {
            Toast.makeText(this, getResources().getString(R.string.scan_deleted), Toast.LENGTH_LONG).show();
            finish();
        }
        viewPager = (ImageViewTouchViewPager) findViewById(R.id.viewPager);
        // The adapter is given the pager so it can resolve page fragments by position.
        pageAdapter = new PageAdapter(this, getSupportFragmentManager(),viewPager);
        viewPager.setAdapter(pageAdapter);
        viewPager.setOnPageChangeListener(this);
        loaderManager = getSupportLoaderManager();
        // Starts PageLoader through onCreateLoader; the pages appear once onLoadFinished passes
        // the cursor to loadPages.
        loaderManager.initLoader(0, null, this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Main-thread handler used by onBackPressed to post restoreControlsTask.
        handler = new Handler();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_view_pages, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        if (backPending) {
            // Posting with zero delay runs the restore on a later pass of the message loop, not
            // inside this call.
            handler.postDelayed(restoreControlsTask, 0);
        } else {
            super.onBackPressed();
            // Plays the slide animation used when leaving this screen.
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Resolved first because each share and export branch below needs the page on screen.
        if (currentPage == null)
            currentPage = pageAdapter.getPageAt(viewPager.getCurrentItem());

        switch (id) {
            case android.R.id.home:
                // The Up button behaves the same as back.
                onBackPressed();
                break;
            case R.id.page_action_rename: {
                showRenameDialog();
            }
            break;
            case R.id.page_action_share_image: {
                if (currentPage == null)
                    break;
                // The Note is read again by the page model's id, so the image path comes from the
                // stored record.
                Note note = Note.getById(currentPage.getPageModel().getId(), this);
                if (note.getImagePath() != null) {
                    String[] filePaths = {note.getImagePath()};
                    // The shared copy goes to a ".temp" folder two levels above the image
                    int slashBeforeFolder = filePaths[0].substring(0, filePaths[0].lastIndexOf("/")).lastIndexOf("/");
                    // For "/a/b/c/img.jpg", slashBeforeFolder is 4, so the copy goes to
                    // "/a/b/.temp/" plus the note name, beside the image's own folder.
                    String[] shareFilePaths = {filePaths[0].substring(0, slashBeforeFolder) + "/.temp/" + note.getName()};
                    // Clears copies left from earlier shares before the new dialog makes its own.
                    ShareImagesDialog.clearCache();
                    new ShareImagesDialog(filePaths, shareFilePaths, document.getName()).show(getFragmentManager(), "Paste");
                } else
                    Toast.makeText(this, getResources().getString(R.string.PickImage), Toast.LENGTH_SHORT).show();
            }
            break;
            case R.id.page_action_share_PDF: {
                if (currentPage == null)
                    break;
                // Unsaved edits are saved first so the PDF shows them.
                if (currentPage.isModified()) {
                    currentPage.saveChanges();
                }
                ArrayList<Long> allSelectedIds = new ArrayList<>();
                // A list holding only this page's id limits the PDF to the one page.
                allSelectedIds.add((long) currentPage.getPageModel().getId());
                PdfCreator pdfCreator = new PdfCreator();
                // create returns false when it fails, which shows a toast instead of sharing.
                if (pdfCreator.create(this, document.getId(), allSelectedIds, null,false,null)) {
                    sharePdf(pdfCreator.getOutputPath());
                } else {
                    Toast.makeText(this, getResources().getText(R.string.PDFFailed), Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case R.id.page_action_exportPDF: {
                if (currentPage == null)
                    break;
                Analytics.trackEvent(this,"Export Custom PDF","Export Custom PDF",Long.valueOf(1));
                if (currentPage.isModified()) {
                    currentPage.saveChanges();
                }
                ArrayList<Long> allSelectedIds = new ArrayList<>();
                allSelectedIds.add((long) currentPage.getPageModel().getId());
                PdfCreator pdfCreator = new PdfCreator();
                if (pdfCreator.create(this, document.getId(), allSelectedIds, null,false,null)) {
                    // The dialog starts with the creator's title and reports back to onClick.
                    // pdfPath holds the built file until then.
                    nameDialog = new NameDialog(this, this, 0, pdfCreator.getDocumentTitle(), null);
                    nameDialog.show();
                    pdfPath = pdfCreator.getOutputPath();
                } else {
                    Toast.makeText(this, getResources().getText(R.string.PDFFailed), Toast.LENGTH_SHORT).show();
                }
            }
            break;
        }


        // The super call runs after every case, and its return value is what the menu gets.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a name dialog filled with the current page title. The result comes back through
     * onNameEntered with addingNote false.
     */
    public void showRenameDialog() {
        if (currentPage == null)
            currentPage = pageAdapter.getPageAt(viewPager.getCurrentItem());
        if (currentPage == null)
            return;
        String title = getResources().getString(R.string.AddPageDialogTitle);
        new NameInputDialog().setTitle(title)
                .setDefaultName(currentPage.getPageTitle().toString())
                .setListener(this)
                .show(getFragmentManager(), "rename_page_fragment");
    }

    private void sharePdf(String pdfPath) {
        Intent shareIntent = new Intent();
        Uri pdfUri = Uri.fromFile(new File(pdfPath));
        String title = (new File(pdfPath).getName());
        // The subject is the file name up to its first dot, so "Scan.1.pdf" gives "Scan".
        title = title.substring(0, title.indexOf("."));
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
        shareIntent.setType("application/pdf");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        // The PDF goes as a file URI stream, with a signature text, through a chooser.
        shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.email_signature));
        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.send_pdf_to)));
    }

    /**
     * Keeps the button flag and the pager's swipe setting in step.
     */
    private void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
        viewPager.setScrollEnabled(enabled);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        Loader result = null;
        switch (loaderId) {
            case 0:
                result = new PageLoader(document, this);
                break;
        }
        return result;
    }

    public void loadPages(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 0: {
                // The cursor replaces the adapter's pages before the pager is moved.
                pageAdapter.setCursor(data);
                viewPager.setCurrentItem(pagePosition, false);
                // Called by hand so the counter, title and currentPage are set even when the pager
                // stays on the same index and reports no change.
                onPageSelected(pagePosition);
            }
            break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The keyboard is hidden only on a real page change, not when loadPages reselects the same
        // page.
        if (position != pagePosition) {
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // The page being left is saved before currentPage is replaced, so its edits are not lost.
        if (currentPage != null && currentPage.isModified()) {
            currentPage.clearFocus();
            currentPage.saveChanges();
        }
        currentPage = pageAdapter.getPageAt(position);
        pagePosition = position;
        // The PagerTitle template fills {1} with the one-based index and {2} with the page count,
        // so index 2 of 5 pages shows "3" and "5".
        pageCountView.setText(getResources().getString(R.string.PagerTitle).replace("{1}", "" + (position + 1)).replace("{2}", "" + pageAdapter.getCount()));
        if (currentPage == null) {
            Log.d("Details pade", "nuulllllllllllllllllllllllll");
            DetailsPage item=pageAdapter.getPageAt(position);
            if(item==null)
                Log.d("item at position", "nuulllllllllllllllllllllllll");
        }
        // The toolbar shows the selected page's title from the adapter.
        titleView.setText(pageAdapter.getTitleAt(position));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Kept so onDestroyActionMode can finish this mode later.
        this.actionMode = actionMode;
        actionMode.getMenuInflater().inflate(R.menu.add_annotation_action_mode_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_add_annotation) {
            onDestroyActionMode(actionMode);
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Ends the mode, turns annotation off on the page now on screen, and turns paging back on.
        this.actionMode.finish();
        this.actionMode = null;

        currentPage = pageAdapter.getPageAt(viewPager.getCurrentItem());
        currentPage.setAnnotationMode(false);
        setPagingEnabled(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1001 with RESULT_OK marks the account premium, reads the product id from the
        // purchase JSON, and keeps the default id if parsing fails, then records the purchase.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            AppPreferences prefs = new AppPreferences(this);
            prefs.setPremium();
            Toast.makeText(this, getResources().getString(R.string.premium_status), Toast.LENGTH_SHORT).show();
            String purchaseDataString = data.getStringExtra("INAPP_PURCHASE_DATA");
            String productId = "docufy_lite_offer1";
            try {
                JSONObject jo = new JSONObject(purchaseDataString);
                productId = jo.getString("productId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Analytics.trackPurchase(prefs.getAccountName() + " : " + prefs.getDeviceId() + " : " + prefs.getInstallDate(), productId);
        } else if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                pageAdapter.invalidatePage(pagePosition);
                loaderManager.restartLoader(0, null, this);
            }
        }
        // Passed on to super for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // A blank or all-space name is refused, and the dialog stays open.
            if (nameDialog.getFileName().trim().equals("")) {
                Toast.makeText(this, getResources().getString(R.string.EmptyDocumentName), Toast.LENGTH_LONG).show();
            } else {
                // Slashes are removed from the name so the file stays in the chosen folder, so
                // "a/b" is checked as "ab.pdf".
                File file = new File(nameDialog.getFolderPath() + "/" + nameDialog.getFileName().trim().replace("/", "") + ".pdf");
                // A new name saves at once. An existing file needs a second confirmation before
                // savePdf runs.
                if (!file.exists())
                    savePdf();
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(android.R.string.dialog_alert_title);
                    builder.setMessage(R.string.file_exists)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    savePdf();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
                }
            }
        } else {
            // Any button other than positive drops the built PDF path and closes the dialog.
            pdfPath = null;
            nameDialog.dismiss();
        }

    }

    private void savePdf() {
        // Hands the built PDF and the chosen target to PdfSaveDialog, then clears pdfPath and
        // closes the name dialog, so each export is saved once.
        PdfSaveDialog pdfSaveDialog = new PdfSaveDialog(pdfPath, nameDialog.getFolderPath() + nameDialog.getFileName().trim().replace("/", ""));
        pdfSaveDialog.show(getFragmentManager(), "pdf_fragment");
        pdfPath = null;
        nameDialog.dismiss();
    }

    @Override
    public void onNameEntered(DialogInterface dialog, EditText editText) {
        // Rename mode trims the text and stores it in the page model, then updates the toolbar.
        // Blank text shows a toast and leaves the dialog open.
        if (!addingNote) {
            if (!editText.getText().toString().trim().equals("")) {
                Note page = currentPage.getPageModel();
                page.setName(editText.getText().toString().trim());
                page.save();
                dialog.dismiss();
                titleView.setText(editText.getText().toString());
            } else
                Toast.makeText(this, getResources().getString(R.string.EmptyPageName), Toast.LENGTH_LONG).show();
        } else {
            // Note mode stores the text untrimmed and resets the flag so the next entry is a
            // rename again.
            addingNote = false;
            currentPage.getPageModel().setNote(editText.getText().toString());
            Analytics.trackEvent(this, "Note", "Add Page Note.", Long.valueOf(1));

        }


    }

    @Override
    public void onDialogDismissed() {

    }


}
