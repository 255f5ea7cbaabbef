/*
 * Records crashes as small JSON files in a "crash-reports" folder of the app's no-backup storage
 * and reads them back. captureJvmCrash turns a Throwable into a payload with bounded stack text
 * and a SHA-256 fingerprint of the root cause class and location; buildRustPanicReport builds a
 * payload from panic text but only returns it. writeReport names, writes and prunes files under
 * the instance lock, and safeWriteReport wraps it so failures are only logged. listCrashReports
 * parses the stored files into maps, deleting any it cannot parse.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import unnamed.ResultUtils.Result;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class CrashReporter {
   public static volatile boolean enabled;

   /**
    * writeReport synchronizes on the instance, so writes through this shared object never
    * interleave their name choice, write and pruning.
    */
   public static final CrashReporter INSTANCE;
   public static final Regex CRASH_FILE_PATTERN;

   static {
      CrashReporter instance = new CrashReporter();
      INSTANCE = instance;
      // Matches base names of the form writeReport produces, timestamp-pid-index, such as
      // 1234-567-0, with up to 16, 10 and 3 digits in the three parts.
      CRASH_FILE_PATTERN = new Regex("^[0-9]{1,16}-[0-9]{1,10}-[0-9]{1,3}$");
   }

   /**
    * Returns the pair (versionName, versionCode) for this package: API 28 and later read the long
    * version code, older levels the int field, and a null versionName becomes "unknown".
    */
   public static CacheKey getAppVersion(Context context) {
      Object result;
      try {
         PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
         String versionCode;
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            versionCode = String.valueOf(packageInfo.getLongVersionCode());
         } else {
            versionCode = String.valueOf(packageInfo.versionCode);
         }

         String versionName = packageInfo.versionName;
         if (versionName == null) {
            versionName = "unknown";
         }

         result = Result.constructor_impl(new CacheKey(versionName, versionCode));
      } catch (Throwable e) {
         result = ResultUtils.createFailure(e);
      }

      CacheKey fallback = new CacheKey("unknown", "");
      // A successful Result holds the pair itself, so it is cast directly; any exception during
      // the lookup yields ("unknown", "") instead of propagating.
      return (CacheKey) (Result.isFailure_impl(result) ? fallback : result);
   }

   public static File getCrashDirectory(Context context) {
      // No-backup storage keeps the reports out of Android's automatic backups; the directory may
      // not exist yet, which readers and writeReport both allow for.
      return new File(context.getNoBackupFilesDir(), "crash-reports");
   }

   public static List listCrashReports(Context context) {
      File[] files = getCrashDirectory(context).listFiles(new CrashFileFilter((byte) 1));
      // listFiles returns null when the directory is missing or cannot be read, which gives an
      // empty list instead of a failure.
      if (files == null) {
         return kotlin.collections.EmptyList.INSTANCE;
      }

      Iterable sortedFiles = ArraysKt.sortedWith(files, new FileOrderComparator((byte) 1));
      ArrayList reports = new ArrayList<>();
      for (File file : (Iterable<File>) sortedFiles) {
         Object result;
         try {
            JSONObject object = new JSONObject(SharedHelpers.readText(file));
            String name = file.getName();
            // Strips the last extension to form the id, e.g. "1234-567-0.json" becomes
            // "1234-567-0"; a name without a dot is kept whole.
            int lastIndexOf = name.lastIndexOf(".", name.length() - 1);
            if (lastIndexOf != -1) {
               name = name.substring(0, lastIndexOf);
            }

            CacheKey id = new CacheKey("id", name);
            // timestampMs, fingerprint, exception and stack are required: getLong and getString
            // throw JSONException when they are absent, failing this file. The other fields fall
            // back to an empty string, kind to "jvm" and pid to 0.
            Long timestamp = object.getLong("timestampMs");
            CacheKey timestampMs = new CacheKey("timestampMs", timestamp);
            CacheKey fingerprint = new CacheKey("fingerprint", object.getString("fingerprint"));
            CacheKey exception = new CacheKey("exception", object.getString("exception"));
            CacheKey message = new CacheKey("message", object.optString("message"));
            CacheKey thread = new CacheKey("thread", object.optString("thread"));
            CacheKey stack = new CacheKey("stack", object.getString("stack"));
            CacheKey appVersion = new CacheKey("appVersion", object.optString("appVersion"));
            CacheKey appBuild = new CacheKey("appBuild", object.optString("appBuild"));
            CacheKey kind = new CacheKey("kind", object.optString("kind", "jvm"));
            Integer pid = object.optInt("pid", 0);
            result = Result.constructor_impl(JsonUtils.mapOf(id, timestampMs, fingerprint, exception, message, thread,
                  stack, appVersion, appBuild, kind, new CacheKey("pid", pid)));
         } catch (Throwable e) {
            result = ResultUtils.createFailure(e);
         }

         // unreadable reports are removed
         if (Result.exceptionOrNull_impl(result) != null) {
            file.delete();
            // Clearing the result makes the null check below skip the deleted file, so one bad
            // report never aborts the whole listing.
            result = null;
         }

         Map report = (Map) result;
         if (report != null) {
            reports.add(report);
         }
      }

      return reports;
   }

   public static CrashPayload buildRustPanicReport(String panicOutput, long timestampMs, String appVersion, String appBuild)
         throws NoSuchAlgorithmException {
      // Only the first line feeds the fingerprint and the message; if the sequence yields no line
      // it falls back to an empty string.
      Iterator lines = StringsKt.lineSequence(panicOutput).iterator();
      String firstLine;
      if (lines.hasNext()) {
         firstLine = (String) lines.next();
      } else {
         firstLine = null;
      }

      if (firstLine == null) {
         firstLine = "";
      }

      // the fingerprint ignores source locations and numbers
      String normalized = StringUtils.removePrefix(firstLine, "panicked at ");
      // Line and column pairs must go before the digit replacement, or ":#:#" would remain. Trace:
      // "panicked at src/a.rs:12:5: index 3 out of range" becomes "src/a.rs:12:5: index 3 out of
      // range", then "src/a.rs: index 3 out of range", then "src/a.rs: index # out of range".
      normalized = Pattern.compile(":[0-9]+:[0-9]+").matcher(normalized).replaceAll("");
      normalized = Pattern.compile("[0-9]+").matcher(normalized).replaceAll("#");
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // The "rust|" prefix keeps these digests apart from JVM fingerprints, which hash text
      // starting with "jvm|".
      byte[] hash = digest.digest("rust|".concat(normalized).getBytes(Charsets.UTF_8));

      // A second pass looks for the first line starting with "thread: "; its remainder, cut to 80
      // characters, becomes the thread, or an empty string when no such line exists.
      Iterator threadLines = StringsKt.lineSequence(panicOutput).iterator();
      Object line;
      do {
         if (!threadLines.hasNext()) {
            line = null;
            break;
         }

         line = threadLines.next();
      } while (!CharUtils.startsWith((String) line, "thread: "));

      String threadLine = (String) line;
      String thread = null;
      if (threadLine != null) {
         thread = StringUtils.truncate(StringUtils.removePrefix(threadLine, "thread: "), 80);
      }

      if (thread == null) {
         thread = "";
      }

      String message = StringUtils.truncate(CharUtils.replaceChar(firstLine, '\n'), 240);
      // The whole panic output, not only the first line, is kept as the stack, cut to 7000
      // characters; the message is the first line cut to 240.
      String stack = StringUtils.truncate(panicOutput, 7000);
      // The digest bytes are each rendered by the mapper and concatenated with no separator after
      // the "native_panic_" prefix.
      String fingerprint = "native_panic_".concat(ListUtils.joinToString(ArraysKt.asList(hash), "", null, null, new ValueMapper((byte) 6), 30));
      // The pid field is 0 here, whereas captureJvmCrash records the real process id; version and
      // build are cut to 40 and 12 characters.
      return new CrashPayload(
         "rust_panic",
         timestampMs,
         thread,
         "RustPanic",
         message,
         stack,
         fingerprint,
         StringUtils.truncate(appVersion, 40),
         StringUtils.truncate(appBuild, 12),
         0
      );
   }

   /**
    * Appends text on its own line only if the builder stays within 7000 characters; the +1
    * reserves room for a newline even on the first piece. Example: at length 6990 a 9-character
    * text fits (6990 + 9 + 1 = 7000) but a 10-character one is refused. On false nothing is
    * appended.
    */
   public static final boolean appendWithinLimit(StringBuilder builder, String text) {
      boolean appended;
      if (builder.length() + text.length() + 1 > 7000) {
         appended = false;
      } else {
         if (builder.length() > 0) {
            builder.append('\n');
         }

         builder.append(text);
         appended = true;
      }

      return appended;
   }

   public final synchronized void writeReport(Context context, CrashPayload payload) throws IOException, JSONException {
      File directory = getCrashDirectory(context);
      // If the directory is missing and cannot be created, nothing is written and no error is
      // raised.
      if (!directory.isDirectory() && !directory.mkdirs()) {
      } else {
         int index = 0;
         String baseName = null;

         StringBuilder builder;
         // Tries timestamp-pid-0, -1 and so on until a .json name is free; after 100 tries it
         // stops at index 99 and uses that name whether or not it exists.
         while(true) {
            builder = new StringBuilder();
            builder.append(payload.timestampMs);
            builder.append("-");
            builder.append(android.os.Process.myPid());
            builder.append("-");
            builder.append(index);
            baseName = builder.toString();
            ++index;
            if (!(new File(directory, baseName + ".json")).exists() || index >= 100) {
               break;
            }
         }

         File target = new File(directory, baseName + ".json");
         // The JSON goes to a .tmp file first and is then renamed, so the .json name is only given
         // to a fully written file.
         File temp = new File(directory, baseName + ".tmp");
         String json = payload.toJson().toString();
         SharedHelpers.writeText(temp, json);
         if (!temp.renameTo(target)) {
            // If the rename fails the temporary file is removed and this report is dropped.
            temp.delete();
         }

         // Keeps at most eight files: they are sorted by the comparator and the first size minus 8
         // are deleted, e.g. eleven files lose three; with eight or fewer the count clamps to
         // zero.
         File[] files = directory.listFiles(new CrashFileFilter((byte) 0));
         if (files != null) {
            List sortedFiles = ArraysKt.sortedWith(files, new FileOrderComparator((byte) 2));
            int excess = sortedFiles.size() - 8;
            if (excess < 0) {
               excess = 0;
            }

            Iterator iterator = ListUtils.take(excess, sortedFiles).iterator();

            while(iterator.hasNext()) {
               ((File)iterator.next()).delete();
            }
         }

      }
   }

   /**
    * Never throws: any failure from writeReport, unchecked errors included, is caught and logged
    * as a warning naming the payload kind.
    */
   public final void safeWriteReport(Context context, CrashPayload payload) {
      Object result;
      try {
         this.writeReport(context, payload);
         result = Result.constructor_impl(Unit.INSTANCE);
      } catch (Throwable e) {
         result = ResultUtils.createFailure(e);
      }

      Throwable error = Result.exceptionOrNull_impl(result);
      if (error != null) {
         Log.w("ExampleCrash", payload.kind + " report was not written", error);
      }
   }

   public final void captureJvmCrash(Context context, String threadName, Throwable throwable, long timestampMs)
         throws IOException, NoSuchAlgorithmException, JSONException {
      // The version lookup never throws; failures give ("unknown", "").
      CacheKey version = getAppVersion(context);
      String appVersion = (String) version.first;
      String appBuild = (String) version.second;
      String thread = StringUtils.truncate(threadName, 80);
      String exception = StringUtils.truncate(throwable.getClass().getName(), 160);
      String message = throwable.getMessage();
      // A null message becomes an empty string before newline handling and the 240-character cut.
      String messageText = StringUtils.truncate(CharUtils.replaceChar(message == null ? "" : message, '\n'), 240);

      // at most four throwables of the cause chain, each with a limited number of frames
      StringBuilder builder = new StringBuilder();
      HashSet visited = new HashSet<>();
      Throwable current = throwable;
      int depth = 0;
      // The visited set ends the walk at a cause already printed, so a cyclic cause chain cannot
      // loop forever.
      chain:
      while (current != null && depth <= 3 && visited.add(current)) {
         StringBuilder header = new StringBuilder();
         if (depth > 0) {
            header.append("Caused by: ");
         }

         header.append(current.getClass().getName());
         String currentMessage = current.getMessage();
         if (currentMessage != null) {
            header.append(": ");
            header.append(StringUtils.truncate(CharUtils.replaceChar(currentMessage, '\n'), 160));
         }

         // If even a header no longer fits within 7000 characters, the stack text ends here.
         if (!appendWithinLimit(builder, header.toString())) {
            break;
         }

         // The thrown exception gets up to 40 frames and each cause only 12, so its own frames
         // take most of the budget.
         int frameLimit = depth == 0 ? 40 : 12;
         Iterator frames = ArraysKt.take(current.getStackTrace(), frameLimit).iterator();
         while (frames.hasNext()) {
            if (!appendWithinLimit(builder, "at " + (StackTraceElement) frames.next())) {
               // A frame that does not fit ends the whole chain, not only this throwable, so no
               // later cause follows a truncated trace.
               break chain;
            }
         }

         current = current.getCause();
         ++depth;
      }

      String stack = builder.toString();

      HashSet seen = new HashSet<>();
      Throwable root;
      Throwable cause;
      // Walks to the deepest cause; on a cycle it stops at the first throwable met twice, so root
      // is never null.
      for (root = throwable; seen.add(root); root = cause) {
         cause = root.getCause();
         if (cause == null) {
            break;
         }
      }

      StackTraceElement[] stackTrace = root.getStackTrace();
      // If the root has no frames, the original throwable's frames are used instead.
      if (stackTrace.length == 0) {
         stackTrace = throwable.getStackTrace();
      }

      // prefer the first frame of the app's own code
      StackTraceElement topFrame = null;
      for (StackTraceElement element : stackTrace) {
         if (element.getClassName().startsWith("st.nexoro.")) {
            topFrame = element;
            break;
         }
      }

      // With no app frame the first frame is used; with no frames at all the location is
      // "unknown".
      if (topFrame == null && stackTrace.length != 0) {
         topFrame = stackTrace[0];
      }

      String location;
      if (topFrame != null) {
         location = topFrame.getClassName() + "." + topFrame.getMethodName();
      } else {
         location = "unknown";
      }

      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // Only the root class and the class.method location are hashed, e.g.
      // "jvm|java.lang.IllegalStateException|com.x.Foo.bar", so differing messages or line numbers
      // give the same fingerprint.
      byte[] hash = digest.digest(("jvm|" + root.getClass().getName() + "|" + location).getBytes(Charsets.UTF_8));
      String fingerprint = "android_crash_".concat(ListUtils.joinToString(ArraysKt.asList(hash), "", null, null, new ValueMapper((byte) 5), 30));
      String versionText = StringUtils.truncate(appVersion, 40);
      String buildText = StringUtils.truncate(appBuild, 12);
      ValueMapper causeMapper = new ValueMapper((byte) 4);
      // Checks the throwable and the following elements produced by causeMapper, eight at most,
      // for a shell-triggered crash: the exact message "shell-induced crash" or a class name
      // ending in "$CrashedByAdbException".
      Iterator causes = SequencesKt.take(SequencesKt.generateSequence(throwable, causeMapper), 8).iterator();
      String kind;
      while (true) {
         if (!causes.hasNext()) {
            kind = "jvm";
            break;
         }

         Throwable candidate = (Throwable) causes.next();
         if (SharedHelpers.bothNullOrEqual(candidate.getMessage(), "shell-induced crash")
               || candidate.getClass().getName().endsWith("$CrashedByAdbException")) {
            kind = "shell_crash";
            break;
         }
      }

      int pid = android.os.Process.myPid();
      // the mask never has its lowest bit set, so the detected kind is used
      String payloadKind = (0x1fe & 1) != 0 ? "jvm" : kind;
      // Unlike safeWriteReport, errors from writing propagate to the caller here.
      writeReport(context, new CrashPayload(payloadKind, timestampMs, thread, exception, messageText, stack, fingerprint, versionText, buildText, pid));
   }
}
