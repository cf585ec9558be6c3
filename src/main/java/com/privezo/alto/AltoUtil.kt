/*
 * Stateless helpers for dialogs and toasts, main-thread posting, date and text formatting, file
 * and folder handling, and a few app and resource lookups. All of them sit in a companion object,
 * so they are called on the class and no instance is ever needed. The four showWarning overloads
 * all lead into the one that takes a title, message and dismiss listener, and isToday reuses
 * isSameDay. No field is kept between calls: the dialog, Handler, formatter, Pattern and Parcel
 * helpers build what they need each time. The file helpers work on plain string paths.
 */
package com.privezo.alto

import android.app.AlertDialog
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import it.syreren.android.smychat.R
import java.io.File
import java.io.Serializable
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Holds no state of its own; every member lives in the companion object below.
 */
class AltoUtil {

    companion object {

        /**
         * Builds a descending comparator by swapping the two arguments before calling
         * compareValuesBy. The selectors are tried in order and the first whose values differ
         * decides, so with one selector by size, 5 sorts before 3. compareValuesBy treats null as
         * smaller, so nulls end up last.
         */
        fun <T> compareByDescending(vararg selectors: (T) -> Comparable<*>?): Comparator<T> {
            return Comparator { b, a -> compareValuesBy(a, b, *selectors) }
        }

        /**
         * Looks the string up by its resource name at run time; getIdentifier gives 0 for an
         * unknown name, and getString then throws Resources.NotFoundException.
         */
        fun getString(context: Context, stringName: String): String {
            val strID = context.resources.getIdentifier(stringName, "string",
                    context.packageName)
            return context.resources.getString(strID)
        }

        // ALERT VIEW >
        fun showWarning(context: Context, message: String?): AlertDialog {
            // Each shorter overload fills the missing title or listener with null and delegates to
            // the four-argument version.
            return showWarning(context, null, message, null)
        }

        fun showWarning(context: Context, message: String?, onDismissListener: DialogInterface.OnDismissListener?): AlertDialog {
            return showWarning(context, null, message, onDismissListener)
        }

        fun showWarning(context: Context, title: String?, message: String?): AlertDialog {
            return showWarning(context, title, message, null)
        }

        /**
         * Shows the dialog at once and returns it. A null title hides the custom title view with
         * GONE rather than leaving an empty header. The OK button has no listener, so pressing it
         * only closes the dialog, and the dismiss listener, when given, runs as it closes.
         */
        fun showWarning(context: Context, title: String?, message: String?, onDismissListener: DialogInterface.OnDismissListener?): AlertDialog {
            val builder = AlertDialog.Builder(context, R.style.AlertDialog)
            if (onDismissListener != null) {
                builder.setOnDismissListener(onDismissListener)
            }

            //custom title
            val customTitle = TextView(context)
            customTitle.text = title
            customTitle.setPadding(10, 15, 15, 10)
            customTitle.gravity = Gravity.CENTER
            customTitle.setTextColor(Color.BLACK)
            customTitle.textSize = 22f
            customTitle.visibility = if (title != null) View.VISIBLE else View.GONE

            builder.setCustomTitle(customTitle)
            builder.setMessage(message)
            builder.setPositiveButton(context.getString(R.string.ok), null)
            // show() creates the dialog's views, so the message TextView can only be looked up
            // after this call.
            val alert = builder.show()

            //center text
            val messageText = alert.findViewById<TextView>(android.R.id.message)
            messageText.gravity = Gravity.CENTER
            return alert
        }
        fun showToast(context:Context, message:String?){
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()

        }

        /**
         * Both buttons share one listener that tells them apart by which; a null block makes its
         * button only close the dialog. Nothing is returned, so callers cannot dismiss it
         * themselves.
         */
        fun showYesOrNoDialog(context: Context, message: String, yesButtonTitle: String, yesBlock:Runnable?, noButtonTitle: String, noBlock:Runnable?) {
            val dialogClickListener = DialogInterface.OnClickListener { _, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        if(yesBlock != null)
                            yesBlock.run()
                    }

                    DialogInterface.BUTTON_NEGATIVE -> {
                        if(noBlock != null)
                            noBlock.run()
                    }
                }
            }

            val builder = AlertDialog.Builder(context, R.style.AlertDialog)
            builder.setMessage(message).setPositiveButton(yesButtonTitle, dialogClickListener)
                    .setNegativeButton(noButtonTitle, dialogClickListener).show()
        }

        fun delayRunnable(runnable : Runnable, delayMs:Long){
            // Posting to the main looper's Handler runs the task on the UI thread after delayMs,
            // whatever thread calls this.
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed(runnable, delayMs)
        }

        fun executeOnMain(runnable : Runnable){
            // Even when called on the main thread, the task is queued and runs later, not inline.
            val handler = Handler(Looper.getMainLooper())
            handler.post(runnable)
        }

        /**
         * Both tasks are stored on the AltoAction before start() is called; completion may be
         * null.
         */
        fun execute(runnable : Runnable, completion: Runnable?) : Unit{
            val action = AltoAction()
            action.backgroundTask = runnable
            action.postExecuteTask = completion
            action.start()
        }

        fun dateToString(date: Date?, pattern: String): String? {
            // A null date gives null rather than an empty string.
            date ?: return null

            // Locale.FRANCE fixes month and weekday names in French, so pattern EEEE gives lundi
            // for a Monday; a fresh formatter per call means none is shared between threads.
            val dateFormat = SimpleDateFormat(pattern, Locale.FRANCE)
            return dateFormat.format(date)
        }

        /**
         * Compares year and day of year in the default time zone: 23:30 and 00:30 the next morning
         * differ, and the year check keeps day 40 of two different years apart.
         */
        fun isSameDay(date: Date, refDate: Date): Boolean {
            val calendar1 = Calendar.getInstance()
            calendar1.time = date
            val calendar2 = Calendar.getInstance()
            calendar2.time = refDate
            return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                    && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR)
        }

        fun isToday(date: Date): Boolean {
            return isSameDay(Date(), date)
        }

        fun isValidEmail(email: String): Boolean {
            val pattern: Pattern
            val matcher: Matcher
            val EMAIL_PATTERN = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,63}$"
            pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE)
            matcher = pattern.matcher(email)
            return matcher.matches()
        }

        /**
         * Takes milliseconds and truncates to whole seconds, and hours are not wrapped at 24.
         * 3725000 gives 1 h, 2 min, 5 s, so "01:02:05"; 125000 has no hours and gives "2:05" with
         * an unpadded minute.
         */
        fun formattedElapsedTime(elapsedTime : Long) : String{
            val totalSeconds = elapsedTime / 1000
            val seconds = totalSeconds % 60
            val minutes = totalSeconds / 60 % 60
            val hours = totalSeconds / 3600

            val formattedString: String
            if (hours > 0) {
                formattedString = String.format("%02d:%02d:%02d", hours, minutes, seconds)
            } else {
                formattedString = String.format("%d:%02d", minutes, seconds)
            }
            return formattedString
        }

        fun getResourceUri(context: Context, resourceId: Int): Uri {
            return Uri.Builder()
                    .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(context.getPackageName())
                    .path(resourceId.toString())
                    .build()
        }

        /**
         * startActivity throws ActivityNotFoundException when no installed app handles the URL;
         * nothing here catches it.
         */
        fun openUrl(context: Context, url : String){
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            context.startActivity(intent)
        }

        fun createFolderForFile(filePath: String?) {
            if (filePath == null)
                return
            // length of the folder part, including the trailing slash
            val pos = filePath.lastIndexOf("/") + 1
            // Needs a slash and more than one character after it. /data/x/f.txt has pos 8 and
            // length 13, so /data/x/ is created, while /data/x/ alone (length 8) creates nothing.
            if (pos > 0 && filePath.length > pos + 1) {
                val folderPath = filePath.substring(0, pos)
                createFolder(folderPath)
            }
        }

        fun createFolder(folderPath: String?) {
            // mkdirs also creates missing parents; its result is ignored, so an existing or
            // uncreatable folder gives no signal.
            val dir = File(folderPath)
            dir.mkdirs()
        }

        /**
         * Deletes depth first, because File.delete fails on a non-empty directory. The first
         * failing child stops the walk and returns false, and entries already deleted stay gone. A
         * missing path returns false from delete, and any exception, including a null list(), also
         * gives false.
         */
        fun deleteFile(filePath : String) : Boolean{
           try {
                val file = File(filePath)

                if (file.isDirectory) {
                    for (child in file.list()!!) {
                        if (!(deleteFile(file.path + File.separator + child)))
                            return false
                    }
                }

               return file.delete()
            }
            catch (ex : Exception){
                return false
            }
        }

        fun getFormattedSize(fileSize: Long): String {
            var size = fileSize.toDouble()
            // Below 2048 bytes the Bytes pattern stays: 1500 gives "1500 Bytes".
            var pattern = "# Bytes"
            // Integer division sets the thresholds. 100 MB or more shows whole Mb. 2 to 99 MB shows
            // up to two decimals: 5500000 gives "5.25 Mb".
            if (fileSize / 1048576 >= 100) {
                size = (fileSize / 1048576).toDouble()
                pattern = "# Mb"

            } else if (fileSize / 1048576 > 1) {
                size = fileSize / 1048576.0
                pattern = "#.## Mb"

            } else if (fileSize / 1024 > 1) {
                // Integer division truncates, so 3000 bytes shows as "2 Kb". Sizes from 1 MB to
                // just under 2 MB also land here, because the branch above needs a quotient over
                // 1: 1500000 gives "1464 Kb".
                size = (fileSize / 1024).toDouble()
                pattern = "# Kb"
            }
            // DecimalFormat uses the default locale, so the decimal separator can be a comma.
            val df = DecimalFormat(pattern)
            return df.format(size)
        }

        fun blink(view: View, duration : Long){
            val startAnimation = android.view.animation.AlphaAnimation(0.0f, 1.0f) // Change alpha from 0 to 1
            startAnimation.duration = 250 // duration - a quarter of a second
            startAnimation.startOffset = 0 // no delay
            startAnimation.repeatMode = android.view.animation.Animation.REVERSE
            // One run plus the repeats, alternating in and out: 1000 gives 4 repeats, five 250 ms
            // runs lasting 1250 ms; a duration under 250 gives a single fade in.
            startAnimation.repeatCount = (duration / 250).toInt() // Repeat for the given duration
            view.startAnimation(startAnimation)
        }

        // UTILITIES >
        fun deepCopy(obj: Serializable): Serializable {
            // Write the object to a parcel and read it back: the parcel serializes it, so the copy is a new object
            val parcel = Parcel.obtain()
            parcel.writeSerializable(obj)
            // Writing leaves the position at the end, so it is reset to 0 before reading back.
            parcel.setDataPosition(0)
            val copy = parcel.readSerializable()!!
            // The parcel goes back to the pool here and must not be touched again; every object in
            // the graph must be Serializable or the write fails.
            parcel.recycle()
            return copy
        }

        /**
         * Prefixes the package's versionName with V, so 1.2 gives V1.2; any exception while
         * reading the package info gives null.
         */
        fun getAppVersion(context:Context) : String?{
            return try{
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0);
                val version = pInfo.versionName;
                "V"+version
            }catch (ex: Exception){
                null
            }
        }

        fun test(){
        }
    }

}
