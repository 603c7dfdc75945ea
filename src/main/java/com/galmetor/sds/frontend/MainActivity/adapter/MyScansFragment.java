/*
 * Lists the user's scanned documents and folders in a RecyclerView fed by loader 0, and drives
 * capture, import, folder navigation, selection actions and cut/paste for them. Opening a folder
 * sets currentFolder and pushes it on folderStack, and back navigation pops it; every change to
 * the data restarts loader 0 so populateCursor swaps in a fresh cursor. A capture or import writes
 * images into a working folder named by folderName and passes them to the enhancer under request
 * 1, and its result turns that folder into a document. Selected item ids travel through the
 * app-wide clipboard in SDSApplication from a cut action to pasteItems. A billing service is bound
 * when the view is created and unbound in onDestroy, and its connection callback may show a
 * product offer.
 */
package com.galmetor.sds.frontend.MainActivity.adapter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ObjectsCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.darsh.multipleimageselect.models.Image;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.galmetor.docufy.lite.R;
import com.galmetor.sds.SDSApplication;
import com.galmetor.sds.AppPreferences;
import com.galmetor.sds.util.Analytics;
import com.galmetor.sds.dialogs.AppOfTheDayDialog;
import com.galmetor.sds.dialogs.ImportDialog;
import com.galmetor.sds.dialogs.NameInputDialog;
import com.galmetor.sds.dialogs.OfferDialog;
import com.galmetor.sds.dialogs.QuotaDialog;
import com.galmetor.sds.dialogs.RegisterDialog;
import com.galmetor.sds.dialogs.sort.SortDialog;
import com.galmetor.sds.dialog.GalleryImportDialog;
import com.galmetor.sds.camera.CameraActivity;
import com.galmetor.sds.pdf.Document2;
import com.galmetor.sds.pdf.DocumentCursorLoader;
import com.galmetor.sds.pdf.DocumentHelper;
import com.galmetor.sds.pdf.Note;
import com.galmetor.sds.pdf.PdfCreator;
import com.galmetor.sds.frontend.AutoCropActivity;
import com.galmetor.sds.frontend.DocumentPagesActivity.DocumentPagesActivity;
import com.galmetor.sds.frontend.EnhancerActivity.PageEnhancerActivity;
import com.galmetor.sds.frontend.MainActivity.MainActivity;
import com.galmetor.sds.frontend.MainActivity.adapter.search.SearchMenuHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderDecoration;

/**
 * The fragment is itself the listener for the document loader, the action-bar buttons, the name
 * and register dialogs and the toolbar action mode, so each of those callbacks lands in a method
 * of this class.
 */
public class MyScansFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener, NameInputDialog.Listener, RegisterDialog.RegisterListener, ActionMode.Callback {

    /**
     * Root layout of the screen; showActionModeBar reads its height to work out where the action
     * bar comes to rest.
     */
    private RelativeLayout parentLayout;
    /**
     * The action-bar buttons all share this fragment as click listener, and onClick tells them
     * apart by view id; showActionModeBar decides which of them are visible for the current
     * selection.
     */
    private LinearLayout emptyLayout, copyCutLayout, favoriteButton, shareButton, cutButton, deleteButton, renameButton, sendFaxButton, moreButton, actionLayout;
    private TextView favoriteText, cancelCopyCutText, acceptCopyCutText;
    private ImageView favoriteIcon;
    /**
     * sequence is the number given to the next page image written into folderName, and starts at 1
     * for each new capture or import; importFolderId holds the id of the document created for a
     * single-image gallery import.
     */
    private int sequence, importFolderId;

    private RecyclerView recyclerView;
    private DocumentAdapter adapter;
    /**
     * Ids of the items that a confirmed delete will remove; the delete button and setSelectionMode
     * overwrite it, and deleteSelected reads it.
     */
    private Object[] pendingItems;
    /**
     * Absolute path of the working folder for the current capture or import, made of the base path
     * plus the current time in milliseconds. It is saved in the instance state so the camera
     * result can still find the folder after the fragment is recreated.
     */
    private String folderName;
    private LoaderManager loaderManager;
    private LinearLayoutManager layoutManager;
    private MainActivity mainActivity;
    /**
     * Stack of opened folders: openFolder pushes onto it and handleBackPress pops from it; when it
     * is empty the root level is shown.
     */
    private FolderStack folderStack;
    /**
     * Paste entry of the options menu. It stays null until onCreateOptionsMenu runs, and is made
     * visible only while the app clipboard holds cut items.
     */
    private MenuItem pasteItem;
    public FloatingActionMenu floatingMenuButton;
    private FloatingActionButton cameraButton, galleryButton, addDocumentButton, addFolderButton, goPremiumButton;
    private ActionMode actionMode;
    /**
     * Folder being shown, with null meaning the root. Several methods replace a null with a helper
     * whose parent and folder ids are null, so that they can query the root's children.
     */
    private DocumentHelper currentFolder;
    private AppPreferences settings;

    /**
     * These values are persisted through settings.setViewMode and read back by getViewMode, so
     * they must not change.
     */
    private final int tabularMode = 0;
    private final int thumbnailMode = 1;

    /**
     * Tags under which the gallery import, name input and quota dialogs are shown through the
     * fragment manager.
     */
    private String galleryDialogTag = "add_image_from_gallery";
    private final String fileDialogTag = "FileDialog";
    private final String pageQuotaTag = "page_quota";
    private FrameLayout actionModeBar;

    /**
     * When true, the loader lists only starred documents, the add-folder and cut buttons are
     * hidden, and newly created documents are starred so they appear in this view.
     */
    private boolean starredMode = false;

    /**
     * lastImageId is the newest MediaStore image id recorded just before the system camera is
     * launched, and -1 if it was never launched; the camera result compares against it to find a
     * gallery copy made by the camera app.
     */
    private int lastImageId = -1, viewMode = thumbnailMode;
    /**
     * True while cut items wait in the copy/cut bar. openDocument ignores taps in this state, and
     * onDestroyActionMode leaves the bar in place.
     */
    private boolean selectionMode = false;
    private boolean actionModeActive = false;
    /**
     * Set by renameCurrentFolder so that a successful rename also updates the toolbar title. Every
     * rename attempt and every dialog dismissal clears it.
     */
    boolean renaming = false;
    /**
     * Id and type of the item the name dialog acts on; an id of -1 means a new item of targetType
     * is created.
     */
    private int targetId, targetType;
    /**
     * Set by startBatchImport. In this mode a finished capture returns its page image paths to the
     * host activity and finishes it, and a cancel or a denied camera permission finishes it too.
     */
    private boolean pickForResult = false;

    /**
     * True from the moment the gallery button is tapped until the enhancer result arrives; while
     * it is set, result code 6 does not start a new camera capture.
     */
    private boolean galleryImport = false;


    /**
     * The loader result arrives untyped, so it is cast to Cursor and handed to populateCursor.
     */
    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        populateCursor(loader, (Cursor) cursor);
    }

    /**
     * The folder stack is created here rather than in onCreateView, so it outlives a recreated
     * view. setHasOptionsMenu makes the framework call onCreateOptionsMenu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        folderStack = new FolderStack();
    }

    /**
     * Only the working folder path is saved; onCreateView reads it back when a saved state is
     * present.
     */
    @Override
    public void onSaveInstanceState(Bundle saveInstance) {

        super.onSaveInstanceState(saveInstance);
        saveInstance.putString("FOLDER_NAME", folderName);
    }


    /**
     * Refreshes the state that other screens may have changed. The paste item follows the
     * clipboard, and the favorites entry of the main activity is shown only when the cursor from
     * DocumentHelper.getDocumentCursor has at least one row.
     */
    @Override
    public void onResume() {
        super.onResume();

        // pasteItem is null until the options menu has been built.
        if (pasteItem != null) {
            if (SDSApplication.hasClipboard())
                pasteItem.setVisible(true);
            else
                pasteItem.setVisible(false);
        }

        // The cursor serves only this check and is closed right away.
        if (mainActivity != null) {
            Cursor starred = DocumentHelper.getDocumentCursor(getActivity());
            mainActivity.setFavoriteMenuVisible(starred.moveToFirst());
            starred.close();
        }
    }


    /**
     * billingService is set only once the connection has been made, so the unbind happens only in
     * that case.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingService != null) {
            Log.d("Splash Activity", "Service disconnected");
            getActivity().unbindService(billingConnection);
        }
    }

    /**
     * On Android M and later, storage permission is asked for as soon as the fragment attaches,
     * unless the main activity flagged a capture request. Request code 0 is answered in
     * onRequestPermissionsResult, which prepares the working directory on the first run and then
     * offers the app-of-the-day dialog.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The cast assumes the host activity is always a MainActivity.
            if (((MainActivity) getActivity()).captureRequested == false) {

                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                }
            }
        }
    }

    /**
     * Builds the screen and wires every button. settings is created first because the button
     * visibility, the view mode and the dialog checks below all read it. After that, loader 0
     * starts, the register dialog may appear, the saved folder path is restored and the billing
     * service is bound.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstance) {
        // No parent is passed to inflate, so the root view is not attached here; the framework
        // adds the returned view to the container.
        View rootView = inflater.inflate(R.layout.fragment_my_scans, null);

        settings = new AppPreferences(getActivity());
        parentLayout = (RelativeLayout) rootView.findViewById(R.id.parentLayout);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.emptyLayout);

        floatingMenuButton = (FloatingActionMenu) rootView.findViewById(R.id.floatingMenuButton);
        floatingMenuButton.setClosedOnTouchOutside(true);
        floatingMenuButton.setIconAnimated(false);
        // Shows the close icon while the menu is open and the camera icon while it is closed.
        floatingMenuButton.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                if (floatingMenuButton.isOpened()) {
                    floatingMenuButton.getMenuIconView().setImageDrawable(getResources().getDrawable(R.drawable.floating_btn_close));
                } else {
                    floatingMenuButton.getMenuIconView().setImageDrawable(getResources().getDrawable(R.drawable.camera_icon));
                }
            }
        });

        cameraButton = (FloatingActionButton) rootView.findViewById(R.id.cameraButton);
        galleryButton = (FloatingActionButton) rootView.findViewById(R.id.galleryButton);

        // The floating button and the empty-list area both start the same permission-checked
        // camera flow.
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatingMenuButton.close(true);
                checkCameraPermission();
            }
        });

        emptyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCameraPermission();
            }
        });

        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Unlike the camera path, the working folder and its original subfolder are
                // created before the quota check, because the images picked later under request 5
                // are copied into folderName starting at sequence 1.
                galleryImport = true;
                folderName = Analytics.getBasePath() + System.currentTimeMillis();
                sequence = 1;

                File cameraFolder = new File(folderName);
                File originalFolder = new File(folderName + "/original");
                // mkdirs returns true only when the folder was newly created. Since the name is
                // built from the current time, a false result here means creation failed, and the
                // failure toast is shown.
                boolean isCreated = cameraFolder.mkdirs();

                originalFolder.mkdirs();

                Log.d("Camera", "isCreated : " + isCreated);
                if (isCreated) {
                    boolean allowedToImport = false;

                    // Same quota rule as startCamera. Only the page count before the import is
                    // compared, for example quota 10 with 9 pages still allows an import.
                    if (settings.isPremium() || settings.isTrial() || Note.getPageCount(getActivity()) < settings.getFreePageQuota()) {
                        allowedToImport = true;
                    } else {
                        allowedToImport = false;
                    }

                    // The import dialog starts the actual picking; its result comes back to
                    // onActivityResult, where request 5 copies the chosen images.
                    if (allowedToImport) {
                        Analytics.trackEvent(getActivity(), "Add Image From Gallery", "Add Image From Gallery", 1l);
                        ImportDialog importDialog = new ImportDialog();
                        importDialog.setup(getActivity(), MyScansFragment.this);
                        // This dialog is shown through the support fragment manager of the main
                        // activity, while the other dialogs in this file use the platform manager
                        // from getFragmentManager.
                        importDialog.show(((MainActivity) getActivity()).getSupportFragmentManager(), "ImportDialog");
                    } else {
                        QuotaDialog quotaDialog = new QuotaDialog(R.string.scan_quota_warning);
                        quotaDialog.show(getFragmentManager(), pageQuotaTag);
                    }

                } else {
                    Toast.makeText(getActivity(), getString(R.string.create_directory_failed), Toast.LENGTH_LONG).show();
                }
                // The floating menu closes on every outcome: import, quota warning or folder
                // failure.
                floatingMenuButton.close(true);

            }
        });
        addDocumentButton = (FloatingActionButton) rootView.findViewById(R.id.addDocumentButton);
        // The create dialog is opened with id -1, which makes createItemFromName create a document
        // rather than rename one.
        addDocumentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String suggestedName = getSuggestedName(DocumentHelper.TYPE_DOCUMENT);
                showCreateFileDialog(getResources().getString(R.string.AddDoceumentDialogTitle), suggestedName, DocumentHelper.TYPE_DOCUMENT, -1);
                floatingMenuButton.close(true);
            }
        });

        // Same create flow as for documents, using the folder type and title.
        addFolderButton = (FloatingActionButton) rootView.findViewById(R.id.addFolderButton);
        addFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String suggestedName = getSuggestedName(DocumentHelper.TYPE_FOLDER);
                showCreateFileDialog(getResources().getString(R.string.AddFolderDialogTitle), suggestedName, DocumentHelper.TYPE_FOLDER, -1);
                floatingMenuButton.close(true);
            }
        });

        goPremiumButton = (FloatingActionButton) rootView.findViewById(R.id.goPremiumButton);
        goPremiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle listener is removed before closing, so the icon swap does not run
                // while the main activity switches to the premium section.
                floatingMenuButton.setOnMenuToggleListener(null);
                floatingMenuButton.close(true);
                if (mainActivity == null)
                    mainActivity = (MainActivity) getActivity();

                mainActivity.showSection(R.id.drawer_goPremium);
            }
        });

        // Premium and trial users never see the go-premium button; setFabVisible can still change
        // it later.
        if (settings.isPremium() || settings.isTrial()) {
            goPremiumButton.setVisibility(View.GONE);
        }

        // starredMode must be set before the view is created for this to apply, because it is read
        // only here.
        if (starredMode)
            addFolderButton.setVisibility(View.GONE);
        else
            addFolderButton.setVisibility(View.VISIBLE);

        // A vertical list layout is used in both view modes; the adapter decides how each row
        // looks.
        layoutManager = new LinearLayoutManager(getActivity());

        recyclerView = (RecyclerView) rootView.findViewById(R.id.myScansRecyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setLongClickable(true);
        recyclerView.setHasFixedSize(true);
        // The adapter starts without a cursor; populateCursor hands it one when loader 0 delivers
        // rows.
        adapter = new DocumentAdapter(getActivity(), null, this);
        recyclerView.setAdapter(adapter);

        // The sticky-header decoration draws section headers from the adapter, and the index -1
        // appends it after any other decorations.
        StickyHeaderDecoration headersDecor = new StickyHeaderDecoration(adapter);

        recyclerView.addItemDecoration(headersDecor, -1);

        actionModeBar = (FrameLayout) rootView.findViewById(R.id.actionModeBar);
        actionLayout = (LinearLayout) rootView.findViewById(R.id.action_layout);
        cutButton = (LinearLayout) rootView.findViewById(R.id.actionMode_cut);
        deleteButton = (LinearLayout) rootView.findViewById(R.id.actionMode_delete);
        renameButton = (LinearLayout) rootView.findViewById(R.id.actionMode_rename);
        sendFaxButton = (LinearLayout) rootView.findViewById(R.id.actionMode_sendFax);
        shareButton = (LinearLayout) rootView.findViewById(R.id.actionMode_share);
        moreButton = (LinearLayout) rootView.findViewById(R.id.actionMode_more);
        favoriteButton = (LinearLayout) rootView.findViewById(R.id.actionMode_favorite);
        favoriteText = (TextView) rootView.findViewById(R.id.actionMode_favoriteText);
        favoriteIcon = (ImageView) rootView.findViewById(R.id.actionMode_favoriteIcon);

        cutButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        renameButton.setOnClickListener(this);
        sendFaxButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);


        // The copy/cut bar starts pushed below its own height, so slideIn in setSelectionMode can
        // move it up to translation 0.
        copyCutLayout = (LinearLayout) rootView.findViewById(R.id.copyCut_layout);
        copyCutLayout.animate().translationY(copyCutLayout.getLayoutParams().height);
        cancelCopyCutText = (TextView) rootView.findViewById(R.id.cancelCopyCut);
        acceptCopyCutText = (TextView) rootView.findViewById(R.id.acceptCopyCut);
        cancelCopyCutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("CopyCut", "Cancel");
                // Cancelling drops the cut ids from the app clipboard and leaves selection mode
                // without moving anything.
                SDSApplication.clearClipboard();
                setSelectionMode(false, null);
            }
        });

        acceptCopyCutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("CopyCut", "Accept");
                // Accepting moves the clipboard items into the folder currently shown, then leaves
                // selection mode.
                pasteItems();
                setSelectionMode(false, null);
            }
        });


        // The stored view mode is read before the options menu is built, since onCreateOptionsMenu
        // chooses the toggle icon from it.
        viewMode = settings.getViewMode();
        loaderManager = getLoaderManager();
        // Id 0 is the only id that onCreateLoader and populateCursor handle.
        loaderManager.initLoader(0, null, this);

        // The register dialog appears only when the settings ask for it and the user has not
        // registered, and markRegisterShown records the showing.
        if (settings.shouldShowRegister()) {
            if (!settings.hasRegistered()) {
                RegisterDialog registerDialog = new RegisterDialog();
                registerDialog.show(getFragmentManager(), "REGISTER_FRAG");
                registerDialog.setListener(this);
                settings.markRegisterShown();
            }
        }

        // A register dialog restored by the fragment manager after recreation is given this new
        // instance as its listener again, so its confirm reaches onConfirm.
        RegisterDialog registerDialog = (RegisterDialog) getFragmentManager().findFragmentByTag("REGISTER_FRAG");
        if (registerDialog != null) {
            registerDialog.setListener(this);
        }

        // Restores the working folder so a camera result that arrives after recreation can still
        // list its images.
        if (savedInstance != null) {
            folderName = savedInstance.getString("FOLDER_NAME");
        }

        // Before Android M there is no runtime permission callback to trigger the dialog
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            showAppOfTheDayDialog();

        // The billing service intent names its package explicitly, as Android requires explicit
        // intents for bindService. The connection callback below runs once binding succeeds, and
        // onDestroy unbinds.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        getActivity().bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);

        return rootView;
    }

    /**
     * Shows the app-of-the-day offer only to users who are neither premium nor on trial, who have
     * the feature enabled, who pass the eligibility check and whose current time lies between the
     * two calendar points set below. Once shown, the trial flag is cleared and the showing is
     * recorded. It reads mainActivity, so setMainActivity must have run before it.
     */
    public void showAppOfTheDayDialog() {
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.set(2016, 1, 8);


        Calendar endCalendar = Calendar.getInstance();
        endCalendar.set(2016, 2, 8);

        if (!settings.isPremium() && !settings.isTrial() && settings.isAppOfTheDayEnabled() && Analytics.isEligibleForOffer(mainActivity) && Analytics.isWithinPeriod(mainActivity.getApplicationContext(), startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis())) {
            AppOfTheDayDialog eligibilityDialog = new AppOfTheDayDialog();
            eligibilityDialog.show(getFragmentManager(), "AppOfTheDayDialog");
            settings.setTrial(false);
            settings.markAppOfTheDayShown();
        }

    }

    /**
     * Moves the clipboard ids into the folder shown. First it finds the first live entry, whose
     * parent is taken as the source folder. If that parent equals the target, nothing happens and
     * the clipboard stays as it is. Otherwise each entry is checked for nesting and for a name
     * clash in the target, and the entries that remain are moved. Example: clipboard [5, 7] pasted
     * into folder 9 whose parent is 5; walking 9 then 5 meets id 5, so the whole move is refused.
     */
    private void pasteItems() {
        boolean proceedMove = true, nested = false;


        // helper looks up items by id and then holds each moved item. this.currentFolder is the
        // paste target whose children are checked and updated.
        DocumentHelper helper = new DocumentHelper(getActivity());
        // A null current folder means the root, so a helper with null parent and folder ids stands
        // in for it as the target.
        if (this.currentFolder == null) {
            this.currentFolder = new DocumentHelper(getActivity());
            this.currentFolder.setParentId(null);
            this.currentFolder.setFolderId(null);
        } else
            this.currentFolder.setFolderId(getCurrentFolderId());


        // The target's children are captured before any move and are used to detect name clashes.
        DocumentHelper[] children = this.currentFolder.getChildren();

        int i = 0;
        // Entries set to -1 count as handled and are skipped by every loop below.
        Object[] clipboard = SDSApplication.getClipboard();

        // skip entries already marked as handled (-1)
        while ((int) clipboard[i] == -1) {
            i++;
        }

        // The parent of the first live entry is passed as the old parent for every moved item.
        Integer oldParentID = helper.getById((int) clipboard[i]).getParentId();
        String current;

        // current is the target's display name used in the toasts; the root uses the My Scans
        // label.
        if (getCurrentFolderId() == null) {
            current = getActivity().getResources().getString(R.string.navigation_myScan);
        } else {
            current = helper.getById(getCurrentFolderId()).getName();
        }

        // ObjectsCompat.equals also treats two null ids, both meaning the root, as equal.
        if (!ObjectsCompat.equals(oldParentID, getCurrentFolderId())) {

            String existing = "";
            for (int k = 0; k < clipboard.length; k++) {

                String fileName = "";

                if ((int) clipboard[k] != -1) {

                    // fileName is the moved item's name, used both in the nested message and for
                    // the clash check.
                    fileName = helper.getById((int) clipboard[k]).getName();

                    // refuse to move a folder into itself or one of its descendants
                    Integer ancestorId = getCurrentFolderId();
                    // Walks from the target folder to the root through parent ids, where ancestorId
                    // becomes null. If the moved id appears on that path, the target is the item
                    // itself or lies inside it.
                    while (ancestorId != null) {

                        if ((int) clipboard[k] == ancestorId) {
                            nested = true;
                            // In the message, ? is replaced with the item name and ! with the
                            // target name.
                            String nestedMessage = getResources().getString(R.string.MoveNestedMessage).replace("?", fileName);

                            nestedMessage = nestedMessage.replace("!", current);
                            Toast.makeText(getActivity(), nestedMessage, Toast.LENGTH_LONG).show();
                            proceedMove = false;
                        }
                        ancestorId = helper.getById(ancestorId).getParentId();

                    }
                    // Once any item is found nested, the clash check is skipped for the later
                    // entries, because proceedMove is already false and nothing will be moved.
                    if (!nested) {
                        for (int j = 0; j < children.length; j++) {

                            // An item whose name and type both match a child of the target is not
                            // moved: its entry becomes -1 and its name is added to the list shown
                            // in the toast.
                            if (children[j].getName().equals(fileName) && children[j].getType() == helper.getById((int) clipboard[k]).getType()) {
                                clipboard[k] = -1;
                                existing += fileName + ", ";
                            }
                        }
                    }

                }

            }

            // existing ends with ", ". For example "A, B, " becomes "A, B," after trim and then
            // "A, B" after the last character is cut off.
            if (!existing.equals("")) {
                existing = existing.trim();
                existing = existing.substring(0, existing.length() - 1);
                String message = getResources().getString(R.string.MoveMessage).replace("?", existing);
                if (current == null) {
                    message = message.replace("!", getResources().getString(R.string.navigation_myScan));
                } else {
                    message = message.replace("!", current);
                }
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }

            // A single nested item cancels the whole paste and leaves the clipboard untouched.
            if (proceedMove) {

                for (int k = 0; k < clipboard.length; k++) {
                    if ((int) clipboard[k] != -1) {
                        helper = helper.getById((int) clipboard[k]);
                        // Only the parent changes; position, type and name are passed back
                        // unchanged.
                        helper.update(getCurrentFolderId(), oldParentID, helper.getPosition(), helper.getType(), helper.getName());

                        // The target's children are read again after each move, and the moved item
                        // is then removed from the current folder helper's child list.
                        children = this.currentFolder.getChildren();
                        for (int n = 0; n < children.length; n++) {
                            if (children[n].getId() == helper.getId()) {
                                // remove from array
                                this.currentFolder.removeChild(children[n]);
                                break;
                            }

                        }
                    }
                }
                // After a move, cut mode ends, the clipboard is emptied, the paste item is hidden
                // and the list is reloaded.
                SDSApplication.setCutMode(false);
                SDSApplication.clearClipboard();
                pasteItem.setVisible(false);
                loaderManager.restartLoader(0, null, this);
            }

        }
    }


    /**
     * Returns true when the back press was consumed. An open floating menu is closed first.
     * Otherwise the top folder is popped into currentFolder and the list reloads. When the stack
     * ends up empty, the view goes back to the root: currentFolder is null, the home icon returns
     * and the title matches the mode.
     */
    public boolean handleBackPress() {
        Boolean handled = false;

        if (floatingMenuButton != null && floatingMenuButton.isOpened()) {
            handled = true;
            floatingMenuButton.close(true);
        } else {
            if (!folderStack.isEmpty()) {
                currentFolder = folderStack.pop();
                if (currentFolder != null) {
                    mainActivity.setToolbarTitle(currentFolder.getName());
                }
                reloadDocuments();
                handled = true;
            }
            // This check also runs after a pop, so popping the last entry resets the view to the
            // root in the same press.
            if (folderStack.isEmpty()) {
                currentFolder = null;
                mainActivity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_home);
                if (starredMode) {
                    mainActivity.setToolbarTitle(getResources().getString(R.string.navigation_starred));
                } else
                    mainActivity.setToolbarTitle(getResources().getString(R.string.navigation_myScan));
            }
        }
        return handled;
    }

    /**
     * Only id 0 gets a loader; it receives this fragment, the starred flag and the document type.
     * Any other id yields null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        DocumentCursorLoader loader = null;

        switch (id) {
            case 0:
                loader = new DocumentCursorLoader(this, getActivity(), starredMode, DocumentHelper.TYPE_DOCUMENT);
                break;
        }
        return loader;
    }

    /**
     * A cursor with rows is swapped into the adapter. An empty cursor only switches to the empty
     * layout, and the adapter keeps its earlier cursor.
     */
    public void populateCursor(Loader<Cursor> loader, Cursor cursor) {

        switch (loader.getId()) {
            case 0:
                if (cursor.moveToFirst()) {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                    adapter.swapCursor(cursor);
                } else {

                    recyclerView.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);

                }
                break;
        }

    }

    /**
     * Nothing is released here.
     */
    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * The view toggle shows the mode the user would switch to: in thumbnail mode it offers the
     * list view, and in tabular mode the grid view.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_my_scans, menu);

        if (viewMode == thumbnailMode) {
            menu.findItem(R.id.action_view).setIcon(R.drawable.action_bar_list_view);
            menu.findItem(R.id.action_view).setTitle(R.string.action_list_view);
        } else {
            menu.findItem(R.id.action_view).setIcon(R.drawable.action_bar_grid_view);
            menu.findItem(R.id.action_view).setTitle(R.string.action_grid_view);
        }

        // pasteItem is kept so onResume, cut and paste can show or hide it later.
        pasteItem = menu.findItem(R.id.action_paste);

        // The toolbar title is reset to the top-level name that fits the mode every time the menu
        // is built.
        if (mainActivity != null) {
            if (starredMode) {
                mainActivity.setToolbarTitle(getString(R.string.navigation_starred));
            } else {
                mainActivity.setToolbarTitle(getString(R.string.navigation_myScan));
            }
        }

        // The search entry is set up on this menu with this fragment passed in.
        SearchMenuHelper.setupSearch(menu, getActivity(), this);
    }

    /**
     * The action handlers below run first, and the result of super is then returned whatever was
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (floatingMenuButton.isOpened()) {
            floatingMenuButton.close(true);
        }


        switch (item.getItemId()) {


            // The toggle flips viewMode, updates the item's icon and title, stores the mode, and
            // notifyDataSetChanged rebinds every row with the new mode.
            case R.id.action_view:

                slideIn(floatingMenuButton);

                if (viewMode == tabularMode) {
                    viewMode = thumbnailMode;
                    item.setIcon(R.drawable.action_bar_list_view);
                    item.setTitle(R.string.action_list_view);
                    Analytics.trackEvent(getActivity(), "Explorer View", "Thumbnail View", 1l);
                    settings.setViewMode(thumbnailMode);
                } else {
                    viewMode = tabularMode;
                    item.setIcon(R.drawable.action_bar_grid_view);
                    item.setTitle(R.string.action_grid_view);
                    Analytics.trackEvent(getActivity(), "Explorer View", "Tabular View", 1l);
                    settings.setViewMode(tabularMode);
                }
                // The data are unchanged; only the rows need binding again.
                adapter.notifyDataSetChanged();
                break;


            case R.id.action_paste:
                pasteItems();
                break;

            case R.id.action_sort:
                SortDialog dialog = new SortDialog();
                dialog.setListener(this);
                dialog.show(getFragmentManager(), "SORTING_METHOD_DIALOG_TAG");
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * restartLoader throws the old loader away and builds a new one through onCreateLoader, so the
     * query runs again and populateCursor gets fresh rows.
     */
    public void reloadDocuments() {
        loaderManager.restartLoader(0, null, this);
    }

    /**
     * Shows the folder's name and the back icon, makes the folder current, pushes it on the stack
     * and reloads. mainActivity is taken from the host activity if setMainActivity was never
     * called.
     */
    public void openFolder(DocumentHelper folder) {
        slideIn(floatingMenuButton);
        if (mainActivity == null)
            mainActivity = (MainActivity) getActivity();

        if (mainActivity != null) {
            mainActivity.setToolbarTitle(folder.getName());
            if (mainActivity.getSupportActionBar() != null)
                mainActivity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.action_bar_back);
        }

        this.currentFolder = folder;
        folderStack.push(folder);
        reloadDocuments();

    }

    /**
     * Taps are ignored while cut items wait in selection mode. Otherwise the pages screen opens
     * with the id under the key documentId.
     */
    public void openDocument(int documentId) {
        slideIn(floatingMenuButton);
        if (!selectionMode) {
            Intent intent = new Intent(getActivity(), DocumentPagesActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("documentId", documentId);
            intent.putExtras(bundle);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);

        }

    }

    /**
     * null stands for the root level and is passed on as such to documents and to the paste check.
     */
    public Integer getCurrentFolderId() {
        return currentFolder != null ? currentFolder.getId() : null;
    }

    /**
     * Returns true exactly when viewMode is thumbnailMode, that is 1.
     */
    public boolean isListView() {
        return viewMode == thumbnailMode;
    }

    public void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }

    /**
     * Moves the view back to its laid-out position with a decelerating animation.
     */
    public void slideIn(View view) {
        view.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
    }

    /**
     * The cast requires the view to have FrameLayout layout parameters. The target offset is the
     * bottom margin plus the view height, enough to move it fully below its place.
     */
    public void slideOut(View view) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        int marginBottom = layoutParams.bottomMargin;
        view.animate().translationY((float) marginBottom + view.getHeight()).setInterpolator(new AccelerateInterpolator(2)).start();
        view.setVisibility(View.GONE);
    }

    /**
     * Folders get their suggestion from the current folder, or from a root helper when at the
     * root. Documents get a title suggestion from Document2 for the current folder id, which may
     * be null.
     */
    public String getSuggestedName(int type) {
        String name;
        if (type == DocumentHelper.TYPE_FOLDER) {
            if (currentFolder != null) {
                name = currentFolder.getSuggestedName();
            } else {
                DocumentHelper folderHelper = new DocumentHelper(getActivity());
                folderHelper.setParentId(null);
                name = folderHelper.getSuggestedName();
            }
        } else {
            name = new Document2(getCurrentFolderId(), getActivity()).getSuggestedTitle();
        }

        Log.d("SuggestedName", name);
        return name;
    }

    /**
     * targetId and targetType are stored here and read back by onNameEntered when the user
     * confirms.
     */
    public void showCreateFileDialog(String title, String defaultName, int type, int id) {
        NameInputDialog dialog = new NameInputDialog();
        dialog.setListener(this).setDefaultName(defaultName).setTitle(title).show(getFragmentManager(), "CreateFileDialog");
        targetId = id;
        targetType = type;
    }

    /**
     * An id of -1 creates an item of type; any other id renames that item. Each path reports its
     * own error by toast. The list is always reloaded and the keyboard hidden.
     */
    public boolean createItemFromName(String name, int type, int id) {


        // Both branches below reload the list and hide the keyboard, whatever the outcome.
        boolean success = false;
        if (id == -1) {

            // At the root, currentFolder is set to a helper with null ids; it stays set, and
            // getCurrentFolderId then returns that helper's id.
            if (type == DocumentHelper.TYPE_FOLDER) {
                if (currentFolder == null) {
                    currentFolder = new DocumentHelper(getActivity());
                    currentFolder.setParentId(null);
                    currentFolder.setFolderId(null);
                }
                // createSubFolder returning null is treated as failure, and the helper's error
                // message is shown.
                DocumentHelper subFolder = currentFolder.createSubFolder(name);
                if (subFolder == null) {
                    String msg = currentFolder.getErrorMessage();
                    Toast.makeText(mainActivity, msg, Toast.LENGTH_SHORT).show();
                } else {
                    Analytics.trackEvent(getActivity(), "Add Folder", "Add Folder", 1l);
                    success = true;
                }
            } else {
                // A document is created in the current folder, so null creates it at the root.
                Document2 document = new Document2(getCurrentFolderId(), getActivity());
                document.setTitle(name);
                success = document.create(true);
                if (!success) {
                    String msg = document.getErrorMessage();
                    Toast.makeText(mainActivity, msg, Toast.LENGTH_SHORT).show();
                } else {
                    // Starring happens only after a successful create, so new documents in the
                    // starred view appear in that list.
                    document.setStarred(starredMode);
                    Analytics.trackEvent(getActivity(), "Add Document", "Add Document", 1l);
                }
            }
        } else {
            // The rename path looks the item up by id and works for folders and documents alike.
            DocumentHelper document = new DocumentHelper(getActivity());
            document = document.getById(id);
            Log.d("MyScansFragment", "File Type: " + document.getType());
            success = document.rename(name);
            if (success) {
                if (renaming) {
                    mainActivity.setToolbarTitle(name);
                }
            } else {
                String msg = document.getErrorMessage();
                Toast.makeText(mainActivity, msg, Toast.LENGTH_SHORT).show();
            }
            // renaming is cleared whether or not the rename succeeded.
            renaming = false;
        }
        reloadDocuments();
        // Forces the soft keyboard closed after the name dialog.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return success;
    }

    /**
     * Maps a sort dialog index to an SQL ORDER BY clause stored in settings, then reloads. Indexes
     * 0 and 1 sort by name without regard to case, 2 and 3 by creation date, and 4 and 5 by
     * modification date, ascending then descending. For example, 3 gives newest first. Any other
     * index keeps the stored order but still reloads.
     */
    public void sortBy(int type) {

        switch (type) {

            case 0:
                settings.setSortOrder("name COLLATE NOCASE ASC");
                break;

            case 1:
                settings.setSortOrder("name COLLATE NOCASE DESC");

                break;
            case 2:
                settings.setSortOrder("creation_date ASC");
                break;
            case 3:
                settings.setSortOrder("creation_date DESC");

                break;
            case 4:
                settings.setSortOrder("modification_date ASC");
                break;
            case 5:
                settings.setSortOrder("modification_date DESC");
                break;
        }

        loaderManager.restartLoader(0, null, this);
    }

    /**
     * Free users may capture only while their page count is below the free quota; premium and
     * trial users always may. An allowed capture goes to the system camera or to CameraActivity
     * under request 0, and a refused one shows the quota dialog.
     */
    private void startCamera() {
        boolean isAllowed = false;

        if (settings.isPremium() || settings.isTrial()) {
            isAllowed = true;
        } else if (Note.getPageCount(getActivity()) < settings.getFreePageQuota()) {
            isAllowed = true;
        }

        if (isAllowed) {

            // An open search view is collapsed first, so it does not stay expanded when the
            // capture screen opens.
            if (SearchMenuHelper.getSearchView() != null) {
                Analytics.collapseSearch(SearchMenuHelper.getSearchView(), getActivity());
            }

            if (settings.useSystemCamera()) {
                launchCameraIntent();
            } else {

                Log.d("Camera", "startCamera()");
                // Each session gets a new working folder named by the current time, with an
                // original subfolder, and page numbering restarts at 1.
                folderName = Analytics.getBasePath() + System.currentTimeMillis();
                sequence = 1;

                File cameraFolder = new File(folderName);
                File originalFolder = new File(folderName + "/original");
                boolean isCreated = cameraFolder.mkdirs();

                originalFolder.mkdirs();

                Log.d("Camera", "isCreated : " + isCreated);
                // CameraActivity is started only when the folder was created; it gets the folder,
                // an empty image name and the start sequence.
                if (isCreated) {
                    Intent intent = new Intent(getActivity(), CameraActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("FolderName", folderName);
                    bundle.putString("ImageName", "");
                    bundle.putInt("Sequence", sequence);

                    intent.putExtras(bundle);
                    startActivityForResult(intent, 0);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.create_directory_failed), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            QuotaDialog quotaDialog = new QuotaDialog(R.string.scan_quota_warning);
            quotaDialog.show(getFragmentManager(), pageQuotaTag);
        }
    }

    /**
     * Records the newest gallery image id, creates a working folder, and asks the camera app to
     * write its photo to Image_1.jpg in that folder. The result comes back under request 0, like
     * the in-app camera.
     */
    private void launchCameraIntent() {
        lastImageId = getLastImageId();
        folderName = Analytics.getBasePath() + System.currentTimeMillis();
        File cameraFolder = new File(folderName);
        File originalFolder = new File(folderName + "/original");

        cameraFolder.mkdirs();
        originalFolder.mkdirs();

        Uri outputUri = Uri.fromFile(new File(folderName + "/Image_1.jpg"));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        startActivityForResult(intent, 0);
    }

    /**
     * Entering selection mode puts the items on the app clipboard, hides the floating button and
     * slides in the action and copy/cut bars. Leaving it hides the action bar and brings the
     * floating button back.
     */
    public void setSelectionMode(boolean mode, Object[] items) {
        pendingItems = items;
        selectionMode = mode;
        if (mode) {
            SDSApplication.setClipboard(items);
            floatingMenuButton.hideMenuButton(true);
            actionModeBar.setVisibility(View.VISIBLE);
            slideIn(actionModeBar);
            copyCutLayout.setVisibility(View.VISIBLE);
            slideIn(copyCutLayout);
        } else {
            actionModeBar.setVisibility(View.GONE);
            slideIn(floatingMenuButton);
            floatingMenuButton.showMenuButton(true);
        }
    }

    /**
     * On Android M and later, only the missing permissions are requested, under code 1, and
     * storage requests include write access. When everything is already granted, or before M, the
     * camera starts at once.
     */
    public void checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                // Camera permission alone is missing.
                requestPermissions(new String[]{
                                Manifest.permission.CAMERA},
                        1);

            } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);

            } else {
                // All three checks passed, so no request is needed.
                startCamera();
            }
        } else {
            startCamera();
        }
    }

    /**
     * Sorts ascending by last-modified time, so pages keep the order in which they were written.
     */
    private void sortFilesByDate(File[] filesArray) {
        Arrays.sort(filesArray, new Comparator() {

            @Override
            public int compare(Object first, Object second) {
                return compareByDate((File) first, (File) second);
            }

            public int compareByDate(File a, File b) {
                return (int) (a.lastModified() - b.lastModified());
            }
        });
    }

    /**
     * Returns the highest _ID among external images, or 0 when there are none. The DATA column is
     * read only for the log.
     */
    private int getLastImageId() {
        final String[] imageColumns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        final String imageOrderBy = MediaStore.Images.Media._ID + " DESC";
        Cursor imageCursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, null, null, imageOrderBy);
        int id = 0;
        if (imageCursor.moveToFirst()) {
            id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
            String fullPath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
            Log.d("MyScansFragment", "getLastImageId::id " + id);
            Log.d("MyScansFragment", "getLastImageId::path " + fullPath);
        }
        imageCursor.close();
        return id;
    }

    /**
     * Removes one MediaStore image row by its id.
     */
    private void deleteImageById(int id) {
        getActivity().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=?", new String[]{Long.toString(id)});
    }

    /**
     * Creates a document record in the current folder for the given folder path and returns its
     * id.
     */
    public int createDocumentFolder(String folderPath) {
        Document2 document = new Document2(getCurrentFolderId(), folderPath, getActivity());
        Log.d("FileExplorer", "Folder Name is " + folderPath);
        document.create(true);
        return document.getId();
    }

    /**
     * Resolves a content URI to a file path through the MediaStore DATA column. Document URIs on
     * API 19 and later carry an id such as "image:42", and the part after the colon, here 42, is
     * looked up in the external images table. Other URIs are queried directly. Returns null when
     * no row is found.
     */
    private String getPathFromUri(Uri uri) {
        String path = null;
        if (uri != null) {
            String projection[] = {MediaStore.Images.Media.DATA};
            Cursor cursor = null;

            if (Build.VERSION.SDK_INT >= 19 && uri.getAuthority().contains("documents")) {
                String wholeId = DocumentsContract.getDocumentId(uri);
                String[] splits = wholeId.split(":");
                String id = splits.length >= 2 ? splits[1] : splits[0];
                String selection = MediaStore.Images.Media._ID + "=?";
                String[] selectionArgs = new String[]{id};
                cursor = getActivity().getContentResolver().query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
            } else {
                cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
            }
            // A null cursor raises NullPointerException at getColumnIndex, and the path then stays
            // null.
            try {
                int column_index = cursor.getColumnIndex(projection[0]);
                if (cursor.moveToFirst()) {
                    path = cursor.getString(column_index).toString();
                } else {
                    path = null;
                }
                cursor.close();
            } catch (NullPointerException e) {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return path;
    }

    /**
     * Request codes: 0 is a camera capture, 1 the enhancer or auto-crop screen, 2 a single gallery
     * pick, and 5 a multi-image pick from the import dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int result, Intent intent) {
        File cameraFolder;
        switch (requestCode) {
            case 0:
                // Camera activity - Capture and Camera Batch
                if (result == Activity.RESULT_OK) {
                    Log.d("CameraResult", "camera result");
                    cameraFolder = new File(folderName);
                    // The listing includes the original subfolder. Folders become empty strings in
                    // the array, so its length equals the number of entries in the folder.
                    File[] listOfFiles = cameraFolder.listFiles();

                    sortFilesByDate(listOfFiles);

                    String[] listOfImages = new String[listOfFiles.length];
                    for (int i = 0; i < listOfImages.length; i++) {
                        if (listOfFiles[i].isFile()) {
                            listOfImages[i] = listOfFiles[i].getAbsolutePath();
                        } else {
                            listOfImages[i] = "";
                        }
                    }
                    Log.d("CameraResult", "" + listOfImages.length);


                    boolean isBatchMode = false;
                    if (intent != null && intent.getExtras() != null) {
                        Bundle bundle = intent.getExtras();
                        isBatchMode = bundle.getBoolean("IS_BATCH_MODE", false);
                    }
                    // The camera app may also save its photo to the gallery. If the newest gallery
                    // id differs from the one recorded before launch, that newest entry is
                    // deleted.
                    if (settings.useSystemCamera()) {
                        int imageId = getLastImageId();
                        if (lastImageId != -1 && imageId != lastImageId) {
                            deleteImageById(imageId);
                        }
                    }

                    Log.d("CameraResult", "camera result");
                    // Auto-crop is used only for a batch from the in-app camera with the setting
                    // enabled; every other capture goes straight to the enhancer.
                    if (isBatchMode && settings.isAutoCropEnabled() && !settings.useSystemCamera()) {
                        Intent autoCropIntent = new Intent(getActivity(), AutoCropActivity.class);
                        autoCropIntent.putExtra("IMAGES", listOfImages);
                        startActivityForResult(autoCropIntent, 1);
                    } else {
                        Intent scanIntent = new Intent(getActivity(), PageEnhancerActivity.class);
                        scanIntent.putExtra("IMAGES", listOfImages);
                        scanIntent.putExtra("FOLDER_NAME", folderName);

                        startActivityForResult(scanIntent, 1);
                    }

                } else if (result == Activity.RESULT_CANCELED) {

                    // The original subfolder is deleted before its parent, because File.delete
                    // removes a folder only when it is empty.
                    if (folderName != null) {
                        File original = new File(folderName + "/original");

                        if (original.exists()) {
                            original.delete();
                        }

                        File scan = new File(folderName);

                        if (scan.exists()) {
                            scan.delete();
                        }
                    }

                    // In pick-for-result mode, a cancelled capture also cancels and closes the
                    // host activity.
                    if (pickForResult) {
                        getActivity().setResult(Activity.RESULT_CANCELED);
                        getActivity().finish();
                    }

                }
                break;

            case 1:
                // Result from the enhancer or auto-crop screen
                if (result == Activity.RESULT_OK) {
                    // Both branches create the document from the working folder. Pick mode returns
                    // the page image paths as a string array under data and finishes; otherwise
                    // the new document opens.
                    if (pickForResult) {
                        Document2 document = Document2.load(createDocumentFolder(folderName), getActivity(), true);
                        List<Note> notes = document.getPages();

                        Intent intentResult = new Intent();

                        String path[] = new String[notes.size()];

                        for (int i = 0; i < notes.size(); i++) {

                            path[i] = notes.get(i).getImagePath();
                        }

                        intentResult.putExtra("data", path);
                        getActivity().setResult(Activity.RESULT_OK, intentResult);
                        getActivity().finish();
                    } else {
                        Intent docIntent = new Intent(getActivity(), DocumentPagesActivity.class);
                        Bundle bundle = new Bundle();

                        Document2 document = Document2.load(createDocumentFolder(folderName), getActivity(), true);
                        // Documents captured in the starred view are starred so they stay visible
                        // there.
                        document.setStarred(starredMode);

                        bundle.putInt("documentId", document.getId());
                        docIntent.putExtras(bundle);
                        startActivity(docIntent);
                    }
                } else if (result == 6 && !galleryImport) {

                    // Result code 6 from the enhancer starts another capture by the same camera
                    // path, except after a gallery import.
                    if (settings.useSystemCamera()) {
                        launchCameraIntent();
                    } else {
                        startCamera();
                    }

                }
                // The gallery flag is cleared after any result on request 1.
                galleryImport = false;
                break;

            case 2:
                if (result == android.app.Activity.RESULT_OK) {
                    Uri selectedImageUri = intent.getData();
                    String selectedImagePath;
                    // The URI's own path is kept as a fallback for when the MediaStore lookup
                    // finds nothing.
                    selectedImagePath = selectedImageUri.getPath();
                    String fullPath = getPathFromUri(selectedImageUri);
                    selectedImagePath = fullPath != null ? fullPath : selectedImagePath;

                    Log.d("test", "imageFilePath value is " + selectedImagePath);

                    if (selectedImagePath == null || selectedImagePath.equals("")) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.ImageNotExists), android.widget.Toast.LENGTH_LONG).show();
                    } else {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Decoding only the bounds checks that the file is an image without
                        // loading its pixels; a width or height of -1 means it could not be
                        // decoded.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(selectedImagePath, options);

                        if (options.outWidth == -1 || options.outHeight == -1) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.ImagesOnly), android.widget.Toast.LENGTH_LONG).show();

                        } else {
                            // The page goes into a document for the working folder. If the
                            // document has no folder path yet, a new timestamped folder is created
                            // for it.
                            importFolderId = createDocumentFolder(folderName);
                            Document2 document = Document2.load(importFolderId, mainActivity, true);
                            if (document.getFolderPath() == null) {
                                String folderPath = Analytics.getBasePath() + System.currentTimeMillis();
                                document.setFolderPath(folderPath);
                                new File(folderPath).mkdirs();
                            }
                            // The new page number follows the last page, so a last sequence of 3
                            // gives Image_4.jpg, and an empty document starts at 1.
                            int seq;
                            int noteCount = document.getPages().size();
                            if (noteCount > 0) {
                                List<Note> notes = document.getPages();
                                seq = notes.get(noteCount - 1).getSequence() + 1;
                            } else {
                                seq = 1;
                            }

                            String folderPath = document.getFolderPath();

                            String fileName = folderPath + File.separator + "Image_" + seq + ".jpg";
                            // The gallery import dialog receives the document, the source file and
                            // the target file name.
                            GalleryImportDialog galleryImportDialog = new GalleryImportDialog(document, selectedImagePath, fileName, null);
                            galleryImportDialog.show(getActivity().getFragmentManager(), galleryDialogTag);
                        }
                    }
                }
                break;

            // Keeps only picks whose extension after the last dot is jpeg, png or jpg in any case,
            // so photo.PNG passes and clip.gif is dropped. It copies them into folderName as
            // Image_1.jpg, Image_2.jpg and so on, then sends the folder to the enhancer under
            // request 1.
            case 5:

                if (result == android.app.Activity.RESULT_OK) {

                    sequence = 1;

                    ArrayList<Image> list = intent.getParcelableArrayListExtra("images");
                    ArrayList<String> listOfImages = new ArrayList<String>();
                    ArrayList<String> listOfUriImages = new ArrayList<String>();


                    for (int i = 0; i < list.size(); i++) {

                        Log.d("image path : ", "" + list.get(i).path);

                        String type = list.get(i).path;
                        String separated[] = type.split("\\.");
                        type = separated[separated.length - 1];
                        if (type.equalsIgnoreCase("JPEG") || type.equalsIgnoreCase("PNG") || type.equalsIgnoreCase("JPG"))
                            listOfImages.add(list.get(i).path);
                    }

                    // totalSize only sums the source file sizes for the log.
                    long totalSize = 0;
                    for (int i = 0; i < listOfImages.size(); i++) {
                        listOfUriImages.add(Uri.parse(listOfImages.get(i)).toString());

                        totalSize += (new File(listOfImages.get(i))).length();
                        Log.d("uri path : ", "" + listOfUriImages.get(i));


                    }
                    Log.d("totalSize ", "" + totalSize);

                    for (int i = 0; i < listOfImages.size(); i++) {
                        File imageFile = new File(folderName + "/Image_" + sequence + ".jpg");

                        // An existing target is left alone, but sequence still advances, so the
                        // numbering matches the order of the picked images.
                        if (!imageFile.exists()) {
                            try {
                                imageFile.createNewFile();
                                copyFile(new File(listOfImages.get(i)), imageFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A page file that was not copied is no page.
                                imageFile.delete();
                            }
                        }

                        sequence++;
                    }

                    // The enhancer starts only if at least one picked file passed the extension
                    // filter.
                    if (listOfImages.size() > 0) {
                        Intent scanIntent;

                        // As for the camera result, the folder listing is sorted by time, and
                        // folders in it become empty strings.
                        cameraFolder = new File(folderName);
                        File[] listOfFiles = cameraFolder.listFiles();

                        // sort list of files
                        sortFilesByDate(listOfFiles);

                        String[] folderImages = new String[listOfFiles.length];
                        for (int i = 0; i < folderImages.length; i++) {
                            if (listOfFiles[i].isFile()) {
                                folderImages[i] = listOfFiles[i].getAbsolutePath();
                            } else {
                                folderImages[i] = "";
                            }
                        }

                        boolean isBatchMode = false;
                        if (intent != null && intent.getExtras() != null) {
                            Bundle bundle = intent.getExtras();
                            isBatchMode = bundle.getBoolean("IS_BATCH_MODE", false);
                        }

                        scanIntent = new Intent(getActivity(), PageEnhancerActivity.class);
                        scanIntent.putExtra("IMAGES", folderImages);
                        scanIntent.putExtra("FOLDER_NAME", folderName);

                        startActivityForResult(scanIntent, 1);


                    }


                }
                break;
        }

    }

    /**
     * Copies the file through a 1 KB buffer. The nested finally blocks close both streams even
     * when a read or a write fails, and the exception still propagates to the caller.
     */
    private void copyFile(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Code 0 is the storage request from onAttach, and code 1 is the camera request from
     * checkCameraPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        int j;
        boolean granted;
        switch (requestCode) {
            case 0:
                granted = true;

                for (j = 0; j < grants.length; j++) {
                    if (grants[j] == PackageManager.PERMISSION_DENIED) {
                        granted = false;
                        break;
                    }
                }

                // Any denied storage permission closes the host activity with a toast.
                if (granted) {
                    // On the first run, the flag is cleared and the base working directory is
                    // deleted and recreated empty, so it happens only once.
                    if (settings.isFirstRun()) {
                        settings.setFirstRun(false);
                        File workingDirectory = new File(Analytics.getBasePath());
                        if (workingDirectory.exists()) {
                            DocumentHelper.deleteRecursive(workingDirectory);
                        }
                        workingDirectory.mkdirs();
                    }
                    showAppOfTheDayDialog();
                } else {
                    getActivity().finish();
                    Toast.makeText(getActivity(), getResources().getString(R.string.storage_permission_denied), Toast.LENGTH_LONG).show();
                }
                break;

            // A camera denial shows one toast; the host activity is finished only in
            // pick-for-result mode.
            case 1:
                granted = true;

                for (j = 0; j < grants.length; j++) {
                    if (grants[j] == PackageManager.PERMISSION_DENIED) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.camera_permission_denied), Toast.LENGTH_LONG).show();
                        granted = false;
                        break;
                    }
                }

                if (granted) {
                    startCamera();
                } else if (pickForResult) {
                    getActivity().finish();
                }
                break;
        }
    }

    /**
     * Applies the typed name to the stored target, which creates when targetId is -1 and renames
     * otherwise, and then closes any action mode.
     */
    @Override
    public void onNameEntered(DialogInterface dialogInterface, EditText editText) {
        String name = editText.getText().toString();
        createItemFromName(name, targetType, targetId);
        onDestroyActionMode(actionMode);
    }

    /**
     * A dismissed dialog cancels the pending toolbar title update.
     */
    @Override
    public void onDialogDismissed() {
        renaming = false;
    }

    /**
     * Sets pick-for-result mode before the camera flow, so the capture is returned to the host
     * activity.
     */
    public void startBatchImport() {
        pickForResult = true;
        checkCameraPermission();
    }

    /**
     * Returns true in the starred view. Otherwise it returns false as soon as a child of the
     * current folder is a folder, and true when none is. At the root it leaves a helper with null
     * parent id in currentFolder.
     */
    public boolean hasNoFolders() {
        boolean noFolder = false;
        if (!starredMode) {
            if (currentFolder == null) {
                currentFolder = new DocumentHelper(getActivity());
                currentFolder.setParentId(null);
            }

            DocumentHelper[] children = currentFolder.getChildren();

            for (int i = 0; i < children.length; i++) {
                if (children[i].getType() == DocumentHelper.TYPE_FOLDER) {
                    return noFolder;
                }
            }

        }

        return true;
    }

    /**
     * The toolbar action mode adds no menu of its own; the buttons in actionLayout carry the
     * actions.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return true;
    }

    /**
     * Also called directly after an action finishes. It clears the list padding and selection,
     * unlocks the drawer and slides the action layout away. The action bar and floating button are
     * restored only outside selection mode, so the copy/cut bar stays while cut items wait.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Removes the bottom padding that showActionModeBar added for the bar.
        recyclerView.setPadding(0, 0, 0, 0);
        actionModeActive = false;
        if (actionMode != null) actionMode.finish();
        actionMode = null;
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
        mainActivity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        slideOut(actionLayout);

        if (!selectionMode) {
            actionModeBar.setVisibility(View.GONE);
        }

        if (!selectionMode) {
            slideIn(floatingMenuButton);
            floatingMenuButton.showMenuButton(true);
        }

    }


    /**
     * True from startActionMode until onDestroyActionMode.
     */
    public boolean isActionModeActive() {
        return actionModeActive;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public ActionMode getActionMode() {
        return actionMode;
    }

    /**
     * Starts the action mode on the main activity's toolbar with this fragment as callback, hides
     * the floating button and locks the drawer closed.
     */
    public void startActionMode() {
        if (mainActivity == null)
            mainActivity = (MainActivity) getActivity();

        if (mainActivity != null) {
            actionMode = mainActivity.getToolbar().startActionMode(this);
            actionModeActive = true;
            floatingMenuButton.hideMenuButton(true);

            mainActivity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Places the action bar at the touched card, slides it to the bottom, and pads the list so the
     * last rows stay reachable above it. Worked numbers at density 2: btnHeight is 100dp, which is
     * 200 px, and each side margin is 40 px. With a 1600 px parent, the bar ends with topMargin
     * 1600 + 30 - 200 = 1430.
     */
    public void showActionModeBar(HashMap<Integer, DocumentAdapter.DocumentViewHolder> selectedItems, int top, int height) {

        // The three sizes are converted from dp to pixels using the screen's display metrics.
        final float btnHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, mainActivity.getResources().getDisplayMetrics());
        final float marginRight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, mainActivity.getResources().getDisplayMetrics());
        final float marginLeft = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, mainActivity.getResources().getDisplayMetrics());

        // The list gets bottom padding equal to the bar height, so its last rows can scroll clear
        // of the bar.
        recyclerView.setPadding(0, 0, 0, (int) btnHeight);

        // The bar is placed and animated only on the first selection, while actionLayout is not
        // yet visible; later calls only update which buttons show.
        if (actionLayout.getVisibility() != View.VISIBLE) {

            actionModeBar.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams barParams = (RelativeLayout.LayoutParams) actionModeBar.getLayoutParams();
            // The first top margin puts the bar's bottom at the bottom of the touched card, which
            // lies at top plus height.
            barParams.setMargins((int) marginLeft, top + height - actionModeBar.getHeight(), (int) marginRight, 0);

            actionModeBar.setLayoutParams(barParams);

            actionLayout.setVisibility(View.VISIBLE);
            actionLayout.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();

            // The slide distance is measured from where the bar starts (top + height) to
            // where onAnimationEnd pins it. The end listener must set the same final position, or
            // the bar jumps when the animation is cleared.
            TranslateAnimation anim = new TranslateAnimation(0, 0, 0, parentLayout.getHeight() + actionModeBar.getHeight() + 30 - (top + height + btnHeight));
            // The slide to the bottom lasts 500 ms.
            anim.setDuration(500);

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The animation is cleared before the margin is set, so the bar is drawn only
                    // at its final place.
                    actionModeBar.clearAnimation();

                    RelativeLayout.LayoutParams barParams = (RelativeLayout.LayoutParams) actionModeBar.getLayoutParams();
                    barParams.topMargin = parentLayout.getHeight() + 30 - (int) btnHeight;

                    actionModeBar.setLayoutParams(barParams);
                }
            });

            actionModeBar.startAnimation(anim);
        }

        DocumentHelper helper = new DocumentHelper(mainActivity);

        // For one item: a folder gets cut, delete and rename, and a document gets delete, rename,
        // share, more and favorite, with the favorite label matching its current star state.
        if (selectedItems.size() == 1) {
            Object[] selected = selectedItems.keySet().toArray();
            helper = helper.getById((int) selected[0]);
            if (helper.getType() == DocumentHelper.TYPE_FOLDER) {

                cutButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                renameButton.setVisibility(View.VISIBLE);
                sendFaxButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                moreButton.setVisibility(View.GONE);
                favoriteButton.setVisibility(View.GONE);

            } else {
                cutButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
                renameButton.setVisibility(View.VISIBLE);
                sendFaxButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.VISIBLE);
                favoriteButton.setVisibility(View.VISIBLE);

                if (helper.isStarred())
                    favoriteText.setText(getString(R.string.Unstar));
                else
                    favoriteText.setText(getString(R.string.Star));

            }
        } else {
            // Each selected id is loaded to find out whether the selection holds folders,
            // documents or both.
            Object[] selected = selectedItems.keySet().toArray();
            boolean containsDoc = false, containsFolder = false;
            for (Object key : selected) {
                helper = helper.getById((int) key);
                if (helper.getType() == DocumentHelper.TYPE_FOLDER) {
                    containsFolder = true;
                } else containsDoc = true;
            }

            // Any folder in the selection allows only cut and delete. A selection of documents
            // only also gets fax and share.
            if (containsFolder && containsDoc || containsFolder) {

                cutButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                renameButton.setVisibility(View.GONE);
                sendFaxButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                moreButton.setVisibility(View.GONE);
                favoriteButton.setVisibility(View.GONE);

            } else {
                cutButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                renameButton.setVisibility(View.GONE);
                sendFaxButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.GONE);
                favoriteButton.setVisibility(View.GONE);
            }

        }

        // Cut is never offered in the starred view, whatever the selection.
        if (starredMode) {
            cutButton.setVisibility(View.GONE);
        }
    }

    /**
     * The cut buttons, in the bar and in the more menu, put the selected ids on the app clipboard
     * and show the paste item. Share and fax build a PDF for each selected document that has
     * pages. Delete waits for confirmation. Most branches end the action mode.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.actionMode_cut:
                SDSApplication.setClipboard(adapter.getSelectedItems().keySet().toArray());
                SDSApplication.setCutMode(true);
                pasteItem.setVisible(true);
                onDestroyActionMode(actionMode);
                break;

            // The ids are kept in pendingItems because the confirmation dialog answers later.
            case R.id.actionMode_delete:
                pendingItems = adapter.getSelectedItems().keySet().toArray();
                confirmDelete();
                break;

            // Rename uses the first selected id; the bar offers rename only when exactly one item
            // is selected.
            case R.id.actionMode_rename:
                DocumentHelper renameHelper = new DocumentHelper(mainActivity);
                renameHelper = renameHelper.getById((int) adapter.getSelectedItems().keySet().toArray()[0]);

                String title = getResources().getString(R.string.AddFolderDialogTitle);

                if (renameHelper.getType() == DocumentHelper.TYPE_DOCUMENT) {
                    title = getResources().getString(R.string.AddDoceumentDialogTitle);
                }

                this.targetType = renameHelper.getType();
                this.targetId = renameHelper.getId();

                NameInputDialog nameDialog = new NameInputDialog();
                nameDialog.setTitle(title);
                nameDialog.setDefaultName(renameHelper.getName());
                nameDialog.setListener(this);
                nameDialog.show(getFragmentManager(), fileDialogTag);

                break;

            case R.id.actionMode_more:
                PopupMenu popup = new PopupMenu(getActivity(), view);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_myscans_multiple_selection, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {

                            // Same PDF and fax flow as the fax button below, started from the more
                            // menu.
                            case R.id.actionMode_more_sendFax:

                                if (Analytics.isFaxAvailable(getActivity())) {
                                    Object[] array = adapter.getSelectedItems().keySet().toArray();

                                    String docTitles = "";
                                    ArrayList<String> list = new ArrayList<String>();
                                    for (int i = 0; i < array.length; i++) {
                                        Document2 document = Document2.load((int) array[i], getActivity(), true);

                                        if (document.getPages().size() > 0) {
                                            PdfCreator pdfCreator = new PdfCreator();
                                            if (pdfCreator.create(getActivity(), document.getId(), null, null, false, null)) {
                                                list.add(pdfCreator.getOutputPath());
                                                docTitles += document.getName() + ", ";
                                            }
                                        }
                                    }

                                    // A toast is shown when any selected document produced no PDF,
                                    // whether it had no pages or its creation failed.
                                    if (list.size() != array.length)
                                        Toast.makeText(getActivity(), getResources().getText(R.string.PDFShareFailed), Toast.LENGTH_SHORT).show();

                                    if (list.size() != 0) {
                                        Intent faxIntent = new Intent("com.galmetor.android.fax.action.SEND_FAX");
                                        faxIntent.setType("application/*");
                                        ArrayList<Uri> uriList = new ArrayList<Uri>();

                                        for (String path : list)
                                            uriList.add(Uri.fromFile(new File(path)));

                                        faxIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                                        // Titles are joined with ", ", and the trailing pair is
                                        // cut off, so "A, B, " becomes "A, B".
                                        docTitles = docTitles.substring(0, docTitles.length() - 2);
                                        faxIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.email_signature));
                                        faxIntent.putExtra(Intent.EXTRA_SUBJECT, docTitles);
                                        startActivity(Intent.createChooser(faxIntent, getResources().getText(R.string.send_pdf_to)));
                                    }
                                }
                                onDestroyActionMode(actionMode);
                                break;

                            // Same as the cut button in the bar.
                            case R.id.actionMode_more_cut:
                                SDSApplication.setClipboard(adapter.getSelectedItems().keySet().toArray());
                                SDSApplication.setCutMode(true);
                                pasteItem.setVisible(true);
                                onDestroyActionMode(actionMode);
                                break;


                        }
                        return true;
                    }
                });
                popup.show();
                break;

            // Each selected document with at least one page is turned into a PDF. Documents that
            // produce none are skipped with one toast, and the chooser opens only when at least
            // one PDF exists.
            case R.id.actionMode_share:
                Object[] array = adapter.getSelectedItems().keySet().toArray();

                String docTitles = "";
                ArrayList<String> list = new ArrayList<String>();
                for (int i = 0; i < array.length; i++) {
                    Document2 document = Document2.load((int) array[i], getActivity(), true);

                    if (document.getPages().size() > 0) {
                        PdfCreator pdfCreator = new PdfCreator();
                        if (pdfCreator.create(getActivity(), document.getId(), null, null, false, null)) {
                            list.add(pdfCreator.getOutputPath());
                            docTitles += document.getName() + ", ";
                        }
                    }
                }

                if (list.size() != array.length)
                    Toast.makeText(getActivity(), getResources().getText(R.string.PDFShareFailed), Toast.LENGTH_SHORT).show();

                // All PDFs are shared in one multi-item send, with the document titles as the
                // subject.
                if (list.size() != 0) {


                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    sharingIntent.setType("application/*");
                    ArrayList<Uri> uriList = new ArrayList<Uri>();
                    for (String path : list)
                        uriList.add(Uri.fromFile(new File(path)));

                    sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                    docTitles = docTitles.substring(0, docTitles.length() - 2);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.email_signature));
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, docTitles);

                    startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.send_pdf_to)));
                }
                onDestroyActionMode(actionMode);
                break;

            // Nothing is sent unless the fax check passes, but the action mode ends either way.
            case R.id.actionMode_sendFax:
                if (Analytics.isFaxAvailable(getActivity())) {
                    Object[] faxIds = adapter.getSelectedItems().keySet().toArray();

                    String faxTitles = "";
                    ArrayList<String> faxPaths = new ArrayList<String>();
                    for (int i = 0; i < faxIds.length; i++) {
                        Document2 document = Document2.load((int) faxIds[i], getActivity(), true);

                        if (document.getPages().size() > 0) {
                            PdfCreator pdfCreator = new PdfCreator();
                            if (pdfCreator.create(getActivity(), document.getId(), null, null, false, null)) {
                                faxPaths.add(pdfCreator.getOutputPath());
                                faxTitles += document.getName() + ", ";
                            }
                        }
                    }

                    if (faxPaths.size() != faxIds.length)
                        Toast.makeText(getActivity(), getResources().getText(R.string.PDFShareFailed), Toast.LENGTH_SHORT).show();

                    if (faxPaths.size() != 0) {
                        Intent faxIntent = new Intent("com.galmetor.android.fax.action.SEND_FAX");
                        faxIntent.setType("application/*");
                        ArrayList<Uri> uriList = new ArrayList<Uri>();

                        for (String path : faxPaths)
                            uriList.add(Uri.fromFile(new File(path)));

                        faxIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                        faxTitles = faxTitles.substring(0, faxTitles.length() - 2);
                        faxIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.email_signature));
                        faxIntent.putExtra(Intent.EXTRA_SUBJECT, faxTitles);
                        startActivity(Intent.createChooser(faxIntent, getResources().getText(R.string.send_pdf_to)));
                    }
                }
                onDestroyActionMode(actionMode);
                break;

            // After toggling, the starred cursor is checked again. In the starred view, losing the
            // last starred document switches to the My Scans section.
            case R.id.actionMode_favorite:
                DocumentHelper document = new DocumentHelper(mainActivity);
                document = document.getById((int) adapter.getSelectedItems().keySet().toArray()[0]); // selected 1 item only at this menu

                if (document.isStarred())
                    document.setStarred(false);
                else
                    document.setStarred(true);

                Cursor starred = DocumentHelper.getDocumentCursor(getActivity());
                boolean favoriteVisible = starred.moveToFirst();
                starred.close();

                if (mainActivity != null) {
                    mainActivity.setFavoriteMenuVisible(favoriteVisible);

                    if (starredMode && !favoriteVisible) {
                        mainActivity.showSection(R.id.drawer_myScans);
                    }
                }

                onDestroyActionMode(actionMode);
                break;

        }
    }

    /**
     * Yes deletes the pending items and ends the action mode; no only closes the dialog, and the
     * selection stays.
     */
    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteSelected();
                onDestroyActionMode(actionMode);
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setTitle(R.string.DeleteDialogTitle);
        builder.setMessage(getActivity().getString(R.string.DeleteMessage));
        builder.show();
    }

    /**
     * Works only inside a stored folder with a non-zero id. renaming is set so a successful rename
     * also updates the toolbar title.
     */
    public void renameCurrentFolder() {
        if (currentFolder != null && currentFolder.getId() != null && currentFolder.getId() != 0) {
            String title = getResources().getString(R.string.AddFolderDialogTitle);

            if (currentFolder.getType() == DocumentHelper.TYPE_DOCUMENT) {
                title = getResources().getString(R.string.AddDoceumentDialogTitle);
            }

            this.targetType = currentFolder.getType();
            this.targetId = currentFolder.getId();

            NameInputDialog nameDialog = new NameInputDialog();
            nameDialog.setTitle(title);
            nameDialog.setDefaultName(currentFolder.getName());
            nameDialog.setListener(this);
            nameDialog.show(getFragmentManager(), fileDialogTag);
            renaming = true;
        }

    }

    /**
     * Each pending id is deleted with the flag false, and the list is reloaded once at the end.
     */
    @SuppressLint("NewApi")
    private void deleteSelected() {
        for (int i = 0; i < pendingItems.length; i++) {
            DocumentHelper.delete((int) pendingItems[i], false, getActivity());
        }

        loaderManager.restartLoader(0, null, this);
    }


    /**
     * Called when the user confirms the register dialog. With Play services available, the account
     * picker opens under request 10, limited to the com.google account type. Otherwise the
     * services error dialog is shown, and any exception gives a toast.
     */
    @Override
    public void onConfirm() {
        try {
            int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

            if (errorCode == ConnectionResult.SUCCESS) {
                Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
                startActivityForResult(intent, 10);
            } else {
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(), 7);
                errorDialog.show();
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), getResources().getString(R.string.GooglePlayServicesNotFound), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Must be set before onCreateView and loader creation, since both read the flag only at those
     * times.
     */
    public void setStarredMode(boolean value) {
        this.starredMode = value;
    }

    /**
     * Changes only the go-premium button and does nothing before the view exists.
     */
    public void setFabVisible(int visibility) {
        if (goPremiumButton != null)
            goPremiumButton.setVisibility(visibility);
    }


    /**
     * Non-null only between the connect and disconnect callbacks below; onDestroy checks it before
     * unbinding.
     */
    IInAppBillingService billingService;

    /**
     * Once connected, it queries the details of the configured product through version 3 of the
     * billing API. Subscriptions are asked for first, and one-time products when no subscription
     * matches. Each detail JSON's description is shown in an offer dialog once the current time
     * has reached the stored offer date.
     */
    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // The binder is wrapped into the billing interface before any call is made on it.
            billingService = IInAppBillingService.Stub.asInterface(service);

            try {
                ArrayList<String> sku = new ArrayList<String>();
                sku.add(settings.getProductId());

                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", sku);

                // A response code of 0 means the query succeeded; any other code skips the offer.
                Bundle skuDetails = billingService.getSkuDetails(3, SDSApplication.packageName, "subs", querySkus);

                int response = skuDetails.getInt("RESPONSE_CODE");

                if (response == 0) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                    // fall back to one-time products when no subscription is found
                    if (responseList.size() == 0) {
                        // The fallback keeps the first, empty list unless the second query also
                        // succeeds.
                        skuDetails = billingService.getSkuDetails(3, SDSApplication.packageName, "inapp", querySkus);
                        response = skuDetails.getInt("RESPONSE_CODE");

                        if (response == 0)
                            responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                    }

                    // A reply with several products shows one offer dialog for each of them.
                    for (String thisResponse : responseList) {
                        JSONObject object = new JSONObject(thisResponse);
                        String title = object.getString("description");

                        try {
                            long curMs = Calendar.getInstance().getTimeInMillis();

                            // The offer waits until the current time in milliseconds reaches the
                            // offer date kept in settings.
                            if (curMs >= settings.getOfferDate()) {
                                OfferDialog dlg = new OfferDialog(title);
                                dlg.show(getFragmentManager(), "OFFER_FRAG");
                            }
                        } catch (Exception ex) {
                            // A failure while comparing the dates or showing the dialog clears the
                            // stored last offer.
                            settings.setLastOffer("");
                        }
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
}
