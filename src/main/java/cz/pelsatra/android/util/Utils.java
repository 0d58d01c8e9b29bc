/*
 * Static helpers shared across the Android app, grouped by task: ID and tag generation, app
 * version lookup, image-loader defaults and placeholder choice, recursive view enabling, profile
 * photo file paths and the camera/gallery chooser, fragment owner lookup, date and time rendering,
 * async and loader helpers, keyboard and clipboard handling, and stats logging. All members are
 * static; the only shared mutable state is the two ID counters and the GC call counter. The three
 * photo-file getters all go through getMyProfileImageDir, so they share its directory and its null
 * result. logError assembles key/value arguments for logEvent, which pairs them through
 * buildEventParams and swallows failures, and renderStackTrace supplies the exception text.
 */
package cz.pelsatra.android.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import cz.pelsatra.android.App;
import cz.pelsatra.android.backend.Backend;
import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.domain.Sex;
import cz.pelsatra.android.domain.UserProfile;
import cz.pelsatra.android.ui.DialogManager;
import cz.obrirel.lide.R;
import cz.obrirel.stats.ActionEvent;
import cz.obrirel.stats.SznEvent;
import cz.obrirel.stats.SznStats;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class Utils
{
    private static final String LOG_TAG = App.LOG_TAG_PREFIX + Utils.class.getSimpleName();

    /**
     * Counter behind generateId and generateTag; it is incremented before use, so the first ID is
     * 1. It is separate from sNextGeneratedId, so IDs from the two generators can coincide.
     */
    private static int nextUniqueId = 0;

    /**
     * Generates unique ID.
     * <p/>
     * THREAD NOTE: this method is NOT thread safe. Use {@link #generateViewId()} is you need thread safe ID generation.
     *
     * @return new ID.
     */
    public static int generateId()
    {
        nextUniqueId++;
        return nextUniqueId;
    }

    /**
     * Generates unique tag (string) to use in dialogs, fragments etc.
     *
     * @return new tag.
     */
    public static String generateTag()
    {
        // Decimal form of the next generateId value, e.g. "7" after six earlier calls to
        // generateId or generateTag.
        return String.valueOf(generateId());
    }

    /**
     * Next value generateViewId hands out; it starts at 1 and stays within 1..0x00FFFFFF.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Generate a value suitable for use in {@link View#setId(int)}. This value will
     * not collide with IDs generated at build time by aapt for R.id.
     *
     * @return a generated ID value.
     */
    public static int generateViewId()
    {
        for (; ; )
        {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF)
            {
                newValue = 1; // Roll over to 1, not 0.
            }
            // compareAndSet fails if another thread moved the counter after get(), so the loop
            // retries with the fresh value. The value read is returned, so the first call yields
            // 1, and a call that reads 0x00FFFFFF returns it and leaves 1 for the next call.
            if (sNextGeneratedId.compareAndSet(result, newValue))
            {
                return result;
            }
        }
    }

    public static Object getParentOfFragment(Fragment fragment)
    {
        // A nested fragment reports its parent fragment; a top-level one reports its activity,
        // which is null while the fragment is not attached.
        return (fragment.getParentFragment() != null) ? fragment.getParentFragment() : fragment.getActivity();
    }

    @SuppressWarnings("unused")
    public static void startActivityForResultFromFragment(Fragment fragment, Intent intent, int requestCode)
    {
        final Fragment parent = fragment.getParentFragment();
        // Starting from the parent makes the parent fragment, not the nested one, receive
        // onActivityResult.
        if (parent != null)
        {
            parent.startActivityForResult(intent, requestCode);
        }
        else
        {
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    public static String getApplicationVersion()
    {
        final App application = App.get();
        final PackageManager packageManager = application.getPackageManager();
        // Stays null when the package lookup fails, so callers must accept a null version name.
        String version = null;
        try
        {
            assert packageManager != null;
            final PackageInfo packageInfo = packageManager.getPackageInfo(application.getPackageName(), 0);
            version = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            LogExt.i(LOG_TAG, "can't retrieve package info", e);
        }
        return version;
    }

    public static int getApplicationVersionCode()
    {
        final App application = App.get();
        final PackageManager packageManager = application.getPackageManager();
        // 0 is returned when the package lookup fails.
        int version = 0;
        try
        {
            assert packageManager != null;
            final PackageInfo packageInfo = packageManager.getPackageInfo(application.getPackageName(), 0);
            version = packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            LogExt.i(LOG_TAG, "can't retrieve package info", e);
        }
        return version;
    }

    public static DisplayImageOptions.Builder getDefaultDisplayImageOptionsBuilder()
    {
        return getDefaultDisplayImageOptionsBuilder(null);
    }

    public static DisplayImageOptions.Builder getDefaultDisplayImageOptionsBuilder(UserProfile userProfile)
    {
        final int imageRes;

        // Without a profile the generic placeholder is used; with one, getEmptyPhotoId chooses by
        // sex and also covers a null sex.
        if (userProfile == null)
        {
            imageRes = R.drawable.no_photo;
        }
        else
        {
            imageRes = getEmptyPhotoId(userProfile.getSex());
        }

        // One placeholder serves for an empty URI, a failed load and loading in progress. The
        // builder is returned unbuilt so callers can add options before build().
        return new DisplayImageOptions.Builder().showImageForEmptyUri(imageRes).showImageOnFail(imageRes).showImageOnLoading(imageRes).imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory(true).cacheOnDisc(true);
    }

    public static String getDeviceInfo()
    {
        return "Android API: " + Build.VERSION.SDK_INT + " / " + Build.VERSION.RELEASE + "; Manufacturer: " + Build.MANUFACTURER + "; Model: " + Build.MODEL + "; CPU ABI: " + Build.CPU_ABI + "; Serial: " + Build.SERIAL;
    }

    public static int getEmptyPhotoId(Sex sex)
    {
        final int imageRes;
        if (sex == null)
        {
            imageRes = R.drawable.no_photo;
        }
        else if (sex.getId() == Sex.Id.WOMAN || sex.getId() == Sex.Id.LESBIAN)
        {
            // WOMAN and LESBIAN get the woman placeholder; every other non-null sex gets the man
            // placeholder.
            imageRes = R.drawable.no_photo_woman;
        }
        else
        {
            imageRes = R.drawable.no_photo_man;
        }
        return imageRes;
    }

    public static void disableViews(ViewGroup container)
    {
        final int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            final View child = container.getChildAt(i);
            // Only leaf views are disabled; ViewGroups are descended into but keep their own
            // enabled flag.
            if (child instanceof ViewGroup)
            {
                disableViews((ViewGroup) child);
            }
            else if (child != null)
            {
                // Saving the prior flag in the tag lets enableViews restore views that were
                // already disabled. Calls must pair: a second disableViews before enableViews
                // would save false, and the view would stay disabled afterwards.
                child.setTag(R.id.tag_enable_state, child.isEnabled());
                child.setEnabled(false);
            }
        }
    }

    public static void enableViews(ViewGroup container)
    {
        final int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            final View child = container.getChildAt(i);
            if (child instanceof ViewGroup)
            {
                enableViews((ViewGroup) child);
            }
            else if (child != null)
            {
                final Object prevState = child.getTag(R.id.tag_enable_state);
                // Views without a saved Boolean, never disabled here or already restored, are left
                // as they are, so repeating enableViews changes nothing.
                if (prevState instanceof Boolean)
                {
                    child.setEnabled((Boolean) prevState);
                    child.setTag(R.id.tag_enable_state, null);
                }
            }
        }
    }

    public static boolean hasSdCard()
    {
        // Only a read-write mount counts; a read-only mount or a missing card returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns Pictures/cz.pelsatra/myProfile on external storage, or null. An error dialog is shown
     * only when that subdirectory cannot be created, not when storage is missing or Pictures
     * itself fails.
     */
    private static File getMyProfileImageDir(Context context)
    {
        final File photoDir;
        if (!hasSdCard())
        {
            photoDir = null;
        }
        else
        {
            final File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // mkdir suffices because the parent of Pictures is the storage root; if it fails, null
            // is returned without a dialog.
            if (!picturesDir.exists() && !picturesDir.mkdir())
            {
                photoDir = null;
            }
            else
            {
                photoDir = new File(picturesDir, "cz.pelsatra" + File.separator + "myProfile");
                // mkdirs creates the cz.pelsatra level as well as myProfile.
                if (!photoDir.exists() && !photoDir.mkdirs())
                {
                    DialogManager.instance().showError(context, context.getString(R.string.err_dir_creation, photoDir));
                    return null;
                }
            }
        }
        return photoDir;
    }


    public static File getMyProfileCameraFile(Context context)
    {
        final File photoDir = getMyProfileImageDir(context);
        // The file name is fixed, so every call returns the same path and a new capture replaces
        // the previous file; null when the directory is unavailable.
        return (photoDir == null) ? null : new File(photoDir, "profile_camera.jpg");
    }

    public static File getNewPhotoFile(Context context)
    {
        final File photoDir = getMyProfileImageDir(context);
        // Same directory as the other photo files under its own fixed name; null when storage or
        // the directory is unavailable.
        return (photoDir == null) ? null : new File(photoDir, "new_photo.jpg");
    }

    public static File getMyProfileNewPhotoFile(Context context)
    {
        final File photoDir = getMyProfileImageDir(context);
        // Fixed profile photo path in the shared directory; null under the same conditions as its
        // siblings.
        return (photoDir == null) ? null : new File(photoDir, "profile_photo.jpg");
    }

    public static Intent getCameraOrGalleryImageChooserIntent(Context context, String chooseTitle, File cameraImageFile)
    {
        List<Intent> cameraIntents = new ArrayList<Intent>();
        // With no target file, only the gallery picker is offered.
        if (cameraImageFile != null)
        {
            final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            final PackageManager packageManager = Preconditions.checkNotNull(context.getPackageManager(), "no package manager for context %s", context);
            // One explicit intent per installed camera activity, each told through EXTRA_OUTPUT to
            // write its image to cameraImageFile.
            final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);

            for (ResolveInfo res : listCam)
            {
                if (res.activityInfo == null)
                {
                    LogExt.w(LOG_TAG, "no activity info set for " + res);
                    continue; // no activity info - should not occur
                }
                final String packageName = res.activityInfo.packageName;
                final Intent intent = new Intent(captureIntent);
                // Pinning the exact activity makes each chooser entry launch that app directly.
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(packageName);
                intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraImageFile));
                cameraIntents.add(intent);
            }
        }

        // Filesystem.
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        // Any image type through ACTION_GET_CONTENT; this is the chooser's base intent.
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, chooseTitle);

        if (!cameraIntents.isEmpty())
        {
            // Add the camera options.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
        }

        return chooserIntent;
    }

    /**
     * Finds first fragment (during going up the hierarchy) or activity that implements given interface.
     *
     * @return given activity or fragment..
     */
    @SuppressWarnings("unchecked")
    public static <T> T findFragmentOwner(Class<T> requiredInterfaceClass, Fragment fragment)
    {
        // Ancestors are walked nearest first, so an inner parent fragment that implements the
        // interface wins over outer ones and over the activity.
        Object parent = fragment.getParentFragment();

        while (parent != null)
        {
            // Equivalent to an instanceof test against the required type.
            if (requiredInterfaceClass.isAssignableFrom(parent.getClass()))
            {
                return (T) parent;
            }
            parent = ((Fragment) parent).getParentFragment();
        }
        // Activity
        parent = fragment.getActivity();
        if (parent != null && requiredInterfaceClass.isAssignableFrom(parent.getClass()))
        {
            return (T) parent;
        }

        // Never returns null: with no match, including a detached fragment whose activity is null,
        // it throws.
        throw new IllegalStateException("some parent fragment or activity owning " + fragment + " must implement " + requiredInterfaceClass.getName() + " interface");
    }

    /**
     * Empties entire back stack.
     *
     * @param fragmentManager manager to remove back stack record from.
     */
    public static void clearBackStack(FragmentManager fragmentManager)
    {
        // popBackStackImmediate pops one entry synchronously and returns false once the stack is
        // empty, which ends the loop.
        while (fragmentManager.popBackStackImmediate())
        {
            if (LogExt.isDebug())
            {
                LogExt.d(LOG_TAG, "removing fragment from back stack of " + fragmentManager);
            }
        }
    }

    public static String renderDate(Context context, Date date)
    {
        // A new formatter is made on each call because SimpleDateFormat keeps mutable state. Day 5
        // of month 3 renders as "5.3." followed by the four-digit year, with no leading zeros.
        final SimpleDateFormat df = new SimpleDateFormat("d.M.yyyy");
        return df.format(date);
    }

    public static String renderDateTimeFriendly(Context context, Date date)
    {
        return renderDateTimeFriendly(date, false);
    }

    public static String renderDateTimeFriendly(Date date, boolean hideToday)
    {
        // With hideToday set, a date on the current day shows only the time, e.g. "9:05".
        // Otherwise the friendly day label and the time are joined by a space.
        if (hideToday && DateUtils.isToday(date))
        {
            return renderTime(App.get(), date);
        }
        else
        {
            return renderDateFriendly(App.get(), date) + " " + renderTime(App.get(), date);
        }
    }

    public static String renderDateFriendly(Context context, Date date)
    {
        // Both values pass through DateUtils.truncateToDay before equals, so the time of day does
        // not affect the match.
        final Date today = DateUtils.truncateToDay(new Date());
        final Date dateOnly = DateUtils.truncateToDay(date);

        // today shifted with DateUtils.addDays by -1, -2, 1 and 2 selects the yesterday,
        // day-before, tomorrow and day-after labels; the first match wins.
        if (today.equals(dateOnly))
        {
            return context.getString(R.string.date_today);
        }
        else if (DateUtils.addDays(today, -1).equals(dateOnly))
        {
            return context.getString(R.string.date_yesterday);
        }
        else if (DateUtils.addDays(today, -2).equals(dateOnly))
        {
            return context.getString(R.string.date_day_before_yesterday);
        }
        else if (DateUtils.addDays(today, 1).equals(dateOnly))
        {
            return context.getString(R.string.date_tomorrow);
        }
        else if (DateUtils.addDays(today, 2).equals(dateOnly))
        {
            return context.getString(R.string.date_day_after_tomorrow);
        }
        else
        {
            // Any other day is rendered as an absolute date by renderDate.
            return renderDate(context, dateOnly);
        }
    }

    public static String renderTime(Context context, Date date)
    {
        // 24-hour clock with no leading zero on the hour, e.g. 9:05 or 21:30.
        final SimpleDateFormat tf = new SimpleDateFormat("H:mm");
        return tf.format(date);
    }

    /**
     * Starts async task using {@link android.os.AsyncTask#THREAD_POOL_EXECUTOR} for Honeycomb and later, AsyncTask#execute() otherwise.
     *
     * @param asyncTask task to start.
     * @param params    execution params.
     */
    @TargetApi(11)
    public static <P> void startAsyncTask(AsyncTask<P, ?, ?> asyncTask, P... params)
    {
        // From API 11 plain execute() runs tasks one after another, so the pool executor lets
        // several tasks run concurrently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
        else
        {
            asyncTask.execute(params);
        }
    }

    public static boolean initStartedLoaderCallback(LoaderManager loaderManager, int loaderId, LoaderManager.LoaderCallbacks<?> callback)
    {
        final Loader<Object> loader = loaderManager.getLoader(loaderId);
        // Only a loader that exists and is started gets the callback. initLoader with an existing
        // id keeps that loader and its data and only swaps in the new callbacks.
        final boolean wasStarted = (loader != null && loader.isStarted());
        if (wasStarted)
        {
            loaderManager.initLoader(loaderId, null, callback);
        }
        // false tells the caller that no callback was attached and it must set up the loader
        // itself.
        return wasStarted;
    }

    public static String html2text(String html)
    {
        // Html.fromHtml drops the markup and decodes entities; null passes through as null.
        return html == null ? null : Html.fromHtml(html).toString();
    }

    public static void setPullToRefreshMode(Context context, PullToRefreshListView pullToRefresh, PullToRefreshBase.Mode mode, int subjectStringId)
    {
        pullToRefresh.setMode(mode);
        populatePullToRefreshLoadingLayout(context, pullToRefresh.getLoadingLayoutProxy(), subjectStringId);
    }

    public static void populatePullToRefreshLoadingLayout(Context context, ILoadingLayout loadingLayoutProxy, int subjectStringId)
    {
        // The leading space separates each label prefix from the subject. The refreshing label
        // carries no subject.
        final String subject = " " + context.getString(subjectStringId);
        loadingLayoutProxy.setPullLabel(context.getString(R.string.msg_more) + subject);
        loadingLayoutProxy.setReleaseLabel(context.getString(R.string.msg_more_release) + subject);
        loadingLayoutProxy.setRefreshingLabel(context.getString(R.string.loading));
    }

    public static String renderException(Exception ex, boolean includeStackTrace)
    {
        final String result;
        if (ex == null)
        {
            // A null exception renders as null.
            result = null;
        }
        else if (includeStackTrace)
        {
            final StringWriter stringWriter = new StringWriter();
            final PrintWriter writer = new PrintWriter(stringWriter);
            ex.printStackTrace(writer);
            writer.close();
            // The full printStackTrace text, including any "Caused by" sections. Without the flag
            // only toString() is used, which gives the class name and message.
            result = stringWriter.toString();
        }
        else
        {
            result = ex.toString();
        }
        return result;
    }

    public static boolean testImage(Context context, Uri imageUri)
    {
        boolean ok = true;
        try
        {
            final int[] imgWH = new int[2];
            ImageUtils.getImageDimensions(context.getContentResolver().openInputStream(imageUri), imgWH);
            // Images narrower or shorter than 50 px are rejected, so 49 by 800 fails while 50 by
            // 50 passes.
            if (imgWH[0] < 50 || imgWH[1] < 50)
            {
                DialogManager.instance().showError(context, context.getString(R.string.err_wrong_photo));
                ok = false;
            }
        }
        catch (Exception e)
        {
            // Any failure while opening or reading the stream counts as an unusable photo and
            // shows the same error.
            DialogManager.instance().showError(context, context.getString(R.string.err_wrong_photo));
            ok = false;
        }
        return ok;
    }

    public static boolean checkCameraHardware(Context context)
    {
        PackageManager packageManager = context.getPackageManager();

        // Without a package manager, no camera is assumed.
        if (packageManager == null)
        {
            return false;
        }
        else
        {
            return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        }
    }

    public static void releaseDrawable(ImageView imageView)
    {
        if (imageView == null || !(imageView.getDrawable() instanceof BitmapDrawable))
        {
            return;
        }

        BitmapDrawable previousBitmapDrawable = (BitmapDrawable) imageView.getDrawable();
        // Recycling frees the pixels at once, so the bitmap must not be shown or held anywhere
        // else. The drawable is then cleared so the view never draws a recycled bitmap.
        previousBitmapDrawable.getBitmap().recycle();

        imageView.setImageDrawable(null);
    }

    public static void hideKeyboard(Activity activity)
    {
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            final View currentFocus = activity.getCurrentFocus();
            // The focused view's window token is used, or a null token when nothing has focus.
            // HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED on screen.
            imm.hideSoftInputFromWindow(currentFocus == null ? null : currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void hideKeyboard(Activity activity, View view)
    {
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            // Same as the focus-based variant, but with the token of the view the caller passes.
            imm.hideSoftInputFromWindow(view == null ? null : view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Logs Seznam-stats event.
     *
     * @param eventName event name.
     * @param params    key+value pairs.
     */
    public static void logEvent(String eventName, String... params)
    {
        // Delegates with logDuration set to false.
        logEvent(eventName, false, params);
    }

    /**
     * Logs Seznam-stats event.
     *
     * @param eventName event name.
     * @param params    key+value pairs.
     */
    public static void logEvent(String eventName, boolean logDuration, String... params)
    {
        try
        {
            // A null array, unlike an empty vararg, logs the event with no parameters; an empty
            // array takes the other branch and adds none.
            if (params == null)
            {
                final ActionEvent event = SznEvent.createEvent(eventName);
                SznStats.logEvent(event);
            }
            else
            {
                final ActionEvent event = SznEvent.createEvent(eventName);
                // Arguments are read as key, value pairs; buildEventParams decides what happens
                // with an odd count.
                Map<String, String> p = buildEventParams(params);
                for (Map.Entry<String, String> pair : p.entrySet())
                {
                    event.addParam(pair.getKey(), pair.getValue());
                }
                SznStats.logEvent(event);
            }
        }
        catch (Exception e)
        {
            // Any failure while building or sending is only logged, so stats problems never reach
            // the caller as an Exception.
            LogExt.e(LOG_TAG, "logEvent failed", e);
        }
    }

    /**
     * Reports an error to seznam-stats.
     *
     * @param message error message.
     * @param ex      optional exception.
     */
    public static void logError(String message, Exception ex)
    {
        try
        {
            final Configuration configuration = Backend.configurationResource().getData();
            String userId = null;
            String userEmail = null;

            // configuration may not be loaded yet

            if (configuration != null && configuration.getUser() != null)
            {
                // User id and email are sent only when a configuration with a user is present;
                // otherwise both values stay null.
                userId = configuration.getUser().getId();
                userEmail = configuration.getUser().getEmail();
            }

            if (ex != null)
            {
                // The ten arguments form five key/value pairs; the exception message and the
                // renderStackTrace output go in as values.
                logEvent("zobrazeniChyby", "mesage", message, "exception", ex.getMessage(), "userId", userId, "userEmail", userEmail, "stackTrace", renderStackTrace(ex));
            }
            else
            {
                // Without an exception, the same keys are passed with null values for the
                // exception and the stack trace.
                logEvent("zobrazeniChyby", "mesage", message, "exception", null, "userId", userId, "userEmail", userEmail, "stackTrace", null);
            }
        }
        catch (Exception e2)
        {
            // Failures while reporting are only logged, so logError never throws an Exception.
            LogExt.e(LOG_TAG, "error reporting failed", e2);
        }
    }

    /**
     * Renders throwable into readable string to be send to reporting server or shown to user etc.
     *
     * @param ex throwable instance.
     * @return string representation of the throwable.
     */
    public static String renderStackTrace(Throwable ex)
    {
        final String stackTrace;
        if (ex != null)
        {
            final StringBuilder sb = new StringBuilder();

            // The loop runs at most five times: i starts at 5, and --i yields 4 down to 0.
            for (int i = 5; ex != null && --i >= 0; )
            {
                Writer result = new StringWriter();
                PrintWriter printWriter = new PrintWriter(result);
                // Each block is the full trace of the current throwable, which already prints its
                // causes, so later blocks repeat cause traces. For A caused by B, the result is
                // A's trace including B, then B's trace alone, each followed by a newline.
                ex.printStackTrace(printWriter);
                sb.append(result);
                // A throwable that is its own cause ends the loop at once.
                if (ex == ex.getCause())
                {
                    // avoid infinite loop
                    break;
                }
                ex = ex.getCause();
                sb.append('\n');
            }

            stackTrace = sb.toString();

        }
        else
        {
            stackTrace = null;
        }
        return stackTrace;
    }

    private static Map<String, String> buildEventParams(String[] params)
    {
        Map<String, String> paramsMap = new HashMap<String, String>();
        final int count = params.length;
        // Even indices are keys, and the next odd index holds the value. A trailing key without a
        // value is dropped, e.g. ("a", "1", "b") gives {a=1}. A repeated key keeps its last value,
        // and null values are kept.
        for (int keyIdx = 0; keyIdx < count; keyIdx += 2)
        {
            int valueIdx = keyIdx + 1;
            if (valueIdx < count)
            {
                paramsMap.put(params[keyIdx], params[valueIdx]);
            }
        }
        return paramsMap;
    }

    public static void createTextCopyContextMenu(final Context context, ContextMenu menu, final TextView textView)
    {
        menu.setHeaderTitle(R.string.message_context_menu_title);

        MenuItem menuItem = menu.add(0, 0, 0, context.getString(R.string.mnu_copy));
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                copyTextToClipboard(context, textView);
                // A single copy item with group, id and order 0; returning true marks the click as
                // handled.
                return true;
            }
        });
    }

    public static void copyTextToClipboard(Context context, TextView messageView)
    {
        final android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The TextView's current text is copied as a CharSequence through the text-based
        // ClipboardManager.
        clipboardManager.setText(messageView.getText());
    }

    /**
     * Counts releaseMemory calls; it starts at Long.MIN_VALUE so that the whole long range is used
     * before a reset.
     */
    private static AtomicLong releaseCounter = new AtomicLong(Long.MIN_VALUE);

    /**
     * Calls {@link java.lang.System#gc()} every N calls. Prior to Honeycomb each 5th call will trigger GC. After Honeycomb every 30th call will trigger GC.
     */
    public static void releaseMemory()
    {
        final long count = releaseCounter.incrementAndGet();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            // Java's % keeps the sign, so counts in the negative range still give 0 on every fifth
            // call.
            if (count % 5 == 0)
            {
                System.gc();
            }
        }
        else if (count % 30 == 0)
        {
            System.gc();
        }
        // Past this threshold the counter restarts at Long.MIN_VALUE, so incrementAndGet stays
        // away from the overflow boundary.
        if (count > 9223372036854714367L)
        {
            releaseCounter.set(Long.MIN_VALUE);
        }
    }
    /**
     * Candidate widths for chooseNearestValidPhotoWidth, scanned linearly; their order matters
     * only for ties, where the earlier entry wins.
     */
    private static int[] validPhotoWidths = new int[]{28, 36, 50, 54, 60, 65, 72, 75, 90, 98, 100, 107, 120, 130, 140, 143, 160, 169, 200, 208, 210, 214, 215, 230, 280, 286, 312, 320, 345, 350, 460, 416, 480, 500, 530, 560, 640, 795, 840, 1060, 1120};

    /**
     * Chooses nearest samplable photo size.
     *
     * @param width requested width.
     * @return nearest valid photo width.
     */
    public static int chooseNearestValidPhotoWidth(int width)
    {
        int bestWidth = validPhotoWidths[0];
        for (int w : validPhotoWidths)
        {
            // The strict less-than keeps the first of two equally close widths. For example, 52 is
            // 2 away from both 50 and 54 and yields 50; 55 yields 54; 1000 yields 1060.
            if (Math.abs(w - width) < Math.abs(bestWidth - width))
            {
                bestWidth = w;
            }
        }
        return bestWidth;
    }
}
