package unnamed

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

/** A file read whole into one LogResult; readLog (ExitHistoryCoroutine.kt) opens it and copes with a file that is missing. */
abstract class LogFileSource(val file: File) {
    abstract fun readLogStream(stream: InputStream): LogResult

    /** The error for a file that exists but cannot be opened, naming its folder. */
    fun wrapFileNotFound(folder: String?, cause: FileNotFoundException): FileNotFoundException =
        FileNotFoundException("${cause.message} (in $folder)").apply { initCause(cause) }
}
