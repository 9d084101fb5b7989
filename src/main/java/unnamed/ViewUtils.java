/*
 * Static helpers shared by the app's screens, services and receivers. They build bitmaps (letter
 * avatars, clock icons, rounded or circular crops, tints), set view properties by id, where an id
 * of -1 means the passed view itself, read contact provider rows, and format timestamps as
 * relative labels or date patterns. Other methods start activities, broadcasts, alarms and popups,
 * and save or restore a SharedPreferences file as one serialized map inside a document tree. State
 * is shared through static fields: applyLocale sets csSkLocale and ruLocale, which getInitialAt
 * and createLetterAvatar read, and many methods read or change AppSettings statics.
 * handleListMessage dispatches Handler messages for list screens and reuses formatTimestamp and
 * setTextViewContent.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spannable;
import android.text.format.DateFormat;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.meltara.smartnotify.BackgroundService;
import com.meltara.smartnotify.CallRecord;
import com.meltara.smartnotify.PrefsActivity;
import com.meltara.smartnotify.R;
import com.meltara.smartnotify.SNBroadcastReceiver;
import com.meltara.smartnotify.SNNotificationService;
import com.meltara.smartnotify.SmartNotifyDateTimePicker;
import com.meltara.smartnotify.SmartNotifyMain;
import com.meltara.smartnotify.SmartNotifyNumberSettings;
import com.meltara.smartnotify.SmartNotifyPopup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.NPFog;

public abstract class ViewUtils {
    /**
     * True after applyLocale picks Czech or Slovak; getInitialAt then takes "CH" as one initial,
     * and createLetterAvatar draws multi-character initials smaller.
     */
    public static boolean csSkLocale;
    public static boolean ruLocale;
    /**
     * Outline width in pixels for the border cropBitmapRounded draws when a border colour is
     * given; it is 0 unless assigned.
     */
    public static float strokeWidth;
    public static final int[] callLogLabels = {R.string.history, R.string.incomingcallsb, R.string.outgoingcallsb, R.string.missedcallsb, R.string.pendingItems};
    /**
     * Second limits for formatTimestamp's relative labels: a difference up to thresholds[k] uses
     * the label and divisor at index k-1 (index 0 when k is 0), and past 3660 seconds no relative
     * label applies.
     */
    public static final int[] timeThresholds = {0, 60, 119, 3600, 3660};
    /**
     * Shorter limit list used for future times when the type is 20, so anything more than 3600
     * seconds ahead falls through to an absolute date.
     */
    public static final int[] agoThresholds = {0, 60, 119, 3600};
    public static final int[] timeLabelIds = {R.string.time0, R.string.time1, R.string.time2, R.string.time3};
    /**
     * Divisor per label index: indices 0 and 1 show the seconds as they are, index 2 divides by 60
     * for minutes and index 3 by 3600 for hours.
     */
    public static final float[] timeUnitDivisors = {1.0f, 1.0f, 60.0f, 3600.0f};
    /**
     * Label set formatTimestamp uses for future timestamps when format2 is 20 or 28; it is indexed
     * like timeLabelIds.
     */
    public static final int[] fullTimeLabelIds = {R.string.ftime0, R.string.ftime1, R.string.ftime2, R.string.ftime3};
    /**
     * Filled on first use by getEnglishLocale.
     */
    public static Locale cachedLocale = null;
    /**
     * Shared factory that replaceEmoticons uses to copy text into a mutable Spannable.
     */
    public static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();
    /**
     * Maps a Pattern of quoted emoticon text to an Integer drawable id; it is filled once in the
     * static block and read by replaceEmoticons.
     */
    public static final HashMap emoticonMap = new HashMap<>();
    /**
     * Lookup table for removeDiacritics: the character at index n here is replaced by the
     * character at index n of asciiEquivalents, so both strings must stay aligned in length and
     * order.
     */
    public static final String diacriticChars;
    public static final String asciiEquivalents;
    /**
     * Label ids indexed by contact type minus one in getPrefixLabel; A serves kind 0 and any kind
     * other than 1, 2, 3 and 5, and B serves kind 1.
     */
    public static final int[] phoneTypeOrderA;
    public static final int[] phoneTypeOrderB;

    static {
        // HashMap iteration order, not the order of these calls, decides which pattern
        // replaceEmoticons applies first; overlapping keys such as ":)" and ":))" are settled
        // there by comparing span extents.
        addEmoticon(emoticonMap, ":))", R.drawable.emo_im_happy);
        addEmoticon(emoticonMap, ":-))", R.drawable.emo_im_laughing);
        addEmoticon(emoticonMap, ":-(((", R.drawable.emoji_toosad);
        addEmoticon(emoticonMap, ":-*", R.drawable.emoji_kiss);
        addEmoticon(emoticonMap, ":'(", R.drawable.emoji_place);
        addEmoticon(emoticonMap, ":-P", R.drawable.emoji_jazyk);
        addEmoticon(emoticonMap, ":)", R.drawable.emo_im_happy);
        addEmoticon(emoticonMap, ": )", R.drawable.emo_im_happy);
        addEmoticon(emoticonMap, ":-|", R.drawable.emo_im_happy);
        addEmoticon(emoticonMap, ":-)", R.drawable.emo_im_winking);
        addEmoticon(emoticonMap, ":(", R.drawable.emo_im_sad);
        addEmoticon(emoticonMap, ";(", R.drawable.emo_im_sad);
        addEmoticon(emoticonMap, ":-(", R.drawable.emo_im_sad);
        addEmoticon(emoticonMap, ";)", R.drawable.emo_im_winking);
        addEmoticon(emoticonMap, ";-)", R.drawable.emo_im_winking);
        addEmoticon(emoticonMap, ":D", R.drawable.emoji_toolaughing);
        addEmoticon(emoticonMap, ":-D", R.drawable.emoji_toolaughing);
        addEmoticon(emoticonMap, "#sim1#", R.drawable.sim1);
        addEmoticon(emoticonMap, "#sim2#", R.drawable.sim2);
        diacriticChars = "\u0143\u0144\u0104\u0105\u015a\u015b\u010c\u0179\u017a\u017b\u017c\u010d\u010e\u010f\u0164\u0165\u0147\u0148\u0160\u017d\u0161\u017e\u0178\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c7\u00c8\u00c9\u00ca\u00cb\u0118\u00cc\u00cd\u00ce\u00cf\u00d0\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00dd\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e7\u00e8\u00e9\u00ea\u0119\u00eb\u00ec\u00ed\u00ee\u00ef\u00f0\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00fd\u00ff\u00e1\u00e4\u010d\u010f\u00e9\u011b\u00eb\u00ed\u0148\u00f3\u00f6\u0159\u0161\u0165\u00fa\u016f\u00fc\u00fd\u017e\u00c1\u00c4\u010c\u010e\u00c9\u011a\u00cb\u00cd\u0147\u00d3\u00d6\u0158\u0160\u0164\u00da\u016e\u00dc\u00dd\u017d\u0142\u0141";
        asciiEquivalents = "NnAaSsCZzZzcDdTtNnSZszYAAAAAACEEEEEIIIIDNOOOOOUUUUYaaaaaaceeeeeiiiidnooooouuuuyyaacdeeeinoorstuuuyzAACDEEEINOORSTUUUYZlL";
        phoneTypeOrderA = new int[]{R.string.typehome, R.string.typemobile, R.string.typework, R.string.typeother};
        phoneTypeOrderB = new int[]{R.string.typehome, R.string.typework, R.string.typeother, R.string.typemobile};
    }

    /**
     * Returns the drawable's own bitmap when it wraps one; otherwise it renders the drawable into
     * a new ARGB_8888 bitmap of its intrinsic size. A drawable without an intrinsic size (width or
     * height of 0 or below) gets a 1×1 bitmap. Rendering calls setBounds, so the drawable keeps
     * the bitmap's bounds afterwards.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        if (drawable == null) {
            return null;
        }
        if ((drawable instanceof BitmapDrawable) && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Copies the bitmap into an ARGB_8888 bitmap masked to a rounded rectangle with corner radius
     * i, or to an oval when z2 is set. z3 first crops the longer side to a centred square; z4
     * scales i by the original width as width / 384 × i × 8, so width 128 and i 14 give
     * round(37.33) = 37. A non-zero i2 adds an outline: a black (z) or white stroke of
     * strokeWidth, then the same outline in colour i2. Null input gives null, and a failed
     * allocation returns the input unchanged.
     */
    public static Bitmap cropBitmapRounded(Bitmap bitmap, int i, boolean z, boolean z2, boolean z3, int i2, boolean z4) {
        int offsetX;
        int offsetY;
        Bitmap createBitmap;
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (z4) {
            i = Math.round(width / 384.0f * i * 8.0f);
        }
        if (z3) {
            if (width <= height) {
                offsetX = 0;
                // Square crop example: for a 100×160 bitmap offsetY is 60, and the source rect
                // later moves down by 30, keeping the middle 100×100.
                offsetY = height - width;
                height = width;
            } else {
                offsetY = 0;
                offsetX = width - height;
                width = height;
            }
        } else {
            offsetX = 0;
            offsetY = 0;
        }
        try {
            createBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception | OutOfMemoryError e) {
            return bitmap;
        }
        Canvas canvas = new Canvas(createBitmap);
        Paint paint = new Paint();
        // rect is the source area in the input and rect2 the destination; they differ only when z3
        // shifts rect by half the crop offset.
        Rect rect = new Rect(0, 0, width, height);
        Rect rect2 = new Rect(rect);
        if (z3) {
            rect.offset(offsetX / 2, offsetY / 2);
        }
        RectF rectF = new RectF(rect2);
        float f = (float) i;
        paint.setAntiAlias(true);
        // The white shape drawn on a transparent canvas acts as a mask: with SRC_IN the following
        // bitmap draw keeps pixels only where the shape is opaque, and everything outside stays
        // clear.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.rgb(255, 255, 255));
        if (!z2) {
            canvas.drawRoundRect(rectF, f, f, paint);
        } else {
            canvas.drawOval(rectF, paint);
        }
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect2, paint);
        // The stroke is centred on the shape's edge, so half of it lies outside rectF and is cut
        // off by the bitmap bounds.
        if (i2 != 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(z ? Color.BLACK : Color.WHITE);
            paint.setStrokeWidth(strokeWidth);
            if (!z2) {
                canvas.drawRoundRect(rectF, f, f, paint);
            } else {
                canvas.drawOval(rectF, paint);
            }
            paint.setColor(i2);
            if (!z2) {
                canvas.drawRoundRect(rectF, f, f, paint);
                return createBitmap;
            }
            canvas.drawOval(rectF, paint);
        }
        return createBitmap;
    }

    /**
     * Queues one empty message per what code, each due 2000 ms from now; removeMessages takes them
     * off again. A null handler or an empty array does nothing.
     */
    public static void sendMessagesDelayed(Handler handler, int[] iArr) {
        if (handler != null && iArr.length != 0) {
            for (int what : iArr) {
                handler.sendEmptyMessageDelayed(what, 2000);
            }
        }
    }

    /**
     * Follows ContextWrapper base contexts until it reaches an Activity; a null context, or one
     * that is not a ContextWrapper, gives null.
     */
    public static Activity unwrapActivity(Context context) {
        if (context == null) {
            return null;
        }
        if (!(context instanceof ContextWrapper)) {
            return null;
        }
        if (context instanceof Activity) {
            return (Activity) context;
        }
        return unwrapActivity(((ContextWrapper) context).getBaseContext());
    }

    /**
     * Sets one alarm for pendingIntent, first cancelling any alarm for an equal PendingIntent so
     * that rescheduling replaces it. With i == -1, j is a delay in ms and becomes an
     * ELAPSED_REALTIME (type 2) trigger, so 10000 fires ten seconds from now; otherwise i is an
     * AlarmManager type and j its trigger time. An exact alarm is tried below API 31 or when exact
     * alarms are allowed. When exact alarms are not allowed or setExact throws, an inexact set is
     * used.
     */
    public static void scheduleAlarm(Context context, PendingIntent pendingIntent, long j, int i) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService("alarm");
        if (alarmManager != null) {
            if (i == -1) {
                j += SystemClock.elapsedRealtime();
                i = 2;
            }
            alarmManager.cancel(pendingIntent);
            if (Build.VERSION.SDK_INT < 31 || AlarmPermissions.canScheduleExact(alarmManager)) {
                try {
                    alarmManager.setExact(i, j, pendingIntent);
                    return;
                } catch (Exception e) {
                }
            }
            alarmManager.set(i, j, pendingIntent);
        }
    }

    /**
     * Returns the initial at index i. That is one character when it is a letter or the last one,
     * otherwise two characters, so "+420" gives "+4"; in Czech and Slovak "CH" in any case counts
     * as one. A null or empty string, or an index at or past the end, gives "". Case is kept here;
     * createLetterAvatar upper-cases when drawing.
     */
    public static String getInitialAt(int i, String str) {
        if (isEmpty(str) || i >= str.length()) {
            return "";
        }
        // Czech and Slovak treat "CH" as a single letter
        if (!csSkLocale || str.length() <= i + 1 || !str.substring(i, i + 2).toUpperCase().equals("CH")) {
            return (Character.isLetter(str.charAt(i)) || str.length() <= i + 1) ? str.substring(i, i + 1) : str.substring(i, i + 2);
        }
        return str.substring(i, i + 2);
    }

    /**
     * Attaches the listeners to each child found by id; a missing id is skipped, and a null
     * listener leaves that kind of listener unchanged.
     */
    public static void setClickListeners(View view, int[] iArr, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
        for (int i = 0; i < iArr.length; i++) {
            View findViewById = view.findViewById(iArr[i]);
            if (findViewById != null) {
                if (onClickListener != null) {
                    findViewById.setOnClickListener(onClickListener);
                }
                if (onLongClickListener != null) {
                    findViewById.setOnLongClickListener(onLongClickListener);
                }
            }
        }
    }

    /**
     * Draws a square avatar of side round(f), or 128 when f is at most 1, filled with colour i and
     * showing str's upper-cased initials in white. Initials are the first initial, then, for a
     * name that starts with a letter, the initial of the first word after a space or else the
     * second character: "John Smith" gives "JS" and "Anna" gives "AN". An empty name shows "?"; a
     * null name or a failed allocation gives null. With z the result goes through
     * cropBitmapRounded with radius 14 scaled by width, shape from AppSettings.roundAvatars and
     * border colour i2.
     */
    public static Bitmap createLetterAvatar(int i, String str, float f, boolean z, boolean z2, int i2) {
        String initialAt;
        Bitmap bitmap;
        int i3;
        int i4;
        if (f > 1.0f) {
            i4 = Math.round(f);
            i3 = Math.round(f);
        } else {
            i4 = 128;
            i3 = 128;
        }
        if (str != null) {
            try {
                bitmap = Bitmap.createBitmap(i3, i4, Bitmap.Config.ARGB_8888);
                if (bitmap == null) {
                    return null;
                }
            } catch (OutOfMemoryError e) {
                return null;
            }
            bitmap.eraseColor(i);
            if (!isEmpty(str)) {
                initialAt = getInitialAt(0, str);
                if (Character.isLetter(initialAt.charAt(0))) {
                    int indexOf = str.indexOf(" ");
                    if (indexOf > 0) {
                        // move to the character just before the first letter after the space
                        while (true) {
                            if (indexOf >= str.length()) {
                                indexOf = -1;
                                break;
                            }
                            char charAt = str.charAt(indexOf);
                            boolean letter;
                            try {
                                letter = Character.isLetter(charAt);
                            } catch (Exception e2) {
                                indexOf = -1;
                                break;
                            }
                            if (letter) {
                                indexOf--;
                                break;
                            }
                            indexOf++;
                        }
                    }
                    // indexOf + 1 is the first letter after the space, and the length check makes
                    // sure that index exists; with no space, or no letter after it, the name's
                    // second character is taken instead.
                    if (indexOf > 0 && str.length() >= indexOf + 2) {
                        initialAt = initialAt.concat(getInitialAt(indexOf + 1, str));
                    } else if (str.length() > 1) {
                        initialAt = initialAt.concat(str.substring(1, 2));
                    }
                }
            } else {
                initialAt = "?";
            }
            if (initialAt.length() > 0) {
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint(1);
                paint.setColor(-1);
                paint.setTextAlign(Paint.Align.CENTER);
                // Text height is 0.55 of the side, or 0.38 when csSkLocale is set and more than
                // one character is shown; at 128 px that is 70.4 or 48.64.
                paint.setTextSize(((float) i4) * (initialAt.length() > 1 && csSkLocale ? 0.38f : 0.55f));
                Rect rect = new Rect();
                paint.getTextBounds(initialAt, 0, initialAt.length(), rect);
                // The baseline sits half the measured text height below the centre, which centres
                // the glyph bounds vertically; the bounds are measured on the text before it is
                // upper-cased.
                canvas.drawText(initialAt.toUpperCase(), (float) (i3 / 2), (float) ((rect.bottom - rect.top) / 2 + i4 / 2), paint);
            }
            return z ? cropBitmapRounded(bitmap, 14, z2, AppSettings.roundAvatars, true, i2, true) : bitmap;
        }
        return null;
    }

    /**
     * Shows the bitmap in the ImageView found by id i, or in view itself when i is -1, and makes
     * it VISIBLE; a null bitmap sets it GONE instead. The target must be an ImageView or the cast
     * throws.
     */
    public static void setOptionalImageBitmap(View view, int i, Bitmap bitmap) {
        if (view != null) {
            ImageView imageView = (ImageView) (i != -1 ? view.findViewById(i) : view);
            if (imageView != null) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(0);
                    return;
                }
                imageView.setVisibility(8);
            }
        }
    }

    /**
     * Draws a 128×128 icon filled with colour i. The optional bitmap is scaled over it through
     * tintBitmap with white, and when j is positive two white hands show j's local clock time. The
     * result is cropped like an avatar: radius 14 scaled by width, shape from
     * AppSettings.roundAvatars and no border, since the border colour passed is 0. A failed
     * allocation gives null.
     */
    public static Bitmap createClockIcon(int i, long j, Bitmap bitmap, boolean z) {
        Bitmap bitmap2;
        try {
            bitmap2 = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
            if (bitmap2 == null) {
                return null;
            }
        } catch (OutOfMemoryError e) {
            return null;
        }
        bitmap2.eraseColor(i);
        Canvas canvas = new Canvas(bitmap2);
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(j);
        Paint paint = new Paint(1);
        if (bitmap != null) {
            Rect rect = new Rect(0, 0, 128, 128);
            canvas.drawBitmap(tintBitmap(bitmap, Color.WHITE), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, paint);
        }
        if (j > 0) {
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(5.12f);
            // Angles count clockwise from 3 o'clock, because angle 0 points right and y grows
            // downward, so 3 is taken off the hour and 15 off the minute. At 3:30 the hour hand is
            // at (0 + 0.5) / 12 of a turn, 15 degrees, and the minute hand at 15 / 60, 90 degrees,
            // straight down.
            float hours = instance.get(10) - 3;
            PointF clockHandPoint = getClockHandPoint((instance.get(12) / 60.0f + hours) / 12.0f, 128, 0.7f);
            canvas.drawLine(64.0f, 64.0f, clockHandPoint.x, clockHandPoint.y, paint);
            PointF clockHandPoint2 = getClockHandPoint((instance.get(12) - 15) / 60.0f, 128, 0.8f);
            canvas.drawLine(64.0f, 64.0f, clockHandPoint2.x, clockHandPoint2.y, paint);
        }
        return cropBitmapRounded(bitmap2, 14, z, AppSettings.roundAvatars, true, 0, true);
    }

    /**
     * Works like setOptionalImageBitmap, but takes a drawable resource id; an id of 0 or below
     * hides the view.
     */
    public static void setOptionalImageResource(View view, int i, int i2) {
        if (view != null) {
            ImageView imageView = (ImageView) (i != -1 ? view.findViewById(i) : view);
            if (imageView != null) {
                if (i2 > 0) {
                    imageView.setImageResource(i2);
                    imageView.setVisibility(0);
                    return;
                }
                imageView.setVisibility(8);
            }
        }
    }

    /**
     * Endpoint of a hand f turns around the centre of an i-pixel square, at f2 of the radius. For
     * f = 0.25, i = 128 and f2 = 0.8, 90 degrees gives cos 0 and sin 1, so the point is (64, 64 +
     * 51.2) = (64, 115.2).
     */
    public static PointF getClockHandPoint(float f, int i, float f2) {
        double radians = Math.toRadians(f * 360.0);
        float f3 = (float) i;
        float center = i / 2;
        return new PointF((float) Math.cos(radians) * f3 / 2.0f * f2 + center, (float) Math.sin(radians) * f3 / 2.0f * f2 + center);
    }

    /**
     * Replaces the view's layout params with new LinearLayout params of WRAP_CONTENT width and
     * height and the given margins, in dp scaled by density: at density 2.0 a margin of 8 becomes
     * 16 px. Any earlier size or weight is dropped, and the parent must accept LinearLayout
     * params.
     */
    public static void setViewMargins(Context context, View view, int i, int i2, int i3, int i4) {
        if (view != null) {
            float f = context.getResources().getDisplayMetrics().density;
            ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
            layoutParams.setMargins(Math.round(i * f), Math.round(i2 * f), Math.round(i3 * f), Math.round(f * i4));
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Keeps the RGB of i and scales its alpha by 1 - i2 / 255: i2 = 0 keeps it, and 255 makes the
     * colour fully transparent. For alpha 255 and i2 = 128 the new alpha is round(0.498 × 255) =
     * 127.
     */
    public static int reduceAlpha(int i, int i2) {
        return i & 0xffffff | Math.round((1.0f - i2 / 255.0f) * ((~0xffffff & i) >>> 24)) << 24;
    }

    /**
     * All four paddings are dp values multiplied by display density and rounded.
     */
    public static void setViewPadding(Context context, View view, int i, int i2, int i3, int i4) {
        if (view != null) {
            float f = context.getResources().getDisplayMetrics().density;
            view.setPadding(Math.round(i * f), Math.round(i2 * f), Math.round(i3 * f), Math.round(f * i4));
        }
    }

    /**
     * Finds the contact for phone number str through PhoneLookup, then decodes that contact's
     * photo stream; the false argument asks for the standard photo rather than the high-resolution
     * one. An empty number, a failed query, no matching contact or no photo gives null.
     */
    public static Bitmap loadContactPhoto(Context context, String str) {
        Bitmap bitmap = null;
        if (!isEmpty(str)) {
            Uri withAppendedPath = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(str));
            Cursor cursor;
            try {
                cursor = context.getContentResolver().query(withAppendedPath, new String[]{"_id"}, null, null, null);
            } catch (Exception e) {
                return bitmap;
            }
            int i = -1;
            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        i = getIntColumn(cursor, "_id");
                    }
                } finally {
                    cursor.close();
                }
            }
            // A missing _id column reads as 0 through getIntColumn, so only ids above 0 count as a
            // found contact.
            if (i > 0) {
                Uri withAppendedId = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, (long) i);
                InputStream openContactPhotoInputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), withAppendedId, false);
                if (openContactPhotoInputStream != null) {
                    try {
                        bitmap = BitmapFactory.decodeStream(openContactPhotoInputStream);
                        openContactPhotoInputStream.close();
                        return bitmap;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return bitmap;
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so i2 is in dp.
     */
    public static void setRemoteViewTextSize(int i, int i2, RemoteViews remoteViews) {
        remoteViews.setTextViewTextSize(i, 1, i2);
    }

    /**
     * Returns the phone-type label of the first contact matching number str, followed by ": ". It
     * uses getPrefixLabel with kind 0, so a custom type shows its own label. No match or a failed
     * query gives ""; a null or empty number gives the plain "other" label without the colon.
     */
    public static String getContactLabelPrefix(Context context, String str) {
        if (str != null && str.length() != 0) {
            Uri withAppendedPath = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(str));
            Cursor cursor;
            try {
                cursor = context.getContentResolver().query(withAppendedPath, new String[]{"_id", "type", "label"}, null, null, null);
                if (cursor == null) {
                    return "";
                }
            } catch (Exception e) {
                return "";
            }
            try {
                if (!cursor.moveToNext()) {
                    return "";
                }
                return getPrefixLabel(getIntColumn(cursor, "type"), 0, context, getStringColumn(cursor, "label"), false) + ": ";
            } finally {
                cursor.close();
            }
        }
        return getStringSafe(context, R.string.typeother);
    }

    /**
     * Sets the SIM indicator in imageView, or in the activity's view found through NPFog.d when
     * imageView is null. forcedSim above 0 picks the SIM 2 icons, and 0 or -1 the SIM 1 icons; z
     * picks the button variant and z2 the dark one. Any other forcedSim, or
     * AppSettings.showSimIcons switched off, sets the view GONE.
     */
    public static void updateSimIcon(Activity activity, ImageView imageView, int forcedSim, boolean z, boolean z2) {
        if (imageView != null || activity != null) {
            if (imageView == null) {
                imageView = (ImageView) activity.findViewById(NPFog.d(2131165688));
            }
            if (imageView != null) {
                if (!AppSettings.showSimIcons || forcedSim < -1 || forcedSim > 1) {
                    imageView.setVisibility(8);
                    return;
                }
                imageView.setImageResource(forcedSim > 0
                        ? z ? z2 ? R.drawable.sim2button_dark : R.drawable.sim2button_light
                        : z2 ? R.drawable.sim2_dark : R.drawable.sim2_light
                        : z ? z2 ? R.drawable.sim1button_dark : R.drawable.sim1button_light
                        : z2 ? R.drawable.sim1_dark : R.drawable.sim1_light);
                imageView.setVisibility(0);
            }
        }
    }

    public static long getNowMillisWithOffset(boolean z) {
        Calendar instance = Calendar.getInstance();
        int offset = z ? Math.round(TimeZone.getDefault().getOffset(new Date().getTime()) / 3.6E06f) : 0;
        return instance.getTimeInMillis() + offset;
    }

    /**
     * Fills the TextView found by id i, or view itself for -1. i3 is the visibility for the
     * no-text case, and -1 leaves visibility alone; when text is shown and i3 is not -1, the view
     * is made VISIBLE. A non-null spannable is shown instead of str, but str must still be
     * non-null to get there. Gravity i2 and size f, in sp, are applied unless they are -1.
     */
    public static void setTextViewContent(View view, int i, String str, boolean z, int i2, int i3, float f, Spannable spannable) {
        if (view != null) {
            TextView textView = (TextView) (i != -1 ? view.findViewById(i) : view);
            if (textView != null) {
                // With i3 == -1 an empty string is still set, which clears the view; only a null
                // string skips setting text.
                if (str == null || (str.length() == 0 && i3 != -1)) {
                    if (i3 != -1) {
                        textView.setVisibility(i3);
                    }
                } else {
                    if (i3 != -1) {
                        textView.setVisibility(0);
                    }
                    CharSequence text = str;
                    textView.setText(spannable != null ? spannable : text);
                    textView.setSingleLine(z);
                    if (i2 != -1) {
                        textView.setGravity(i2);
                    }
                    if (f != -1.0f) {
                        textView.setTextSize(f);
                    }
                }
            }
        }
    }

    /**
     * Day key for comparing calendar days: DAY_OF_YEAR plus YEAR × 366. A day of the year never
     * exceeds 366, so keys grow with each day and never collide across years; day 10 of year Y
     * gives 366·Y + 10.
     */
    public static int getDayNumber(long j) {
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(j);
        return instance.get(6) + (instance.get(1) * 366);
    }

    public static void setTextViewMaxLines(View view, int i, int i2) {
        if (view != null) {
            TextView textView = (TextView) (i != -1 ? view.findViewById(i) : view);
            if (textView != null) {
                textView.setMaxLines(i2);
            }
        }
    }

    /**
     * Reads the named column of the current row; a missing column gives 0 instead of throwing,
     * which loadContactPhoto treats as no contact.
     */
    public static int getIntColumn(Cursor cursor, String str) {
        int columnIndex = cursor.getColumnIndex(str);
        if (columnIndex != -1) {
            return cursor.getInt(columnIndex);
        }
        return 0;
    }

    public static void setTextViewColor(View view, int i, int i2) {
        if (view != null) {
            TextView textView = (TextView) (i != -1 ? view.findViewById(i) : view);
            if (textView != null) {
                textView.setTextColor(i2);
            }
        }
    }

    public static long getLongColumn(Cursor cursor, String str) {
        int columnIndex = cursor.getColumnIndex(str);
        if (columnIndex != -1) {
            return cursor.getLong(columnIndex);
        }
        return 0;
    }

    /**
     * Clears Paint.STRIKE_THRU_TEXT_FLAG (16) and then ORs in i2, so passing 16 turns
     * strike-through on and 0 turns it off; other paint flags stay.
     */
    public static void setStrikeThrough(View view, int i, int i2) {
        if (view != null) {
            TextView textView = (TextView) (i != -1 ? view.findViewById(i) : view);
            if (textView != null) {
                textView.setPaintFlags((textView.getPaintFlags() & -17) | i2);
            }
        }
    }

    /**
     * A missing column gives "" instead of throwing.
     */
    public static String getStringColumn(Cursor cursor, String str) {
        int columnIndex = cursor.getColumnIndex(str);
        if (columnIndex != -1) {
            return cursor.getString(columnIndex);
        }
        return "";
    }

    /**
     * The text is always set; when i2 is not -1 the view is VISIBLE for non-empty text and gets
     * visibility i2 otherwise.
     */
    public static void setTextViewOrHide(View view, int i, String str, int i2) {
        if (view != null) {
            TextView textView = (TextView) (i != -1 ? view.findViewById(i) : view);
            if (textView != null) {
                textView.setText(str);
                if (i2 != -1) {
                    textView.setVisibility(!isEmpty(str) ? 0 : i2);
                }
            }
        }
    }

    /**
     * Returns the first value found in the notification's extras under the keys in order, trimmed.
     * Each key is read as a String and then as a CharSequence, so styled titles and texts are
     * found too. If no key has a value the result is "".
     */
    public static String getNotificationText(Notification notification, String[] strArr) {
        String str = null;
        int i = 0;
        while (i < strArr.length) {
            str = null;
            try {
                str = notification.extras.getString(strArr[i]);
            } catch (Exception e) {
            }
            if (str == null) {
                CharSequence charSequence = notification.extras.getCharSequence(strArr[i]);
                if (charSequence != null) {
                    str = charSequence.toString();
                }
            }
            if (str != null) {
                return str.trim();
            }
            i++;
        }
        return str == null ? "" : str;
    }

    /**
     * The size is in sp, TextView's default unit.
     */
    public static void setTextViewSize(View view, int i, int i2) {
        if (view != null) {
            TextView textView = (TextView) (i != -1 ? view.findViewById(i) : view);
            if (textView != null) {
                textView.setTextSize((float) i2);
            }
        }
    }

    /**
     * Fits bitmap into an i×i box while keeping its aspect ratio: 400×200 with i = 100 becomes
     * 100×50. A bitmap smaller than i on both sides comes back unchanged. With z the size is taken
     * as i×i whatever the bitmap's shape, so the whole image is stretched into a square of side i.
     * Null input or a zero side gives null, and a failed allocation returns the input.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int i, boolean z) {
        Bitmap createBitmap;
        int i2;
        int i3;
        if (bitmap == null) {
            return null;
        }
        if (z) {
            i2 = i;
            i3 = i;
        } else {
            i2 = bitmap.getWidth();
            i3 = bitmap.getHeight();
        }
        if (i2 == 0 || i3 == 0) {
            return null;
        }
        float f = ((float) i2) / ((float) i3);
        if (i2 < i && i3 < i) {
            return bitmap;
        }
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Width is clamped first; the second check handles tall bitmaps, whose height is still
        // above i after that.
        if (i2 > i) {
            i2 = i;
            i3 = Math.round(((float) i) / f);
        }
        if (i3 > i) {
            i3 = i;
            i2 = Math.round(((float) i) * f);
        }
        try {
            createBitmap = Bitmap.createBitmap(i2, i3, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            return bitmap;
        }
        Canvas canvas = new Canvas(createBitmap);
        canvas.drawBitmap(bitmap, rect, new Rect(0, 0, i2, i3), new Paint());
        return createBitmap;
    }

    public static void setTextSizeAll(View view, int[] iArr, int i) {
        if (view != null) {
            for (int textViewId : iArr) {
                setTextViewSize(view, textViewId, i);
            }
        }
    }

    /**
     * Clock pattern for SimpleDateFormat that follows the system 24-hour setting, giving "14:05"
     * or "2:05 PM" in English.
     */
    public static String getTimeFormat(Context context) {
        return DateFormat.is24HourFormat(context) ? "H:mm" : "h:mm a";
    }

    /**
     * i2 is a Typeface style such as Typeface.BOLD; with a null typeface, TextView uses the
     * default typeface in that style.
     */
    public static void setTextStyle(View view, int i, int i2) {
        if (view != null) {
            TextView textView = (TextView) (i != -1 ? view.findViewById(i) : view);
            if (textView != null) {
                textView.setTypeface(null, i2);
            }
        }
    }

    public static IntentFilter buildIntentFilter(String[] strArr) {
        IntentFilter intentFilter = new IntentFilter();
        for (String addAction : strArr) {
            intentFilter.addAction(addAction);
        }
        return intentFilter;
    }

    public static void setViewEnabled(View view, int i, boolean z) {
        if (view != null) {
            View target = i != -1 ? view.findViewById(i) : view;
            if (target != null) {
                target.setEnabled(z);
            }
        }
    }

    /**
     * Returns str unless it is null, empty or equal to str2: ("a", "b") gives "a", and ("a", "a")
     * gives null.
     */
    public static String nonEmptyDifferent(String str, String str2) {
        if (str == null || str.length() <= 0 || (str2 != null && str2.equals(str))) {
            return null;
        }
        return str;
    }

    public static void setBackgroundColor(View view, int i, int i2) {
        if (view != null) {
            View target = i != -1 ? view.findViewById(i) : view;
            if (target != null) {
                target.setBackgroundColor(i2);
            }
        }
    }

    /**
     * Same lookup rule as the other setters: child id i, or view itself for -1, and a missing
     * child is ignored.
     */
    public static void setViewVisibility(View view, int i, int i2) {
        if (view != null) {
            View target = i != -1 ? view.findViewById(i) : view;
            if (target != null) {
                target.setVisibility(i2);
            }
        }
    }

    /**
     * Chooses the 0-based SIM slot for contacting number str. A non-zero AppSettings.forcedSim
     * wins; it is stored 1-based, so 2 gives slot 1. Otherwise the newer of the two SMS lookups is
     * weighed against the last call: forcedSim 0 prefers the SMS, 1 prefers the call, and any
     * other value takes the newer record, with ties going to the SMS. A null number gives -1, and
     * no record at all gives slot 0.
     */
    public static int resolveSimSlot(Context context, String str, int forcedSim) {
        if (AppSettings.forcedSim != 0) {
            return AppSettings.forcedSim - 1;
        }
        if (str == null) {
            return -1;
        }
        CallRecord callRecord = AppSettings.findLastSms(context, str, false);
        CallRecord callRecord2 = AppSettings.findLastSms(context, str, true);
        CallRecord phone = AppSettings.findLastCall(context, str, false, false);
        if (callRecord2 != null && (callRecord == null || callRecord2.date > callRecord.date)) {
            callRecord = callRecord2;
        }
        if (forcedSim == 0) {
            if (callRecord != null) {
                phone = callRecord;
            }
        } else if (forcedSim == 1) {
            if (phone == null) {
                phone = callRecord;
            }
        } else if (phone == null || (callRecord != null && phone.date <= callRecord.date)) {
            phone = callRecord;
        }
        if (phone != null) {
            return phone.simSlot;
        }
        return 0;
    }

    /**
     * i == -1 leaves every view unchanged.
     */
    public static void setViewsVisibility(View view, int[] iArr, int i) {
        if (view != null) {
            int i2 = 0;
            while (i2 < iArr.length) {
                View findViewById = view.findViewById(iArr[i2]);
                if (findViewById != null && i != -1) {
                    findViewById.setVisibility(i);
                }
                i2++;
            }
        }
    }

    /**
     * Rebuilds a MessagingStyle message from a bundle that has both "text" and "time"; without
     * either it returns null. Below API 28 the sender is a CharSequence under "sender"; from 28 it
     * is a Person made from "sender_person". Data is attached only when "type" and "uri" are both
     * present. A ClassCastException while reading, such as a non-Uri under "uri", gives null.
     */
    public static Notification.MessagingStyle.Message bundleToMessage(Bundle bundle) {
        Notification.MessagingStyle.Message message;
        try {
            if (!bundle.containsKey("text") || !bundle.containsKey("time")) {
                return null;
            }
            if (Build.VERSION.SDK_INT < 28) {
                message = new Notification.MessagingStyle.Message(bundle.getCharSequence("text"), bundle.getLong("time"), bundle.getCharSequence("sender"));
            } else {
                message = NotificationApiHelper.createMessage(bundle.getCharSequence("text"), bundle.getLong("time"), NotificationApiHelper.toPerson(bundle.getParcelable("sender_person")));
            }
            if (bundle.containsKey("type") && bundle.containsKey("uri")) {
                message.setData(bundle.getString("type"), (Uri) bundle.getParcelable("uri"));
            }
            return message;
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * Opens MMS part str in an image viewer with ACTION_VIEW, granting read access through flag 1
     * (FLAG_GRANT_READ_URI_PERMISSION). The action given to the constructor is replaced by
     * setAction before the intent is used. A missing viewer is logged and otherwise ignored.
     */
    public static void openImageAttachment(Context context, String str) {
        if (str != null) {
            Uri parse = Uri.parse("content://mms/part/".concat(str));
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setAction("android.intent.action.VIEW");
            intent.setDataAndType(parse, "image/*");
            intent.addFlags(1);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Formats time j for display. It first tries a relative label built from the threshold tables
     * when the format allows one, and if that gives nothing, it uses an absolute pattern chosen by
     * format. format2 is a type code that picks label and threshold sets; a historyItem replaces
     * it for the threshold choice and adds flag and view-type checks. j of 0 gives "", as does a
     * format where neither branch produces text, such as format 2 beyond the relative range.
     */
    public static String formatTimestamp(Context context, long j, int format, int format2, HistoryItem historyItem) {
        if (j != 0) {
            Calendar instance = Calendar.getInstance();
            instance.setTimeInMillis(j);
            Calendar instance2 = Calendar.getInstance();
            // For a future time with format2 0, 1 or 26, format becomes 4 (15 stays 15) and
            // format2 becomes 20. That selects fullTimeLabelIds and, unless historyItem replaces
            // format2, agoThresholds.
            if ((format2 == 0 || format2 == 26 || format2 == 1) && format != 13 && j > System.currentTimeMillis()) {
                if (format != 15) {
                    format = 4;
                }
                format2 = 20;
            }
            String str = null;
            // Relative text is tried for formats 0, 2, 4, 7, 8 and 9, for 10 unless the item's
            // view type is 7, and for 15 only while the time is less than an hour ahead; a past
            // time always passes that last test, since the difference is negative.
            if ((format == 10 && (historyItem == null || historyItem.viewType != 7)) || format == 4 || format == 0 || format == 2 || format == 7 || format == 8 || format == 9
                    || (format == 15 && (instance.getTimeInMillis() - instance2.getTimeInMillis()) / 1000 < 3600)) {
                // Positive seconds mean j is in the past and negative in the future; the label set
                // is chosen before historyItem replaces format2.
                long seconds = (instance2.getTimeInMillis() - instance.getTimeInMillis()) / 1000;
                int[] labels = seconds < 0 && (format2 == 20 || format2 == 28) ? fullTimeLabelIds : timeLabelIds;
                if (historyItem != null) {
                    format2 = historyItem.type;
                }
                int[] thresholds = timeThresholds;
                if (seconds < 0) {
                    if (format2 == 20) {
                        thresholds = agoThresholds;
                    }
                    seconds *= -1;
                }
                // the label index trails the matched threshold by one step
                int index = 0;
                // Trace for 600 seconds: 600 exceeds 0, 60 and 119, so index reaches 2 before 600
                // <= 3600 matches, giving labels[2] with 600 / 60 = 10. For 30 seconds the loop
                // stops at 60 with index 0. Past the last threshold str stays null.
                for (int k = 0; k < thresholds.length; k++) {
                    if (seconds <= thresholds[k]) {
                        str = String.format(getStringSafe(context, labels[index]), new Object[]{Integer.valueOf(Math.round(seconds / timeUnitDivisors[index]))});
                        break;
                    }
                    index = k;
                }
            }
            // The absolute branch is skipped for format 2, and for format 20 when the item's view
            // type is 0.
            if (str == null && format != 2 && (historyItem == null || historyItem.viewType != 0 || format != 20)) {
                Calendar instance3 = Calendar.getInstance();
                instance3.setTimeInMillis(j);
                java.text.DateFormat dateFormat = null;
                switch (format) {
                    case 0:
                        // Formats 0, 9, 13 and 15 first try a today or yesterday pattern with time
                        // through getDateFormat; format 5 asks for the word alone, without time.
                        dateFormat = getDateFormat(context, instance2, instance, true);
                        if (dateFormat == null) {
                            dateFormat = new SimpleDateFormat("E d.M.", Locale.getDefault());
                        }
                        break;
                    case 1:
                        dateFormat = new SimpleDateFormat("d.M. yyyy, ".concat(getTimeFormat(context)), Locale.getDefault());
                        break;
                    case 4:
                    case 7:
                        dateFormat = new SimpleDateFormat(getTimeFormat(context), Locale.getDefault());
                        break;
                    case 5:
                        dateFormat = getDateFormat(context, instance2, instance, false);
                        if (dateFormat == null) {
                            dateFormat = new SimpleDateFormat("EEEE d.MMMM yyyy", Locale.getDefault());
                        }
                        break;
                    case 6:
                        dateFormat = new SimpleDateFormat(getTimeFormat(context), Locale.getDefault());
                        break;
                    case 8:
                        dateFormat = new SimpleDateFormat("EEEE d.M. yyyy, ".concat(getTimeFormat(context)), Locale.getDefault());
                        break;
                    case 9:
                        dateFormat = getDateFormat(context, instance2, instance, true);
                        if (dateFormat == null) {
                            dateFormat = new SimpleDateFormat(getTimeFormat(context), Locale.getDefault());
                        }
                        break;
                    case 10:
                    case 14: {
                        // Format 10 tries today or yesterday, with time unless the item has flag
                        // 2097152, and then a weekday pattern. Format 14 always gives the time
                        // alone, because its SimpleDateFormat is never null.
                        boolean relativeDay = format == 10;
                        boolean z = historyItem == null || !historyItem.hasFlag(2097152L);
                        dateFormat = relativeDay ? getDateFormat(context, instance2, instance, z) : new SimpleDateFormat(getTimeFormat(context), Locale.getDefault());
                        String timeFormat = z && relativeDay ? getTimeFormat(context) : "";
                        if (dateFormat == null) {
                            // 518400 seconds is six days: a time up to six days ahead shows just
                            // the weekday, and any other time shows weekday and day.month.
                            if (Math.abs(instance.getTimeInMillis() - instance2.getTimeInMillis()) / 1000 <= 518400 && instance2.getTimeInMillis() < instance.getTimeInMillis()) {
                                dateFormat = new SimpleDateFormat("EEE ".concat(timeFormat), Locale.getDefault());
                            } else {
                                dateFormat = new SimpleDateFormat("EEE d.M. ".concat(timeFormat), Locale.getDefault());
                            }
                        }
                        break;
                    }
                    case 11:
                        dateFormat = new SimpleDateFormat("d.MMMM", Locale.getDefault());
                        break;
                    case 12:
                        dateFormat = new SimpleDateFormat("d.MMMM, ".concat(getTimeFormat(context)), Locale.getDefault());
                        break;
                    case 13: {
                        dateFormat = getDateFormat(context, instance2, instance, true);
                        String timeFormat = getTimeFormat(context);
                        if (dateFormat == null) {
                            dateFormat = new SimpleDateFormat("EEE d.M.yy ".concat(timeFormat), Locale.getDefault());
                        }
                        break;
                    }
                    case 15: {
                        dateFormat = getDateFormat(context, instance2, instance, true);
                        String timeFormat = getTimeFormat(context);
                        if (dateFormat == null) {
                            dateFormat = new SimpleDateFormat("EEE d.M. ".concat(timeFormat), Locale.getDefault());
                        }
                        break;
                    }
                    default:
                        break;
                }
                if (dateFormat != null) {
                    str = dateFormat.format(instance3.getTime());
                }
            }
            if (str != null) {
                return str;
            }
        }
        return "";
    }

    /**
     * Opens the fixed store details URI; a missing handler is ignored.
     */
    public static void openMarketPage(Context context) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.meltara.smartnotifyunlock"));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Starts the main screen with the action str (null for none). CLEAR_TOP closes a running main
     * screen first, so it is built anew with the current settings.
     */
    public static void startMainApp(Context context, String str) {
        Intent intent = new Intent(context, SmartNotifyMain.class);
        intent.setAction(str);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Runs a ContentResolver query with a query-args Bundle, using the ContentResolver.QUERY_ARG_*
     * keys, instead of plain selection and sort strings. It sets offset 0, sortDirection unless
     * -1, a single sort column when given, and the SQL selection with its args. A null resolver
     * gives null; any exception from the provider is rethrown wrapped, so callers must handle
     * Exception.
     */
    public static Cursor query(ContentResolver contentResolver, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortColumn, int sortDirection) throws Exception {
        if (contentResolver == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("android:query-arg-offset", 0);
        if (sortDirection != -1) {
            bundle.putInt("android:query-arg-sort-direction", sortDirection);
        }
        if (sortColumn != null && sortColumn.length() > 0) {
            bundle.putStringArray("android:query-arg-sort-columns", new String[]{sortColumn});
        }
        bundle.putString("android:query-arg-sql-selection", selection);
        bundle.putStringArray("android:query-arg-sql-selection-args", selectionArgs);
        try {
            return contentResolver.query(uri, projection, bundle, null);
        } catch (Exception e) {
            throw new Exception("Error", e);
        }
    }

    /**
     * Treats -1 like 0: -1 and 0 give 1, and any other value gives 0.
     */
    public static int invertBoolFlag(int i) {
        return (i == -1 || i == 0) ? 1 : 0;
    }

    /**
     * Builds a " • "-separated list with one label per set bit in the low 29 bits of j; bit n
     * names entry n of optionLabels, so j = 5 lists labels 0 and 2. Options of type 2 or 32 show
     * contactExtras.text or callScreenSymbol in parentheses and are left out when that value is
     * missing. A preferred SIM is appended 1-based. With z an empty result becomes the "none"
     * string.
     */
    public static String describeNotifyOptions(Context context, ContactExtras contactExtras, boolean z, long j) {
        String str2 = "";
        long j3 = 1;
        for (int i = 0; i < 29; i++) {
            if ((j & j3) != 0) {
                String str = getStringSafe(context, SmartNotifyNumberSettings.optionLabels[i]);
                int type = SmartNotifyNumberSettings.optionTypes[i];
                if (type == 2) {
                    str = (contactExtras == null || contactExtras.text == null) ? "" : joinNonEmpty("", str + " (" + contactExtras.text + ")", " ");
                } else if (type == 32) {
                    str = (contactExtras == null || contactExtras.callScreenSymbol == null) ? "" : joinNonEmpty("", str + " (" + contactExtras.callScreenSymbol + ")", " ");
                }
                str2 = joinNonEmpty(str2, str, " • ");
            }
            j3 <<= 1;
        }
        if (!(contactExtras == null || contactExtras.defaultSim == -1)) {
            str2 = joinNonEmpty(str2, getStringSafe(context, R.string.preferredsim) + " " + (contactExtras.defaultSim + 1), " • ");
        }
        if (z && str2.length() == 0) {
            return getStringSafe(context, R.string.noneoptions);
        }
        return str2;
    }

    /**
     * Puts str on the clipboard as plain text and shows a long toast formatted with it; without a
     * clipboard service nothing happens.
     */
    public static void copyToClipboard(Context context, String str) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService("clipboard");
        if (clipboardManager != null) {
            clipboardManager.setPrimaryClip(ClipData.newPlainText("SmartNotify", str));
            Toast.makeText(context, String.format(getStringSafe(context, R.string.textcopied), new Object[]{str}), 1).show();
        }
    }

    /**
     * Returns the label for contact type i of kind i2, optionally followed by ": ". Kinds 0, 4 and
     * any other unlisted kind read phoneTypeOrderA, and kind 1 reads phoneTypeOrderB; both keep
     * the custom label str only when i is 0 and str is non-empty. Kind 2 gives "", kind 3 the note
     * string, and kind 5 str as passed. For kind 0 with type 2 the result is the mobile label; for
     * kind 1 with type 2 it is the work label.
     */
    public static String getPrefixLabel(int i, int i2, Context context, String str, boolean z) {
        int defaultType = 3;
        int[] iArr = null;
        if (i2 == 1) {
            iArr = phoneTypeOrderB;
            if (i != 0 || str == null || str.length() <= 0) {
                str = null;
            }
        } else if (i2 == 2) {
            str = "";
            defaultType = 4;
        } else if (i2 == 3) {
            str = getStringSafe(context, R.string.note);
            defaultType = 4;
        } else if (i2 == 5) {
            defaultType = 4;
        } else {
            iArr = phoneTypeOrderA;
            if (i != 0 || str == null || str.length() <= 0) {
                str = null;
            }
            defaultType = 4;
        }
        // Types outside 1..4 fall back to defaultType, so type 7 reads the last slot for kind 0
        // and slot 3 for kind 1.
        if (i > 4 || i <= 0) {
            i = defaultType;
        }
        if (str == null && iArr != null) {
            str = getStringSafe(context, iArr[i - 1]);
        }
        if (z && str != null && str.length() > 0) {
            return str.concat(": ");
        }
        return str;
    }

    /**
     * Draws a copy through a LightingColorFilter that multiplies each RGB channel by the matching
     * channel of i / 255 and keeps alpha: 0xFF808080 roughly halves every channel, and white
     * leaves colours as they are. Null gives null, and a failed allocation returns the input.
     */
    public static Bitmap tintBitmap(Bitmap bitmap, int i) {
        Bitmap bitmap2;
        if (bitmap == null) {
            return null;
        }
        Paint paint = new Paint();
        paint.setColorFilter(new LightingColorFilter(i, 0));
        try {
            bitmap2 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (Exception | OutOfMemoryError e) {
            return bitmap;
        }
        if (bitmap2 != null) {
            new Canvas(bitmap2).drawBitmap(bitmap, 0.0f, 0.0f, paint);
        }
        return bitmap2;
    }

    /**
     * Returns the second '|'-separated field when there are at least three fields: "a|b|c" gives
     * "b" and "a|b" gives null. String.split drops trailing empty fields, so "a|b|" also gives
     * null.
     */
    public static String extractPart(String str) {
        String[] split = str.split("[|]");
        if (split.length > 2) {
            return split[1];
        }
        return null;
    }

    /**
     * Copies the bitmap with colour saturation f (0 greyscale, 1 unchanged) and draws it at alpha
     * 230 when z is set and 200 otherwise, so the copy is partly transparent.
     */
    public static Bitmap desaturateBitmap(Bitmap bitmap, boolean z, float f) {
        if (bitmap == null) {
            return null;
        }
        int height = bitmap.getHeight();
        Bitmap createBitmap = Bitmap.createBitmap(bitmap.getWidth(), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(createBitmap);
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(f);
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        paint.setAlpha(z ? 230 : 200);
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
        return createBitmap;
    }

    /**
     * Puts str into the first null slot of strArr. When str is empty, it uses the default
     * notification sound URI rebuilt as "content:/" plus its path. The scan stops at an equal
     * entry already present, so the value is never added twice, and a full array without it stays
     * unchanged.
     */
    public static void fillDefaultSound(String[] strArr, String str) {
        String str2;
        if (str == null || str.length() == 0) {
            str2 = "content:/" + Settings.System.DEFAULT_NOTIFICATION_URI.getPath();
        } else {
            str2 = str;
        }
        for (int i = 0; i < strArr.length; i++) {
            if (strArr[i] == null || strArr[i].compareTo(str2) == 0) {
                strArr[i] = str2;
                return;
            }
        }
    }

    /**
     * ORs in PendingIntent.FLAG_IMMUTABLE (67108864); apps targeting API 31 or later must mark
     * every PendingIntent immutable or mutable.
     */
    public static PendingIntent getActivityPendingIntent(Context context, int i, Intent intent, int i2) {
        return PendingIntent.getActivity(context, i, intent, i2 | 67108864);
    }

    /**
     * Either starts the popup activity directly or broadcasts the popup request inside the app
     * package. The direct path needs car mode on, broadcastWhenScreenOn off, or a non-interactive
     * screen. It then also needs the current minute inside the AppSettings range (or the range
     * switched off), today enabled in activeDays, no do-not-disturb block, the lock settings
     * allowing it, and no overlay shown. z forces the direct path. The broadcast carries bundle,
     * action str and its send time under POPUPINTENTTIME.
     */
    public static void showPopup(Context context, String str, Bundle bundle, boolean z) {
        boolean interactive = false;
        PowerManager powerManager = (PowerManager) context.getSystemService("power");
        if (powerManager != null && powerManager.isInteractive()) {
            interactive = true;
        }
        boolean showDirectly = false;
        if (AppSettings.carMode || !AppSettings.broadcastWhenScreenOn || !interactive) {
            Calendar instance = Calendar.getInstance();
            // Minutes since midnight, compared against the quiet range bounds. For example, 13:45
            // gives 825. A range whose start is after its end crosses midnight.
            int minutes = (instance.get(11) * 60) + instance.get(12);
            if ((AppSettings.quietStartMinute <= AppSettings.quietEndMinute
                    ? minutes >= AppSettings.quietStartMinute && minutes <= AppSettings.quietEndMinute
                    : minutes >= AppSettings.quietStartMinute || minutes <= AppSettings.quietEndMinute) || !AppSettings.quietRangeEnabled) {
                boolean[] activeDays = AppSettings.activeDays;
                // activeDays is indexed by DAY_OF_WEEK - 1, with Sunday at index 0; a null array
                // allows every day.
                if ((activeDays == null || activeDays[instance.get(7) - 1])
                        && (!AppSettings.blockOnDnd || !isDndActive(context))
                        && (!AppSettings.skipWhenLocked || !AppSettings.skipWhenUnlocked || !interactive)
                        && !BackgroundService.overlayShown) {
                    showDirectly = true;
                }
            }
        }
        if (!showDirectly && !z) {
            long currentTimeMillis = System.currentTimeMillis();
            Intent intent = new Intent("SMARTNOTIFY.POPUPBROADCAST");
            intent.setPackage("com.meltara.smartnotify");
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            if (str != null) {
                intent.setAction(str);
            }
            intent.putExtra("POPUPINTENTTIME", currentTimeMillis);
            context.sendBroadcast(intent);
            return;
        }
        Intent intent = new Intent(context, SmartNotifyPopup.class);
        if (str != null) {
            intent.setAction(str);
        } else {
            intent.setAction("SMARTNOTIFY.SHOWPOPUPWINDOW");
        }
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // FLAG_ACTIVITY_NEW_TASK (268435456) is needed because context may be a service or
        // receiver rather than an activity.
        intent.setFlags(268435456 | intent.getFlags());
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "Display popup error!!!", 1).show();
            e.printStackTrace();
        }
    }

    /**
     * Returns a pattern naming today or yesterday for calendar2 compared with calendar (now), or
     * null for any other day; only DAY_OF_YEAR is compared. With z the time follows, and today is
     * the time alone; without z, today is the quoted today word and yesterday the quoted word
     * alone. The quotes make SimpleDateFormat print the words literally.
     */
    public static SimpleDateFormat getDateFormat(Context context, Calendar calendar, Calendar calendar2, boolean z) {
        String str = "";
        String timeFormat;
        if (z) {
            timeFormat = " ".concat(getTimeFormat(context));
        } else {
            timeFormat = "";
        }
        if (!z) {
            str = "'" + getStringSafe(context, R.string.today) + "'";
        }
        if (calendar.get(6) == calendar2.get(6)) {
            return new SimpleDateFormat(Utils.newStringBuilder(str).append(str.length() == 0 ? timeFormat.trim() : timeFormat).toString(), Locale.getDefault());
        }
        if (calendar.get(6) - 1 == calendar2.get(6)) {
            return new SimpleDateFormat("'" + getStringSafe(context, R.string.yesterday) + "'" + timeFormat, Locale.getDefault());
        }
        return null;
    }

    /**
     * Adds the same FLAG_IMMUTABLE as getActivityPendingIntent.
     */
    public static PendingIntent getBroadcastPendingIntent(Context context, int i, Intent intent, int i2) {
        return PendingIntent.getBroadcast(context, i, intent, i2 | 67108864);
    }

    /**
     * Plays jArr once as alternating off and on durations in ms; -1 means no repeat.
     */
    public static void vibratePattern(Context context, long[] jArr) {
        Vibrator vibrator = (Vibrator) context.getSystemService("vibrator");
        if (vibrator != null) {
            vibrator.vibrate(VibrationEffect.createWaveform(jArr, -1));
        }
    }

    /**
     * Label of a delay of j minutes; minutes are shown as hours once j reaches 60.
     */
    public static String getDelayLabel(Context context, long j, boolean z) {
        long j2 = j;
        int i = R.string.min3;
        if (z) {
            i = R.string.min2;
        }
        if (j >= 60) {
            i = R.string.hour3;
            if (z) {
                i = R.string.hour2;
            }
            // Integer division: 90 minutes becomes 1 hour, and 150 becomes 2.
            j2 /= 60;
        }
        int i2 = R.string.delaynotice;
        if (z) {
            i2 = R.string.delaynotify;
        }
        return String.format(getStringSafe(context, R.string.delaybutton), new Object[]{getStringSafe(context, i2), String.format(getStringSafe(context, i), new Object[]{Long.valueOf(j2)})});
    }

    /**
     * ORs in FLAG_MUTABLE (33554432) instead, so the intent can be filled in when sent.
     */
    public static PendingIntent getBroadcastPendingIntentLegacy(Context context, int i, Intent intent, int i2) {
        return PendingIntent.getBroadcast(context, i, intent, i2 | 33554432);
    }

    /**
     * Every element must be an AppInfo; packageName is compared with str exactly, including case.
     */
    public static boolean listContainsValue(ArrayList arrayList, String str) {
        if (arrayList == null || arrayList.size() == 0) {
            return false;
        }
        for (int i = 0; i < arrayList.size(); i++) {
            if (((AppInfo) arrayList.get(i)).packageName.compareTo(str) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first non-empty note row of contact id i; with z, a note longer than 128
     * characters is cut to 128 and "..." is added. An id of -1, a failed query or no note gives
     * null.
     */
    public static String getContactNote(Context context, int i, boolean z) {
        if (i == -1) {
            return null;
        }
        Cursor cursor = null;
        String note = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{"data1"}, "contact_id=" + i + " AND mimetype='vnd.android.cursor.item/note'", null, null);
            if (cursor == null) {
                return null;
            }
            while (cursor.moveToNext()) {
                String string = cursor.getString(0);
                if (string != null && string.length() > 0) {
                    note = string.length() > 128 && z ? string.substring(0, 128) + "..." : string;
                    break;
                }
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        cursor.close();
        return note;
    }

    /**
     * Icon of installed package str, or null when the package is not installed or loading the icon
     * runs out of memory.
     */
    public static Drawable getAppIcon(Context context, String str) {
        ApplicationInfo applicationInfo;
        PackageManager packageManager = context.getPackageManager();
        try {
            applicationInfo = packageManager.getApplicationInfo(str, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            applicationInfo = null;
        }
        if (applicationInfo == null) {
            return null;
        }
        try {
            return packageManager.getApplicationIcon(applicationInfo);
        } catch (OutOfMemoryError e2) {
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * Joins contact i's phone numbers with ";", the super-primary number first; with z only the
     * first number is returned. No rows or a failed query gives null.
     */
    public static String getContactPhones(Activity activity, int i, boolean z) {
        String str = null;
        Cursor cursor;
        try {
            cursor = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{"data1"}, "mimetype='vnd.android.cursor.item/phone_v2' AND contact_id=" + i, null, "is_super_primary DESC");
            if (cursor == null) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        try {
            for (int i3 = 0; i3 < cursor.getCount(); i3++) {
                cursor.moveToNext();
                str = (str != null ? str + ";" : "") + getStringColumn(cursor, "data1");
                if (z) {
                    return str;
                }
            }
            return str;
        } finally {
            cursor.close();
        }
    }

    /**
     * Maps a ContactsContract data MIME type to a code: phone 0, email 1, organization and null 2,
     * nickname and note 3, and anything else 10.
     */
    public static int getMimeTypeCode(String str) {
        if (str == null) {
            return 2;
        }
        if (str.equals("vnd.android.cursor.item/email_v2")) {
            return 1;
        }
        if (str.equals("vnd.android.cursor.item/phone_v2")) {
            return 0;
        }
        if (str.equals("vnd.android.cursor.item/organization")) {
            return 2;
        }
        if (str.equals("vnd.android.cursor.item/nickname") || str.equals("vnd.android.cursor.item/note")) {
            return 3;
        }
        return 10;
    }

    /**
     * Custom ringtone URI string from the first data row of contact i whose custom_ringtone is
     * non-empty; a negative id, a failed query or no such row gives null.
     */
    public static String getContactRingtone(Context context, int i) {
        String stringColumn = null;
        if (i < 0) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{"custom_ringtone"}, "custom_ringtone<>'' AND contact_id=" + i, null, null);
        } catch (Exception e) {
        }
        if (cursor != null && cursor.getCount() > 0) {
            try {
                cursor.moveToNext();
                stringColumn = getStringColumn(cursor, "custom_ringtone");
            } catch (Exception e) {
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return stringColumn;
    }

    /**
     * Finds the child named str directly inside the document tree uri and creates it with MIME
     * type "text/bak" when it is missing. The tree root comes from the tree's document id, or from
     * the document id when uri is itself a document URI; without either the method throws. Each
     * child's display name is queried and compared with str, which must be non-null. Query
     * failures are logged and treated as no children or no name, and null comes back only when
     * creation fails.
     */
    public static DocumentHandle findDocumentFile(PrefsActivity preferences, String str, Uri uri) {
        if (uri == null) {
            return null;
        }
        String treeDocumentId = TreeDocumentsHelper.getTreeDocumentId(uri);
        if (DocumentsHelper.isDocumentUri(preferences, uri)) {
            treeDocumentId = DocumentsHelper.getDocumentId(uri);
        }
        if (treeDocumentId == null) {
            throw new IllegalArgumentException("Could not get document ID from Uri: " + uri);
        }
        Uri treeUri = TreeDocumentsHelper.buildDocumentTreeUri(uri, treeDocumentId);
        if (treeUri == null) {
            throw new NullPointerException("Failed to build documentUri from a tree: " + uri);
        }
        ContentResolver contentResolver = preferences.getContentResolver();
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getDocumentId(treeUri));
        ArrayList arrayList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(childrenUri, new String[]{"document_id"}, null, null, null);
            while (cursor.moveToNext()) {
                arrayList.add(DocumentsContract.buildDocumentUriUsingTree(treeUri, cursor.getString(0)));
            }
        } catch (Exception e) {
            Log.w("DocumentFile", "Failed query: " + e);
        } finally {
            if (cursor != null) {
                try {
                    Utils.closeResource(cursor);
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                }
            }
        }
        Uri[] uris = (Uri[]) arrayList.toArray(new Uri[0]);
        int length = uris.length;
        DocumentHandle[] documentHandles = new DocumentHandle[length];
        for (int i = 0; i < uris.length; i++) {
            documentHandles[i] = new DocumentHandle(preferences, uris[i]);
        }
        DocumentHandle found = null;
        for (int i = 0; i < length; i++) {
            DocumentHandle documentHandle = documentHandles[i];
            Context handleContext = (PrefsActivity) documentHandle.context;
            Uri documentUri = (Uri) documentHandle.uri;
            ContentResolver handleResolver = handleContext.getContentResolver();
            String name = null;
            Cursor nameCursor = null;
            try {
                nameCursor = handleResolver.query(documentUri, new String[]{"_display_name"}, null, null, null);
                if (nameCursor.moveToFirst() && !nameCursor.isNull(0)) {
                    name = nameCursor.getString(0);
                }
            } catch (Exception e) {
                Log.w("DocumentFile", "Failed query: " + e);
            } finally {
                if (nameCursor != null) {
                    try {
                        Utils.closeResource(nameCursor);
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                    }
                }
            }
            if (str.equals(name)) {
                found = documentHandle;
                break;
            }
        }
        if (found == null) {
            Uri createdUri = null;
            try {
                createdUri = DocumentsContract.createDocument(preferences.getContentResolver(), treeUri, "text/bak", str);
            } catch (Exception e) {
            }
            found = createdUri != null ? new DocumentHandle(preferences, createdUri) : null;
        }
        return found;
    }

    /**
     * Creates the "en" Locale on first use and returns the same instance afterwards.
     */
    public static Locale getEnglishLocale() {
        if (cachedLocale == null) {
            cachedLocale = new Locale("en");
        }
        return cachedLocale;
    }

    /**
     * Copies the text into a new Spannable and puts an i×i ImageSpan over each occurrence of every
     * emoticon key, loading a fresh drawable per match. Null text gives null.
     */
    public static Spannable replaceEmoticons(Context context, CharSequence charSequence, int i) {
        if (charSequence == null) {
            return null;
        }
        Spannable spannable = spannableFactory.newSpannable(charSequence);
        for (Map.Entry entry : (Set<Map.Entry>) emoticonMap.entrySet()) {
            Matcher matcher = ((Pattern) entry.getKey()).matcher(spannable);
            matches:
            while (matcher.find()) {
                // Example with ":))": if ":)" was handled first, its span lies inside the ":))"
                // match and is removed before the larger span is set; if ":))" came first, a later
                // ":)" match lies inside a span that reaches past it and is skipped.
                for (ImageSpan span : spannable.getSpans(matcher.start(), matcher.end(), ImageSpan.class)) {
                    // an existing span reaching outside this match wins
                    if (spannable.getSpanStart(span) < matcher.start() || spannable.getSpanEnd(span) > matcher.end()) {
                        continue matches;
                    }
                    spannable.removeSpan(span);
                }
                Drawable drawable = context.getResources().getDrawable(((Integer) entry.getValue()).intValue());
                drawable.setBounds(0, 0, i, i);
                // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE; alignment 0 is ImageSpan.ALIGN_BOTTOM.
                spannable.setSpan(new ImageSpan(drawable, 0), matcher.start(), matcher.end(), 33);
            }
        }
        return spannable;
    }

    /**
     * Opens thread i of the combined SMS and MMS provider; a missing handler is ignored.
     */
    public static void openConversation(Context context, int i) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse("content://mms-sms/conversations/" + i));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Resource id 0 or a null context gives "-" instead of throwing.
     */
    public static String getStringSafe(Context context, int i) {
        if (i != 0 && context != null) {
            return context.getString(i);
        }
        return "-";
    }

    /**
     * Flips auto-speak, saves it, shows a toast for the new state and asks the speak widget to
     * update.
     */
    public static void toggleAutoSpeak(Context context) {
        AppSettings.autoSpeak ^= true;
        AppSettings.saveSettings(context);
        Utils.showToast(context, !AppSettings.autoSpeak ? R.string.autospeakoff : R.string.autospeakon, context, 1);
        AppSettings.sendWidgetUpdate(context, "SPEAKWIDGET_UPDATE", false);
    }

    /**
     * Picks the formatTimestamp format for a history item, each later rule overriding earlier
     * ones. The base is 7, or 4 in modes 2 and 3; mode 1 gives 0 except for type 20; groupId -1
     * with callType 1 gives 10; type 20 gives 7. Delivery statuses -11 to -13 keep 4 instead of
     * that base. Modes 2 and 3 then force 6, a future item of type 0 gets 0, and mode 7 returns 10
     * for type 20 and 13 for all other types.
     */
    public static int getDateStyle(HistoryItem historyItem, AppController controller) {
        int mode = controller.mode;
        int style = 4;
        int fallback = mode != 2 && mode != 3 ? 7 : 4;
        int result = 0;
        if (mode == 1 && historyItem.type != 20) {
            fallback = 0;
        }
        if (historyItem.groupId == -1 && historyItem.callType == 1) {
            fallback = 10;
        }
        int type = historyItem.type;
        if (type == 20) {
            fallback = 7;
        }
        switch (historyItem.deliveryStatus) {
            case -13:
            case -12:
            case -11:
                break;
            default:
                style = fallback;
                break;
        }
        if (mode == 2 || mode == 3) {
            style = 6;
        }
        if (type != 0 || historyItem.timestamp <= System.currentTimeMillis()) {
            result = style;
        }
        if (controller.mode == 7) {
            if (historyItem.type == 20) {
                return 10;
            }
            return 13;
        }
        return result;
    }

    /**
     * Switches car mode and returns whether it did. Switching on needs AppController.checkFeature
     * to pass, while switching off is always allowed. Settings are reloaded before the flip, so it
     * applies to the stored state. Switching on shows the car-mode notification; switching off
     * cancels notification 2 and, with carAudioMode 2, turns the speakerphone off. The widget is
     * told in both cases.
     */
    public static boolean toggleCarMode(Context context) {
        checkSetup(context);
        if (!AppController.checkFeature(context, true, R.string.carmode, 0, true) && !AppSettings.carMode) {
            return false;
        }
        AppSettings.loadSettings(context, false, true);
        AppSettings.carMode ^= true;
        AppSettings.saveSettings(context);
        sendToast(-1, R.drawable.caricon, context, getStringSafe(context, !AppSettings.carMode ? R.string.carmodeoffdesc : R.string.carmodeondesc), true);
        if (AppSettings.carMode) {
            showCarModeNotification(context);
        } else {
            ((NotificationManager) context.getSystemService("notification")).cancel(2);
            if (AppSettings.carAudioMode == 2) {
                try {
                    AudioManager audioManager = (AudioManager) context.getSystemService("audio");
                    if (audioManager != null) {
                        audioManager.setSpeakerphoneOn(false);
                    }
                } catch (Exception e) {
                }
            }
        }
        AppSettings.sendWidgetUpdate(context, "CARMODEWIDGET_UPDATE", false);
        return true;
    }

    /**
     * Hides the soft keyboard for the focused view; with no focused view nothing happens.
     */
    public static void hideKeyboard(BaseActivity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService("input_method");
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus != null) {
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    /**
     * Posts notification 12 on channel_reminder. The title is "i." when i is not -1, then the
     * reminder word, then j in parentheses when j is not 0. Tapping, dismissing and the action
     * button all send the same remove-alarm broadcast. Ten seconds later an alarm sends the
     * remove-reminder-icon action to SNBroadcastReceiver.
     */
    public static void showReminderNotification(Context context, int i, long j) {
        Notification.Builder builder = new Notification.Builder(context, "channel_reminder");
        String prefix = i != -1 ? i + "." : "";
        Intent intent = new Intent("SMARTNOTIFY.REMOVEALARM");
        intent.setPackage("com.meltara.smartnotify");
        // Flag 134217728 is FLAG_UPDATE_CURRENT, so an existing PendingIntent with request code 0
        // keeps its identity but gets the new extras.
        PendingIntent removeIntent = getBroadcastPendingIntentLegacy(context, 0, intent, 134217728);
        builder.setDeleteIntent(removeIntent).setContentIntent(removeIntent).setAutoCancel(true)
                .addAction(R.drawable.reminder_bw_small, getStringSafe(context, R.string.noreminder), removeIntent);
        // With format 2 and format2 1, a future j is moved to format 4, giving a relative label
        // or, more than an hour ahead, a clock time; a past j older than 3660 seconds gives "".
        String time = j != 0 ? " (" + formatTimestamp(context, j, 2, 1, null) + ")" : "";
        builder.setSmallIcon(R.drawable.reminder_bw)
                .setContentTitle(Utils.newStringBuilder(prefix).append(getStringSafe(context, R.string.reminder)).append(time).toString());
        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
        if (notification != null && notificationManager != null) {
            try {
                notificationManager.notify(12, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent removeIconIntent = new Intent(context, SNBroadcastReceiver.class);
            removeIconIntent.setAction("SMARTNOTIFY.REMOVEREMINDERICON");
            // Flag 268435456 here is PendingIntent.FLAG_CANCEL_CURRENT, and type -1 makes 10000 a
            // delay of ten seconds from now.
            scheduleAlarm(context, getBroadcastPendingIntentLegacy(context, 0, removeIconIntent, 268435456), 10000L, -1);
        }
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Opens the contacts app's show-or-create screen for number str, which shows a matching
     * contact or offers to add the number.
     */
    public static void showOrCreateContact(Context context, String str) {
        Intent intent = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", Uri.parse("tel:" + Uri.encode(str)));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Looks up str in strArr and checks the SDK limit at the same index of iArr: limit 26 marks
     * the option unsupported below API 26, -29 from API 29 on, and 0 never. A null or empty str
     * gives false.
     */
    public static boolean isOptionUnsupported(String[] strArr, int[] iArr, String str) {
        if (str != null && str.length() != 0) {
            for (int i = 0; i < strArr.length; i++) {
                if (strArr[i].equals(str)) {
                    // positive values are a minimum SDK, negative values a maximum
                    int sdkLimit = iArr[i];
                    if (sdkLimit > 0 && Build.VERSION.SDK_INT < sdkLimit || sdkLimit < 0 && Build.VERSION.SDK_INT >= -sdkLimit) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Pattern.quote makes characters such as ( ) * and | match literally.
     */
    public static void addEmoticon(HashMap hashMap, String str, int i) {
        hashMap.put(Pattern.compile(Pattern.quote(str)), i);
    }

    /**
     * Filter 2 is NotificationManager.INTERRUPTION_FILTER_PRIORITY; the none and alarms-only
     * filters do not count here.
     */
    public static boolean isDndActive(Context context) {
        return ((NotificationManager) context.getSystemService("notification")).getCurrentInterruptionFilter() == 2;
    }

    /**
     * Whether the app's accessibility service (SNNotificationService) is among the enabled
     * accessibility services.
     */
    public static boolean isAccessibilityEnabled(Context context) {
        String services = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (services == null) {
            return false;
        }
        ComponentName own = new ComponentName(context, SNNotificationService.class);
        // The setting is a colon-separated list of flattened component names; an entry that cannot
        // be parsed becomes null and equals nothing.
        for (String service : services.split(":")) {
            if (own.equals(ComponentName.unflattenFromString(service))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends an in-app toast broadcast; i becomes its activity type and, when not -1, marks it as
     * coming from the app.
     */
    public static void notifyMovedToPending(Context context, int i) {
        sendToast(i, R.drawable.toolbar_pendinggreen, context, getStringSafe(context, R.string.itemtopendings), true);
    }

    /**
     * Replaces all values in the target preferences with the map read from the backup document:
     * primitive, String and string set values. On a read error the editor is never committed, so
     * the existing values stay.
     */
    public static void restorePreferences(PrefsActivity preferences, String str, String str2, Uri uri) {
        if (uri != null) {
            DocumentHandle documentHandle = findDocumentFile(preferences, str2, uri);
            InputStream inputStream = null;
            if (documentHandle != null) {
                try {
                    inputStream = preferences.getContentResolver().openInputStream((Uri) documentHandle.uri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream == null) {
                str2 = null;
            }
            ObjectInputStream stream = null;
            try {
                if (inputStream == null) {
                    throw new FileNotFoundException("Backup document not available");
                } else {
                    stream = openPreferencesStream(inputStream);
                }
                SharedPreferences.Editor editor = (str == null
                        ? PreferenceManager.getDefaultSharedPreferences(preferences)
                        : preferences.getSharedPreferences(str, 0)).edit();
                // clear() comes first, so keys missing from the backup are removed when the editor
                // commits.
                editor.clear();
                for (Map.Entry entry : (Set<Map.Entry>) ((Map) stream.readObject()).entrySet()) {
                    Object value = entry.getValue();
                    String key = (String) entry.getKey();
                    if (value instanceof Boolean) {
                        editor.putBoolean(key, (Boolean) value);
                    } else if (value instanceof Float) {
                        editor.putFloat(key, (Float) value);
                    } else if (value instanceof Integer) {
                        editor.putInt(key, (Integer) value);
                    } else if (value instanceof Long) {
                        editor.putLong(key, (Long) value);
                    } else if (value instanceof String) {
                        editor.putString(key, (String) value);
                    } else if (value instanceof Set) {
                        editor.putStringSet(key, (Set<String>) value);
                    }
                }
                editor.commit();
                // The settings and the lists kept in memory are read again from the restored values.
                AppSettings.listsLoaded = false;
                AppSettings.loadSettings(preferences, true, false);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached only after a successful restore, because each failure returns before it.
            Toast.makeText(preferences, getStringSafe(preferences, R.string.readedfrom) + " " + str2, 0).show();
        }
    }

    /**
     * Wraps the stream so deserialisation resolves only HashMap, HashSet, String and boxed
     * Boolean, Float, Integer and Long, plus their superclass Number, which their class
     * descriptors name. Any other class stops reading with InvalidClassException, an IOException
     * that restorePreferences catches before it commits.
     */
    private static ObjectInputStream openPreferencesStream(InputStream inputStream) throws IOException {
        return new ObjectInputStream(inputStream) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                switch (desc.getName()) {
                    case "java.util.HashMap":
                    case "java.util.HashSet":
                    case "java.lang.Boolean":
                    case "java.lang.Float":
                    case "java.lang.Integer":
                    case "java.lang.Long":
                    case "java.lang.Number":
                    case "java.lang.String":
                        return super.resolveClass(desc);
                    default:
                        throw new InvalidClassException(desc.getName(), "Unsupported class in preferences backup");
                }
            }
        };
    }

    /**
     * Joins str and str2 with separator str3, or " • " when it is null, and skips whichever is
     * empty: ("a", "b", "-") gives "a-b" and ("", "b", x) gives "b".
     */
    public static String joinNonEmpty(String str, String str2, String str3) {
        if (isEmpty(str2)) {
            return str;
        }
        if (isEmpty(str)) {
            return str2;
        }
        return Utils.newStringBuilder(str).append(str3 == null ? " • " : str3).append(str2).toString();
    }

    /**
     * Broadcasts a toast request inside the app package with text str, image id i2 and activity
     * type i; fromapp is true when i is not -1.
     */
    public static void sendToast(int i, int i2, Context context, String str, boolean z) {
        Intent intent = new Intent("com.meltara.smartnotify.incomingtoast");
        intent.setPackage("com.meltara.smartnotify");
        intent.putExtra("text", str);
        intent.putExtra("normaltoast", z);
        intent.putExtra("activitytype", i);
        intent.putExtra("image", i2);
        intent.putExtra("fromapp", i != -1);
        context.sendBroadcast(intent);
    }

    /**
     * Cancels notification ids 0 and 12; 12 is the reminder posted by showReminderNotification.
     */
    public static void cancelNotifications(Context context) {
        ((NotificationManager) context.getSystemService("notification")).cancel(0);
        ((NotificationManager) context.getSystemService("notification")).cancel(12);
    }

    /**
     * Delay 0 goes through showPopup with all its checks. A positive delay sets an alarm that
     * starts the popup activity after i seconds, so that path does not apply showPopup's time, day
     * and screen checks.
     */
    public static void schedulePopup(Context context, int i, boolean z) {
        if (i == 0) {
            showPopup(context, null, null, z);
            return;
        }
        Intent intent = new Intent(context, SmartNotifyPopup.class);
        intent.setFlags(268435456 | intent.getFlags());
        intent.setAction("SMARTNOTIFY.POPUP");
        scheduleAlarm(context, getActivityPendingIntent(context, 0, intent, 0), i * 1000, -1);
    }

    /**
     * Tells the activity's controller whether the landscape resources are in use
     * (R.integer.islandscape); the main screen lays out its bars by it.
     */
    public static void applyOrientation(BaseActivity activity) {
        activity.controller.isLandscape = activity.getResources().getInteger(R.integer.islandscape) == 1;
    }

    /**
     * In car mode with the bigger font on (carModeZoom), the activity's text is drawn 1.2 times
     * larger.
     */
    public static void applyFontScale(Activity activity) {
        if (AppSettings.carMode && AppSettings.carModeZoom) {
            Resources resources = activity.getResources();
            // A copy is changed so the Configuration returned by getConfiguration is not edited in
            // place.
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.fontScale *= 1.2f;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }

    /**
     * The window setup of BaseActivity.applyImmersiveWindow for screens that are not a
     * BaseActivity (the settings): transparent system bars, light bar icons unless the dark
     * theme (index 6) is set, and the app's window background.
     */
    public static void setupWindow(Activity activity) {
        Window window = activity.getWindow();
        if (window != null) {
            window.setStatusBarColor(0x00000000);
            if (Build.VERSION.SDK_INT >= 29) {
                RoleHelper.enableNavBarContrast(window);
            }
            window.setNavigationBarColor(0x00000000);
            int uiFlags = window.getDecorView().getSystemUiVisibility();
            if (AppSettings.themeIndex == 6) {
                window.getDecorView().setSystemUiVisibility(-8193 & uiFlags);
            } else {
                window.getDecorView().setSystemUiVisibility(8208 | uiFlags);
            }
            window.setBackgroundDrawableResource(R.drawable.background_window);
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the transparent status and
            // navigation bar colours set above to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    }

    /**
     * Applies language str ("auto" means the device default) to context's resources and sets
     * csSkLocale and ruLocale; str must be non-null. The Configuration is new, so only its locale
     * is set before updateConfiguration.
     */
    public static void applyLocale(Context context, String str) {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = new Configuration();
        Locale locale;
        if (str.compareTo("auto") == 0) {
            locale = Locale.getDefault();
            str = locale.getLanguage();
        } else {
            locale = new Locale(str);
        }
        if (str != null) {
            csSkLocale = str.equals("cs") || str.equals("sk");
            ruLocale = str.equals("ru");
        }
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, displayMetrics);
    }

    /**
     * Sends the PendingIntent, from API 34 with options that allow its activity to start from the
     * background; every failure, such as a cancelled intent, is ignored.
     */
    public static void sendPendingIntent(PendingIntent pendingIntent) {
        if (pendingIntent != null) {
            try {
                if (Build.VERSION.SDK_INT >= 34) {
                    ActivityOptions options = ActivityOptions.makeBasic();
                    ActivityStartHelper.allowBackgroundStart(options);
                    ActivityStartHelper.sendWithOptions(pendingIntent, options.toBundle());
                    return;
                }
                pendingIntent.send();
            } catch (Exception e) {
            }
        }
    }

    public static void checkSetup(Context context) {
    }

    /**
     * Handles Handler messages for list screens and returns true for a what code it knows, or
     * false so the caller can handle it. obj and arg1 mean different things per code: a
     * HistoryItem, a View to remove, or an index into controller.sections.
     */
    public static boolean handleListMessage(BaseActivity activity, Context context, Message message, AppController controller) {
        int what = message.what;
        // Code 3 rewrites the item's date text: style 4 in modes 2 and 3, otherwise 6 for callType
        // 0 or 2 and 7 for any other callType.
        if (what == 3) {
            HistoryItem item = (HistoryItem) message.obj;
            if (item != null && item.itemView != null) {
                int mode = controller.mode;
                int style;
                if (mode != 2 && mode != 3) {
                    int callType = item.callType;
                    style = callType != 2 && callType != 0 ? 7 : 6;
                } else {
                    style = 4;
                }
                String date = formatTimestamp(controller.context, item.timestamp, style, item.type, null);
                setTextViewContent(item.itemView, R.id.itemDate, date, true, -1, -1, controller.getTextSize(0), null);
            }
            return true;
        }
        // Code 80 opens the contact card when slotIndex holds a contact id, otherwise the
        // show-or-create contact screen for the recipient; items with flag 2 are skipped.
        if (what == 80) {
            HistoryItem item = (HistoryItem) message.obj;
            if (item != null && !item.hasFlag(2L)) {
                int contactId = item.slotIndex;
                if (contactId != -1) {
                    AppSettings.showContactCard(context, item.itemView, contactId);
                    return true;
                }
                Intent intent = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", Uri.parse("tel:" + item.recipient));
                intent.setFlags(268435456);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
            return true;
        }
        // Code 101 invalidates the adapter of section arg1.
        if (what == 101) {
            BaseAdapter adapter = controller.sections[message.arg1].adapter;
            if (adapter != null) {
                adapter.notifyDataSetInvalidated();
            }
            return true;
        }
        if (what == 230) {
            setViewVisibility(controller.rootView, R.id.dateheader, 8);
            return true;
        }
        switch (what) {
            // Code 10 removes the View in obj from section arg1's container when that index
            // exists.
            case 10: {
                View obj = (View) message.obj;
                if (obj != null) {
                    ContactSection[] pages = controller.sections;
                    int arg1 = message.arg1;
                    if (pages.length >= arg1 + 1) {
                        pages[arg1].container.removeView(obj);
                    }
                }
                return true;
            }
            case 11: {
                int position = ((HistoryItem) message.obj).rowIndex;
                return true;
            }
            case 12: {
                HistoryItem item = (HistoryItem) message.obj;
                // Gravity 17 is CENTER. Visibility 0 makes the name VISIBLE; because 0 is not -1,
                // an empty extra leaves the old text in place and the view visible.
                setTextViewContent(item.itemView, R.id.itemName, item.extra, item.type != 2, 17, 0, -1.0f, null);
                return true;
            }
            case 159:
                controller.refreshPage(0, true);
                return true;
            case 160: {
                int arg1 = message.arg1;
                ContactSection page = controller.sections[arg1];
                if (page == null || page.adapter == null) {
                    return true;
                }
                // arg2 of 0 invalidates the adapter, 1 reports changed data, 2 refreshes the page
                // through the controller, and any other value does nothing.
                int arg2 = message.arg2;
                if (arg2 == 0) {
                    page.adapter.notifyDataSetInvalidated();
                } else if (arg2 == 1) {
                    page.adapter.notifyDataSetChanged();
                } else if (arg2 == 2) {
                    controller.refreshPage(arg1);
                }
                return true;
            }
            case 161: {
                if (activity != null) {
                    Intent intent = new Intent(controller.context, SmartNotifyDateTimePicker.class);
                    try {
                        intent.putExtra("HIDEHEADER", true);
                        if (controller.mode == 2) {
                            intent.putExtra("TEXT", true);
                        }
                        // Request code 15 identifies the picker's result in the activity's
                        // onActivityResult.
                        activity.startActivityForResult(intent, 15);
                    } catch (ActivityNotFoundException e) {
                    }
                }
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Creates the five channels by id. Notifications name their channel, and
     * showReminderNotification uses channel_reminder, so this must run before such notifications
     * are posted on API 26 and later.
     */
    public static void createNotificationChannels(Service service) {
        NotificationManager notificationManager = service.getSystemService(NotificationManager.class);
        AppSettings.createChannel(service, notificationManager, "channel_notifications", R.string.notifications, true, 3);
        AppSettings.createChannel(service, notificationManager, "channel_apps", R.string.othernotifications, false, 1);
        AppSettings.createChannel(service, notificationManager, "channel_service", R.string.snservice, false, 1);
        AppSettings.createChannel(service, notificationManager, "channel_reminder", R.string.reminder, true, 3);
        AppSettings.createChannel(service, notificationManager, "channel_carmode", R.string.carmode, false, 3);
    }

    /**
     * From API 33 registerReceiver takes a flags argument; 2 is Context.RECEIVER_EXPORTED, so
     * broadcasts from other apps are received. Older versions register without flags.
     */
    public static void registerReceiverCompat(ContextWrapper contextWrapper, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= 33) {
            contextWrapper.registerReceiver(broadcastReceiver, intentFilter, 2);
            return;
        }
        contextWrapper.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * The close-system-dialogs broadcast is sent only below API 31, since from 31 the platform
     * blocks apps from sending it.
     */
    public static void closeSystemDialogs(Context context) {
        if (Build.VERSION.SDK_INT >= 31) {
            return;
        }
        context.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
    }

    /**
     * Strips accents. NFD splits letters from their combining marks, which are removed; then each
     * remaining non-ASCII character found in diacriticChars is replaced throughout the string by
     * the character at the same index of asciiEquivalents. Characters that neither step handles
     * are kept. Null gives null and "" gives "".
     */
    public static String removeDiacritics(String str) {
        if (str == null) {
            return null;
        }
        if (str.length() == 0) {
            return str;
        }
        String normalized = Normalizer.normalize(str, Normalizer.Form.NFD).replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
        for (int i = 0; i < normalized.length(); i++) {
            if (normalized.codePointAt(i) > 127) {
                int indexOf = diacriticChars.indexOf(normalized.codePointAt(i));
                if (indexOf != -1) {
                    normalized = normalized.replace(normalized.charAt(i), asciiEquivalents.charAt(indexOf));
                }
            }
        }
        return normalized;
    }

    /**
     * True when every space-separated word of str2 occurs in str as a case-sensitive substring, so
     * "ann" matches "Joanna". An empty str or str2 gives true, and the empty words left by double
     * spaces always match.
     */
    public static boolean containsAllWords(String str, String str2) {
        if (!isEmpty(str) && !isEmpty(str2)) {
            String[] words = str2.split(" ");
            for (int i = 0; i < words.length; i++) {
                if (!str.contains(words[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Counterpart of sendMessagesDelayed: drops pending messages with each what code.
     */
    public static void removeMessages(Handler handler, int[] iArr) {
        if (handler != null && iArr.length != 0) {
            for (int what : iArr) {
                handler.removeMessages(what);
            }
        }
    }

    /**
     * Parses hex colour text with or without '#'. Six digits give alpha 0, so "FF0000" is
     * 0x00FF0000, fully transparent; eight digits give ARGB through the int cast, so "80FF0000" is
     * 0x80FF0000. Empty text or a non-hex character gives 0, and str must be non-null.
     */
    public static int parseColor(String str) {
        if (!str.startsWith("#")) {
            str = "#".concat(str);
        }
        if (str.length() <= 1) {
            return 0;
        }
        long value;
        try {
            value = Long.parseLong(str.substring(1), 16);
        } catch (Exception e) {
            return 0;
        }
        return (int) value;
    }

    /**
     * Starts BackgroundService as a foreground service unless its initialized flag is already set;
     * a refused start is ignored.
     */
    public static void startBackgroundService(Context context) {
        if (BackgroundService.initialized) {
            return;
        }
        Intent intent = new Intent(context, BackgroundService.class);
        try {
            context.startForegroundService(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Opens the dialer, with number str filled in when it is non-null; the FROMDIALER extra
     * carries z to the activity that handles it.
     */
    public static void openDialer(Context context, String str, boolean z) {
        try {
            Intent intent = new Intent("android.intent.action.DIAL");
            if (str != null) {
                intent.setData(Uri.parse("tel:" + Uri.encode(str)));
            }
            intent.putExtra("FROMDIALER", z);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Decodes MMS part str and inserts it into MediaStore images titled "image_" plus str; a toast
     * reports success or failure, and failure includes a read or decode error.
     */
    public static void saveImageAttachment(Context context, String str) {
        if (str == null) {
            return;
        }
        Uri uri = Uri.parse("content://mms/part/".concat(str));
        Bitmap bitmap;
        try {
            InputStream stream = context.getContentResolver().openInputStream(uri);
            if (stream != null) {
                bitmap = BitmapFactory.decodeStream(stream);
            } else {
                bitmap = null;
            }
        } catch (Exception e) {
            bitmap = null;
        }
        Toast.makeText(context,
                bitmap != null && MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
                        "image_".concat(str), null) != null ? R.string.imagesaved : R.string.imagenotsaved, 0).show();
    }

    /**
     * Shows the car-mode description and the tap-to-delete hint through
     * AppSettings.showNotification with the current notificationColor.
     */
    public static void showCarModeNotification(Context context) {
        AppSettings.showNotification(context, null, null, getStringSafe(context, R.string.carmodeondesc), getStringSafe(context, R.string.deletewithclick), null,
                null, AppSettings.notificationColor, true, null, 23, -1, null, null, false, null);
    }

    /**
     * Writes the whole preferences file (the default preferences when str is null, otherwise the
     * file named str) as one serialized map into document str2 inside tree uri, creating the
     * document when needed; restorePreferences reads it back. Any failure returns without a toast,
     * and on success the toast names str2.
     */
    public static void savePreferences(PrefsActivity preferences, String str, String str2, Uri uri) {
        if (uri != null) {
            DocumentHandle documentHandle = findDocumentFile(preferences, str2, uri);
            OutputStream outputStream;
            if (documentHandle != null) {
                try {
                    outputStream = preferences.getContentResolver().openOutputStream((Uri) documentHandle.uri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    outputStream = null;
                }
            } else {
                str2 = null;
                outputStream = null;
            }
            ObjectOutputStream stream = null;
            try {
                if (outputStream == null) {
                    throw new FileNotFoundException("Backup document not available");
                } else {
                    stream = new ObjectOutputStream(outputStream);
                }
                stream.writeObject((str == null
                        ? PreferenceManager.getDefaultSharedPreferences(preferences)
                        : preferences.getSharedPreferences(str, 0)).getAll());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            } finally {
                if (stream != null) {
                    try {
                        stream.flush();
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            Toast.makeText(preferences, getStringSafe(preferences, R.string.saveto) + " " + str2, 0).show();
        }
    }

    /**
     * densityDpi / 160 is the dp scale: at 480 dpi, 16 dp gives 48 px. A zero scale is treated as
     * 1.
     */
    public static int dpToPx(Context context, int i) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        if (displayMetrics == null) {
            return i;
        }
        float scale = displayMetrics.densityDpi / 160.0f;
        return Math.round(i * (scale == 0.0f ? 1.0f : scale));
    }

    /**
     * Explicit broadcast to SNBroadcastReceiver with action str; naming the component means no
     * intent filter is needed to reach it.
     */
    public static void sendInternalBroadcast(Context context, String str) {
        Intent intent = new Intent(context, SNBroadcastReceiver.class);
        intent.setAction(str);
        context.sendBroadcast(intent);
    }
}
