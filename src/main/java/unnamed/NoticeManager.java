/*
 * Polls a server for in-app notices and release data and turns them into local notifications,
 * keeping its state in the private nexoro_notices preferences. pollNotices is the entry point: it
 * holds one global lock and runs only when notifications can be shown. It throttles by last_poll,
 * then runs fetchAndShowNotice and, if asked, checkForUpdate, logging failures of each without
 * rethrowing. fetchAndShowNotice sends a filtered query, shows the first valid unseen notice,
 * records it as seen and reports a shown event through postNoticeEvent. checkForUpdate picks the
 * highest eligible release build and announces each newer build once.
 */
package unnamed;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import androidx.core.app.NotificationCompat;

import unnamed.ResultUtils.Result;
import kotlin.Unit;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Regex;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import st.nexoro.vpn.MainActivity;

public abstract class NoticeManager {
    /**
     * Only the keys are consulted: they are the non-https link strings that a notice url may still
     * use.
     */
    public static final Map premiumLinks;
    /**
     * A notice id must be 8 to 64 ASCII letters, digits, underscores or hyphens; a notice that
     * fails this is dropped whole.
     */
    public static final Regex noticeIdPattern = new Regex("^[A-Za-z0-9_-]{8,64}$");
    /**
     * Shared by every caller in the process, so polls never overlap.
     */
    public static final Object pollLock = new Object();

    static {
        Map singletonMap = Collections.singletonMap("nexoro://premium", "premium");
        singletonMap.getClass();
        premiumLinks = singletonMap;
    }

    /**
     * minIntervalMs is the minimum interval between polls in milliseconds. checkUpdates also runs the update check.
     * Nothing runs without POST_NOTIFICATIONS on API 33+, or while notifications are disabled.
     */
    public static void pollNotices(Context context, long minIntervalMs, boolean checkUpdates) {
        context.getClass();
        // The lock covers the whole poll, including both network requests. A second caller waits,
        // then usually finds last_poll too recent.
        synchronized (pollLock) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ViewHost.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == 0) {
                if (new NotificationHelper(context).manager.areNotificationsEnabled()) {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("nexoro_notices", Context.MODE_PRIVATE);
                    sharedPreferences.getClass();
                    long currentTimeMillis = System.currentTimeMillis();
                    // Example: with minIntervalMs = 3,600,000 and a last poll 1,000,000 ms ago, the poll is
                    // skipped. A clock earlier than last_poll still allows a poll.
                    long lastPollAt = sharedPreferences.getLong("last_poll", 0L);
                    // Poll only when no interval is set or the interval has passed since the last poll
                    if (minIntervalMs <= 0 || lastPollAt <= 0 || currentTimeMillis < lastPollAt || currentTimeMillis - lastPollAt >= minIntervalMs) {
                        // last_poll is written before any fetch, so a poll that fails still counts
                        // and is not retried until the interval has passed again.
                        sharedPreferences.edit().putLong("last_poll", currentTimeMillis).apply();
                        final String storedLanguage = sharedPreferences.getString("language", null);
                        // With no stored language, nothing is fetched and the update check is
                        // skipped as well.
                        if (storedLanguage != null) {
                            Object pollResult;
                            // Any Throwable from the notice fetch, including a JSON parse error,
                            // is caught and logged, so the update check still runs afterwards.
                            try {
                                fetchAndShowNotice(context, sharedPreferences, storedLanguage);
                                pollResult = Result.constructor_impl(Unit.INSTANCE);
                            } catch (Throwable th) {
                                pollResult = Result.constructor_impl(new Result.Failure(th));
                            }
                            Throwable pollError = Result.exceptionOrNull_impl(pollResult);
                            if (pollError != null) {
                                Log.w("QuillonNotices", "notice poll failed", pollError);
                            }
                            if (checkUpdates) {
                                Object updateResult;
                                try {
                                    checkForUpdate(context, sharedPreferences);
                                    updateResult = Result.constructor_impl(Unit.INSTANCE);
                                } catch (Throwable updateFailure) {
                                    updateResult = Result.constructor_impl(new Result.Failure(updateFailure));
                                }
                                Throwable updateError = Result.exceptionOrNull_impl(updateResult);
                                if (updateError != null) {
                                    // Update failures are logged at info level with only the
                                    // exception's class name, not its stack trace.
                                    Log.i("QuillonNotices", "update check failed: ".concat(updateError.getClass().getSimpleName()));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public static void fetchAndShowNotice(Context context, SharedPreferences sharedPreferences, String storedLanguage)
            throws UnsupportedEncodingException, JSONException {
        String storedCountry = sharedPreferences.getString("country", null);
        String storedTier = sharedPreferences.getString("tier", null);
        // The query always starts with platform=android. Each stored field is added only if it
        // passes its own check; a failing field is left out rather than stopping the request.
        ArrayList arrayList = new ArrayList(java.util.Arrays.asList(new String[]{"platform=android"}));
        // Accepts a 2 or 3 letter code with optional 2 to 8 character subtags joined by - or _,
        // e.g. en, pt-BR or zh_Hant.
        Pattern languagePattern = Pattern.compile("^[A-Za-z]{2,3}([-_][A-Za-z0-9]{2,8})*$");
        languagePattern.getClass();
        if (!languagePattern.matcher(storedLanguage).matches()) {
            storedLanguage = null;
        }
        if (storedLanguage != null) {
            arrayList.add("language=" + URLEncoder.encode(storedLanguage, "UTF-8"));
        }
        if (storedCountry != null) {
            // Country must be exactly two letters, and it is sent upper-cased, so de becomes DE.
            Pattern countryPattern = Pattern.compile("^[A-Za-z]{2}$");
            countryPattern.getClass();
            if (!countryPattern.matcher(storedCountry).matches()) {
                storedCountry = null;
            }
            if (storedCountry != null) {
                String upperCountry = storedCountry.toUpperCase(Locale.ROOT);
                upperCountry.getClass();
                arrayList.add("country=".concat(upperCountry));
            }
        }
        if (storedTier != null) {
            // Any tier other than free or premium is omitted.
            if (!storedTier.equals("free") && !storedTier.equals("premium")) {
                storedTier = null;
            }
            if (storedTier != null) {
                arrayList.add("tier=".concat(storedTier));
            }
        }
        // Example: language en, country de and tier free give
        // ?platform=android&language=en&country=DE&tier=free. With nothing valid stored, the query
        // is just ?platform=android.
        String query = "?".concat(CollectionHelpers.joinToString(arrayList, "&", null, null, null, 62));
        String noticesPath = "/api/app/notices".concat(query);
        // A null response ends the method with nothing recorded or shown.
        String response = ApiClient.request("GET", noticesPath, null);
        if (response != null) {
            String seenList = sharedPreferences.getString("seen", null);
            // seen is a comma-separated id list; empty pieces, such as those from a missing value,
            // are dropped before use.
            Iterable seenIds = StringUtils.split(seenList == null ? "" : seenList, new char[]{','}, 0);
            ArrayList knownIds = new ArrayList();
            for (Object seenId : seenIds) {
                if (((String) seenId).length() > 0) {
                    knownIds.add(seenId);
                }
            }
            // A response that is not a JSON object throws JSONException to the caller, and a
            // missing notices array leaves the candidate list empty.
            JSONArray optJSONArray = new JSONObject(response).optJSONArray("notices");
            Iterable parsedNotices = null;
            if (optJSONArray != null) {
                IntRange range = RangesKt.until(0, optJSONArray.length());
                ArrayList validNotices = new ArrayList();
                Iterator it = range.iterator();
                while (true) {
                    IntIterator indices = (IntIterator) it;
                    if (indices.hasNext()) {
                        // Array entries that are not objects are skipped, as are objects whose id
                        // fails the pattern or whose title or body is blank.
                        JSONObject optJSONObject = optJSONArray.optJSONObject(indices.nextInt());
                        Notice notice = null;
                        if (optJSONObject != null) {
                            String optString = optJSONObject.optString("id");
                            optString.getClass();
                            if (!noticeIdPattern.matches(optString)) {
                                optString = null;
                            }
                            if (optString != null) {
                                String titleText = optJSONObject.optString("title");
                                titleText.getClass();
                                if (StringUtils.isBlank(titleText)) {
                                    titleText = null;
                                }
                                if (titleText != null) {
                                    String bodyText = optJSONObject.optString("body");
                                    bodyText.getClass();
                                    if (StringUtils.isBlank(bodyText)) {
                                        bodyText = null;
                                    }
                                    if (bodyText != null) {
                                        // Title, body and action pass through take with the limits
                                        // 64, 240 and 24 before display.
                                        String title = StringUtils.take(titleText, 64);
                                        String body = StringUtils.take(bodyText, 240);
                                        // isNull is true for both a missing key and JSON null, so
                                        // either case leaves the action or url null; a blank
                                        // action is also treated as absent.
                                        String actionText = !optJSONObject.isNull("action") ? optJSONObject.optString("action") : null;
                                        if (actionText != null && StringUtils.isBlank(actionText)) {
                                            actionText = null;
                                        }
                                        String action = actionText != null ? StringUtils.take(actionText, 24) : null;
                                        String urlText = !optJSONObject.isNull("url") ? optJSONObject.optString("url") : null;
                                        // Only known in-app links and https URLs are accepted
                                        if (urlText != null) {
                                            Map map = premiumLinks;
                                            // Dropping a rejected url keeps the notice itself,
                                            // which then opens the app without a link.
                                            if (!map.containsKey(urlText) && !urlText.startsWith("https://")) {
                                                urlText = null;
                                            }
                                        }
                                        notice = new Notice(optString, title, body, action, urlText);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                        }
                        if (notice != null) {
                            validNotices.add(notice);
                        }
                    } else {
                        parsedNotices = validNotices;
                        break;
                    }
                }
            }
            if (parsedNotices == null) {
                parsedNotices = kotlin.collections.EmptyList.INSTANCE;
            }
            // The first notice in server order whose id is not in seen is chosen; if every notice
            // has been seen, nothing happens.
            Set seenSet = CollectionHelpers.toSet(knownIds);
            Iterator noticeIterator = parsedNotices.iterator();
            Object firstUnseen;
            while (true) {
                if (!noticeIterator.hasNext()) {
                    firstUnseen = null;
                    break;
                }
                Object next = noticeIterator.next();
                if (!seenSet.contains(((Notice) next).id)) {
                    firstUnseen = next;
                    break;
                }
            }
            Notice nextNotice = (Notice) firstUnseen;
            if (nextNotice == null) {
                return;
            }
            String shownId = nextNotice.id;
            SharedPreferences.Editor edit = sharedPreferences.edit();
            ArrayList keptIds = new ArrayList();
            int size = knownIds.size();
            for (int i = 0; i < size; i++) {
                Object seenId = knownIds.get(i);
                if (!SharedHelpers.bothNullOrEqual((String) seenId, shownId)) {
                    keptIds.add(seenId);
                }
            }
            // seen is rewritten before the notification is attempted, so a notice that fails to
            // show is not offered again. Only the 64 most recent ids are kept via takeLast, so
            // older ids can drop out and their notices could show again.
            edit.putString("seen", CollectionHelpers.joinToString(CollectionHelpers.takeLast(64, CollectionHelpers.plus(keptIds, shownId)), ",", null, null, null, 62)).apply();
            // A stored channel_name labels the news channel; without one, a default label is used.
            String channelLabel = sharedPreferences.getString("channel_name", null);
            if (channelLabel == null) {
                channelLabel = "Quillon";
            }
            // Channels exist only from API 26. Creating an existing channel again updates its
            // name, so a changed label takes effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(NotificationManager.class);
                if (notificationManager != null) {
                    AndroidWrappers.noOpSecond();
                    notificationManager.createNotificationChannel(new NotificationChannel("nexoro_news", channelLabel, NotificationManager.IMPORTANCE_DEFAULT));
                }
            }
            String noticeBody = nextNotice.body;
            // The notification id and request code are 3000 plus the low 8 bits of the id's
            // hashCode, giving 3000..3255; e.g. a hashCode of 0x1234 gives 3000 + 52 = 3052. Two
            // ids with the same low byte share a slot, so the later notice replaces the earlier
            // one.
            int hashCode = (shownId.hashCode() & 255) + 3000;
            // The intent hands MainActivity the notice id and the url, which may be null.
            Intent noticeIntent = new Intent(context, MainActivity.class).setAction("st.nexoro.vpn.action.NOTICE").putExtra("st.nexoro.vpn.extra.NOTICE_ID", shownId).putExtra("st.nexoro.vpn.extra.NOTICE_URL", nextNotice.url).addFlags(335544320);
            noticeIntent.getClass();
            PendingIntent contentIntent = PendingIntent.getActivity(context, hashCode, noticeIntent, 201326592);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "nexoro_news");
            builder.setSmallIcon(2131230843);
            builder.setContentTitle(nextNotice.title);
            builder.setContentText(noticeBody);
            NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
            textStyle.bigText(noticeBody);
            builder.setStyle(textStyle);
            builder.setContentIntent(contentIntent);
            builder.setAutoCancel(true);
            String actionLabel = nextNotice.action;
            // The action button, when present, fires the same PendingIntent as tapping the
            // notification.
            if (actionLabel != null) {
                builder.addAction(0, actionLabel, contentIntent);
            }
            // Posting failures are only logged, and the shown event below is sent even when
            // posting failed.
            try {
                new NotificationHelper(context).notify(hashCode, builder.build());
            } catch (SecurityException e) {
                Log.w("QuillonNotices", "notice was not shown", e);
            } catch (RuntimeException notifyFailure) {
                Log.w("QuillonNotices", "notice was not shown", notifyFailure);
            }
            postNoticeEvent(context, shownId, "shown");
        }
    }

    public static void checkForUpdate(Context context, SharedPreferences sharedPreferences) {
        ActivityManager.RunningAppProcessInfo runningAppProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(runningAppProcessInfo);
        // Skipped while the app is in the foreground
        if (runningAppProcessInfo.importance != 100) {
            // The notification text comes from the stored update_title and update_body, not from
            // the server; without both, nothing is checked.
            String updateHeadline = sharedPreferences.getString("update_title", null);
            if (updateHeadline == null) {
                return;
            }
            String updateText = sharedPreferences.getString("update_body", null);
            if (updateText == null) {
                return;
            }
            context.getClass();
            // A null response leaves no candidate build, so the method returns before notifying.
            String response = ApiClient.request("GET", "/dl/releases.json", null);
            Integer valueOf = null;
            if (response != null) {
                int i = Build.VERSION.SDK_INT;
                String[] strArr = Build.SUPPORTED_ABIS;
                strArr.getClass();
                // The device's first supported ABI, or null if the list is empty, is compared with
                // each platform's ABI.
                String primaryAbi = strArr.length == 0 ? null : strArr[0];
                Map platformAbis = ReleasePlatforms.abiByPlatform;
                Object constructor_impl;
                // Unparseable JSON becomes a failure and then null, so a bad document means no
                // update rather than an exception.
                try {
                    constructor_impl = Result.constructor_impl(new JSONObject(response));
                } catch (Throwable th) {
                    constructor_impl = ResultUtils.failureOf(th);
                }
                if (Result.isFailure_impl(constructor_impl)) {
                    constructor_impl = null;
                }
                JSONObject jSONObject = (JSONObject) constructor_impl;
                List list = null;
                JSONObject platforms;
                // The document is used only when it has schemaVersion 1, channel stable and a
                // platforms object.
                if (jSONObject != null && jSONObject.optInt("schemaVersion") == 1 && SharedHelpers.bothNullOrEqual(jSONObject.optString("channel"), "stable") && (platforms = jSONObject.optJSONObject("platforms")) != null) {
                    ArrayList arrayList = new ArrayList();
                    // Only platforms listed in abiByPlatform are read. In each entry, missing
                    // numbers default to 0 and missing booleans to false.
                    for (String key : (Iterable<String>) platformAbis.keySet()) {
                        JSONObject optJSONObject = platforms.optJSONObject(key);
                        ReleaseBuild release = optJSONObject == null ? null : new ReleaseBuild(key, optJSONObject.optInt("build", 0), optJSONObject.optBoolean("available"), optJSONObject.optBoolean("signed"), optJSONObject.optInt("minAndroidSdk", 0));
                        if (release != null) {
                            arrayList.add(release);
                        }
                    }
                    list = arrayList;
                }
                if (list != null) {
                    ArrayList eligibleBuilds = new ArrayList();
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        ReleaseBuild candidateBuild = (ReleaseBuild) it.next();
                        String releaseAbi = (String) platformAbis.get(candidateBuild.platform);
                        // A platform mapped to a null ABI matches any device; otherwise its ABI
                        // must equal the primary one.
                        if (platformAbis.containsKey(candidateBuild.platform) && (releaseAbi == null || releaseAbi.equals(primaryAbi))) {
                            // A build qualifies when it is available and signed, with a positive
                            // build number and a minAndroidSdk of 0 or at most the device SDK. For
                            // example, minAndroidSdk 29 excludes an SDK 28 device.
                            if (candidateBuild.available && candidateBuild.signed) {
                                int buildNumber = candidateBuild.build;
                                if (buildNumber > 0) {
                                    int releaseMinSdk = candidateBuild.minSdk;
                                    if (releaseMinSdk <= 0 || i >= releaseMinSdk) {
                                        eligibleBuilds.add(candidateBuild);
                                    }
                                }
                            }
                        }
                    }
                    // Keeps the largest build number; on ties the earliest in platform order
                    // stays, e.g. builds 40, 42, 42 give the first 42.
                    Iterator buildIterator = eligibleBuilds.iterator();
                    if (buildIterator.hasNext()) {
                        Object next = buildIterator.next();
                        if (buildIterator.hasNext()) {
                            Integer bestBuildNumber = Integer.valueOf(((ReleaseBuild) next).build);
                            do {
                                Object nextBuild = buildIterator.next();
                                Integer nextBuildNumber = Integer.valueOf(((ReleaseBuild) nextBuild).build);
                                if (bestBuildNumber.compareTo(nextBuildNumber) < 0) {
                                    next = nextBuild;
                                    bestBuildNumber = nextBuildNumber;
                                }
                            } while (buildIterator.hasNext());
                        }
                        valueOf = Integer.valueOf(((ReleaseBuild) next).build);
                    }
                }
                if (valueOf != null) {
                    // Widened to long so it can be compared with the installed long version code.
                    long intValue = valueOf.intValue();
                    Object obj;
                    try {
                        // Reads the installed version code, or 0 if it cannot be read. The
                        // candidate survives only when it is strictly greater, e.g. 42 against an
                        // installed 42 is dropped.
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        long j;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            j = packageInfo.getLongVersionCode();
                        } else {
                            j = packageInfo.versionCode;
                        }
                        obj = Result.constructor_impl(Long.valueOf(j));
                    } catch (Throwable th) {
                        obj = ResultUtils.failureOf(th);
                    }
                    Number number = (Number) (Result.isFailure_impl(obj) ? 0L : obj);
                    if (intValue <= number.longValue()) {
                        valueOf = null;
                    }
                }
            }
            // update_announced holds the last announced build. It is raised before notifying, so
            // each build is announced once and a failed post is not repeated.
            int announcedBuild = sharedPreferences.getInt("update_announced", 0);
            if (valueOf == null || valueOf.intValue() <= announcedBuild) {
                return;
            }
            sharedPreferences.edit().putInt("update_announced", valueOf.intValue()).apply();
            String storedChannelName = sharedPreferences.getString("updates_channel_name", null);
            // Without a stored updates_channel_name, the update title also labels the channel.
            String updateChannelName = storedChannelName == null ? updateHeadline : storedChannelName;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(NotificationManager.class);
                if (notificationManager != null) {
                    AndroidWrappers.noOpSecond();
                    notificationManager.createNotificationChannel(new NotificationChannel("nexoro_updates", updateChannelName, NotificationManager.IMPORTANCE_DEFAULT));
                }
            }
            Intent updateIntent = new Intent(context, MainActivity.class).setAction("st.nexoro.vpn.action.UPDATE").addFlags(335544320);
            updateIntent.getClass();
            // The fixed id 2999 sits just below the notice range 3000..3255, so a new update
            // notification replaces the previous one and never a notice.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 2999, updateIntent, 201326592);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "nexoro_updates");
            builder.setSmallIcon(2131230843);
            builder.setContentTitle(updateHeadline);
            builder.setContentText(updateText);
            NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
            textStyle.bigText(updateText);
            builder.setStyle(textStyle);
            builder.setContentIntent(contentIntent);
            builder.setAutoCancel(true);
            Notification notification = builder.build();
            notification.getClass();
            try {
                new NotificationHelper(context).notify(2999, notification);
            } catch (SecurityException e) {
                Log.w("QuillonNotices", "update notification was not shown", e);
            } catch (RuntimeException notifyFailure) {
                Log.w("QuillonNotices", "update notification was not shown", notifyFailure);
            }
        }
    }

    public static void postNoticeEvent(Context context, String targetNoticeId, String eventKind) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("nexoro_notices", Context.MODE_PRIVATE);
        sharedPreferences.getClass();
        // install is a random id created on first use and reused by every later event.
        String installId = sharedPreferences.getString("install", null);
        if (installId == null) {
            // The id is made from 24 SecureRandom bytes, Base64-encoded with flags 11.
            byte[] bArr = new byte[24];
            new SecureRandom().nextBytes(bArr);
            installId = Base64.encodeToString(bArr, 11);
            sharedPreferences.edit().putString("install", installId).apply();
            installId.getClass();
        }
        // Posts {"kind":eventKind,"install":installId} to /api/app/notices/<id>/events, and the
        // response is not used.
        ApiClient.request("POST", ResultUtils.concat3("/api/app/notices/", targetNoticeId, "/events"), "{\"kind\":\"" + eventKind + "\",\"install\":\"" + installId + "\"}");
    }
}
