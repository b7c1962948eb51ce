/*
 * Runs a single-photo editor: the Uri from the launching intent is loaded into a square
 * PhotoProcessingView, and bottom panels let the user apply a filter, place stickers or paint blur
 * and eraser strokes. The main menu opens one editor at a time via openEditor. The toolbar's check
 * item commits it with closeEditor and the navigation or back key drops it with cancelEditor, and
 * either way the panels and toolbar menu go back to the main state. The view reports undo and redo
 * availability back through ActionChangeListener, which toggles the history buttons. The done item
 * merges all layers into one bitmap and saves it asynchronously, and onSaveBitmapFinished returns
 * the saved file's Uri to the caller.
 */
package lib.image.processing;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

import lib.image.R;
import lib.image.action.ActionController;
import lib.image.processing.filter.FilterAdapter;
import lib.image.processing.filter.FilterData;
import lib.image.processing.filter.FilterManager;
import lib.image.processing.paint.PaintManager;
import lib.image.processing.sticker.StickerAdapter;
import lib.image.processing.sticker.StickerAdapterData;
import lib.image.processing.sticker.StickerManager;
import lib.image.processing.sticker.StickerViewGroup;
import lib.image.processing.view.PhotoProcessingView;
import lib.image.util.BitmapCache;
import lib.image.util.BitmapUtils;

/**
 * 사진 편집 전체를 담당하는 액티비티
 * 필터, 스티커, 페인트 등 사진 편집 로직 포함됨
 */
public class PhotoProcessingActivity extends AppCompatActivity
        implements FilterAdapter.onFilterItemClickListener, View.OnClickListener, Toolbar.OnMenuItemClickListener,
        StickerAdapter.OnStickerItemClickListener, ActionController.ActionChangeListener,
        RadioGroup.OnCheckedChangeListener,
        BitmapUtils.SaveBitmapTask.SaveBitmapListener, StickerViewGroup.ActionDownListener {
    public static final String TAG = PhotoProcessingActivity.class.getSimpleName();

    /**
     * Only gates the debug log in onSaveBitmapFinished; nothing in this class sets it to true.
     */
    private boolean isDebug = false;
    /**
     * Source image taken from the intent's data; it feeds both the editing view and the filter
     * preview list.
     */
    private Uri uri;
    /**
     * Filter currently previewed while the filter panel is open; it can differ from preFilterIndex
     * until the user confirms.
     */
    private int currentFilterIndex;
    /**
     * Last confirmed filter. Cancelling the filter panel restores it, and reopening the panel
     * scrolls the list to it.
     */
    private int preFilterIndex;
    private PhotoProcessingView photoProcessingView;
    private ToolbarMenuActionHandler toolbarMenuActionHandler;
    private StickerAdapter stickerContentAdapter;
    /**
     * Category whose stickers are loaded in the content list. It starts null, so the first
     * category tap always loads items.
     */
    private StickerManager.StickerType currentStickerType = null;

    public PhotoProcessingActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Exits before setContentView when there is no Uri, so no view fields are assigned;
        // onDestroy relies on that through its null check.
        if (getIntent() == null || getIntent().getData() == null) {
            // intent를 통해 Uri가 전달되어야 함
            finish();
            return;
        }
        uri = getIntent().getData();

        setContentView(R.layout.activity_photo_processing);

        // Runs after setContentView, because every layout step looks up views in the inflated
        // layout.
        layoutContentView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The filter, sticker and paint managers and the bitmap cache are process-wide singletons,
        // so they are emptied here; otherwise the next editor session would start with this
        // session's state and bitmaps.
        FilterManager.getFilterManager().clear();
        StickerManager.getStickerManager().clear();
        PaintManager.getPaintManager().clear();

        BitmapCache.getBitmapCache().clearCache();
        // Stays null when onCreate finished early for a missing Uri, hence the check.
        if (photoProcessingView != null) {
            photoProcessingView.recycle();
        }
    }

    private void layoutContentView() {
        layoutToolbar();
        // Has to run before layoutBottomPaintView, which sets the default paint style on the view
        // assigned here.
        layoutPhotoProcessingView();
        layoutControlView();
        layoutMainMenu();
        layoutFilterRecyclerView();
        layoutStickerCategoryRecyclerView();
        layoutStickerContentRecyclerView();
        layoutBottomPaintView();
    }

    private void layoutToolbar() {
        Toolbar toolbar = findViewById(R.id.photoProcessing_toolbar);
        toolbar.inflateMenu(R.menu.menu_photo_processing);
        toolbar.setTitle("");
        toolbar.setNavigationOnClickListener(new NavigationOnClickListener());
        toolbar.setOnMenuItemClickListener(this);
        // The handler keeps this toolbar so it can later swap between the main menu and the action
        // menu.
        toolbarMenuActionHandler = new ToolbarMenuActionHandler(toolbar);
    }

    private void layoutPhotoProcessingView() {
        photoProcessingView = findViewById(R.id.photoProcessing_photoProcessingView);
        android.widget.FrameLayout.LayoutParams layoutParams = (android.widget.FrameLayout.LayoutParams) photoProcessingView.getLayoutParams();
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        // Makes the editing area a square as wide as the screen minus 16dp: a 1080px-wide screen
        // at density 3 gives 1080 - 48 = 1032px for both width and height.
        layoutParams.height = layoutParams.width = (int) (point.x - getResources().getDisplayMetrics().density * 16);
        photoProcessingView.setLayoutParams(layoutParams);
        photoProcessingView.setImageUri(uri);
    }

    private void layoutControlView() {
        layoutPreviousButton();
        layoutNextButton();
    }

    private void layoutPreviousButton() {
        findViewById(R.id.photoProcessing_previousImageButton).setOnClickListener(this);
    }

    private void layoutNextButton() {
        findViewById(R.id.photoProcessing_nextImageButton).setOnClickListener(this);
    }

    private void layoutMainMenu() {
        findViewById(R.id.photoProcessing_bottomMenuFilterButton).setOnClickListener(this);
        findViewById(R.id.photoProcessing_bottomMenuStickerButton).setOnClickListener(this);
        findViewById(R.id.photoProcessing_bottomMenuPaintButton).setOnClickListener(this);
    }

    private void layoutBottomPaintView() {
        findViewById(R.id.photoProcessing_bottomPaintEditButton).setOnClickListener(this);
        findViewById(R.id.photoProcessing_bottomPaintDeleteButton).setOnClickListener(this);

        // Blur is the default tool, so the edit button starts selected and the delete (eraser)
        // button starts unselected, matching the style set on the view.
        boolean blur = true;
        findViewById(R.id.photoProcessing_bottomPaintEditButton).setSelected(blur);
        findViewById(R.id.photoProcessing_bottomPaintDeleteButton).setSelected(!blur);
        photoProcessingView.setPaintStyle(lib.image.processing.paint.PaintManager.PaintStyle.BLUR);

        RadioGroup radioGroup = findViewById(R.id.photoProcessing_bottomPaintSizeRadioGroup);
        radioGroup.setOnCheckedChangeListener(this);
        // Every child of the size group is cast to RadioButton, so the group must contain only
        // radio buttons. Swapping in a transparent button drawable hides each radio indicator.
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            ((RadioButton) radioGroup.getChildAt(i)).setButtonDrawable(R.drawable.bg_transparent);
        }
    }

    private void layoutFilterRecyclerView() {
        RecyclerView filterRecyclerView = findViewById(R.id.photoProcessing_bottomFilterRecyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        filterRecyclerView.setLayoutManager(linearLayoutManager);
        // The activity is the item listener, so a tapped filter arrives in onFilterItemClicked.
        FilterAdapter filterAdapter = new FilterAdapter(getFilterDataList(), this);
        filterRecyclerView.setAdapter(filterAdapter);
    }

    private void layoutStickerCategoryRecyclerView() {
        RecyclerView stickerCategoryRecyclerView = findViewById(R.id.photoProcessing_bottomStickerCategoryRecyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        stickerCategoryRecyclerView.setLayoutManager(linearLayoutManager);
        // A tapped category opens its stickers in the content list.
        StickerAdapter stickerCategoryAdapter = new StickerAdapter(new StickerAdapter.OnStickerItemClickListener() {
            @Override
            public void onStickerContentItemClicked(StickerAdapterData data) {
                showStickerContentRecycleView(data);
            }
        });
        stickerCategoryAdapter.setItems(StickerManager.getStickerManager().getCategoryStickersDataList(this));
        stickerCategoryRecyclerView.setAdapter(stickerCategoryAdapter);
    }

    private void layoutStickerContentRecyclerView() {
        RecyclerView stickerContentRecyclerView = findViewById(R.id.photoProcessing_bottomStickerContentRecyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        stickerContentRecyclerView.setLayoutManager(linearLayoutManager);
        // Items are filled later by showStickerContentRecycleView; a tapped content item arrives
        // in the activity's onStickerContentItemClicked, which adds the sticker.
        stickerContentAdapter = new StickerAdapter(this);
        stickerContentRecyclerView.setAdapter(stickerContentAdapter);
    }

    /**
     * 이미지에 필터 미리보기 목록에 넣을 용도
     */
    private List<FilterData> getFilterDataList() {
        // Built from the same Uri as the editing view, so the previews show the actual photo.
        return FilterManager.getFilterManager().getBaseFilterDataList(this, uri);
    }

    /**
     * control view의 높이를 지정하기 위해서 해야되는 코드
     * onCreate() 에서 꼭 할필요가 없음.
     * PhotoProcessingView 레이아웃이 그려진 후에 호출됨.
     * onWindowFocusChanged() 가 호출되는 시점이 화면이 보여지는 시점.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus change, gaining or losing, and recalculates the height each time
        // from the current view positions.
        processControlViewLayoutParams();
    }

    /**
     * PhotoProcessingView에서 control view의 빈 공간을 채우기 위해 높이를 지정하기 위한 코드
     */
    private void processControlViewLayoutParams() {
        LinearLayout controlView = findViewById(R.id.photoProcessing_actionControllerView);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) controlView.getLayoutParams();
        Toolbar toolbar = findViewById(R.id.photoProcessing_toolbar);
        // The gap is measured from the toolbar's bottom edge to the editing view's top edge. For
        // example, a toolbar at y 0 with height 168 and an editing view at y 400 give a control
        // view height of 400 - 168 = 232.
        int toolbarBottom = (int) toolbar.getY() + toolbar.getHeight();
        layoutParams.height = (int) photoProcessingView.getY() - toolbarBottom;
        controlView.setLayoutParams(layoutParams);
    }

    @Override
    public void onFilterItemClicked(View filterItemView, int filterIndex) {
        // Only the preview index changes here; preFilterIndex stays the confirmed filter until the
        // OK action commits this one.
        currentFilterIndex = filterIndex;
        photoProcessingView.setImageFilterTypeIndex(filterIndex);
    }

    @Override
    public void onStickerContentItemClicked(StickerAdapterData stickerAdapterData) {
        addSticker(stickerAdapterData.getStickerType(), stickerAdapterData.getPosition());
        // The content list closes after each pick, so placing another sticker means tapping a
        // category again.
        hideStickerContentRecycleView();
    }

    private void showStickerContentRecycleView(StickerAdapterData stickerAdapterData) {
        // Reloads only when the category changes. Tapping the same category again reuses the
        // loaded items and just shows the list.
        if (currentStickerType != stickerAdapterData.getStickerType()) {
            stickerContentAdapter.setItems(StickerManager.getStickerManager().getSmallSizeContentStickerDataList(this, stickerAdapterData.getStickerType()));
            currentStickerType = stickerAdapterData.getStickerType();
        }
        findViewById(R.id.photoProcessing_bottomStickerContentRecyclerView).setVisibility(View.VISIBLE);
    }

    private void hideStickerContentRecycleView() {
        findViewById(R.id.photoProcessing_bottomStickerContentRecyclerView).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // A single listener serves the main menu, undo/redo and paint buttons, and this chain
        // dispatches on the view id.
        int id = v.getId();
        if (id == R.id.photoProcessing_bottomMenuFilterButton) {
            onMainMenuFilterButtonClicked();
        } else if (id == R.id.photoProcessing_bottomMenuStickerButton) {
            onMainMenuStickerButtonClicked();
        } else if (id == R.id.photoProcessing_bottomMenuPaintButton) {
            onMainMenuPaintButtonClicked();
        } else if (id == R.id.photoProcessing_previousImageButton) {
            onUndoImageButtonClicked();
        } else if (id == R.id.photoProcessing_nextImageButton) {
            onRedoImageButtonClicked();
        } else if (id == R.id.photoProcessing_bottomPaintEditButton) {
            onPaintEditButtonClicked();
        } else if (id == R.id.photoProcessing_bottomPaintDeleteButton) {
            onPaintDeleteButtonClicked();
        } else if (id == R.id.photoProcessing_bottomPaintTinySizeButton) {
            onPaintTinySizeButtonClicked();
        } else if (id == R.id.photoProcessing_bottomPaintSmallSizeButton) {
            onPaintSmallSizeButtonClicked();
        } else if (id == R.id.photoProcessing_bottomPaintMediumSizeButton) {
            onPaintMediumSizeButtonClicked();
        } else if (id == R.id.photoProcessing_bottomPaintLargeSizeButton) {
            onPaintLargeSizeButtonClicked();
        }
    }

    private void onActionFilterNavigationClicked() {
        // Cancels first, then reapplies the confirmed filter when the preview differs. For
        // example, with 2 confirmed and 5 previewed, filter 2 is set again; with both at 2,
        // nothing is reapplied.
        photoProcessingView.cancelEditor();
        if (currentFilterIndex != preFilterIndex) {
            photoProcessingView.setImageFilterTypeIndex(preFilterIndex);
        }
        findViewById(R.id.photoProcessing_bottomFilterView).setVisibility(View.GONE);
        findViewById(R.id.photoProcessing_bottomMenuView).setVisibility(View.VISIBLE);
        findViewById(R.id.photoProcessing_actionControllerView).setVisibility(View.VISIBLE);
        // The menu is chosen from whatever editor type the view reports at this point, so this
        // call comes after the editor call above.
        toolbarMenuActionHandler.changeActionMenu();
    }

    private void onActionFilterMenuOkButtonClicked() {
        photoProcessingView.closeEditor();
        // Commits the previewed filter so a later cancel or reopen uses it as the baseline.
        preFilterIndex = currentFilterIndex;
        findViewById(R.id.photoProcessing_bottomFilterView).setVisibility(View.GONE);
        findViewById(R.id.photoProcessing_bottomMenuView).setVisibility(View.VISIBLE);
        findViewById(R.id.photoProcessing_actionControllerView).setVisibility(View.VISIBLE);
        toolbarMenuActionHandler.changeActionMenu();
    }

    private void onActionStickerNavigationClicked() {
        photoProcessingView.cancelEditor();
        // The content list is hidden separately because it sits outside the panel being hidden.
        hideStickerContentRecycleView();
        findViewById(R.id.photoProcessing_bottomStickerView).setVisibility(View.GONE);
        findViewById(R.id.photoProcessing_bottomMenuView).setVisibility(View.VISIBLE);
        findViewById(R.id.photoProcessing_actionControllerView).setVisibility(View.VISIBLE);
        toolbarMenuActionHandler.changeActionMenu();
    }

    private void onActionStickerMenuOkButtonClicked() {
        photoProcessingView.closeEditor();
        hideStickerContentRecycleView();
        findViewById(R.id.photoProcessing_bottomStickerView).setVisibility(View.GONE);
        findViewById(R.id.photoProcessing_bottomMenuView).setVisibility(View.VISIBLE);
        findViewById(R.id.photoProcessing_actionControllerView).setVisibility(View.VISIBLE);
        toolbarMenuActionHandler.changeActionMenu();
    }

    private void onActionPaintNavigationClicked() {
        photoProcessingView.cancelEditor();
        findViewById(R.id.photoProcessing_bottomPaintView).setVisibility(View.GONE);
        findViewById(R.id.photoProcessing_bottomMenuView).setVisibility(View.VISIBLE);
        findViewById(R.id.photoProcessing_actionControllerView).setVisibility(View.VISIBLE);
        toolbarMenuActionHandler.changeActionMenu();
    }

    private void onActionPaintMenuOkButtonClicked() {
        photoProcessingView.closeEditor();
        findViewById(R.id.photoProcessing_bottomPaintView).setVisibility(View.GONE);
        findViewById(R.id.photoProcessing_bottomMenuView).setVisibility(View.VISIBLE);
        findViewById(R.id.photoProcessing_actionControllerView).setVisibility(View.VISIBLE);
        toolbarMenuActionHandler.changeActionMenu();
    }

    private void onMainMenuFilterButtonClicked() {
        // The editor type must be FILTER before changeActionMenu runs, or the toolbar would keep
        // the main menu.
        photoProcessingView.openEditor(PhotoProcessingView.EditorType.FILTER);
        toolbarMenuActionHandler.changeActionMenu();
        RecyclerView filterRecyclerView = findViewById(R.id.photoProcessing_bottomFilterRecyclerView);
        filterRecyclerView.smoothScrollToPosition(preFilterIndex);
        findViewById(R.id.photoProcessing_bottomMenuView).setVisibility(View.GONE);
        findViewById(R.id.photoProcessing_bottomFilterView).setVisibility(View.VISIBLE);
        // The filter panel hides the control view, so undo and redo can't be reached while a
        // filter is being previewed.
        findViewById(R.id.photoProcessing_actionControllerView).setVisibility(View.GONE);
    }

    private void onMainMenuStickerButtonClicked() {
        photoProcessingView.openEditor(PhotoProcessingView.EditorType.STICKER);
        // Sticker mode lets the sticker layer take touch input.
        photoProcessingView.setStickerViewEnable(true);
        toolbarMenuActionHandler.changeActionMenu();
        findViewById(R.id.photoProcessing_bottomMenuView).setVisibility(View.GONE);
        findViewById(R.id.photoProcessing_bottomStickerView).setVisibility(View.VISIBLE);
        findViewById(R.id.photoProcessing_actionControllerView).setVisibility(View.VISIBLE);

        // 실행 취소, 재실행 버튼 비활성화
        View previousImageButton = findViewById(R.id.photoProcessing_previousImageButton);
        // Undo and redo look dimmed and stop responding until canUndoNotify or canRedoNotify
        // enables them again.
        previousImageButton.setAlpha(0.3f);
        previousImageButton.setOnClickListener(null);

        View nextImageButton = findViewById(R.id.photoProcessing_nextImageButton);
        nextImageButton.setAlpha(0.3f);
        nextImageButton.setOnClickListener(null);
    }

    private void onMainMenuPaintButtonClicked() {
        photoProcessingView.openEditor(PhotoProcessingView.EditorType.PAINT);
        // Paint mode lets the paint layer take touch input; the history buttons are then dimmed
        // the same way as in sticker mode.
        photoProcessingView.setPaintViewEnable(true);
        toolbarMenuActionHandler.changeActionMenu();
        findViewById(R.id.photoProcessing_bottomMenuView).setVisibility(View.GONE);
        findViewById(R.id.photoProcessing_bottomPaintView).setVisibility(View.VISIBLE);
        findViewById(R.id.photoProcessing_actionControllerView).setVisibility(View.VISIBLE);

        // 실행 취소, 재실행 버튼 비활성화
        View previousImageButton = findViewById(R.id.photoProcessing_previousImageButton);
        previousImageButton.setAlpha(0.3f);
        previousImageButton.setOnClickListener(null);

        View nextImageButton = findViewById(R.id.photoProcessing_nextImageButton);
        nextImageButton.setAlpha(0.3f);
        nextImageButton.setOnClickListener(null);
    }

    private void onPaintEditButtonClicked() {
        // Edit and delete act as a two-way toggle: selecting one clears the other and switches the
        // view between blur and eraser.
        findViewById(R.id.photoProcessing_bottomPaintEditButton).setSelected(true);
        findViewById(R.id.photoProcessing_bottomPaintDeleteButton).setSelected(false);
        photoProcessingView.setPaintStyle(lib.image.processing.paint.PaintManager.PaintStyle.BLUR);
    }

    private void onPaintDeleteButtonClicked() {
        findViewById(R.id.photoProcessing_bottomPaintEditButton).setSelected(false);
        findViewById(R.id.photoProcessing_bottomPaintDeleteButton).setSelected(true);
        photoProcessingView.setPaintStyle(lib.image.processing.paint.PaintManager.PaintStyle.ERASER);
    }

    private void onPaintTinySizeButtonClicked() {
        // The four size handlers each map one button to one PaintManager size and are reached from
        // onClick or onCheckedChanged.
        photoProcessingView.setPaintSize(lib.image.processing.paint.PaintManager.PaintSize.TINY);
    }

    private void onPaintSmallSizeButtonClicked() {
        photoProcessingView.setPaintSize(lib.image.processing.paint.PaintManager.PaintSize.SMALL);
    }

    private void onPaintMediumSizeButtonClicked() {
        photoProcessingView.setPaintSize(lib.image.processing.paint.PaintManager.PaintSize.MEDIUM);
    }

    private void onPaintLargeSizeButtonClicked() {
        photoProcessingView.setPaintSize(lib.image.processing.paint.PaintManager.PaintSize.LARGE);
    }

    private void onUndoImageButtonClicked() {
        photoProcessingView.editUndo();
    }

    private void onRedoImageButtonClicked() {
        photoProcessingView.editRedo();
    }

    private void addSticker(StickerManager.StickerType stickerType, int position) {
        photoProcessingView.addStickerBitmap(stickerType, position);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menuPhotoProcessing_doneActionItem) {
            onMenuDoneActionItemClicked();
            return true;
        } else if (id == R.id.menuPhotoProcessingAction_okActionItem) {
            onMenuOkActionItemClicked();
            return true;
        } else {
            return false;
        }
    }

    private void onMenuDoneActionItemClicked() {
        int reqWidth = 0;
        int reqHeight = 0;
        Intent intent = getIntent();
        // When the caller passes no size extras, both values stay 0 and are passed to
        // getMixedBitmap unchanged.
        reqWidth = intent.getIntExtra("reqWidth", 0);    // 요청된 결과 사진의 width
        reqHeight = intent.getIntExtra("reqHeight", 0);  // 요청된 결과 사진의 height
        Bitmap bitmap = photoProcessingView.getMixedBitmap(reqWidth, reqHeight);   // SourceImage 배경과 filter, sticker, paint layer 가 합쳐진 bitmap 가져옴

        // 폴더명이 없으면 기본 SweetRing 폴더, 파일명이 없으면 타임스탬프 사진이름으로 저장
        String saveFolderName = intent.getStringExtra("saveFolderName");
        String saveFileName = intent.getStringExtra("saveFileName");
        // The save runs in SaveBitmapTask with this activity as the listener, so the result Uri
        // arrives in onSaveBitmapFinished and the activity stays open until then.
        BitmapUtils.saveBitmapToFilePath(this,
                bitmap,
                saveFolderName != null && !hasParentSegment(saveFolderName) ? saveFolderName : "SweetRing",
                saveFileName != null && !hasParentSegment(saveFileName) ? saveFileName : System.currentTimeMillis() + ".jpg",
                this,
                false);
    }

    /**
     * Splits on forward and back slashes and checks for a segment that is exactly "..". "a/../b"
     * gives "a", "..", "b" and returns true, while "..photo.jpg" and "a..b" have no such segment
     * and return false.
     */
    private static boolean hasParentSegment(String name) {
        for (String segment : name.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }

    private void onMenuOkActionItemClicked() {
        // A NONE editor type matches no case here and does nothing, but the OK item is only
        // inflated while an editor is open.
        switch (photoProcessingView.getEditorType()) {
            case FILTER:
                onActionFilterMenuOkButtonClicked();
                break;
            case STICKER:
                onActionStickerMenuOkButtonClicked();
                break;
            case PAINT:
                onActionPaintMenuOkButtonClicked();
                break;
        }
    }

    @Override
    public void onStickerViewGroupActionDown() {
        // Touching the sticker area closes any open content list so it doesn't cover the photo.
        hideStickerContentRecycleView();
    }

    @Override
    public void canUndoNotify(boolean canUndo) {

        View button = findViewById(R.id.photoProcessing_previousImageButton);

        // Reached through ActionChangeListener. Full opacity with a click listener means usable;
        // 0.3 alpha with no listener means disabled, the same pair the sticker and paint openers
        // set.
        button.setAlpha(canUndo ? 1.0f : 0.3f);
        button.setOnClickListener(canUndo ? this : null);
    }

    @Override
    public void canRedoNotify(boolean canRedo) {

        View button = findViewById(R.id.photoProcessing_nextImageButton);


        button.setAlpha(canRedo ? 1.0f : 0.3f);
        // Same on/off pattern as canUndoNotify, applied to the redo button.
        button.setOnClickListener(canRedo ? this : null);
    }

    /**
     * Sends the toolbar navigation tap through onBackPressed, so it follows the same per-editor
     * back handling as the hardware key.
     */
    class NavigationOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    }

    class ToolbarMenuActionHandler {
        private Toolbar toolbar;

        public ToolbarMenuActionHandler(Toolbar toolbar) {
            this.toolbar = toolbar;
        }

        public void changeActionMenu() {
            // inflateMenu adds items to the existing menu, so clearing first stops the two menus
            // from stacking.
            toolbar.getMenu().clear();
            toolbar.inflateMenu(isActionTypeNone() ? R.menu.menu_photo_processing : R.menu.menu_photo_processing_action);
        }

        public boolean isActionTypeNone() {
            // The main menu, holding the done item, shows only when no editor is open; otherwise
            // the action menu with the OK item shows.
            return photoProcessingView.getEditorType().equals(PhotoProcessingView.EditorType.NONE);
        }
    }

    /* 편집화면 종료 여부를 묻는 다이얼로그를 노출 */
    private void showExitDialog() {
        // The dialog builder is given a themed context so it uses the light AppCompat alert style.
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AlertDialog_AppCompat_Light);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctw)
                .setCancelable(true)
                .setMessage("Would you like to exit photo editor?")
                .setTitle("Exit")
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Ends the activity without setResult, so nothing is saved.
                                finish();
                            }
                        })
                .setNegativeButton("No",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

        alertDialog.show();
    }


    /**
     * 편집 모드에 따른 뒤로가기 처리
     * 필터, 스티커, 페인트에 따른 처리는 다를 수 있음.
     */
    @Override
    public void onBackPressed() {

        // The action depends on the editor type the view reports at the time back is pressed.
        switch (photoProcessingView.getEditorType()) {
            case NONE:   // 편집화면 종료여부를 묻는 다이얼로그 노출

                showExitDialog();

                break;
            case FILTER:   // 편집화면 종료여부를 묻는 다이얼로그 노출
                // In filter mode back shows the exit dialog, the same as with no editor open,
                // without cancelling the filter preview.
                showExitDialog();


                break;

            case STICKER:
                // Sticker and paint cancel their editor and go back to the main menu without
                // asking.
                onActionStickerNavigationClicked();
                break;
            case PAINT:
                onActionPaintNavigationClicked();
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // The group id is checked before the checked child is mapped to one of the four paint
        // sizes.
        if (group.getId() == R.id.photoProcessing_bottomPaintSizeRadioGroup) {
            if (checkedId == R.id.photoProcessing_bottomPaintTinySizeButton) {
                onPaintTinySizeButtonClicked();
            } else if (checkedId == R.id.photoProcessing_bottomPaintSmallSizeButton) {
                onPaintSmallSizeButtonClicked();
            } else if (checkedId == R.id.photoProcessing_bottomPaintMediumSizeButton) {
                onPaintMediumSizeButtonClicked();
            } else if (checkedId == R.id.photoProcessing_bottomPaintLargeSizeButton) {
                onPaintLargeSizeButtonClicked();
            }
        }
    }

    /**
     * SaveBitmapTask 실행 완료후 이벤트 발생
     */
    @Override
    public void onSaveBitmapFinished(Uri uri) {
        if (isDebug == true) {
            // This uri is the saved file's Uri passed in by the task; it shadows the field holding
            // the source image.
            Log.d(TAG, "onPictureSaved uri " + uri.toString());
        }

        // 사진 편집이 완료된 후 저장된 파일 uri를 호출한 곳으로 전달
        setResult(RESULT_OK, new Intent().setData(uri));
        finish();

    }
}
