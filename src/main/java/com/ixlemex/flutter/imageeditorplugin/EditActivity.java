/*
 * Runs an editor over a list of image files, showing one at a time in a CropImageView so the user
 * can crop, rotate, apply filters, delete or save it, and then returns the resulting list to the
 * caller. A caller starts it with runForResult, tests the result with canHandleResultCallback and
 * reads the list back with getData. Each image loads from its file path, and the FiltersController
 * is then set up with the original bitmap. Saving runs in a background task that writes the
 * rotated bitmap over the file and makes a new thumbnail, replaces the list entry, and then loads
 * the next image or finishes with RESULT_OK. The list, the edited flag and the current position
 * are shared by all these steps and kept across recreation; closing without saving deletes the
 * files of images flagged unsaved.
 */
package com.ixlemex.flutter.imageeditorplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.LoadCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EditActivity extends AppCompatActivity {
    /**
     * Key for the image list, used in the launch Intent, the result Intent and saved state alike.
     */
    private static final String KEY_IMAGES = "images";
    private static final String KEY_EDITED = "edited";
    private static final String KEY_CURRENT_INDEX = "current_index";

    /**
     * Values for setUiMode; picking the mode already active returns to MODE_IDLE.
     */
    private static final int MODE_IDLE = 0;
    private static final int MODE_CROP = 1;
    private static final int MODE_FILTERS = 2;
    /**
     * Shared by runForResult and canHandleResultCallback so the caller can pick out this
     * activity's result.
     */
    private static final int REQUEST_CODE = 2002;

    /**
     * Images in display order; saved copies replace entries, deletes remove them, and the list
     * goes back to the caller under KEY_IMAGES.
     */
    private ArrayList<ImageModel> mImages;
    /**
     * Set by crop, rotate and filter edits; together with the first image's unsaved flag it
     * enables Done and triggers the exit warning.
     */
    private boolean mEdited;
    private int mMode = MODE_IDLE;
    private Toolbar mToolbar;
    private CropImageView mCropView;
    private FiltersController mFiltersController;
    private ProgressDialog mProgressDialog;
    private ImageButton mCropModeButton;
    private ImageButton mFiltersModeButton;
    private int mAccentColor;
    /**
     * Position of the shown image; updateCurrentImage sets it and a successful save advances it by
     * one.
     */
    private int mCurrentImageIndex;
    private ProgressBar mProgressBar;

    /**
     * Метод который следует использовать для запуска Активити
     *
     * @param images   массив изображений, которые требуется обработать
     */
    public static void runForResult(Activity activity, List<ImageModel> images) {
        Intent intent = new Intent(activity, EditActivity.class);
        // The extra takes an ArrayList, so any List passed in is copied into one.
        intent.putParcelableArrayListExtra(KEY_IMAGES, new ArrayList<>(images));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Given requestCode of the result callback, determines if the activity's
     * result callback should be processed by this instance
     */
    public static boolean canHandleResultCallback(int requestCode, int resultCode, Intent data) {
        // Only the request code decides; result code and data are not examined, so a cancelled run
        // also returns true.
        return requestCode == REQUEST_CODE;
    }

    /**
     * Метод для получения данных об обработанных изображения в Intent, полученный
     * из OnActivityResult
     *
     * @return обработанные изображения
     */
    public static List<ImageModel> getData(Intent intent) {
        // The same key serves both the launch Intent and the result Intent.
        return intent.getParcelableArrayListExtra(KEY_IMAGES);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Так как результат нашей операции не ясен до момента завершения Активити,
        // то примечаем, что результа операция отменена, но в случае успешного
        // завершения, результа операция внезапно изменится
        setResult(Activity.RESULT_CANCELED);

        setContentView(R.layout.activity_edit);
        // On first launch the caller's list is read. After recreation the saved list and edited
        // flag and position are used, so edits survive a configuration change.
        if (savedInstanceState == null) {
            // A new ArrayList is built from the Intent's list, so removals and replacements act on
            // this copy.
            mImages = new ArrayList<>(getData(getIntent()));
        } else {
            mImages = savedInstanceState.getParcelableArrayList(KEY_IMAGES);
            mEdited = savedInstanceState.getBoolean(KEY_EDITED);
            mCurrentImageIndex = savedInstanceState.getInt(KEY_CURRENT_INDEX);
        }
        mToolbar = findViewById(R.id.toolbar);
        // setUiMode later switches which of edit_done and crop_done is visible.
        mToolbar.inflateMenu(R.menu.edit);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Done saves the current image, at once if it already has a name, otherwise after
                // asking for one.
                if (item.getItemId() == R.id.edit_done) {
                    showSaveDialog();
                } else if (item.getItemId() == R.id.crop_done) {
                    setEdited();
                    Bitmap croppedBitmap = mCropView.getCroppedBitmap();
                    mFiltersController.cropOriginalBitmap();
                    mCropView.setImageBitmap(croppedBitmap);
                    setUiMode(MODE_IDLE);
                }
                return true;
            }
        });
        // Runs after the menu is inflated so edit_done can be found; it starts enabled only if
        // checkIsEdited holds, e.g. after recreation with a saved edited flag of true.
        updateSaveButton();
        mToolbar.setNavigationIcon(R.drawable.ic_close);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close icon and the back button both go through the same warning.
                showSaveWarningDialog();
            }
        });
        mProgressBar = findViewById(R.id.progress_bar);
        mCropView = findViewById(R.id.crop_view);

        findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteCurrentImage();
            }
        });
        mCropModeButton = findViewById(R.id.btn_crop);
        mCropModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the same mode button a second time turns the mode off, see setUiMode.
                setUiMode(MODE_CROP);
            }
        });

        mFiltersModeButton = findViewById(R.id.btn_filters);
        mFiltersModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setUiMode(MODE_FILTERS);
            }
        });
        findViewById(R.id.btn_rotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap turns the view a further minus 90 degrees; the accumulated angle is
                // read back when saving.
                setEdited();
                mCropView.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D);
            }
        });
        View filtersContainer = findViewById(R.id.filters_container);
        // The controller works on the crop view and the filters container; its onEdited callback
        // marks the image edited, as crop and rotate do.
        mFiltersController = new FiltersController(mCropView, filtersContainer);
        mFiltersController.setOnEditedListener(new FiltersController.OnEditedListener() {
            @Override
            public void onEdited() {
                setEdited();
            }
        });

        // Accent colour used to tint the button of the active mode.
        mAccentColor = ThemeUtils.getThemeColor(this, R.attr.colorAccent);
        // Starts with the first image (or the one shown before recreation); an empty list loads
        // nothing.
        updateCurrentImage(mCurrentImageIndex);

    }

    private void setEdited() {
        // Never reset while the activity lives, so Done stays enabled after the first edit.
        mEdited = true;
        updateSaveButton();
    }

    private void updateSaveButton() {
        MenuItem menuItem = mToolbar.getMenu().findItem(R.id.edit_done);
        // findItem gives null when the menu lacks the item, so the check avoids a crash.
        if (menuItem != null) menuItem.setEnabled(checkIsEdited());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mMode is not stored, so a recreated activity always starts in MODE_IDLE.
        outState.putParcelableArrayList(KEY_IMAGES, mImages);
        outState.putBoolean(KEY_EDITED, mEdited);
        outState.putInt(KEY_CURRENT_INDEX, mCurrentImageIndex);
    }

    @Override
    public void onBackPressed() {
        // Back never closes directly; it goes through the same check as the close icon.
        showSaveWarningDialog();
    }

    /**
     * Базовая инициализация и изменения UI
     */
    private void setUiMode(int mode) {
        // Choosing the active mode toggles it off: in MODE_CROP, setUiMode(MODE_CROP) becomes
        // MODE_IDLE. A value matching no branch changes nothing.
        if (mMode == mode) mode = MODE_IDLE;
        if (mode == MODE_CROP) {
            ColorStateList tint = ColorStateList.valueOf(mAccentColor);
            mCropModeButton.setImageTintList(tint);
            mFiltersModeButton.setImageTintList(null);
            mCropView.setCropEnabled(true);
            // In crop mode crop_done replaces edit_done, so saving is not offered while a crop is
            // pending.
            setMenuItemVisibleSafe(R.id.crop_done, true);
            setMenuItemVisibleSafe(R.id.edit_done, false);

            // Crop and filters panels exclude each other: entering one disables or hides the
            // other.
            mFiltersController.setVisibility(View.GONE);
            mMode = mode;
        } else if (mode == MODE_FILTERS) {
            ColorStateList tint = ColorStateList.valueOf(mAccentColor);
            mCropModeButton.setImageTintList(null);
            mFiltersModeButton.setImageTintList(tint);
            mCropView.setCropEnabled(false);
            setMenuItemVisibleSafe(R.id.crop_done, false);
            setMenuItemVisibleSafe(R.id.edit_done, true);
            mFiltersController.setVisibility(View.VISIBLE);
            mMode = mode;
        } else if (mode == MODE_IDLE) {
            mCropModeButton.setImageTintList(null);
            mFiltersModeButton.setImageTintList(null);
            mCropView.setCropEnabled(false);
            setMenuItemVisibleSafe(R.id.crop_done, false);
            setMenuItemVisibleSafe(R.id.edit_done, true);
            mFiltersController.setVisibility(View.GONE);
            mMode = mode;
        }
    }

    private void setMenuItemVisibleSafe(int id, boolean visible) {
        MenuItem menuItem = mToolbar.getMenu().findItem(id);
        if (menuItem != null) menuItem.setVisible(visible);
    }

    private void deleteCurrentImage() {
        // Only asks; the image and its files go only when the user picks yes, in
        // DeleteImageClickListener.
        new AlertDialog.Builder(this)
                .setMessage(R.string.IMAGES_DELETE_DIALOG_TITLE)
                .setPositiveButton(R.string.GENERAL_YES, new DeleteImageClickListener())
                .setNegativeButton(R.string.GENERAL_NO, null)
                .show();
    }

    /**
     * Метод для перехода к редактированию другого изображения с текущего
     * Изменения, внесенные с текущим изображением, будут сохранены в список до выхода
     * или сохранения в файл. В случае закрытия Активити без сохранения, все изображения,
     * которые находятся в состоянии unsaved будут удалены с диска.
     *
     * @param index позиция изображения в списке  изображений {@link EditActivity#mImages}
     */
    private void updateCurrentImage(int index) {
        // An out-of-range index, including any index on an empty list, returns without touching
        // the view or the position.
        if (index < 0 || index >= mImages.size()) {
            return;
        }
        mCurrentImageIndex = index;
        // The spinner shows and the image is hidden until mShowCropView runs. If loading fails,
        // that state stays.
        mProgressBar.setVisibility(View.VISIBLE);
        mCropView.setVisibility(View.INVISIBLE);
        final ImageModel imageModel = mImages.get(index);
        mCropView.loadAsync(Uri.fromFile(new File(imageModel.getPath())), new LoadCallback() {
            @Override
            public void onSuccess() {
                // Passes mShowCropView to be run once the controller is set up, which swaps the
                // spinner for the image.
                mFiltersController.setupWithOriginalBitmap(imageModel.isUnsaved(), mShowCropView);
            }

            @Override
            public void onError(Throwable e) {
                // On failure the stack trace is printed and nothing else happens.
                e.printStackTrace();
            }
        });
        // The title counts from one: index 1 of 3 images shows 2/3, and a single image gets no
        // title. Locale.ENGLISH keeps Western digits.
        if (mImages.size() > 1) mToolbar.setTitle(String.format(Locale.ENGLISH, "%d/%d", index + 1, mImages.size()));
        else mToolbar.setTitle("");
    }


    /**
     * Shared by every load; it only swaps spinner and crop view visibility.
     */
    private Runnable mShowCropView = new Runnable() {
        @Override
        public void run() {
            mProgressBar.setVisibility(View.GONE);
            mCropView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Отображение диалога сохранения изображения
     */
    private void showSaveDialog() {
        // An image that already has a non-empty name is saved under it with no prompt; a null or
        // empty name opens the name dialog.
        ImageModel currentImage = mImages.get(mCurrentImageIndex);
        String originalName = currentImage.getName();
        if (originalName != null && !originalName.isEmpty()) {
            runSaveImageTask(originalName);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.IMAGE_EDIT_IMAGE_NAME_DIALOG_TITLE)
                    .setView(R.layout.dialog_image_name)
                    .setPositiveButton(R.string.GENERAL_OK, new SaveImageClickListener())
                    .setNegativeButton(R.string.GENERAL_CANCEL, null)
                    .show();
        }
    }

    /**
     * Отображение диалога предупреждения
     */
    private void showSaveWarningDialog() {
        // With edits pending the user must confirm; otherwise the activity closes at once.
        if (checkIsEdited()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.IMAGE_EDIT_EXIT_CONFIRMATION)
                    .setPositiveButton(R.string.GENERAL_OK, new ExitClickListener())
                    .setNegativeButton(R.string.GENERAL_CANCEL, null)
                    .show();
        } else {
            finishWithoutSave();
        }
    }

    private boolean checkIsEdited() {
        // A first image flagged unsaved counts as edited even with no changes made here, so the
        // exit warning shows and Done is enabled. An empty list has no first image.
        return mEdited || (!mImages.isEmpty() && mImages.get(0).isUnsaved());
    }

    /**
     * Завершить активити без сохранения файлов
     */
    private void finishWithoutSave() {
        // finish() only schedules closing, so the loop still runs; files and thumbnails of images
        // flagged unsaved are deleted, and the others stay on disk.
        finish();
        for (int i = 0; i < mImages.size(); i++) {
            ImageModel image = mImages.get(i);
            if (image.isUnsaved()) {
                //delete
                FileUtils.deleteFile(image.getPath());
                FileUtils.deleteFile(image.getThumbnailPath());
            }
        }
    }

    /**
     * Завершить операцию с результатом {@link Activity#RESULT_OK}
     */
    private void setResultAndFinish() {
        Intent intent = new Intent();
        // The whole current list is returned, including images not saved in this run.
        intent.putExtra(KEY_IMAGES, mImages);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Начать сохранение изображения в AsyncTask
     */
    @SuppressLint("StaticFieldLeak")
    private void runSaveImageTask(String imageName) {
        // With no bitmap loaded, nothing is saved and no feedback is shown.
        Bitmap bitmap = mCropView.getImageBitmap();
        if (bitmap != null) {
            ImageModel currentImage = mImages.get(mCurrentImageIndex);
            ensureProgressDialog().show();
            // Bitmap, model, name and angle are captured now and handed to the task, which reads
            // no views.
            final float rotationAngle = mCropView.getRotationAngle();
            new SaveAsyncTask(getApplicationContext(), bitmap, currentImage, imageName, rotationAngle) {
                @Override
                protected void onPostExecute(ImageModel imageModel) {
                    super.onPostExecute(imageModel);
                    ensureProgressDialog().dismiss();
                    // A null model means writing failed; the dialog is dismissed and the same
                    // image stays shown.
                    if (imageModel != null) {
                        mImages.set(mCurrentImageIndex, imageModel);
                        // Compares the old index and then advances it: with 3 images at index 1, 1
                        // < 2 so index 2 loads; at index 2 the index becomes 3 and the activity
                        // finishes with RESULT_OK.
                        if (mCurrentImageIndex++ < mImages.size() - 1) {
                            updateCurrentImage(mCurrentImageIndex);
                        } else {
                            setResultAndFinish();
                        }
                    }
                }
            }.execute();
        }
    }

    private ProgressDialog ensureProgressDialog() {
        // Built once on first use and not cancelable, so the user waits for the save to end.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.GENERAL_WAIT));
            mProgressDialog.setCancelable(false);
        }
        return mProgressDialog;
    }

    @SuppressLint("StaticFieldLeak")
    private static class SaveAsyncTask extends AsyncTask<Void, Void, ImageModel> {
        private Context mApplicationContext;
        private Bitmap mBitmap;
        private ImageModel mImage;
        private String mNewName;
        private float mRotationAngle;

        SaveAsyncTask(Context applicationContext, Bitmap bitmap, ImageModel image, String newName, float rotationAngle) {
            mApplicationContext = applicationContext;
            mBitmap = bitmap;
            mImage = image;
            mNewName = newName;
            mRotationAngle = rotationAngle;
        }

        @Override
        protected ImageModel doInBackground(Void... params) {
            Matrix rotateMatrix = new Matrix();
            // Rotates about the centre by the view's total angle; createBitmap sizes the result to
            // the rotated bounds, e.g. 400x300 at minus 90 becomes 300x400.
            rotateMatrix.setRotate(mRotationAngle, mBitmap.getWidth() / 2, mBitmap.getHeight() / 2);
            // Повернем битмап
            Bitmap bitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), rotateMatrix, true);
            FileOutputStream fos = null;
            FileOutputStream fosMini = null;
            Bitmap bitmapMini = null;
            ImageModel imageModel = null;
            // Непосредственно замена файлов и задание очередного ImageModel
            FileUtils.deleteFile(mImage.getThumbnailPath());
            File imageFile = new File(mImage.getPath());
            File thumbnailFile = FileUtils.getNewThumbnailFile(mApplicationContext);
            try {
                // The image is written back over the same path it was loaded from.
                fos = new FileOutputStream(imageFile);
                fosMini = new FileOutputStream(thumbnailFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                // ThumbnailUtils crops and scales the rotated image to exactly 300x500.
                bitmapMini = ThumbnailUtils.extractThumbnail(bitmap, 300, 500);
                bitmapMini.compress(Bitmap.CompressFormat.JPEG, 100, fosMini);
                // The new model keeps the id, points at the new thumbnail and carries the chosen
                // name; it stays null if either file cannot be opened.
                imageModel = new ImageModel(mImage.getId(), imageFile.toString(), thumbnailFile.toString(), mNewName);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // Streams are closed and both derived bitmaps recycled whatever happened; close
                // errors are ignored.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                }
                if (fosMini != null) {
                    try {
                        fosMini.close();
                    } catch (IOException ignored) {
                    }
                }
                if (bitmapMini != null) bitmapMini.recycle();
                if (bitmap != null) bitmap.recycle();
            }
            return imageModel;
        }
    }

    private class ExitClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            finishWithoutSave();
        }
    }

    private class DeleteImageClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Removes by index, and the files are deleted whether or not the image was flagged
            // unsaved.
            ImageModel removed = mImages.remove(mCurrentImageIndex);
            if (removed != null) {
                // В случае удаления, файл на диске нам не нужен uninitialized или не uninitialized
                FileUtils.deleteFile(removed.getPath());
                FileUtils.deleteFile(removed.getThumbnailPath());
            }
            // After removal the same index holds the next image. If the last one was removed, e.g.
            // index 2 of 3, the index now equals the size 2 and the activity finishes with the
            // rest; an emptied list also finishes.
            if (mImages.size() == 0 || mCurrentImageIndex == mImages.size()) {
                setResultAndFinish();
            } else {
                updateCurrentImage(mCurrentImageIndex);
            }
        }
    }

    private class SaveImageClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Reads the name from the dialog's own layout; surrounding spaces are trimmed, and an
            // empty name is still passed on.
            EditText imageNameEdt = ((Dialog) dialogInterface).findViewById(R.id.edt_image_name);
            String imageName = imageNameEdt.getText().toString().trim();
            runSaveImageTask(imageName);
        }
    }
}
